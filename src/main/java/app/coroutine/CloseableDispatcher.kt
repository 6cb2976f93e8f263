package app.coroutine

import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey

/**
 * A dispatcher that can be [closed][Closeable.close].
 */
abstract class CloseableDispatcher : DispatchBase(), Closeable {

    /**
     * Lets a context lookup by this key find a dispatcher stored under DispatchBase.Key, yielding
     * null unless it is a CloseableDispatcher.
     */
    @OptIn(ExperimentalStdlibApi::class)
    companion object Key : AbstractCoroutineContextKey<DispatchBase, CloseableDispatcher>(
        DispatchBase.Key,
        { it as? CloseableDispatcher }
    )
}
