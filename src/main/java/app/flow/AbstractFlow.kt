/*
 * Base for flows that wrap each collection in a SafeCollector bound to the collecting coroutine's
 * context. Subclasses emit through collectImpl, and the finally block releases the intercepted
 * continuation even when collectImpl throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

internal abstract class AbstractFlow<T> : Flow<T> {

    public final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector: SafeCollector<T> =
            SafeCollector<T>(collector, coroutineContext)
        try {
            collectImpl(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    public abstract suspend fun collectImpl(collector: FlowCollector<T>)
}
