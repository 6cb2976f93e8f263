package tasks

import android.os.AsyncTask
import app.database.ItemDatabase

/**
 * Counts the regular collection as the current filter shows it, for the side menu counter that
 * puts it beside the full count.
 */
class CollectionCountTask(private val fullSize: Int, private val listener: Listener) : AsyncTask<Unit, Unit, Int>() {

    interface Listener {
        fun onCountLoaded(fullSize: Int, filteredSize: Int)
    }

    override fun doInBackground(vararg params: Unit): Int =
        ItemDatabase.getCollectionSettings()?.loadRegularCollection()?.size ?: 0

    override fun onPostExecute(filteredSize: Int) {
        listener.onCountLoaded(fullSize, filteredSize)
    }
}
