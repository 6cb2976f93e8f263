package app.coroutine

/**
 * Result of a continuation together with the handlers that run when it is cancelled.
 */
internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((Throwable?) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {
    /**
     * A continuation counts as cancelled exactly when cancelCause is set; result is kept either
     * way.
     */
    val isCancelled: Boolean
        get() = cancelCause != null

    // Runs whichever cancellation handlers are set.
    fun cancel(handler: HandlerInvoker, cause: Throwable) {
        // Runs cancelHandler before onCancellation, passing both the same cause; a handler left
        // null is skipped.
        cancelHandler?.let { handler.invokeCancelHandler(it, cause) }
        onCancellation?.let { handler.invokeOnCancellation(it, cause) }
    }
}
