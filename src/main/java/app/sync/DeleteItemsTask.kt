/*
 * Removes a list of items from the user's collection on the server, one at a time, and mirrors
 * each removal in the local database and cover folders. The main loop looks up each id's ItemType
 * and dispatches to one delete method per type. Each of these methods returns null or an empty
 * string on success, or an error text. Every removal the server confirms updates the stored
 * synchronization date. The first error ends the whole run, and items removed before it stay
 * removed. A stop request is honoured between items and reported through finished(). Every other
 * end goes through notifyResult.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import api.response.RemoveListResult
import api.response.RemoveMovieCollectionResult
import api.response.RemoveMovieResult
import api.response.RemoveTVSeriesResult
import api.response.RemoveTitleResult
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.movies.ConnectionType
import app.movies.Disc2
import app.movies.ItemType
import app.movies.TvSeriesEpisode
import app.movies.ItemField
import download.DownloadManager
import settings.AppSettings

internal class DeleteItemsTask(private val params: SyncManager.DownloadRequest) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Counts the items fully handled so far. It is reported as progress and as the count in every
     * MessageResult except a full run, which reports the size of itemIds.
     */
    private var deleted: Int = 0

    override fun doInBackground(vararg taskParams: Unit) {
        SyncManager.status = SyncManager.SyncStatus.DELETING_ITEMS
        try {
            SyncManager.notifyPersonalDataRequested(params)
            SyncManager.notifyProgress(0, params.itemIds.size)

            val discIdsRemoved = ArrayList<String>()
            // Items are processed strictly in the order of params.itemIds. The progress total is
            // always the full list size, even when box-set discs are skipped.
            outer_loop@ for (idOnServer in params.itemIds) {
                // deleteDisc fills discIdsRemoved with sibling box-set discs that the server
                // removed along with the requested disc. A later id in the list that names one of
                // them needs no second server call.
                if (discIdsRemoved.contains(idOnServer)) {
                    // It was already removed together with another disc.
                    // Go to the next item
                    continue@outer_loop
                }
                // The item's type is read from the local database. A lookup error aborts the run
                // before any server call is made for this id.
                val itemTypeResult = ItemDatabase.getItemType(idOnServer)
                if (itemTypeResult.hasError()) {
                    notifyResult(SyncManager.MessageResult(false, deleted, itemTypeResult.error))
                    return
                }
                val mediaType = itemTypeResult.value!!
                // Types not listed in the when block get an empty error, so they count as done
                // without anything being removed.
                var error: String? = ""
                when (mediaType) {
                    ItemType.DISC        -> error = deleteDisc(idOnServer, discIdsRemoved)
                    ItemType.MOVIE       -> error = deleteMovie(idOnServer)
                    ItemType.TV_SERIES   -> error = deleteTvSeries(idOnServer)
                    ItemType.TV_SERIES_EPISODE   -> error = deleteTvEpisode(idOnServer)
                    ItemType.MOVIE_COLLECTION   -> error = deleteMovieCollection(idOnServer)
                    ItemType.TITLE_LIST   -> error = deleteTitleList(idOnServer, params.reloadActors)
                    else                   -> error = ""
                }
                // TextUtils.isEmpty treats both null (success from the delete methods) and "" as
                // no error. Any other text stops the loop here.
                if (!TextUtils.isEmpty(error)) {
                    notifyResult(SyncManager.MessageResult(false, deleted, error))
                    return
                }

                // When covers are to be reloaded, pending downloads keyed by this id's prefix are
                // deleted and the active ones rechecked. This happens only if a download exists
                // for the id.
                if (params.reloadCovers) {
                    if (DownloadManager.getInstance().hasDownloadFor(idOnServer)) {
                        DownloadManager.getInstance().deleteByPrefix(idOnServer)
                        DownloadManager.getInstance().checkActiveByPrefix(idOnServer)
                    }
                }

                // Progress is sent before deleted is incremented, so it reports the number of
                // items completed before this one. The stop check that follows runs only after the
                // current item has been fully processed.
                SyncManager.notifyProgress(deleted, params.itemIds.size)

                // Stop deleting?
                if (SyncManager.isStopRequested) {
                    // finished() reports a stopped result and clears the stop request, so the next
                    // task does not start already stopped.
                    finished()
                    return
                }

                deleted++
            }
            // Reached only when every id was handled without error. The count is the list size,
            // not the deleted counter.
            notifyResult(SyncManager.MessageResult(false, params.itemIds.size, null))

        } catch (ex: Exception) {
            // An exception from any database, file or server step is reported with the count
            // reached so far and the exception's message.
            notifyResult(SyncManager.MessageResult(false, deleted, ex.message))
        }
    }

    /**
     * Removes a disc and its box set. Each box-set entry goes to the server first with
     * removemovies=true. Every disc, movie and series id the server says it removed is then
     * deleted locally along with its covers. Only after that is the requested disc removed the
     * same way. The first server or result error is returned at once, so the requested disc stays
     * in place if any sibling fails.
     */
    private fun deleteDisc(discId: String, discIdsRemoved: ArrayList<String>): String? {
        val item = ItemDatabase.createItem(discId, ConnectionType.DB, ItemType.DISC)
        val disc = item as Disc2
        ItemDatabase.fillDiscDetails(disc)
        // First remove the other discs of the box set
        for (boxSetDisc in disc.boxSetInfo.entries) {
            val movieCall = ApiCall(ApiEndpoint.RemoveTitleFromCollection)
            movieCall.addParam("titleid", boxSetDisc.idOnServer)
            movieCall.addParam("removemovies", "true")
            movieCall.execute()
            if (!movieCall.isSuccessful()) {
                return movieCall.error
            }
            // The parser is cast directly here, unlike the map-based tasks, so a parser of another
            // type throws, and the catch in doInBackground reports it.
            val response = movieCall.parser as GenericApiResponseParser<RemoveTitleResult>
            val result = response.result
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            // Only sibling disc ids are recorded in discIdsRemoved. The requested disc itself is
            // never looked up again by the outer loop.
            for (discIdOnServer in result.discIds) {
                ItemDatabase.deleteDiscByIdOnServer(discIdOnServer)
                DataFolders.deleteAllCovers(discIdOnServer)
                discIdsRemoved.add(discIdOnServer)
            }

            for (movieIdOnServer in result.movieIds) {
                ItemDatabase.deleteMovieByIdOnServer(movieIdOnServer)
                DataFolders.deleteAllCovers(movieIdOnServer)
            }

            for (serieIdOnServer in result.serieIds) {
                ItemDatabase.deleteTvSeries(serieIdOnServer)
                DataFolders.deleteAllCovers(serieIdOnServer)
            }
        }

        // Now delete our current disc
        val movieCall = ApiCall(ApiEndpoint.RemoveTitleFromCollection)
        movieCall.addParam("titleid", disc.idOnServer)
        movieCall.addParam("removemovies", "true")
        movieCall.execute()
        // The server's reply for the requested disc lists every disc, movie and series it removed,
        // and all of them are cleared locally. Only this final call updates the synchronization
        // date, not the sibling calls above.
        if (movieCall.isSuccessful()) {
            val response = movieCall.parser as GenericApiResponseParser<RemoveTitleResult>
            val result = response.result
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            for (discIdOnServer in result.discIds) {
                ItemDatabase.deleteDiscByIdOnServer(discIdOnServer)
                DataFolders.deleteAllCovers(discIdOnServer)
            }

            for (movieIdOnServer in result.movieIds) {
                ItemDatabase.deleteMovieByIdOnServer(movieIdOnServer)
                DataFolders.deleteAllCovers(movieIdOnServer)
            }

            for (serieIdOnServer in result.serieIds) {
                ItemDatabase.deleteTvSeries(serieIdOnServer)
                DataFolders.deleteAllCovers(serieIdOnServer)
            }

            // Update last synchronization date
            AppSettings.setSynchronizedDate(result.synchronizedDate)
        } else {
            return movieCall.error
        }

        return null
    }

    /**
     * Removes a title list. The removefromservice flag comes from the caller, and every list id
     * the server returns is dropped from the database and has its covers deleted.
     */
    private fun deleteTitleList(listIdOnServer: String, removeFromService: Boolean): String? {
        val movieCall = ApiCall(ApiEndpoint.RemoveListFromUserCollection)
        movieCall.addParam("listid", listIdOnServer)
        // The flag is sent as the capitalised strings "True" or "False", not as Kotlin's lowercase
        // Boolean text.
        movieCall.addParam("removefromservice", if (removeFromService) "True" else  "False")
        movieCall.execute()
        if (movieCall.isSuccessful()) {
            val response = movieCall.parser as GenericApiResponseParser<RemoveListResult>
            val result = response.result
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }

            // Update our database
            for (listId in result.listIds) {
                ItemDatabase.removeTitleList(listId)
                DataFolders.deleteAllCovers(listId)
            }

            // Update last synchronization date
            AppSettings.setSynchronizedDate(result.synchronizedDate)

        } else {
            return movieCall.error
        }
        return null
    }


    /**
     * Removes one movie on the server. Every movie id the server reports as removed, which can be
     * more than the one sent, is then deleted locally with its covers.
     */
    private fun deleteMovie(idOnServer: String): String? {
        val movieCall = ApiCall(ApiEndpoint.RemoveMovieFromUserCollection)
        movieCall.addParam("movieid", idOnServer)
        movieCall.execute()

        if (movieCall.isSuccessful()) {
            val response = movieCall.parser as GenericApiResponseParser<RemoveMovieResult>
            val result = response.result
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            // Update our database
            for (movieIdOnServer in result.movieIds) {
                ItemDatabase.deleteMovieByIdOnServer(movieIdOnServer)
                DataFolders.deleteAllCovers(movieIdOnServer)
            }
            // Update last synchronization date
            AppSettings.setSynchronizedDate(result.synchronizedDate)
        } else {
            return movieCall.error
        }
        return null
    }


    /**
     * The ids returned in movieIds are passed to deleteMovieCollection, so each one is removed
     * from the database as a movie collection and loses its covers.
     */
    private fun deleteMovieCollection(collectionIdOnServer: String): String? {
        val apiCall = ApiCall(ApiEndpoint.RemoveMovieCollectionFromUserCollection)
        apiCall.addParam("moviecollectionid", collectionIdOnServer)
        apiCall.execute()

        if (apiCall.isSuccessful()) {
            val response = apiCall.parser as GenericApiResponseParser<RemoveMovieCollectionResult>
            val result = response.result
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            for (movieIdOnServer in result.movieIds) {
                ItemDatabase.deleteMovieCollection(movieIdOnServer)
                DataFolders.deleteAllCovers(movieIdOnServer)
            }
            // Update last synchronization date
            AppSettings.setSynchronizedDate(result.synchronizedDate)
        } else {
            return apiCall.error
        }
        return null
    }

    /**
     * Removes a TV series on the server, then deletes each series id in the reply locally along
     * with its covers, and stores the new sync date.
     */
    private fun deleteTvSeries(idOnServer: String): String? {
        val tvCall = ApiCall(ApiEndpoint.RemoveTVSeriesFromUserCollection)
        tvCall.addParam("seriesid", idOnServer)
        tvCall.execute()
        if (tvCall.isSuccessful()) {
            val response = tvCall.parser as GenericApiResponseParser<RemoveTVSeriesResult>
            val result = response.result
            if (!TextUtils.isEmpty(result.error)) {
                return result.error
            }
            // Update our database
            for (tvId in result.serieIds) {
                ItemDatabase.deleteTvSeries(tvId)
                DataFolders.deleteAllCovers(tvId)
            }
            // Update last synchronization date
            AppSettings.setSynchronizedDate(result.synchronizedDate)
        } else {
            return tvCall.error
        }
        return null
    }

    /**
     * An episode row is not deleted locally. After a successful call, a TvSeriesEpisode for the id
     * is built, shown as not hidden, its crew list is emptied, and only the IS_IN_COLLECTION and
     * DUMMY_FIELD_WATCHED_EVENTS fields are saved.
     */
    private fun deleteTvEpisode(idOnServer: String): String? {
        val tvCall = ApiCall(ApiEndpoint.RemoveTVEpisodeFromUserCollection)
        tvCall.addParam("episodeid", idOnServer)
        tvCall.execute()
        if (tvCall.isSuccessful()) {
            val item = TvSeriesEpisode(idOnServer)
            item.isHidden = false
            item.crew.calroLia.clear()
            // Update our database
            item.saveFieldValues(arrayListOf(ItemField.IS_IN_COLLECTION,ItemField.DUMMY_FIELD_WATCHED_EVENTS))
            @Suppress("UNCHECKED_CAST")
            val response = tvCall.parser as? GenericApiResponseParser<HashMap<String, String>>
            // As in the other map-based replies, a missing or differently typed result leaves an
            // empty sync date.
            val result = response?.result
            val lastSync = result?.get("SynchronizedDate") ?: ""
            AppSettings.setSynchronizedDate(lastSync)
        } else {
            return tvCall.error
        }
        return null
    }

    /**
     * The status is set to IDLE before observers and SyncManager are told, so anything reacting to
     * the message sees the task as finished.
     */
    private fun notifyResult(result: SyncManager.MessageResult) {
        SyncManager.status = SyncManager.SyncStatus.IDLE

        // Notify observers that container has changed
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.notifyMessage(result, params)
    }

    /**
     * Used only for a stop request. It reports stopped=true with no error and the deleted count,
     * and resets the stop flag after the status returns to IDLE.
     */
    private fun finished() {
        // Notify observers that container has changed
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.resetStopRequested()
        SyncManager.notifyMessage(SyncManager.MessageResult(true, deleted, null), params)
    }
}
