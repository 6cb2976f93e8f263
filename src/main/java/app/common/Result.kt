package app.common

import java.io.Serializable

/**
 * A success stores its value as is, and a failure stores a Failure wrapper. A Throwable stored
 * directly therefore still counts as a success.
 */
@JvmInline
public value class Result<out T> @PublishedApi internal constructor(
    @PublishedApi
    internal val value: Any?
) : Serializable {
    /**
     * Indicates whether this instance is success.
     */
    public inline val isSuccess: Boolean get() = value !is Failure

    /**
     * Indicates whether this instance is failure.
     */
    public inline val isFailure: Boolean get() = value is Failure

    /**
     * Returns the encapsulated exception if this instance is a failure or `null`
     * if it is a success.
     */
    public fun exceptionOrNull(): Throwable? =
        when (value) {
            is Failure -> value.exception
            else -> null
        }

    public companion object

    /**
     * Two failures are equal only when their exceptions are equal.
     */
    internal class Failure(
        @JvmField
        val exception: Throwable
    ) : Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
