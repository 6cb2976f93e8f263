/*
 * Reports incorrect data for a poster to the API on a background thread and passes any error text
 * to a weakly held listener on the main thread. doInBackground picks one of three report endpoints
 * from itemType, each with its own id parameter name, and sends the same type, country, language
 * and description fields to all of them. Other item types make no call and get a fixed error
 * message. onPostExecute delivers errorMessage after doInBackground has set it.
 */
package app.poster

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.Country
import app.movies.Language
import app.movies.ItemType
import java.lang.ref.WeakReference

/**
 * Background task for reporting incorrect poster data via the API.
 * Passes the error, if any, to the listener in onPostExecute().
 */
class PosterReportTask(
    private val itemIdOnServer: String,
    private val itemType: ItemType,
    private val country: Country,
    private val language: Language,
    private val posterId: String,
    private val description: String,
    private val listenerRef: WeakReference<ReportListener>?
) : AsyncTask<Unit, Unit, Unit>() {

    interface ReportListener {
        fun onReportResult(error: String?)
    }

    /**
     * Null until doInBackground assigns it; a null value reaches the listener, meaning no error
     * text.
     */
    private var errorMessage: String? = null

    override fun doInBackground(vararg params: Unit?) {
        when (itemType) {
            ItemType.MOVIE -> {
                val apiCall = ApiCall(ApiEndpoint.ReportMovieElementIncorrectData)
                apiCall.addParam("movieid", posterId)
                apiCall.addParam("type", "Poster")
                // Country is sent by its mInnerName and language by its mCode, the same way in
                // every branch.
                apiCall.addParam("country", country.mInnerName)
                apiCall.addParam("language", language.mCode)
                apiCall.addParam("description", description)
                apiCall.execute()
                if (!apiCall.hasError()) {
                    errorMessage = apiCall.error
                }
            }
            ItemType.TV_SERIES -> {
                val apiCall = ApiCall(ApiEndpoint.ReportTVElementIncorrectData)
                // The series endpoint takes the id under the plain name id instead of a
                // type-specific name.
                apiCall.addParam("id", posterId)
                apiCall.addParam("type", "Poster")
                apiCall.addParam("country", country.mInnerName)
                apiCall.addParam("language", language.mCode)
                apiCall.addParam("description", description)
                apiCall.execute()
                if (!apiCall.hasError()) {
                    errorMessage = apiCall.error
                }
            }
            ItemType.MOVIE_COLLECTION -> {
                val apiCall = ApiCall(ApiEndpoint.ReportMovieCollectionElementIncorrectData)
                apiCall.addParam("moviecollectionid", posterId)
                apiCall.addParam("type", "Poster")
                apiCall.addParam("country", country.mInnerName)
                apiCall.addParam("language", language.mCode)
                apiCall.addParam("description", description)
                apiCall.execute()
                if (!apiCall.hasError()) {
                    errorMessage = apiCall.error
                }
            }
            else -> {
                // No API call is made for other item types; the listener receives this text.
                errorMessage = "Not implemented for $itemType"
            }
        }
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        // Dropped when the reference is null or its target has been collected.
        listenerRef?.get()?.onReportResult(errorMessage)
    }
}
