/*
 * Changes which poster is used for a movie, TV series or movie collection. On a background thread
 * it first sets or clears the user's chosen image on the server, then reloads the item's personal
 * data, picks one poster from the returned list, downloads that cover, stores its hash and saves
 * the changed fields. The three item types follow the same steps with different endpoints and
 * parameters. Only an error message, possibly null, reaches the weakly held listener after the
 * work finishes.
 */
package app.poster

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Poster
import app.movies.TvSeries
import java.lang.ref.WeakReference

/**
 * posterId is sent only when setAsUserSelected is true. Locale goes to movie and collection calls,
 * while TV series calls send a fixed season instead.
 */
class PosterSelectTask(
    private val itemIdOnServer: String,
    private val itemType: ItemType,
    private val locale: String,
    private val posterId: String,
    private val setAsUserSelected: Boolean,
    private val listenerRef: WeakReference<Listener>?
): AsyncTask<Unit, Unit, Unit>() {

    /**
     * Called on the main thread after each run while the listener is still reachable, with null
     * when no step recorded an error.
     */
    interface Listener {
        fun onError(message: String?)
    }

    /**
     * Set by whichever step stops the run; the last value written is what the listener receives.
     */
    private var errorMessage: String? = null

    /**
     * Within each branch the select or remove call runs first, and the reload follows only when
     * that call's hasError() returns true, so the reloaded data comes after the change.
     */
    private fun setPosterInBackground() {
        when(itemType) {
            ItemType.MOVIE -> {
                // True asks the server to mark posterId as chosen; false removes the user choice,
                // so no image id is sent.
                if (setAsUserSelected) {
                    val apiCall = ApiCall(ApiEndpoint.SetMovieUserSelectedImage)
                    apiCall.addParam("elementid", itemIdOnServer)
                    apiCall.addParam("imageid", posterId)
                    apiCall.addParam("picturetype", "Poster")
                    apiCall.addParam("locale", locale)
                    apiCall.execute()
                    // hasError() returning false stores the call's error text and ends the run
                    // before anything is reloaded, deleted or saved.
                    if (!apiCall.hasError()) {
                        errorMessage = apiCall.error
                        return
                    }
                } else {
                    val apiCall = ApiCall(ApiEndpoint.RemoveMovieUserSelectedImage)
                    apiCall.addParam("elementid", itemIdOnServer)
                    apiCall.addParam("picturetype", "Poster")
                    apiCall.addParam("locale", locale)
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        errorMessage = apiCall.error
                        return
                    }
                }
                // Reloads the movie's personal data so the poster list and user-selected flags
                // come from the server.
                val apiCall = ApiCall(ApiEndpoint.LoadMoviePersonalData)
                apiCall.addParam("movieid", itemIdOnServer)
                apiCall.execute()
                if (apiCall.hasError()) {
                    // The parser is cast to the movie type; a null result is reported as a parse
                    // failure.
                    val movie = (apiCall.parser as GenericApiResponseParser<Movie?>).result
                    if (movie == null) {
                        errorMessage = "Failed parse Movie from xml."
                        return
                    }
                    // Existing local covers are deleted only when there are candidates to replace
                    // them. With an empty list nothing is downloaded and posterHash keeps its
                    // loaded value.
                    if (movie.images2.size > 0) {
                        DataFolders.deleteAllCovers(itemIdOnServer)
                        // Picks the highest-rated poster, but a user-selected one wins at once and
                        // ends the scan. With ratings 3, 7 and 9 and the 7 selected, 3 is taken,
                        // then 7 replaces it and the loop stops, so 9 is never seen. With no
                        // selection, equal ratings keep the earlier poster because the comparison
                        // is strict.
                        var maxRating = Int.MIN_VALUE
                        var maxPoster: Poster? = null
                        for (poster in movie.images2) {
                            if (maxRating < poster.rating) {
                                maxRating = poster.rating
                                maxPoster = poster
                            }
                            if (poster.isUserSelected) {
                                maxPoster = poster
                                break
                            }
                        }
                        // maxPoster can still be null only when every rating equals Int.MIN_VALUE
                        // and none is selected; then the first poster is used.
                        if (maxPoster == null && movie.images2.size > 0) maxPoster = movie.images2[0]
                        if (maxPoster != null) {
                            SyncManager.downloadCover(itemIdOnServer, maxPoster)
                            // An empty hash is stored as the NO_POSTER marker rather than left
                            // empty.
                            if (TextUtils.isEmpty(maxPoster.hash)) {
                                movie.posterHash = "NO_POSTER"
                            } else {
                                movie.posterHash = maxPoster.hash
                            }
                        }
                    }
                    // Both fields are saved even when the list was empty, so the personal data
                    // change is written either way.
                    val changedFields = ArrayList<ItemField>()
                    changedFields.add(ItemField.PERSONAL_DATA_CHANGED)
                    changedFields.add(ItemField.POSTER_HASH)
                    movie.saveFieldValues(changedFields)
                } else {
                    // When hasError() is false, the reload's error text is reported and the item
                    // is left unsaved.
                    errorMessage = apiCall.error
                }
            }
            // Same steps as the movie branch, but calls send season -1 and no locale, and
            // candidates come from the series' seasons list.
            ItemType.TV_SERIES -> {
                if (setAsUserSelected) {
                    val apiCall = ApiCall(ApiEndpoint.SetTVUserSelectedImage)
                    apiCall.addParam("elementid", itemIdOnServer)
                    apiCall.addParam("imageid", posterId)
                    apiCall.addParam("picturetype", "Poster")
                    apiCall.addParam("season", "-1")
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        errorMessage = apiCall.error
                        return
                    }
                } else {
                    val apiCall = ApiCall(ApiEndpoint.RemoveTVUserSelectedImage)
                    apiCall.addParam("elementid", itemIdOnServer)
                    apiCall.addParam("picturetype", "Poster")
                    apiCall.addParam("season", "-1")
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        errorMessage = apiCall.error
                        return
                    }
                }
                // Reloads the series' personal data; the parsed result may be null.
                var apiCall = ApiCall(ApiEndpoint.LoadSeriesPersonalData)
                apiCall.addParam("seriesid", itemIdOnServer)
                apiCall.execute()
                if (apiCall.hasError()) {
                    val tvSeries = (apiCall.parser as GenericApiResponseParser<TvSeries>).result
                    // A null series ends the branch without saving and without setting
                    // errorMessage, so the listener receives null.
                    if (tvSeries != null) {
                        if (tvSeries.seasons.size > 0) {
                            DataFolders.deleteAllCovers(itemIdOnServer)
                            var maxPoster: Poster?
                            var maxRating = Int.MIN_VALUE
                            // Same selection rule as for movies: highest rating, unless a
                            // user-selected entry stops the scan first.
                            var tvMaxPoster: Poster? = null
                            for (tvPoster in tvSeries.seasons) {
                                if (maxRating < tvPoster.rating) {
                                    maxRating = tvPoster.rating
                                    tvMaxPoster = tvPoster
                                }
                                if (tvPoster.isUserSelected) {
                                    tvMaxPoster = tvPoster
                                    break
                                }
                            }
                            maxPoster = tvMaxPoster
                            // Falls back to the first season entry when no rating beat
                            // Int.MIN_VALUE.
                            if (maxPoster == null && tvSeries.seasons.size > 0) maxPoster = tvSeries.seasons[0]
                            if (maxPoster != null) {
                                SyncManager.downloadCover(itemIdOnServer, maxPoster)
                                if (TextUtils.isEmpty(maxPoster.hash)) {
                                    tvSeries.posterHash = "NO_POSTER"
                                } else {
                                    tvSeries.posterHash = maxPoster.hash
                                }
                            }
                        }
                        val changedFields = ArrayList<ItemField>()
                        changedFields.add(ItemField.PERSONAL_DATA_CHANGED)
                        changedFields.add(ItemField.POSTER_HASH)
                        tvSeries.saveFieldValues(changedFields)
                    }
                } else {
                    // Reload failure: the error text is passed to the listener.
                    errorMessage = apiCall.error
                }
            }
            // Movie collections send locale like movies, the reload adds loadtype ChangingPoster,
            // and candidates come from the covers list.
            ItemType.MOVIE_COLLECTION -> {
                if (setAsUserSelected) {
                    val apiCall = ApiCall(ApiEndpoint.SetMovieCollectionUserSelectedImage)
                    apiCall.addParam("elementid", itemIdOnServer)
                    apiCall.addParam("imageid", posterId)
                    apiCall.addParam("picturetype", "Poster")
                    apiCall.addParam("locale", locale)
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        errorMessage = apiCall.error
                        return
                    }
                } else {
                    val apiCall = ApiCall(ApiEndpoint.RemoveMovieCollectionUserSelectedImage)
                    apiCall.addParam("elementid", itemIdOnServer)
                    apiCall.addParam("picturetype", "Poster")
                    apiCall.addParam("locale", locale)
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        errorMessage = apiCall.error
                        return
                    }
                }
                val apiCall = ApiCall(ApiEndpoint.LoadMovieCollectionPersonalData)
                apiCall.addParam("moviecollectionid", itemIdOnServer)
                apiCall.addParam("loadtype", "ChangingPoster")
                apiCall.execute()
                if (apiCall.hasError()) {
                    val movieCollection = (apiCall.parser as GenericApiResponseParser<MovieCollectionItem>).result
                    // As with series, a null collection saves nothing and leaves errorMessage
                    // unset.
                    if (movieCollection != null) {
                        if (movieCollection.covers.size > 0) {
                            DataFolders.deleteAllCovers(itemIdOnServer)
                            var maxPoster: Poster?
                            var maxRating = Int.MIN_VALUE
                            var tvMaxPoster: Poster? = null
                            // Same highest-rating scan, stopped by the first user-selected cover.
                            for (tvPoster in movieCollection.covers) {
                                if (maxRating < tvPoster.rating) {
                                    maxRating = tvPoster.rating
                                    tvMaxPoster = tvPoster
                                }
                                if (tvPoster.isUserSelected) {
                                    tvMaxPoster = tvPoster
                                    break
                                }
                            }
                            maxPoster = tvMaxPoster
                            if (maxPoster == null && movieCollection.covers.size > 0) {
                                maxPoster = movieCollection.covers[0]
                            }
                            if (maxPoster != null) {
                                SyncManager.downloadCover(itemIdOnServer, maxPoster)
                                if (TextUtils.isEmpty(maxPoster.hash)) {
                                    movieCollection.posterHash = "NO_POSTER"
                                } else {
                                    movieCollection.posterHash = maxPoster.hash
                                }
                            }
                        }
                        val changedFields = ArrayList<ItemField>()
                        changedFields.add(ItemField.PERSONAL_DATA_CHANGED)
                        changedFields.add(ItemField.POSTER_HASH)
                        movieCollection.saveFieldValues(changedFields)
                    }
                } else {
                    errorMessage = apiCall.error
                }
            }
            else -> {
                // Any other item type makes no server call and only reports this message.
                errorMessage = "Not implemented for $itemType"
            }
        }
    }

    /**
     * listenerRef may be null, and a collected listener is skipped; either way no callback
     * happens.
     */
    private fun notifyListener() {
        listenerRef?.get()?.onError(errorMessage)
    }

    /**
     * Runs the whole request, download and save sequence on the AsyncTask background thread.
     */
    override fun doInBackground(vararg params: Unit?) = setPosterInBackground()

    /**
     * Runs on the main thread after setPosterInBackground has finished or returned early.
     */
    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        notifyListener()
    }
}
