package app.categories

import android.os.AsyncTask
import androidx.fragment.app.Fragment
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.ItemField
import app.movies.MediaItem
import java.lang.ref.WeakReference

/**
 * Loads categories off the main thread: those of one item for the categories editor, or every
 * category in the collection for the add-category list.
 */
class CategoriesLoadTask(
    private val fragmentRef: WeakReference<out Fragment>,
    private val dataSource: ConnectionType = ConnectionType.UNDEFINED,
    private val item: MediaItem? = null
) : AsyncTask<Void, Void, ArrayList<String>>() {

    override fun doInBackground(vararg params: Void?): ArrayList<String> {
        if (item == null) return ItemDatabase.queryDistinctValues(null, "categories", "name", false, ArrayList())
        // An item read from the database loads its categories there; one from the server has them already.
        if (dataSource == ConnectionType.DB) item.loadFieldValues(arrayListOf(ItemField.DUMMY_FIELD_CATEGORIES))
        return ArrayList(item.crew.categories)
    }

    override fun onPostExecute(result: ArrayList<String>) {
        // a screen left before the load ended shows nothing
        when (val fragment = fragmentRef.get()?.takeIf { it.view != null }) {
            is CategoriesEditorFragment -> fragment.showCategories(result)
            is AddCategoryFragment -> fragment.showCategories(result)
        }
    }
}
