package app.common

internal inline fun createFailure(exception: Throwable): Any = Result.Failure(exception)

/**
 * Throws the encapsulated exception if the result is a failure.
 */
internal fun Result<*>.throwOnFailure() {
    // A success returns normally, and only a Failure rethrows its stored exception.
    if (value is Result.Failure) throw value.exception
}
