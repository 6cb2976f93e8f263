/*
 * Builds one request to a fixed endpoint, sends it, and routes the outcome. Callers add parameters
 * with addParam and may set flags, then call one of execute, executeWithFile or executeWithBody,
 * each of which dispatches directly afterwards; executeAsync instead only stores a listener before
 * sending. Each send first adds client identity and the endpoint's declared defaults to the
 * parameter map. On success, dispatch copies the reply into the endpoint's parser and notifies the
 * listener. A failed reply flagged both validationfailed and passwordchanged goes to ApiRequest's
 * shared listener instead, unless retry is disabled.
 */
package app.api

import android.text.TextUtils
import app.params.ApiRequest
import app.subscription.SubscriptionManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.File

class ApiCall(val command: ApiEndpoint) : ApiRequest() {

    /**
     * Query parameters sent with the request; addParam, client identity and defaults all write
     * here, and the map persists across repeated executes of the same call.
     */
    private val params = HashMap<String, String>()
    private var cacheDisabled = false
    private var retryDisabled = false
    /** Every call is sent to the server; the transport keeps no reply cache to bypass. */
    var forceRefresh = false
    /**
     * Set only by executeAsync, so the synchronous executes dispatch to whatever is stored here,
     * which is null unless executeAsync ran earlier on this call.
     */
    private var listener: Callback? = null

    private fun addClientParams() {
        // Only secure commands carry the client tier and version; these go straight into params,
        // bypassing addParam's declared-parameter check, and overwrite any earlier value under
        // those keys.
        if (command.isSecure()) {
            // identify the client app and its version
            val tier = SubscriptionManager.getUserTier()
            this.params["client"] = tier.innerName
            val version = MyMoviesApp.versionName
            this.params["client_version"] = version
        }

        if (this.command.parameters != null) {
            for (param in this.command.parameters) {
                // Defaults never replace a value the caller set, and empty defaults are skipped: a
                // parameter declared with default DESC that the caller set to ASC is sent as ASC.
                if (!this.params.containsKey(param.name) && !TextUtils.isEmpty(param.defaultValue)) {
                    params.put(param.name, param.defaultValue)
                }
            }
        }
    }

    private fun dispatchResult() {
        if (this.isSuccessful()) {
            val parser = this.command.resultParser
            if (parser != null) {
                handReplyTo(parser)
            }
            this.listener?.onFinished(this)
        } else {
            val response = this.result
            if (response != null) {
                // A failed reply flagged both validationfailed and passwordchanged goes to
                // ApiRequest's shared listener, not this call's own one, unless
                // setRetryDisabled(true) was called.
                if (!this.retryDisabled && response.isValidationFailed && response.isPasswordChanged) {
                    ApiRequest.listener?.onFinished()
                } else {
                    this.listener?.onFinished(this)
                }
            } else {
                this.listener?.onFinished(this)
            }
        }
    }

    /**
     * Copies the reply field by field; text goes into token and bitmap into image.
     */
    private fun handReplyTo(parser: ApiResponse) {
        parser.document = this.document
        parser.image = this.bitmap
        parser.token = this.text
        parser.body = this.body
    }

    fun execute() {
        addClientParams()
        // With cacheDisabled set, false is passed where command.isAuthRequired otherwise goes; the
        // upload variants below do the same.
        if (cacheDisabled) {
            startRequest(command.name, params, false, command.timeoutMillis)
        } else {
            startRequest(command.name, params, command.isAuthRequired, command.timeoutMillis)
        }
        // Dispatch follows startRequest directly within the same call.
        dispatchResult()
    }

    fun executeWithFile(postData: File) {
        addClientParams()
        if (cacheDisabled) {
            startFileUpload(command.name, params, postData, false, command.timeoutMillis)
        } else {
            startFileUpload(command.name, params, postData, command.isAuthRequired, command.timeoutMillis)
        }
        dispatchResult()
    }

    fun executeWithBody(postData: String) {
        addClientParams()
        if (cacheDisabled) {
            startStringUpload(command.name, params, postData, false, command.timeoutMillis)
        } else {
            startStringUpload(command.name, params, postData, command.isAuthRequired, command.timeoutMillis)
        }
        dispatchResult()
    }

    fun setType(type: String) {
        this.contentType = type
    }

    fun addParam(key: String, value: String): ApiCall {
        if (!command.hasParameter(key)) {
            // Only names the endpoint declares are accepted; any other key throws before params
            // changes, and a repeated key replaces the earlier value.
            throw IllegalArgumentException(String.format("Command %1\$s does not accept parameter %2\$s.",
                    command.name, key).toString())
        }
        params[key] = value

        return this
    }

    fun isSuccessful(): Boolean {
        // Success means errorMessage is null or empty; TextUtils.isEmpty treats both alike.
        return TextUtils.isEmpty(this.errorMessage)
    }

    fun isSuccess(): Boolean = isSuccessful()

    /**
     * Callers read this as "the call went through": it is true exactly when isSuccessful is.
     */
    fun hasError(): Boolean {
        return isSuccessful()
    }

    fun setCacheDisabled(disabled: Boolean) {
        this.cacheDisabled = disabled
    }

    fun setRetryDisabled(disabled: Boolean) {
        this.retryDisabled = disabled
    }

    override fun onComplete() {
        // Runs the same dispatch as the synchronous executes.
        dispatchResult()
    }

    // Callers read these both as properties and through their get functions.
    val error: String
        @JvmName("errorText") get() = this.errorMessage ?: ""

    val message: String
        @JvmName("messageText") get() = this.data ?: ""

    /** The endpoint's parser serves every call to it, on any thread: it is handed this call's reply on the thread that reads it. */
    val parser: ApiResponse?
        @JvmName("resultParser") get() = this.command.resultParser?.also { if (isSuccessful()) handReplyTo(it) }

    val note: String
        @JvmName("noteText") get() = this.info ?: ""

    fun getError(): String {
        return error
    }

    fun getMessage(): String {
        return message
    }

    fun getParser(): ApiResponse? {
        return parser
    }

    fun getNote(): String {
        return note
    }

    fun executeAsync(listener: Callback?) {
        // The listener is stored before sending so a later dispatch can reach it; this method does
        // not dispatch itself, and onComplete is the other path that does.
        this.listener = listener
        addClientParams()
        if (cacheDisabled) {
            sendAsync(command.name, params, false, command.timeoutMillis)
        } else {
            sendAsync(command.name, params, command.isAuthRequired, command.timeoutMillis)
        }
    }

    interface Callback {
        fun onFinished(call: ApiCall)
    }

}
