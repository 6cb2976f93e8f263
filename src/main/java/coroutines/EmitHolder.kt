@file:JvmName("EmitHolder")

package coroutines

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

// Unbound reference to FlowCollector.emit, seen as a plain three-argument function
private val EMIT =
	FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>

/**
 * Every read returns the same shared unbound emit reference.
 */
val emit
	get() = EMIT
