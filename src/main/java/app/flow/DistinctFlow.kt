/*
 * Builds distinctUntilChanged from one shared identity selector and one shared equality
 * comparator, so a repeated call can recognise an existing filter by reference.
 */
package app.flow

import kotlinx.coroutines.flow.Flow

private val defaultKeySelector: kotlin.jvm.functions.Function1<Any?, Any?> = IdentityKeySelector
private val defaultComparator: kotlin.jvm.functions.Function2<Any?, Any?, Boolean> = DefaultEqualityPredicate
/**
 * Applying this twice returns the first DistinctUntilChangedFlow unchanged, because both calls
 * pass the same two instances.
 */
fun Flow<Any?>.distinctUntilChanged(): Flow<Any?> {
    return distinctUntilChangedWith(defaultKeySelector, defaultComparator)
}

// Reuses the flow when it already filters with the same selector and comparator
private fun Flow<Any?>.distinctUntilChangedWith(
    keySelector: kotlin.jvm.functions.Function1<Any?, Any?>,
    comparator: kotlin.jvm.functions.Function2<Any?, Any?, Boolean>
): Flow<Any?> {
    // === compares identity, so a separate selector that behaves the same still gets wrapped
    // again.
    return if (this is DistinctUntilChangedFlow && (this as DistinctUntilChangedFlow).keySelector === keySelector && (this as DistinctUntilChangedFlow).areEquivalent === comparator) {
        this
    } else DistinctUntilChangedFlow(this, keySelector, comparator)
}
