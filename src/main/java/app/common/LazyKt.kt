/*
 * Top-level lazy factory that always builds the lock-guarded SynchronizedLazyImpl.
 */
package app.common

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
