/*
 * Carries a value, an optional message and an outcome type; isError tests for ERROR.
 */
package app.result

abstract class Result(
    val value: Any?,
    val message: String?,
    private val type: ResultType
) {
    enum class ResultType {
        SUCCESS, ERROR, CANCELLED
    }

    val isError: Boolean
        get() = type == ResultType.ERROR
}
