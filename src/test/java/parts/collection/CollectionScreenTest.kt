package parts.collection

import android.view.View
import android.widget.TextView
import app.collection.CollectionFragment
import app.database.ListState
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings

/** J38 through the main activity: the collection screen loads and shows the stored titles. */
@RunWith(RobolectricTestRunner::class)
class CollectionScreenTest {
    private lateinit var host: ScreenHost

    @Before
    fun setUp() {
        TestDatabase.open("screen")
        for ((id, title) in listOf("m1" to "Brazil", "m2" to "Alien", "m3" to "Casablanca")) {
            val movie = Movie(id)
            movie.title = title
            movie.sortTitle = title
            assertNull(movie.saveToDatabase())
        }
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host = ScreenHost().start("ann")
    }

    @After
    fun tearDown() {
        host.stop()
        TestDatabase.close()
    }

    private fun shownTexts(root: View): List<String> {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        return host.views(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
    }

    @Test
    fun collectionOpenedFromTheMenuShowsTheStoredTitles() {
        val fragment = host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        host.waitFor { shownTexts(fragment.requireView()).containsAll(listOf("Alien", "Brazil", "Casablanca")) }
    }
}
