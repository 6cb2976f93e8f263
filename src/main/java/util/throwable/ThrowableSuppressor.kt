/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection, looked up once. It does nothing when that method is not found. It also supplies a
 * ReflectiveSuppressionStrategy, and subclasses can replace both members.
 */
package util.throwable

import app.randombase.ReflectiveSuppressionStrategy
import app.randombase.SuppressionStrategy
import java.lang.reflect.Method

open class ThrowableSuppressor {

    // Throwable methods looked up by reflection; null when not present
    private object MethodCache {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "getSuppressed"
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): SuppressionStrategy = ReflectiveSuppressionStrategy()
}
