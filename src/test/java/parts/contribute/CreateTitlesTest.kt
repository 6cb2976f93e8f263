package parts.contribute

import android.app.AlertDialog
import android.widget.EditText
import android.os.Bundle
import android.widget.CheckBox
import app.database.ItemDatabase
import app.movie.create.CreateMovieFragment
import app.moviecollection.edit.CreateMovieCollectionFragment
import app.movies.Country
import app.movies.Disc2
import contribute.ContributeDiscFragment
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

/** J74-J79: titles created or contributed on their screens reach the service's catalogue and the local database. */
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
    fun contributedDiscReachesTheCatalogueAndTheLocalDisc() {
        host.server.addCatalogueItem(WebServiceStandIn.TITLE, "d1", mapOf("Title" to "Festen", "SortTitle" to "Festen"), "")
        val disc = Disc2("d1").apply { sortTitle = "Festen"; barcode = "5705535041225"; releaseCountry = Country.DENMARK }
        host.open<ContributeDiscFragment>(Screen.CONTRIBUTE_DISC_TITLE, Bundle().apply { putSerializable(ContributeDiscFragment.ArgumentKey.Disc.name, disc) })
        confirm(host.activity.getString(R.string.contribute_title_warning))
        host.activity.findViewById<EditText>(R.id.et_title).setText("Festen (Dogme 1)")
        host.activity.findViewById<EditText>(R.id.et_IMDB).setText("tt0154420")
        host.activity.findViewById<CheckBox>(R.id.correct_confirm).isChecked = true
        done()
        host.waitFor { ItemDatabase.getDiscTitle("d1") != null }

        assertEquals("tt0154420", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, "d1", "ImdbId"))
        assertEquals("Festen (Dogme 1)", host.server.getCatalogueAttribute(WebServiceStandIn.TITLE, "d1", "SortTitle"))
        assertEquals("Festen (Dogme 1)", ItemDatabase.getDiscTitle("d1")!!.title)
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
