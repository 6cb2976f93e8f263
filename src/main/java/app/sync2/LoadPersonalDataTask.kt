/*
 * Reloads one media item with the user's personal data from the server and rewrites its local
 * copy, then hands an error text or null to an optional callback on the UI thread. doInBackground
 * branches on the item type; each branch builds an ApiCall with the item's server id and the actor
 * limit, runs it, and when hasError() returns true casts the parser's result to the matching model
 * type, saves it and fetches covers through SyncManager. Series, collections and discs have their
 * local covers cleared before the request; movies only after a result has been parsed.
 */
package app.sync2

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.Disc2
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Poster
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import settings.AppSettings

/**
 * item must be an instance of the model class matching its itemType, since each branch casts it
 * before reading country and language.
 */
class LoadPersonalDataTask(private val item: MediaItem, private val callback: ResultCallback?) : AsyncTask<Unit, Unit, String?>() {
    /**
     * Receives the string doInBackground returned: an error text or null.
     */
    interface ResultCallback {
        fun onResult(result: String?)
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Unit?): String? {
        // Read once so the same number goes to the server as actorlimit and to setActorLimit when
        // trimming the cast locally.
        val actorLimit = AppSettings.getActorLimit().toInt()
        when (item.itemType) {
            ItemType.MOVIE -> {
                val call = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
                call.addParam("movieid", item.idOnServer)
                call.addParam("country", (item as Movie).country.mInnerName)
                call.addParam("languagecode", (item as Movie).language.mCode)
                call.addParam("loadtype", "UpdateProfile")
                call.addParam("actorlimit", actorLimit.toString())
                call.execute()
                // The parse, cover and save steps below run only when hasError() returns true;
                // otherwise the call's error text is returned.
                return if (call.hasError()) {
                    // A null parsed movie ends the task with a fixed message before any local data
                    // is touched.
                    val movie = (call.getParser() as GenericApiResponseParser<Movie?>).result
                        ?: return "Error parsing XML response of LoadMovieWithPersonalData command."

                    // Remove old covers
                    val deleteErrorMessage = DataFolders.deleteAllCovers(movie.idOnServer)
                    // Returning here skips the save, so the stored movie stays as it was.
                    if (deleteErrorMessage != null) return deleteErrorMessage

                    // If there are no cover images, load and download the inherited cover
                    if (movie.images2.isEmpty()) {
                        // With an empty images2 list a second call fetches the inherited cover for
                        // the movie's language; if that call takes its other branch, posterHash is
                        // left unchanged.
                        val inheritCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                        inheritCall.addParam("movieid", movie.idOnServer)
                        inheritCall.addParam("languagecode", movie.language.mCode)
                        inheritCall.execute()
                        if (inheritCall.hasError()) {
                            val itemCover = (inheritCall.getParser() as GenericApiResponseParser<Poster>).result
                            SyncManager.downloadCover(movie.idOnServer, itemCover)
                            // A null or empty hash is stored as NO_POSTER, so posterHash is never
                            // left empty after this branch runs.
                            movie.posterHash = if (!TextUtils.isEmpty(itemCover.hash)) itemCover.hash else "NO_POSTER"
                        }
                    } else {
                        // Has cover images, download the preferred one
                        val itemCover = movie.preferredImage
                        // A non-null message from the download ends the task before posterHash is
                        // changed or the movie is saved.
                        val downloadErrorMessage = SyncManager.downloadCover(movie.idOnServer, itemCover)
                        if (downloadErrorMessage != null) {
                            return downloadErrorMessage
                        }
                        // preferredImage may be null; a null image or an empty hash both give
                        // NO_POSTER, while a cover with hash x1 stores x1.
                        movie.posterHash = if (!TextUtils.isEmpty(if ((itemCover == null)) null else itemCover.hash)) (if ((itemCover == null)) null else itemCover.hash) else "NO_POSTER"
                    }

                    // Limit the movie's actor list to the maximum number
                    movie.cast.setActorLimit(actorLimit)
                    // Saved only after the covers are settled, so the stored row carries the
                    // posterHash chosen above.
                    val saveErrorMessage = movie.saveToDatabase()
                    if (saveErrorMessage != null) return saveErrorMessage

                    // All done now
                    null
                } else {
                    call.error
                }
            }
            ItemType.TV_SERIES -> {
                // The local series and its covers are removed before the request, so a request
                // that takes the error branch leaves no local copy.
                ItemDatabase.deleteTvSeries(item.idOnServer)
                DataFolders.deleteAllCovers(item.idOnServer)

                // Now try to load the series
                val call = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
                call.addParam("seriesid", item.idOnServer)
                call.addParam("country", (item as TvSeries).country.mInnerName)
                call.addParam("languagecode", (item as TvSeries).language.mCode)
                call.addParam("loadtype", "UpdateProfile")
                call.addParam("actorlimit", actorLimit.toString())
                call.execute()
                return if (call.hasError()) {
                    val series = (call.getParser() as GenericApiResponseParser<TvSeries?>).result
                    // A null parsed series still returns null, the same result as a full reload.
                    if (series != null) {
                        // Limit the actor list
                        series.cast.setActorLimit(actorLimit)

                        // Save the series
                        series.saveToDatabase()

                        // Save profile, download first season cover
                        if (series.seasons.size > 0) SyncManager.downloadCover(series.idOnServer, series.seasons[0])

                        // Load the episodes and save them under this series
                        val call2 = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                        // The episode list is fetched only after the series itself has been saved.
                        call2.addParam("seriesid", series.idOnServer)
                        call2.execute()
                        if (call2.hasError()) {
                            val episodes = (call2.getParser() as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                            if (episodes != null) {
                                for (episode in episodes) {
                                    // Each episode is tied to the parent series id before saving
                                    // so it is stored under this series.
                                    episode.seriesItemId = series.idOnServer
                                    episode.saveToDatabase()
                                }
                            }
                        } else {
                            // Returning here leaves the series saved without its episodes.
                            return call2.error
                        }
                    }
                    null
                } else {
                    // Failed to load series
                    call.error
                }
            }
            ItemType.MOVIE_COLLECTION -> {
                // Same order as for series: the local collection and covers are cleared, then the
                // reload request is sent.
                ItemDatabase.deleteMovieCollection(item.idOnServer)
                DataFolders.deleteAllCovers(item.idOnServer)

                // Now try to load the collection
                val call = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
                call.addParam("moviecollectionid", item.idOnServer)
                call.addParam("country", (item as MovieCollectionItem).country.mInnerName)
                call.addParam("languagecode", (item as MovieCollectionItem).language.mCode)
                call.addParam("loadtype", "UpdateProfile")
                call.addParam("actorlimit", actorLimit.toString())
                call.execute()
                return if (call.hasError()) {
                    val collection = (call.getParser() as GenericApiResponseParser<MovieCollectionItem?>).result
                    if (collection != null) {
                        // Save profile, download cover
                        collection.saveToDatabase()
                        // Only the first cover is downloaded, and only when the list is non-empty.
                        if (collection.covers.size > 0) SyncManager.downloadCover(
                            collection.idOnServer, collection.covers[0]
                        )
                    }
                    null
                } else {
                    // Failed to load collection
                    call.error
                }
            }
            ItemType.DISC -> {
                ItemDatabase.getDiscTitle(item.idOnServer)
                DataFolders.deleteAllCovers(item.idOnServer)

                // Now try to load the title
                val call = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
                call.addParam("titleid", item.idOnServer)
                call.addParam("loadtype", "UpdateProfile")
                call.addParam("actorlimit", actorLimit.toString())
                call.addParam("completedata", "true")
                call.execute()
                return if (call.hasError()) {
                    val title = (call.getParser() as GenericApiResponseParser<Disc2?>).result
                    if (title != null) {
                        // Save profile, download cover
                        title.cast.setActorLimit(actorLimit)
                        title.saveToDatabase()

                        // Download the disc cover
                        DataFolders.deleteAllCovers(title.idOnServer)
                        SyncManager.getDiscCoverError(title)
                    }
                    null
                } else {
                    // Failed to load disc title
                    call.error
                }
            }

            else -> TODO("Not implemented for " + item.itemType)
        }
    }

    /**
     * Runs on the UI thread with doInBackground's return value; with no callback the result is
     * dropped.
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // Call the callback with result
        if (callback != null) callback.onResult(result)
    }
}
