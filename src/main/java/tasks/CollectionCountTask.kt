package tasks

import android.os.AsyncTask
import app.database.ItemDatabase

/**
 * Counts the whole regular collection, before the filter, for the side menu counter that puts
 * the filtered count it was started with in brackets beside it.
 */
class CollectionCountTask(private val filteredSize: Int, private val listener: Listener) : AsyncTask<Unit, Unit, Int>() {

    interface Listener {
        fun onCountLoaded(fullSize: Int, filteredSize: Int)
    }

    override fun doInBackground(vararg params: Unit): Int =
        ItemDatabase.getCollectionSettings()?.loadRegularCollection()?.size ?: 0

    override fun onPostExecute(fullSize: Int) {
        listener.onCountLoaded(fullSize, filteredSize)
    }
}
