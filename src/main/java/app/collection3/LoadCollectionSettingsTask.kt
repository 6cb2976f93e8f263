package app.collection3

import android.os.AsyncTask

import app.api.ApiCall
import app.api.ApiEndpoint

import api.response.GenericApiResponseParser
import api.response.CollectionSettings

import java.lang.ref.WeakReference

/**
 * Holds the listener weakly so a pending load does not keep it alive; once it is collected, both
 * callbacks are silently skipped.
 */
class LoadCollectionSettingsTask(private val listenerRef: WeakReference<LoadListener?>) :
    AsyncTask<Unit?, Unit?, Unit>() {
    /**
     * Both fields are written in the background step and read in onPostExecute; AsyncTask makes
     * those writes visible on the UI thread.
     */
    private var errorMessage: String? = null
    private var settings: CollectionSettings? = null
    override fun doInBackground(vararg params: Unit?) {
        loadSettings(*params)
    }

    override fun onPostExecute(w: Unit?) {
        deliverResult(w)
    }

    /**
     * Called from [doInBackground]; loads the settings, sets [settings] or
     * [errorMessage] accordingly.
     * @param params unused.
     */
    protected fun loadSettings(vararg params: Unit?) {
        val apiCall = ApiCall(ApiEndpoint.GetCollectionSettings)
        apiCall.execute()
        if (apiCall.hasError()) {
            settings = (apiCall.parser as GenericApiResponseParser<CollectionSettings>).result
        } else {
            errorMessage = apiCall.error
        }
    }

    /**
     * Called from [onPostExecute]; reports to the listener.
     * @param w the value passed into `onPostExecute`.
     */
    protected fun deliverResult(w: Unit?) {
        super.onPostExecute(w)
        // The listener may have been collected by now; the result is then dropped.
        val listener: LoadListener? = listenerRef.get()
        listener?.onLoadFinished(settings, errorMessage)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val listener: LoadListener? = listenerRef.get()
        listener?.onLoadStarted()
    }

    interface LoadListener {
        /**
         * Called on the UI thread before loading the settings on a background
         * thread.
         */
        fun onLoadStarted()

        /**
         * Called on the UI thread after settings have been retrieved or an
         * error has occurred.
         * @param settings     the settings that were loaded, or `null` if a
         * problem occurred
         * @param errorMessage the error message, or `null` if no errors
         */
        fun onLoadFinished(
            settings: CollectionSettings?,
            errorMessage: String?,
        )
    }
}
