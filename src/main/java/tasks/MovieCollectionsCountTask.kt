/*
 * Loads the movie collections in the background and passes their count to the listener on the main
 * thread.
 */
package tasks

import android.os.AsyncTask
import app.database.ItemDatabase

/** Counts the movie collections for the side menu counter. */
class MovieCollectionsCountTask(private val listener: Listener) : AsyncTask<Unit, Unit, Int>() {

    interface Listener {
        fun onCountLoaded(count2: Int)
    }

    /**
     * The count is 0 when there are no collection settings or loadMovieCollections gives null.
     */
    override fun doInBackground(vararg params: Unit): Int =
        ItemDatabase.getCollectionSettings()?.loadMovieCollections()?.count ?: 0

    override fun onPostExecute(count: Int) {
        listener.onCountLoaded(count)
    }
}
