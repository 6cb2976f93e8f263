/*
 * Keeps a lazily built main-thread coroutine dispatcher backed by an asynchronous Handler on the
 * main looper. If building it throws, for example through a failing reflective call,
 * mainDispatcher is null instead.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object AndroidDispatchers {
    // Null when no dispatcher could be created for the main looper.
    @JvmField
    val mainDispatcher: AndroidMainDispatcher? = runCatching {
        HandlerBackedDispatcher(Looper.getMainLooper().asHandler(true))
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Async handlers post messages that skip synchronization barriers. On API 28 and up, the
     * public createAsync is called through reflection. Older versions try the hidden
     * three-argument constructor, falling back to a plain handler.
     */
    @JvmStatic
    fun Looper.asHandler(async: Boolean): Handler {
        if (!async) return Handler(this)
        if (Build.VERSION.SDK_INT >= 28) {
            val method =
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            return method.invoke(null, this) as Handler
        }
        return try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            ).newInstance(this, null, true)
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async handler.
            Handler(this)
        }
    }
}
