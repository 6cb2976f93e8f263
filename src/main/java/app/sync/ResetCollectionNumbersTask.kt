/*
 * Renumbers the collection numbers of the given items from 1 upward in list order and pushes each
 * new number to the server. Each item is loaded from the local database, given the next number,
 * and sent as XML to the change endpoint for its type. A successful reply updates the item's
 * PERSONAL_DATA_CHANGED time, its saved number and the stored sync date. Server failures do not
 * stop the loop: only the first error text is kept and reported at the end. A stop request ends
 * the run after the current item.
 */
package app.sync

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Disc2
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.TvSeries
import app.util.MediaUtils
import settings.AppSettings

internal class ResetCollectionNumbersTask(private val params: SyncManager.ItemIdListRequest) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg taskParams: Unit) {
        SyncManager.status = SyncManager.SyncStatus.RESETTING_COLLECTION_NUMBERS
        try {
            SyncManager.notifyItemListRequested(params)

            // Fields to update in database
            val itemFields = ArrayList<ItemField>()
            // Only these two fields are written back after a successful server reply, so other
            // local fields of the item are left as loaded.
            itemFields.add(ItemField.COLLECTION_NUMBER)
            itemFields.add(ItemField.PERSONAL_DATA_CHANGED)

            // The number advances for every item in the list, even when its server call fails.
            // With ids [A, B, C], A gets 1, B gets 2 and C gets 3 whatever happens to B's call.
            var no = 1
            var resetError: String? = null
            val itemCount = params.itemIds.size
            for (i in 0 until itemCount) {
                val itemIdOnServer = params.itemIds[i]
                // A local lookup error ends the run at once with that error. Items already
                // renumbered keep their new numbers on the server and locally.
                val iResult = ItemDatabase.lookupItem(itemIdOnServer)
                if (iResult.hasError()) {
                    notifyResult(SyncManager.CoverResult(false, iResult.error))
                    return
                }

                // Only COLLECTION_NUMBER is loaded before the crew's number is overwritten and
                // serialized.
                val item = iResult.value!!

                // Load current data
                item.loadFieldValues(arrayListOf(ItemField.COLLECTION_NUMBER))

                // Update the collection number
                item.crew.collectionNumber = no++

                when (item.itemType) {
                    // Discs, movies and series each use their own extended change endpoint and id
                    // parameter name, but the reply is handled the same way for all three.
                    ItemType.DISC -> {
                        val movieCall = ApiCall(ApiEndpoint.PostChangeTitleInCollectionExtended)
                        movieCall.addParam("titleid", item.idOnServer)
                        movieCall.executeWithBody((item as Disc2).crew.toXml(item.idOnServer,item.itemType))
                        if (!movieCall.isSuccessful()) {
                            val movieResult = movieCall.error
                            // The null check keeps the first failure's text. Later failures are
                            // dropped, and the loop moves on to the next item.
                            if (resetError == null) resetError = movieResult?.toString()
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            val response = (movieCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                            // Update our database with personalDataChanged and lastSynchronized dates
                            item.crew.personalDataChanged = MediaUtils.parseDateMillis(response["PersonalDataChanged"])
                            // Saved only after the server accepted the change, so a failed call
                            // leaves the local number as it was.
                            item.saveFieldValues(itemFields)
                            // The map's get returns null when the reply has no SynchronizedDate
                            // key.
                            AppSettings.setSynchronizedDate(response["SynchronizedDate"])
                        }
                    }
                    ItemType.MOVIE -> {
                        val movieCall = ApiCall(ApiEndpoint.PostChangeMovieInCollectionExtended)
                        movieCall.addParam("movieid", item.idOnServer)
                        movieCall.executeWithBody((item as Movie).crew.toXml(item.idOnServer,item.itemType))
                        if (!movieCall.isSuccessful()) {
                            val movieResult = movieCall.error
                            if (resetError == null) resetError = movieResult?.toString()
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            val response = (movieCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                            // Update our database with personalDataChanged and lastSynchronized dates
                            item.crew.personalDataChanged = MediaUtils.parseDateMillis(response["PersonalDataChanged"])
                            item.saveFieldValues(itemFields)
                            AppSettings.setSynchronizedDate(response["SynchronizedDate"])
                        }
                    }
                    ItemType.TV_SERIES -> {
                        val tvCall = ApiCall(ApiEndpoint.PostChangeTVSeriesInCollectionExtendedV2)
                        tvCall.addParam("seriesid", item.idOnServer)
                        tvCall.executeWithBody((item as TvSeries).crew.toXml(item.idOnServer,item.itemType))
                        if (!tvCall.isSuccessful()) {
                            val movieResult = tvCall.error
                            if (resetError == null) resetError = movieResult?.toString()
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            val response = (tvCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                            // Update our database with personalDataChanged and lastSynchronized dates
                            item.crew.personalDataChanged = MediaUtils.parseDateMillis(response["PersonalDataChanged"])
                            item.saveFieldValues(itemFields)
                            AppSettings.setSynchronizedDate(response["SynchronizedDate"])
                        }
                    }
                    else -> {
                        TODO("Not implemented for ${item.itemType}")
                    }
                }
                // Progress is reported with the zero-based index of the item just handled and the
                // total list size.
                SyncManager.notifyItemProgress(i, params.itemIds.size)

                // Stop resetting numbers?
                if (SyncManager.isStopRequested) {
                    // The stop path reports success with no error text, so any resetError
                    // collected before the stop is not passed on.
                    finishResetSuccess()
                    return
                }
            }
            // A null resetError means every server call in the run succeeded.
            notifyResult(SyncManager.CoverResult(false, resetError))
        } catch (ex: Exception) {
            notifyResult(SyncManager.CoverResult(false, ex.message))
        }
    }

    /**
     * Sets the status to IDLE and signals the regular, movie collection and list containers before
     * passing the result to SyncManager.
     */
    private fun notifyResult(result: SyncManager.CoverResult) {
        SyncManager.status = SyncManager.SyncStatus.IDLE

        // Notify observers that container has changed
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.notifyCoverResult(result, params)
    }

    /**
     * Unlike notifyResult, this also clears the stop request, and it reports the run with true as
     * its first CoverResult argument.
     */
    private fun finishResetSuccess() {
        // Notify observers that container has changed
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.resetStopRequested()
        SyncManager.notifyCoverResult(SyncManager.CoverResult(true, null), params)
    }
}
