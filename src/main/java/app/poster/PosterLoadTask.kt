/*
 * Loads the posters of one movie, TV series or movie collection on a background thread and hands
 * the outcome to a listener on the main thread. doInBackground picks the endpoint and the id
 * parameter name from itemType, runs a blocking ApiCall, and stores either an error string or a
 * poster list in the task's fields. onPostExecute then reads those fields, which works because
 * AsyncTask runs it after doInBackground. The listener is held weakly, so a collected or null
 * reference drops the result, and forceRefresh is never sent to the API but only echoed back to
 * the listener.
 */
package app.poster

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.ItemType
import app.common.Pair
import app.movies.Poster as IPoster
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Background task for loading posters for a movie, series, or collection from the API.
 * Passes the error or the loaded posters to the listener in onPostExecute().
 */
class PosterLoadTask(
    private val itemId: String,
    private val itemType: ItemType,
    private val locale: String,
    private val forceRefresh: Boolean,
    private val listenerRef: WeakReference<PosterListener>?
) : AsyncTask<Unit, Unit, Unit>() {

    interface PosterListener {
        /**
         * error is non-null only when an error text was found or no request was made; posters may
         * still be null when the parsed result held no list.
         */
        fun onPostersLoaded(error: String?, posters: ArrayList<IPoster>?, forceRefresh: Boolean)
    }

    /**
     * Written only in doInBackground and read in onPostExecute; it stays null unless an error text
     * is found.
     */
    private var error: String? = null
    /**
     * Set only from the second element of a parsed pair whose first element is null or empty.
     */
    private var posters: ArrayList<IPoster>? = null

    override fun doInBackground(vararg params: Unit?) {
        when (itemType) {
            ItemType.MOVIE -> {
                val apiCall = ApiCall(ApiEndpoint.LoadMoviePosters)
                apiCall.addParam("movieid", itemId)
                apiCall.addParam("locale", locale)
                apiCall.execute()
                if (apiCall.hasError()) {
                    @Suppress("UNCHECKED_CAST")
                    val pair = (apiCall.parser as GenericApiResponseParser<*>).result as Pair<String?, ArrayList<IPoster>?>
                    // TextUtils.isEmpty treats both null and "" as no error, so only a non-empty
                    // first element becomes the error, and otherwise the second element, possibly
                    // null, becomes the list.
                    if (!TextUtils.isEmpty(pair.first)) {
                        error = pair.first
                    } else {
                        posters = pair.second
                    }
                } else {
                    error = apiCall.error
                }
            }
            ItemType.TV_SERIES -> {
                // Series use their own endpoint and the seriesid parameter; the response handling
                // is the same as in the movie branch.
                val apiCall = ApiCall(ApiEndpoint.LoadSeriePosters)
                apiCall.addParam("seriesid", itemId)
                apiCall.addParam("locale", locale)
                apiCall.execute()
                if (apiCall.hasError()) {
                    @Suppress("UNCHECKED_CAST")
                    val pair = (apiCall.parser as GenericApiResponseParser<*>).result as Pair<String?, ArrayList<IPoster>?>
                    if (!TextUtils.isEmpty(pair.first)) {
                        error = pair.first
                    } else {
                        posters = pair.second
                    }
                } else {
                    error = apiCall.error
                }
            }
            ItemType.MOVIE_COLLECTION -> {
                // Collections send their id as moviecollectionid; the response handling is the
                // same as in the other branches.
                val apiCall = ApiCall(ApiEndpoint.LoadMovieCollectionPosters)
                apiCall.addParam("moviecollectionid", itemId)
                apiCall.addParam("locale", locale)
                apiCall.execute()
                if (apiCall.hasError()) {
                    @Suppress("UNCHECKED_CAST")
                    val pair = (apiCall.parser as GenericApiResponseParser<*>).result as Pair<String?, ArrayList<IPoster>?>
                    if (!TextUtils.isEmpty(pair.first)) {
                        error = pair.first
                    } else {
                        posters = pair.second
                    }
                } else {
                    error = apiCall.error
                }
            }
            else -> {
                // Any other ItemType value makes no API call. The listener then gets this
                // message and null posters.
                error = "Not implemented for $itemType"
            }
        }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        // Runs on the main thread; if the reference is null or its target has been collected,
        // nothing is delivered.
        listenerRef?.get()?.onPostersLoaded(error, posters, forceRefresh)
    }
}
