/*
 * Runs a search request on a background thread, filters the parsed items through the
 * parental-control preferences and puts them into a SearchItemFragment that is held only through a
 * WeakReference. onPreExecute switches the fragment's views to the loading state. doInBackground
 * calls fetchResults, which clears and refills fragment.searchResults, and onPostExecute calls
 * deliverResults, which clears fragment.searchTask and then either calls onSearchFinished or shows
 * an ErrorDialog with the empty state. The fragment's searchResults list is the state these steps
 * share.
 */
package app.search

import app.ui.additem.SearchItemFragment
import android.os.AsyncTask
import android.view.View
import app.api.ApiCall
import app.api.ApiEndpoint
import api.response.GenericApiResponseParser
import ui.dialogs.ErrorDialog
import app.movies.MediaItem
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import settings.AppSettings
import java.lang.ref.WeakReference

class SearchResultsTask(
        private val fragmentWeakRef: WeakReference<SearchItemFragment>,
        private val apiCall: ApiCall
) : AsyncTask<Void?, Void?, ApiCall>() {

    /**
     * Returns true straight away when the fragment is gone or parental controls are disabled. The
     * rating limit key is chosen by the fragment's searchItemType, not by the item's own type, and
     * both preference reads fall back to their defaults (allow unrated, limit 8) when preferences
     * are unavailable.
     */
    private fun isAllowedByParentalControls(item: MediaItem): Boolean {
        val fragment = fragmentWeakRef.get() ?: return true
        if (AppSettings.isParentalControlsDisabled()) return true

        val allowUnrated = AppSettings.getPreferences()?.getBoolean("key_parental_controls_allow_unrated", true) ?: true
        val ratingKey = if (fragment.searchItemType == ItemType.TV_SERIES) {
            "key_parental_controls_rating_for_series"
        } else {
            "key_parental_controls_rating_for_titles"
        }
        val maxRating = AppSettings.getPreferences()?.getInt(ratingKey, 8) ?: 8

        // Ratings 0 and -1 count as unrated
        return when (item.itemType) {
            // Because && binds tighter than ||, each rated branch reads as (rated || allowUnrated)
            // && position <= maxRating. With maxRating 8 and allowUnrated false, position 5
            // passes, while 0 and 9 fail; with allowUnrated true, 0 and -1 always pass because
            // both are below any limit of 0 or more.
            ItemType.DISC -> {
                val disc = item as Disc2
                (disc.parentalRating.position != 0 && disc.parentalRating.position != -1 || allowUnrated) &&
                        disc.parentalRating.position <= maxRating
            }
            ItemType.MOVIE -> {
                val movie = item as Movie
                (movie.parentalRating.position != 0 && movie.parentalRating.position != -1 || allowUnrated) &&
                        movie.parentalRating.position <= maxRating
            }
            ItemType.TV_SERIES -> {
                val series = item as TvSeries
                (series.parentalRating.position != 0 && series.parentalRating.position != -1 || allowUnrated) &&
                        series.parentalRating.position <= maxRating
            }
            // Collections and title lists are added without a rating check.
            ItemType.MOVIE_COLLECTION -> {
                true
            }
            ItemType.TITLE_LIST -> {
                true
            }
            else -> TODO("Implement for ${item.itemType}")
        }
    }

    protected fun fetchResults(vararg params: Void?): ApiCall {
        val fragment = fragmentWeakRef.get()
        fragment?.searchResults?.clear()
        // The request runs synchronously on the worker thread, after the old results are cleared
        // so a new search never shows items from the previous one.
        apiCall.execute()

        if (apiCall.hasError()) {
            // The endpoint decides which list type the parser result is cast to. If the fragment
            // has been collected, items are still checked but nowhere stored.
            when (apiCall.command) {
                ApiEndpoint.SearchDiscTitleByBarcodeV2, ApiEndpoint.SearchDiscTitleByTitleV2 -> {
                    val parser = apiCall.parser as GenericApiResponseParser<ArrayList<Disc2>>
                    for (item in parser.result) {
                        if (isAllowedByParentalControls(item)) {
                            fragment?.searchResults?.add(item)
                        }
                    }
                }
                ApiEndpoint.SearchMovieByTitleV2 -> {
                    val parser = apiCall.parser as GenericApiResponseParser<ArrayList<Movie>>
                    for (item in parser.result) {
                        if (isAllowedByParentalControls(item)) {
                            fragment?.searchResults?.add(item)
                        }
                    }
                }
                ApiEndpoint.SearchSeries -> {
                    val parser = apiCall.parser as GenericApiResponseParser<ArrayList<TvSeries>>
                    for (item in parser.result) {
                        if (isAllowedByParentalControls(item)) {
                            fragment?.searchResults?.add(item)
                        }
                    }
                }
                ApiEndpoint.SearchMovieCollectionByTitle -> {
                    val parser = apiCall.parser as GenericApiResponseParser<ArrayList<MovieCollectionItem>>
                    for (item in parser.result) {
                        if (isAllowedByParentalControls(item)) {
                            fragment?.searchResults?.add(item)
                        }
                    }
                }
                else -> TODO("Implement for ${apiCall.command}")
            }
        }
        return apiCall
    }

    protected fun deliverResults(apiCall: ApiCall) {
        super.onPostExecute(apiCall)
        val fragment = fragmentWeakRef.get() ?: return
        fragment.searchTask = null
        // Returns early on a detached fragment, because requireActivity would throw without an
        // activity.
        if (fragment.activity == null) return
        if (!fragment.requireActivity().isFinishing && !fragment.isUnavailable) {
            if (apiCall.hasError()) {
                fragment.onSearchFinished()
            } else {
                ErrorDialog(fragment.activity, apiCall.error)
                fragment.showEmptyState()
            }
        }
    }

    override fun doInBackground(vararg params: Void?): ApiCall {
        return fetchResults(*params);
    }

    override fun onPostExecute(result: ApiCall) {
        deliverResults(result);
    }

    /**
     * Runs on the UI thread before the request starts and shows only the loading placeholder
     * inside the results container. Each line reads the weak reference again, so a step is simply
     * skipped once the fragment is gone.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        fragmentWeakRef.get()?.settingsContainer?.visibility = View.GONE
        fragmentWeakRef.get()?.resultsContainer?.visibility = View.VISIBLE
        fragmentWeakRef.get()?.resultsRecycler?.visibility = View.GONE
        fragmentWeakRef.get()?.emptyPlaceholder?.visibility = View.GONE
        fragmentWeakRef.get()?.loadingPlaceholder?.visibility = View.VISIBLE
    }
}
