/*
 * Runs FilterManager.syncFilters(true) off the main thread, then clears the manager's recorded
 * sync task once done.
 */
package app.progress

import android.os.AsyncTask
import app.filter.FilterManager

class LoadingStateTask : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        FilterManager.syncFilters(true)
    }

    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        FilterManager.setSyncTask(null)
    }
}
