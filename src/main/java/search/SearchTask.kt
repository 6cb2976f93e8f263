/*
 * Runs the SearchMovieByTitleV2 call with the query as title off the main thread and shows the
 * outcome in the fragment. onPreExecute puts the fragment into its loading state. doInBackground
 * returns the finished ApiCall whatever its outcome. onPostExecute then chooses on the main thread
 * between filling the list and showing an error dialog.
 */
package search

import android.os.AsyncTask
import android.view.View
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.enums.SearchMovieFragment
import app.movies.Movie
import ui.dialogs.ErrorDialog
import java.lang.ref.WeakReference

/**
 * Searches the online catalogue for movies by title for the movie picker. The fragment is held
 * weakly; the found movies replace its list, and the task reference is cleared when it finishes.
 */
class SearchTask(
        private val fragmentWeakRef: WeakReference<SearchMovieFragment>,
        private val query: String
) : AsyncTask<Void?, Void?, ApiCall>() {

    override fun onPreExecute() {
        // Nothing is shown when the fragment has already been collected.
        val fragment = fragmentWeakRef.get() ?: return
        fragment.getResultsContainer()?.visibility = View.VISIBLE
        fragment.getResultsRecyclerView()?.visibility = View.GONE
        fragment.getEmptyView()?.visibility = View.GONE
        fragment.getProgressBar()?.visibility = View.VISIBLE
    }

    override fun doInBackground(vararg params: Void?): ApiCall {
        val call = ApiCall(ApiEndpoint.SearchMovieByTitleV2)
        call.addParam("title", query)
        call.execute()
        return call
    }

    override fun onPostExecute(call: ApiCall) {
        val fragment = fragmentWeakRef.get() ?: return
        // The reference is cleared before the availability check, so the fragment stops seeing a
        // running search even when it can no longer show results.
        fragment.setSearchTask(null)
        if (fragment.activity == null || fragment.isUnavailable) return
        if (call.isSuccessful()) {
            val movies = fragment.getMovies()
            movies.clear()
            @Suppress("UNCHECKED_CAST")
            movies.addAll((call.getParser() as GenericApiResponseParser<ArrayList<Movie>>).result)
            fragment.showNoResults()
        } else {
            ErrorDialog(fragment.activity, call.getError())
            fragment.showEmptyState()
        }
    }
}
