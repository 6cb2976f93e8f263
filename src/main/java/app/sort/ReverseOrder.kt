/*
 * Swaps the operands so o2.compareTo(o1) gives descending order; nulls throw, and reversed()
 * returns NaturalOrder.
 */
package app.sort

import java.util.Comparator

internal object ReverseOrder : Comparator<Comparable<Any>> {
    override fun compare(o1: Comparable<Any>?, o2: Comparable<Any>?): Int {
                return o2!!.compareTo(o1!!)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return NaturalOrder
    }
}
