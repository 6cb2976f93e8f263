/*
 * Drops consecutive upstream values whose keys the comparator calls equivalent. It emits the first
 * value, then each value whose key differs from the last emitted key.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.NULL

internal class DistinctUntilChangedFlow(
    private val upstream: Flow<Any?>,
    val keySelector: kotlin.jvm.functions.Function1<Any?, Any?>,
    val areEquivalent: kotlin.jvm.functions.Function2<Any?, Any?, Boolean>
) : Flow<Any?> {

    public override suspend fun collect(collector: FlowCollector<Any?>) {
        // NULL marks that no key has been seen yet
        var previousKey: Any? = NULL
        upstream.collect { value ->
            val key: Any? = keySelector.invoke(value)
            // With identity keys and ==, the upstream 1, 1, 2, 1 emits 1, 2, 1.
            if (previousKey === NULL || !areEquivalent.invoke(
                    previousKey,
                    key
                )
            ) {
                // The key is updated only on emission, so comparison is always against the last
                // emitted key.
                previousKey = key
                collector.emit(value)
            }
        }
    }
}
