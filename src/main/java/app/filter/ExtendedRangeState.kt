/*
 * Holds a min/max range filter with an any flag and a not-specified flag, where -1 marks an absent
 * bound; reset restores those defaults and copyFrom copies all four values.
 */
package app.filter

import java.io.Serializable

@Suppress("UNUSED")
class ExtendedRangeState : Serializable {
    var min = -1L
    var max = -1L
    var any = true
    var notSpecified = false

    fun isAny() = any
    fun isNotSpecified() = notSpecified
    /**
     * True only for the exact defaults that reset writes, so setting min to 0 alone already counts
     * as set.
     */
    fun isUnset(): Boolean = min == -1L && max == -1L && any == true && notSpecified == false

    fun reset() {
        min = -1L
        max = -1L
        any = true
        notSpecified = false
    }

    fun copyFrom(instance: ExtendedRangeState) {
        min = instance.min
        max = instance.max
        any = instance.any
        notSpecified = instance.notSpecified
    }
}
