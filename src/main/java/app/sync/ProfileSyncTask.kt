/*
 * Reloads from the server each item that ItemDatabase.queryChangedItems(false) returns, one at a
 * time through a SyncTask's reloadItem, and reports progress after each item. It marks SyncManager
 * as busy while it runs. Whatever happens, it resets the manager's status, task handle and stop
 * flag before sending the ExtraResult.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import app.api.SyncManager
import app.database.ItemDatabase
import app.movies.VideoInfo

/**
 * The extra sync started by SyncManager.startExtraSync after covers or actors were reset: every
 * item of the local collection is loaded again from the server with its cast and cover. Progress
 * goes out as UpdateStage.UPDATING_PROFILES, the outcome through onExtraResult.
 */
class ProfileSyncTask(private val params: SyncManager.ExtraRequest) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg args: Unit) {
        // Set before any listener is told, so listeners already see the profile update running.
        SyncManager.status = SyncManager.SyncStatus.UPDATING_PROFILES
        SyncManager.notifyExtraRequested(params)
        SyncManager.notifyUpdateProgress(SyncManager.UpdateStage.CONNECTING_TO_SERVER, 0, 0)
        val result = SyncManager.ExtraResult()
        try {
            val query = ItemDatabase.queryChangedItems(false)
            if (!TextUtils.isEmpty(query.second)) {
                result.message = query.second
            } else {
                val items = ArrayList<VideoInfo>()
                // An empty message is taken to mean that the query returned a cursor.
                val cursor = query.first!!
                while (cursor.moveToNext()) {
                    items.add(ItemDatabase.fromCursor(cursor))
                }
                // All rows are read into memory first, so the cursor is closed before the network
                // calls.
                cursor.close()
                val loader = SyncTask(SyncManager.ServerCallParams())
                for ((i, item) in items.withIndex()) {
                    // A stop request ends the loop without a message, so the result still counts
                    // as a success.
                    if (SyncManager.isStopRequested) break
                    val error = loader.reloadItem(item)
                    if (!TextUtils.isEmpty(error)) {
                        result.message = error
                        break
                    }
                    // Counts after each reload: three items report 1/3, 2/3 and 3/3.
                    SyncManager.notifyUpdateProgress(SyncManager.UpdateStage.UPDATING_PROFILES, items.size, i + 1)
                }
            }
        } catch (ex: Exception) {
            result.message = ex.message ?: ex.toString()
        }
        result.success = TextUtils.isEmpty(result.message)
        // Cleared before notifying, so listeners of the result find the manager idle and ready for
        // a new sync.
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.profileUpdateTask = null
        SyncManager.resetStopRequested()
        SyncManager.notifyExtraResult(result, params)
    }
}
