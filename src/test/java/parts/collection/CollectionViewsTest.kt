/*
 * Creates a new database file with three movies and loads the regular collection state before each
 * test. It then inflates the list and wall layouts into Robolectric activities and counts adapter
 * rows, or runs SearchTask against the collection and collects the hit ids. The looper is idled
 * after loads and searches so posted work and callbacks run before assertions.
 */
package parts.collection

import android.app.Application
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Movie
import app.search.SearchEngine
import app.search3.SearchTask
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.list.CollectionListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.AppSettings
import java.io.File
import java.lang.ref.WeakReference

/** The collection views show the stored items, and the collection search narrows them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectionViewsTest {

    @Before
    fun openDatabase() {
        AppSettings.init(RuntimeEnvironment.getApplication())
        ItemDatabase.close()
        // The temp file is deleted right after it is created, so only its unique path is kept and
        // the database starts empty.
        ItemDatabase.databaseFile = File.createTempFile("collection", ".db").also { it.delete() }
        ItemDatabase.collectionSettings = null
        ItemDatabase.collectionKinds.clear()
        ItemDatabase.savedCollectionKinds.clear()
        // ensureOpen returns null when it succeeds.
        assertNull(ItemDatabase.ensureOpen())
        for ((id, title) in listOf("m1" to "Brazil", "m2" to "Alien", "m3" to "Aliens")) {
            val movie = Movie(id)
            movie.title = title
            movie.sortTitle = title
            assertNull(movie.saveToDatabase())
        }
        // Loads the collection state once the movies are saved, so views and searches see them.
        ListState.load(false, ListState.CollectionKind.REGULAR_COLLECTION)
    }

    @After
    fun closeDatabase() {
        ItemDatabase.close()
        ItemDatabase.databaseFile?.delete()
    }

    private fun <T : View> show(layout: Int): T {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme must be set before setup creates the activity, or the inflated views get the
        // default theme.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        @Suppress("UNCHECKED_CAST")
        val view = LayoutInflater.from(activity).inflate(layout, null) as T
        activity.setContentView(view)
        return view
    }

    private fun idle(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        // Measuring and laying out at a fixed 1080 by 1920 gives the views a size, as a screen
        // would.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun listAndWallViewsShowTheStoredItems() {
        val list = show<CollectionListView>(R.layout.collection_view_fragment_list_view)
        list.load()
        idle(list)
        // one section header per first letter (A, B) and the three titles
        assertEquals(5, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        val wall = show<CollectionWallView>(R.layout.collection_view_fragment_wall_view)
        wall.load()
        idle(wall)
        val covers = wall.findViewById<RecyclerView>(R.id.recycler_view).adapter!!
        // Only view type 0 counts as a cover. Positions of any other type are left out.
        val itemPositions = (0 until covers.itemCount).count { covers.getItemViewType(it) == 0 }
        assertEquals(3, itemPositions)
    }

    @Test
    fun searchNarrowsTheCollection() {
        // "alien" matches Alien and Aliens but not Brazil.
        assertEquals(listOf("m2", "m3"), search("alien"))
    }

    @Test
    fun searchFindsNoDeletedItemsOnceTheCollectionIsEmpty() {
        assertEquals(listOf("m2", "m3"), search("alien"))

        for (id in listOf("m1", "m2", "m3")) assertNull(ItemDatabase.deleteMovieByIdOnServer(id))
        // Reloads the state after deleting, so the search works on the empty collection.
        ListState.load(false, ListState.CollectionKind.REGULAR_COLLECTION)
        // An empty list, not null, shows the callback ran and found no hits.
        assertEquals(emptyList<String>(), search("alien"))
    }

    /** Runs the collection search for [term] and returns the ids it found. */
    private fun search(term: String): List<String>? {
        var found: List<String>? = null
        val listener = object : SearchTask.SearchListener {
            override fun onSearchComplete(error: String?, results: ArrayList<SearchEngine.SearchHit>, cancelled: Boolean) {
                assertNull(error)
                found = results.map { it.entry.itemIdOnServer }
            }
            override fun onSearchStarted() {}
        }
        // Calling get() blocks until the background work ends. The completion callback is posted
        // to the main looper, which is idled next.
        SearchTask(term, WeakReference(listener), ListState.CollectionKind.REGULAR_COLLECTION).apply { execute(); get() }
        shadowOf(Looper.getMainLooper()).idle()
        // Stays null if onSearchComplete never ran.
        return found
    }
}
