/*
 * Orders values ascending by their own compareTo, throwing on null; reversed() returns
 * ReverseOrder, so the two objects pair up.
 */
package app.sort

import java.util.Comparator

internal object NaturalOrder : Comparator<Comparable<Any>> {
    override fun compare(o1: Comparable<Any>?, o2: Comparable<Any>?): Int {
                return o1!!.compareTo(o2!!)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return ReverseOrder
    }
}
