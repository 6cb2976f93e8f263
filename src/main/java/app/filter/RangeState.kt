/*
 * Holds a min/max range with an any flag, where -1 marks an absent bound; isUnset is true only for
 * the defaults that reset restores.
 */
package app.filter

import java.io.Serializable

class RangeState : Serializable {
    var min = -1L
    var max = -1L
    var any = true

    fun isAny() = any

    fun isUnset(): Boolean = min == -1L && max == -1L && any == true

    fun reset() {
        min = -1L
        max = -1L
        any = true
    }

    fun copyFrom(instance: RangeState) {
        min = instance.min
        max = instance.max
        any = instance.any
    }
}
