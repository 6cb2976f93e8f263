package app.coroutine

/**
 * Result of a continuation together with the callback to run when it is cancelled.
 */
data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (Throwable?) -> Unit
)
