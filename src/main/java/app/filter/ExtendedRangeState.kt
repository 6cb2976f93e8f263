package app.filter

import java.io.Serializable

@Suppress("UNUSED")
class ExtendedRangeState : Serializable {
    private var min = -1L
    private var max = -1L
    private var any = true
    /**
     * This defaults to false, matching reset and isUnset.
     */
    private var notSpecified = false

    fun setMin(n: Long) {
        min = n
    }

    fun setMax(n: Long) {
        max = n
    }

    fun setAny(b: Boolean) {
        any = b
    }

    fun setNotSpecified(b: Boolean) {
        notSpecified = b
    }

    fun getMin() = min
    fun getMax() = max
    fun isAny() = any
    fun isNotSpecified() = notSpecified
    /**
     * This is unset only in the reset state. Setting notSpecified alone, even with no bounds and
     * any true, makes it set.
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
