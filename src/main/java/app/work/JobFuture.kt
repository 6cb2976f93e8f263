/*
 * Bridges a coroutine Job to a ListenableFuture backed by a SettableFuture. complete must set the
 * value before the job finishes normally, while a cancelled or failed job cancels or fails the
 * future.
 */
package app.work

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class JobFuture(private val job: Job, private val future: SettableFuture<Any?> = SettableFuture.create()) : ListenableFuture<Any?> by future {

  init {
    job.invokeOnCompletion {
      when (it) {
        null -> require(future.isDone)
        is CancellationException -> future.cancel(true)
        else -> future.setException(it.cause ?: it)
      }
    }
  }

  fun complete(value: Any?) {
    future.set(value)
  }
}
