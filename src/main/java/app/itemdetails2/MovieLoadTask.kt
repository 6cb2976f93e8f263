/*
 * Loads a Movie by its server id off the UI thread and reports it to a weakly held listener.
 * loadMovie uses the local copy when the movie is stored, refreshing its cast from the server when
 * crew is present, and does a full server fetch when it is not stored. Either path leaves its
 * outcome in the movie and errorMessage fields, which onPostExecute then passes to the listener on
 * the UI thread.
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
import app.movies.Movie
import app.movies.PersonsInfo
import java.lang.ref.WeakReference

internal class MovieLoadTask(
    private val movieIdOnServer: String,
    private val movieCountry: Country,
    private val movieLanguage: Language,
    private val listenerRef: WeakReference<MovieLoadListener>?,
) : AsyncTask<Unit, Unit, Unit>() {

    interface MovieLoadListener {
        fun onMovieLoaded(errorMessage: String?, movie: Movie?)
    }

    /**
     * Set only on success; on any failure it stays null, and the listener gets null together with
     * the error text.
     */
    private var movie: Movie? = null
    private var errorMessage: String? = null

    /**
     * Returns MyMoviesApp.placeholder on success or an error text; the fetched movie is kept in
     * memory only and is not written to the database on this path.
     */
    private fun fetchMovieFromServer(): String? {
        /// Load the movie from server
        val apiCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
        apiCall.addParam("movieid", movieIdOnServer)
        apiCall.addParam("country", movieCountry.mInnerName)
        apiCall.addParam("languagecode", movieLanguage.mCode)
        apiCall.addParam("loadtype", "Editing")
        apiCall.addParam("actorlimit", "0")
        apiCall.execute()

        if (apiCall.isSuccessful()) {
            val movie = (apiCall.parser as GenericApiResponseParser<*>).result as Movie?
            return if (movie != null) {
                this.movie = movie
                MyMoviesApp.placeholder // success
            } else {
                "Error parsing XML response of " + apiCall.command + " command." // error
            }
        } else {
            return apiCall.error // error
        }
    }

    private fun refreshMovie(): String? {
        val movie = Movie(movieIdOnServer)
        movie.loadFromDatabase()

        // A crew count of 0 means the stored copy is returned with no network call; any other
        // count, such as 3, triggers a persons reload.
        if (movie.cast.crewCount == 0) {
            // Crew is not previously loaded - no need to update it
            this.movie = movie
            return MyMoviesApp.placeholder // success
        } else {
            // Reload the cast from the server and update it in the database

            /// Load the movie cast from the server
            val apiCall = ApiCall(ApiEndpoint.LoadMoviePersons)
            apiCall.addParam("movieid", movie.idOnServer)
            apiCall.addParam("country", movieCountry.mInnerName)
            apiCall.addParam("languagecode", movieLanguage.mCode)
            apiCall.addParam("loadtype", "Editing")
            apiCall.addParam("actorlimit", "0")
            apiCall.execute()

            if (apiCall.isSuccessful()) {
                val personsInfo = (apiCall.parser as GenericApiResponseParser<*>).result as PersonsInfo?
                if (personsInfo == null) {
                    return "Error parsing XML response of " + apiCall.command + " command." // error
                }
                // This local shadows the errorMessage field, and its text reaches the field by way
                // of loadMovie. The persons are written to the database before the in-memory cast
                // is replaced, so a non-null result aborts the refresh and leaves movie null.
                var errorMessage =
                    ItemDatabase.updatePersons(movie.idOnServer, movie.itemType, personsInfo, 0)
                if (errorMessage != null) {
                    return errorMessage
                }
                movie.cast.copyFrom(personsInfo)

                this.movie = movie
                return MyMoviesApp.placeholder // success
            } else {
                return apiCall.error // error
            }
        }
    }

    protected fun loadMovie(vararg params: Unit?) {
        val error: String?

        // First check if the movie exist in database
        val success = ItemDatabase.checkMovieExists(movieIdOnServer)

        // Comparing with true sends both false and a null value to the server fetch.
        if (success.value == true) {
            // The movie is in the database
            error = refreshMovie()
        } else {
            // The movie is not in the database
            error = fetchMovieFromServer()
        }

        errorMessage = error
    }

    protected fun deliverMovie(result: Unit?) {
        super.onPostExecute(result)
        val listener = listenerRef?.get()
        // If the listener has been collected, the result is dropped silently.
        listener?.onMovieLoaded(errorMessage, movie)
    }

    override fun doInBackground(vararg params: Unit?) {
        return loadMovie(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverMovie(result)
    }
}
