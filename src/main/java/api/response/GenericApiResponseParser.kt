package api.response

import android.graphics.Bitmap
import app.api.ApiResponse
import org.w3c.dom.Document
import kotlin.reflect.KProperty

/**
 * The typed reader of one endpoint's reply. ApiCall hands it the reply's document, image, body
 * and token before any listener runs and when its parser is read; result parses them into the
 * endpoint's type on each read.
 */
abstract class GenericApiResponseParser<T> : ApiResponse() {

    /** A value each thread holds for itself. */
    private class PerThread<V> : ThreadLocal<V?>() {
        operator fun getValue(owner: Any, property: KProperty<*>): V? = get()
        operator fun setValue(owner: Any, property: KProperty<*>, value: V?) = set(value)
    }

    // One parser serves every call to its endpoint, and the details' pages load side by side:
    // each thread reads the reply it was handed, not another thread's half-read document.
    override var document: Document? by PerThread()
    override var token: String? by PerThread()
    override var image: Bitmap? by PerThread()
    override var body: String? by PerThread()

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
