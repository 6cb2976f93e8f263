/*
 * Builds Result instances of type ERROR, with an optional value attached.
 */
package app.result

import app.result.Result.ResultType

class ErrorResult : Result {
    constructor(errorMessage: String) : this(null, errorMessage)

    constructor(value: Any?, errorMessage: String) : super(value, errorMessage, ResultType.ERROR)
}
