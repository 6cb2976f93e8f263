/*
 * Runs FavoritesSync.syncFavorites(true) off the main thread, then clears the recorded sync task
 * once done.
 */
package app.progress

import android.os.AsyncTask
import app.favorites.FavoritesSync

class SyncStateTask : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        FavoritesSync.syncFavorites(true)
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        FavoritesSync.setSyncTask(null)
    }
}
