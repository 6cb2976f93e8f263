package api.response

import app.api.ApiResponse
import org.w3c.dom.Document

/**
 * The typed reader of one endpoint's reply. ApiCall hands it the reply's document, image, body
 * and token before any listener runs; result parses them into the endpoint's type on each read.
 */
abstract class GenericApiResponseParser<T> : ApiResponse() {

    abstract fun parse(): T

    fun document(): Document? = document

    fun responseText(): String? = body

    fun setError(message: String?) {
        errorMessage = message
    }

    val result: T
        @JvmName("parsedResult") get() = parse()

    fun getResult(): T = result

    /** The result of the endpoints that answer with a map of values (status, user data). */
    @Suppress("UNCHECKED_CAST")
    fun getResultMap(): HashMap<String, String>? = result as? HashMap<String, String>
}
