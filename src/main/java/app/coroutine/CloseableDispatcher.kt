package app.coroutine

import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlinx.coroutines.CoroutineDispatcher

/**
 * A dispatcher that can be [closed][Closeable.close].
 */
abstract class CloseableDispatcher : CoroutineDispatcher(), Closeable {

    /**
     * Lets a context lookup by this key find a dispatcher stored under CoroutineDispatcher.Key, yielding
     * null unless it is a CloseableDispatcher.
     */
    @OptIn(ExperimentalStdlibApi::class)
    companion object Key : AbstractCoroutineContextKey<CoroutineDispatcher, CloseableDispatcher>(
        CoroutineDispatcher.Key,
        { it as? CloseableDispatcher }
    )
}
