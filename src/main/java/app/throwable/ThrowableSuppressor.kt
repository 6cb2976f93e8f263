/*
 * Adds one throwable as suppressed to another. It uses Throwable.addSuppressed when the runtime's
 * Android SDK level is 19 or higher, or unknown, and the parent class's method otherwise.
 */
package app.throwable

open class ThrowableSuppressor : util.throwable.ThrowableSuppressor() {

    /**
     * The level is read by reflection, once, when this object is first used. A missing class or
     * field, a non-Int value, or a value of 0 or less yields null.
     */
    private object SdkVersionHolder {
        @JvmField
        val sdkInt: Int? = getSdkInt()

        private fun getSdkInt(): Int? {
            return try {
                val sdkInt = Class.forName("android.os.Build\$VERSION")
                        .getField("SDK_INT").get(null)

                if (sdkInt is Int && sdkInt > 0) {
                    sdkInt
                } else {
                    null
                }
            } catch (e: Throwable) {
                // Ignore.
                null
            }
        }
    }

    // An unknown SDK version counts as met.
    private fun isSdkAtLeast(sdkInt: Int): Boolean {
        val currentSdkInt = SdkVersionHolder.sdkInt
        return currentSdkInt == null || currentSdkInt >= sdkInt
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
