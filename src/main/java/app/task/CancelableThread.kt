/*
 * A thread that, when run finishes, passes itself to the listener's onCompleted, with a cancel
 * flag that isCanceled reports. No Runnable is given to Thread(), so super.run() does nothing.
 * onProgress sleeps whichever thread calls it.
 */
package app.task

class CancelableThread(namePrefix: String?, private var listener: CompletionListener?) : Thread(), ProgressListener {
    private var canceled: Boolean = false
    private var name: String? = namePrefix
    private val cancellable: CancellableTask = CancellableTask(false)

    constructor(listener: CompletionListener) : this(null, listener)

    override fun onProgress(millis: Long) {
        Thread.sleep(millis)
    }

    fun cancel() {
        canceled = true
    }

    override fun isCanceled(): Boolean {
        return canceled
    }

    override fun run() {
        super.run()
        listener?.onCompleted(this)
    }

    interface CompletionListener {
        fun onCompleted(task: ProgressListener)
    }
}
