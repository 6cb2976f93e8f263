package app.itemdetails2

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import api.response.GenericApiResponseParser
import app.movies.Disc2
import java.lang.ref.WeakReference

/**
 * Loads a disc for editing: from the database when it is stored, otherwise from the server. The
 * outcome is kept in disc and errorMessage and delivered on the main thread.
 */
internal class DiscLoadTask(
    private val discIdOnServer: String,
    private val listenerRef: WeakReference<DiscLoadListener>?,
) : AsyncTask<Unit, Unit, Unit>() {

    interface DiscLoadListener {
        fun onDiscLoaded(errorMessage: String?, disc: Disc2?)
    }

    private var disc: Disc2? = null
    private var errorMessage: String? = null

    /**
     * This is the server-only path. The parsed disc is kept in memory and is not saved to the
     * database.
     */
    private fun fetchDiscFromServer(): String? {
        /// Load the disc from the server
        val apiCall = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
        apiCall.addParam("titleid", discIdOnServer)
        apiCall.addParam("actorlimit", "0")
        apiCall.addParam("completedata", "true")
        apiCall.addParam("loadtype", "Editing")
        apiCall.execute()

        if (apiCall.isSuccessful()) {
            val disc = (apiCall.parser as GenericApiResponseParser<*>).result as Disc2?
            return if (disc != null) {
                // This is the flag refreshDisc checks to skip a server reload.
                disc.noSubtitlesFlag = true

                this.disc = disc
                MyMoviesApp.placeholder // success
            } else {
                "Failed to parse disc from XML." // error
            }
        } else {
            return apiCall.error // error
        }
    }

    private fun refreshDisc(): String? {
        val disc = Disc2(discIdOnServer)
        disc.loadFromDatabase()

        // A stored disc with the flag set is used as is, with no server call.
        if (disc.noSubtitlesFlag) {
            // No need to refresh the disc
            this.disc = disc
            return MyMoviesApp.placeholder
        } else {
            // Reload the disc from the server and update it in the database

            // The actor limit depends on whether the local disc has any crew loaded
            val loadAllCrew = disc.cast.crewCount == 0
            // With no crew stored the request uses actorlimit "1"; with any crew stored it uses
            // "0".
            val actorLimit = if (loadAllCrew) "1" else "0"

            /// Load the disc from the server
            val apiCall = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
            apiCall.addParam("titleid", disc.idOnServer)
            apiCall.addParam("actorlimit", actorLimit)
            apiCall.addParam("completedata", "true")
            apiCall.addParam("loadtype", "Editing")
            apiCall.execute()

            if (apiCall.isSuccessful()) {
                val discResponse = (apiCall.parser as GenericApiResponseParser<*>).result as Disc2?
                return if (discResponse != null) {
                    // With no crew stored, the response's cast is replaced by the local one before
                    // saving.
                    if (loadAllCrew) {
                        // Copy the cast of the local disc
                        discResponse.cast.copyFrom(disc.cast)
                    }
                    // The disc is saved with crewCount 0 in every case. Together with the flag
                    // below, this makes the next load use the stored copy.
                    discResponse.cast.crewCount = 0

                    discResponse.noSubtitlesFlag = true

                    // Overwrite values in database
                    discResponse.saveToDatabase()

                    this.disc = discResponse

                    MyMoviesApp.placeholder // success
                } else {
                    "Failed to parse disc from XML." // error
                }
            } else {
                return apiCall.error // error
            }
        }
    }

    protected fun loadDisc(vararg params: Unit?) {
        val error: String?

        // First check if the disc exist in database
        val success = ItemDatabase.hasDiscItem(discIdOnServer)

        // A null result counts as not stored and goes to the server.
        if (success.value == true) {
            // The disc is in the database
            error = refreshDisc()
        } else {
            // The disc is not in the database
            error = fetchDiscFromServer()
        }

        errorMessage = error
    }

    protected fun deliverDisc(result: Unit?) {
        super.onPostExecute(result)
        val listener = this.listenerRef?.get()
        listener?.onDiscLoaded(errorMessage, disc)
    }

    override fun doInBackground(vararg params: Unit?) {
        return loadDisc(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverDisc(result)
    }
}
