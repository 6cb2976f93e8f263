/*
 * Asks the server to delete the user's account on a background thread. It reports the stage to
 * SyncManager when it starts and again when it ends. A successful call stores the server's
 * SynchronizedDate. A failed call or any exception passes its message in a StageResult instead.
 * notifyResult always sets the status back to IDLE before SyncManager is notified.
 */
package app.sync

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import settings.AppSettings

internal class DeleteUserAccountTask(private val params: SyncManager.EmptyRequest) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg taskParams: Unit) {
        SyncManager.notifyStageRequested(params)
        SyncManager.status = SyncManager.SyncStatus.DELETING_USER_ACCOUNT
        try {
            val apiCall = ApiCall(ApiEndpoint.DeleteUserAccount)
            apiCall.execute()
            if (!apiCall.isSuccessful()) {
                notifyResult(SyncManager.StageResult(apiCall.error))
            } else {
                @Suppress("UNCHECKED_CAST")
                val response = apiCall.parser as? GenericApiResponseParser<HashMap<String, String>>
                val result = response?.result
                val lastSync = result?.get("SynchronizedDate") ?: ""
                // An empty string is stored when the reply is not the expected map type or has no
                // SynchronizedDate key.
                AppSettings.setSynchronizedDate(lastSync)
                notifyResult(SyncManager.StageResult(null))
            }
        } catch (ex: Exception) {
            notifyResult(SyncManager.StageResult(ex.message))
        }
    }

    private fun notifyResult(result: SyncManager.StageResult) {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.deleteItemsTask = null
        SyncManager.notifyStageResult(result, params)
    }
}
