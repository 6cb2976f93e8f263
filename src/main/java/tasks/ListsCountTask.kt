/*
 * Loads the lists in the background and passes their count to the listener on the main thread.
 */
package tasks

import android.os.AsyncTask
import app.database.ItemDatabase

/** Counts the lists for the side menu counter. */
class ListsCountTask(private val listener: Listener) : AsyncTask<Unit, Unit, Int>() {

    interface Listener {
        fun onCountLoaded(count: Int)
    }

    /**
     * The count is 0 when there are no collection settings or loadLists gives null.
     */
    override fun doInBackground(vararg params: Unit): Int =
        ItemDatabase.getCollectionSettings()?.loadLists()?.count ?: 0

    override fun onPostExecute(count: Int) {
        listener.onCountLoaded(count)
    }
}
