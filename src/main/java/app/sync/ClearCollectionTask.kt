/*
 * Asks the server to empty the user's whole collection on a background thread and reports the
 * outcome through SyncManager. doInBackground announces acceptance, marks the status
 * CLEARING_COLLECTION, runs one ClearCollection call and, on success, stores the server's
 * SynchronizedDate. Every outcome, including a thrown exception, ends in notifyResult. It puts the
 * status back to IDLE and signals the three collection containers before it hands SyncManager a
 * ServerResult, whose null message means success.
 */
package app.sync

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.ItemDatabase
import app.database.ListState
import settings.AppSettings

internal class ClearCollectionTask(private val params: SyncManager.EmptyResult) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg taskParams: Unit) {
        SyncManager.notifyTaskAccepted(params)
        SyncManager.status = SyncManager.SyncStatus.CLEARING_COLLECTION
        try {
            val apiCall = ApiCall(ApiEndpoint.ClearCollection)
            apiCall.execute()
            if (!apiCall.isSuccessful()) {
                // A failed call leaves the stored synchronization date unchanged and passes the
                // call's error text on as the result.
                notifyResult(SyncManager.ServerResult(apiCall.error))
            } else {
                @Suppress("UNCHECKED_CAST")
                val response = apiCall.parser as? GenericApiResponseParser<HashMap<String, String>>
                val result = response?.result
                // If the parser is not the expected map type, or the map has no SynchronizedDate
                // key, an empty string is stored as the sync date.
                val lastSync = result?.get("SynchronizedDate") ?: ""
                AppSettings.setSynchronizedDate(lastSync)
                notifyResult(SyncManager.ServerResult(null))
            }
        } catch (ex: Exception) {
            notifyResult(SyncManager.ServerResult(ex.message))
        }
    }

    private fun notifyResult(result: SyncManager.ServerResult) {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.updateDatabaseTask = null

        // Notify observers that container has changed
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.notifyServerCallResult(result, params)
    }
}
