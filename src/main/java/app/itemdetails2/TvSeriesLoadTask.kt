/*
 * Fetches a TvSeries by server id on a worker thread and hands it, together with an error text, to
 * a weakly held listener on the UI thread. loadTvSeries sends a stored series to refreshTvSeries
 * and an unknown one to fetchTvSeriesFromServer. Both return MyMoviesApp.placeholder on success or
 * an error text, and they set tvSeries only when they succeed. The returned value becomes
 * errorMessage for the callback.
 */
package app.itemdetails2

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import api.response.GenericApiResponseParser
import app.movies.Country
import app.movies.Language
import app.movies.PersonsInfo
import app.movies.TvSeries
import java.lang.ref.WeakReference

internal class TvSeriesLoadTask(
    private val tvSeriesIdOnServer: String,
    private val tvSeriesCountry: Country,
    private val tvSeriesLanguage: Language,
    private val listenerRef: WeakReference<TvSeriesLoadListener>?,
) : AsyncTask<Unit, Unit, Unit>() {

    interface TvSeriesLoadListener {
        fun onTvSeriesLoaded(errorMessage: String?, tvSeries: TvSeries?)
    }

    private var tvSeries: TvSeries? = null
    private var errorMessage: String? = null

    /**
     * Country and language are sent as their mInnerName and mCode. The parsed series is held in
     * memory only, and nothing is saved to the database on this path.
     */
    private fun fetchTvSeriesFromServer(): String? {
        /// Load the tvSeries from server
        val apiCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
        apiCall.addParam("seriesid", tvSeriesIdOnServer)
        apiCall.addParam("country", tvSeriesCountry.mInnerName)
        apiCall.addParam("languagecode", tvSeriesLanguage.mCode)
        apiCall.addParam("loadtype", "Editing")
        apiCall.addParam("actorlimit", "0")
        apiCall.execute()

        if (apiCall.isSuccessful()) {
            val tvSeries = (apiCall.parser as GenericApiResponseParser<*>).result as TvSeries?
            return if (tvSeries != null) {
                this.tvSeries = tvSeries
                MyMoviesApp.placeholder // success
            } else {
                "Error parsing XML response of " + apiCall.command + " command." // error
            }
        } else {
            return apiCall.error // error
        }
    }

    /**
     * The stored series is loaded first, and its crew count decides whether the server is
     * contacted at all.
     */
    private fun refreshTvSeries(): String? {
        val tvSeries = TvSeries(tvSeriesIdOnServer)
        tvSeries.loadFromDatabase()

        // With crewCount 0 the stored series is used unchanged; with a count of 12, for example,
        // the persons are reloaded through LoadSeriesPersons.
        if (tvSeries.cast.crewCount == 0) {
            // Crew is not previously loaded - no need to update it
            this.tvSeries = tvSeries
            return MyMoviesApp.placeholder // success
        } else {
            // Reload the cast from the server and update it in the database

            /// Load the tvSeries cast from the server
            val apiCall = ApiCall(ApiEndpoint.LoadSeriesPersons)
            apiCall.addParam("seriesid", tvSeries.idOnServer)
            apiCall.addParam("country", tvSeriesCountry.mInnerName)
            apiCall.addParam("languagecode", tvSeriesLanguage.mCode)
            apiCall.addParam("loadtype", "Editing")
            apiCall.addParam("actorlimit", "0")
            apiCall.execute()

            if (apiCall.isSuccessful()) {
                val personsInfo = (apiCall.parser as GenericApiResponseParser<*>).result as PersonsInfo?
                if (personsInfo == null) {
                    return "Error parsing XML response of " + apiCall.command + " command." // error
                }
                // This local shadows the errorMessage field; its text is returned and reaches the
                // field through loadTvSeries. The database is updated before the in-memory cast,
                // so a failed update leaves tvSeries null.
                var errorMessage =
                    ItemDatabase.updatePersons(tvSeries.idOnServer, tvSeries.itemType, personsInfo, 0)
                if (errorMessage != null) {
                    return errorMessage
                }
                // The loaded cast is copied into the in-memory series only after the database
                // write has succeeded, and that series is what the listener receives.
                tvSeries.cast.copyFrom(personsInfo)

                this.tvSeries = tvSeries
                return MyMoviesApp.placeholder // success
            } else {
                return apiCall.error // error
            }
        }
    }

    protected fun loadTvSeries(vararg params: Unit?) {
        val error: String?

        // First check if the tvSeries exist in database
        val success = ItemDatabase.checkTvSeriesItemExists(tvSeriesIdOnServer)

        // A null value counts as not stored, so the full server fetch runs.
        if (success.value == true) {
            // The tvSeries is in the database
            error = refreshTvSeries()
        } else {
            // The tvSeries is not in the database
            error = fetchTvSeriesFromServer()
        }

        errorMessage = error
    }

    protected fun deliverTvSeries(result: Unit?) {
        super.onPostExecute(result)
        val listener = listenerRef?.get()
        listener?.onTvSeriesLoaded(errorMessage, tvSeries)
    }

    /**
     * Runs on AsyncTask's worker thread, and all of the network and database work happens here;
     * onPostExecute only delivers the result.
     */
    override fun doInBackground(vararg params: Unit?) {
        return loadTvSeries(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverTvSeries(result)
    }
}
