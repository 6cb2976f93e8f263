/*
 * Sends one poster rating to the API on a background thread and reports the outcome to a weakly
 * held listener on the main thread. doInBackground chooses the endpoint from the item type and
 * stores an error string, which onPostExecute passes on.
 */
package app.poster

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.ItemType
import java.lang.ref.WeakReference

/**
 * Background task for rating a poster via the API (movie, TV, or collection).
 * Passes the error, if any, to the listener in onPostExecute().
 */
class PosterRateTask(
    private val imageCollectionItemType: ItemType,
    private val imageId: String,
    private val rating: Int,
    private val listenerRef: WeakReference<RateListener>
) : AsyncTask<Unit, Unit, Unit>() {

    interface RateListener {
        fun onRateResult(error: String?)
    }

    private var error: String? = null

    override fun doInBackground(vararg params: Unit?) {
        // TV series and movie collections have their own endpoints; MOVIE and every other ItemType
        // use the movie endpoint, so no type is rejected.
        val endpoint = when (imageCollectionItemType) {
            ItemType.TV_SERIES -> ApiEndpoint.RateTVImage
            ItemType.MOVIE_COLLECTION -> ApiEndpoint.RateMovieCollectionImage
            else -> ApiEndpoint.RateMovieImage
        }
        val apiCall = ApiCall(endpoint)
        apiCall.addParam("imageid", imageId)
        apiCall.addParam("type", "Poster")
        // Sent as a decimal string, for example 4 becomes "4"; no range check is made here.
        apiCall.addParam("rating", rating.toString())
        apiCall.execute()
        if (apiCall.hasError()) {
            @Suppress("UNCHECKED_CAST")
            val map = (apiCall.parser as GenericApiResponseParser<*>).result as HashMap<String, String>?
            error = null
        } else {
            error = apiCall.error
        }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        // Nothing is delivered if the listener's target has been collected.
        listenerRef.get()?.onRateResult(error)
    }
}
