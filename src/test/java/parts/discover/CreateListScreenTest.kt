package parts.discover

import android.app.AlertDialog
import android.widget.EditText
import app.covers.CreateListFragment
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.WebServiceStandIn

/** J99: the create-list screen, opened through the main activity, uploads a new list and refuses one without movies. */
@RunWith(RobolectricTestRunner::class)
class CreateListScreenTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.start("anna")
    }

    @After
    fun stop() = host.stop()

    @Test
    fun aListNeedsMoviesBeforeItIsSaved() {
        host.open<CreateListFragment>(Screen.CREATE_LIST)
        host.activity.findViewById<EditText>(R.id.title_edit).setText("Rainy sunday films")
        host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_create, 0)
        host.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(host.activity.getString(R.string.dialog_message_movies_required_to_create_list), shadowOf(dialog).message.toString())
    }

    @Test
    fun aCreatedListReachesTheService() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Heat"), "")
        host.sync()
        host.open<CreateListFragment>(Screen.CREATE_LIST, android.os.Bundle().apply {
            putSerializable(CreateListFragment.Argument.Movies.name, arrayListOf(Movie("m1")))
        })
        host.activity.findViewById<EditText>(R.id.title_edit).setText("Rainy sunday films")
        host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_create, 0)
        // the save first checks that the collection is current, then uploads the list
        host.waitFor { host.server.findCatalogueItem(WebServiceStandIn.LIST, "Title", "Rainy sunday films") != null }
        val id = host.server.findCatalogueItem(WebServiceStandIn.LIST, "Title", "Rainy sunday films")!!
        assertEquals("m1", host.server.getCatalogueAttribute(WebServiceStandIn.LIST, id, "MovieIDs"))
    }
}
