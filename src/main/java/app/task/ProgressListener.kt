package app.task

/**
 * A running task as its work sees it: it can wait between steps and learn that it was canceled.
 */
interface ProgressListener {
    fun onProgress(millis: Long)

    fun isCanceled(): Boolean
}
