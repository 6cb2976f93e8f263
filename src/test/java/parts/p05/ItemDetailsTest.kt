package parts.p05

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.itemdetails.ItemDetailsFragment
import app.movies.ConnectionType
import app.movies.ItemType
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parts.discover.ScreenHost

/** J50: the details of an item stored in ItemDatabase, opened through the main activity, show its data. */
@RunWith(RobolectricTestRunner::class)
class ItemDetailsTest {

    private val host = ScreenHost()

    @Before
    fun setUp() {
        host.freshDatabase().start("anna")
    }

    @After
    fun tearDown() = host.stop()

    private fun texts(view: View, into: MutableList<String> = ArrayList()): List<String> {
        if (view is TextView && view.visibility == View.VISIBLE) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
        return into
    }

    /** Runs the main looper until the shown texts hold the wanted one (the loaders run on the pool). */
    private fun waitForText(activity: MainActivity, wanted: String): List<String> {
        var shown: List<String> = emptyList()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = texts(activity.findViewById(R.id.fragment_container))
            if (shown.any { it.contains(wanted) }) break
            Thread.sleep(50)
        }
        return shown
    }

    @Test
    fun detailsOfAStoredMovieShowItsTitleAndDescription() {
        val movie = Movie("m-details")
        movie.title = "The Matrix"
        movie.sortTitle = "Matrix, The"
        movie.description = "A hacker learns what the world is."
        assertNull(movie.saveToDatabase())

        val activity = host.activity
        val args = Bundle()
        args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, "m-details")
        args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        activity.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, args)

        // The header shows the sort title (no personal title is set).
        val shown = waitForText(activity, "Matrix, The")
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ItemDetailsFragment
        assertEquals(Screen.COLLECTION_ITEM_DETAILS, fragment.getScreen())
        assertTrue(shown.toString(), shown.contains("Matrix, The"))
        val item = fragment.currentItem as Movie
        assertEquals("m-details", item.idOnServer)
        assertEquals("The Matrix", item.title)
        assertEquals("A hacker learns what the world is.", item.description)
    }
}
