package parts.contribute

import android.app.AlertDialog
import android.widget.EditText
import app.database.ItemDatabase
import app.movie.create.CreateMovieFragment
import app.moviecollection.edit.CreateMovieCollectionFragment
import cytenix.CyteNixFragment
import ui.createtvseries.CreateTvSeriesFragment
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import standin.WebServiceStandIn

/** J74, J76, J77, J79: titles created on their screens (contributions: p05/DetailsToolbarTest) reach the service's catalogue and the local database. */
@RunWith(RobolectricTestRunner::class)
class CreateTitlesTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.freshDatabase().start("anna")
        host.sync()
    }

    @After
    fun stop() = host.stop()

    private fun done() {
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
    }

    /** Closes the latest dialog with OK once it shows the message. */
    private fun confirm(message: String) {
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == message }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
    }

    @Test
    fun createdMovieIsInTheCatalogueAndTheCollection() {
        host.open<CreateMovieFragment>(Screen.CREATE_MOVIE)
        confirm(host.activity.getString(R.string.create_movie_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Festen")
        done()
        // The screen keeps the title it shows in the movie's sortTitle.
        host.waitFor { host.server.findCatalogueItem(WebServiceStandIn.MOVIE, "SortTitle", "Festen") != null }

        val id = host.server.findCatalogueItem(WebServiceStandIn.MOVIE, "SortTitle", "Festen")!!
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.MOVIE, id))
    }

    @Test
    fun createdSeriesIsInTheCatalogueAndTheCollection() {
        host.open<CreateTvSeriesFragment>(Screen.CREATE_TVSERIES)
        confirm(host.activity.getString(R.string.create_tvseries_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Borgen")
        done()
        host.waitFor { host.server.findCatalogueItem(WebServiceStandIn.SERIE, "Title", "Borgen") != null }

        val id = host.server.findCatalogueItem(WebServiceStandIn.SERIE, "Title", "Borgen")!!
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.SERIE, id))
    }

    @Test
    fun createdDiscIsInTheCatalogueTheCollectionAndTheDatabase() {
        host.open<CyteNixFragment>(Screen.CREATE_DISC_TITLE)
        confirm(host.activity.getString(R.string.create_title_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Festen")
        host.activity.findViewById<EditText>(R.id.et_barcode).setText("5705535041225")
        done()
        confirm(String.format(host.activity.getString(R.string.title_was_created_successfully), "Festen"))

        val id = host.server.findCatalogueItem(WebServiceStandIn.TITLE, "SortTitle", "Festen")!!
        assertEquals("5705535041225", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, id, "Barcode"))
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.TITLE, id))
        assertEquals("Festen", ItemDatabase.getDiscTitle(id)!!.sortTitle)
    }

    @Test
    fun createdMovieCollectionIsInTheCatalogueAndTheCollection() {
        host.open<CreateMovieCollectionFragment>(Screen.CREATE_MOVIE_COLLECTION)
        confirm(host.activity.getString(R.string.create_moviecollection_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Dogme 95")
        done()
        host.waitFor { host.server.findCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "Title", "Dogme 95") != null }

        val id = host.server.findCatalogueItem(WebServiceStandIn.MOVIE_COLLECTION, "Title", "Dogme 95")!!
        assertNotNull(host.server.getPersonalData("anna", WebServiceStandIn.MOVIE_COLLECTION, id))
    }
}
