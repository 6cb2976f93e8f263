package app.collection

import android.os.AsyncTask
import app.database.ItemDatabase
import java.lang.ref.WeakReference

/**
 * Loads the cursors of the collection (regular collection, movie collections, lists) off the main
 * thread and tells the screen when they are ready, with the error text if loading failed.
 */
class CollectionLoadTask(private val presenterReference: WeakReference<CollectionPresenter>) :
    AsyncTask<Unit, Unit, String?>() {

    override fun doInBackground(vararg params: Unit): String? {
        return try {
            val settings = ItemDatabase.getCollectionSettings() ?: return null
            settings.loadRegularCollection()
            settings.loadMovieCollections()
            settings.loadLists()
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    override fun onPostExecute(result: String?) {
        presenterReference.get()?.onFailure(result)
    }
}
