/*
 * Carries a Throwable inside a coroutine context, looked up through the companion Key.
 */
package coroutines

import kotlin.coroutines.CoroutineContext

class FailureContext ( @JvmField val exception: Throwable ) : CoroutineContext.Element {
	override val key: CoroutineContext.Key<*>	= Key
	
	companion object Key
		: CoroutineContext.Key<FailureContext>
}
