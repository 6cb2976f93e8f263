/*
 * Pairs an optional cause with a handled flag that at most one caller can set. When callers race
 * on markHandled, only one compareAndSet from 0 to 1 succeeds. The suppression gives access to the
 * coroutines library's internal classSimpleName.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlinx.coroutines.classSimpleName

open class HandledException constructor(
    @JvmField val cause: Throwable?,
    handled: Boolean = false
){
    /**
     * The flag is an Int rather than a Boolean because AtomicIntegerFieldUpdater only updates
     * volatile int fields, which it finds by name.
     */
    @Volatile
    private var _handled: Int = if (handled) 1 else 0

    private companion object {
        @JvmField
        val HANDLED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(HandledException::class.java, "_handled")
    }

    val isHandled: Boolean get() = _handled != 0

    // Returns `false` if another handler has already handled this exception
    fun markHandled(): Boolean = HANDLED_UPDATER.compareAndSet(this, 0, 1)

    override fun toString() = "$classSimpleName[$cause]"
}
