/*
 * Sends a poster's language code to the server on a background thread and reports the outcome to
 * an optional, weakly held listener on completion.
 */
package app.poster

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.Language
import java.lang.ref.WeakReference

class ContributeLanguageTask(
    private val posterId: String,
    private val language: Language,
    private val listenerRef: WeakReference<Listener>?
) : AsyncTask<Unit, Unit, Unit>() {

    interface Listener {
        fun onContributed(errorMessage: String?)
    }

    private var errorMessage: String? = null

    private fun contributeLanguage() {
        val apiCall = ApiCall(ApiEndpoint.ContributeMovieImageLanguage)
        apiCall.addParam("type", "Poster")
        apiCall.addParam("movieid", posterId)
        apiCall.addParam("languagecode", language.mCode)
        apiCall.execute()
        // A true hasError() leaves the message null; otherwise the call's error text is passed on.
        errorMessage = if (apiCall.hasError()) {
            null
        } else {
            apiCall.error
        }
    }

    private fun notifyListener() {
        // Nothing is delivered when the reference is null or its listener was collected.
        listenerRef?.get()?.onContributed(errorMessage)
    }

    override fun doInBackground(vararg params: Unit?) = contributeLanguage()

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        notifyListener()
    }
}
