package parts.contribute

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment.ArgumentKey
import app.movies.ContributionField
import app.movies.Country
import app.movies.ItemType
import app.movies.Language
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import standin.WebServiceStandIn

/** J80: a missing field is filled in on the add-missing-data screen and contributed to the catalogue. */
@RunWith(RobolectricTestRunner::class)
class AddMissingDataTest {

    private val host = ScreenHost()
    private val server get() = host.server

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
    }

    @After
    fun tearDown() = host.stop()

    /** Runs the main looper until the condition holds (the upload runs on a pool thread). */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun contributedTitleReachesTheCatalogueAndTheLocalMovie() {
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Matrx", "SortTitle" to "Matrx"), "")
        assertNull(Movie("m1").apply { title = "Matrx"; sortTitle = "Matrx" }.saveToDatabase())
        val activity = host.launch().activity

        activity.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, Bundle().apply {
            putSerializable(ArgumentKey.MissingDataFieldType.name, ContributionField.TITLE)
            putString(ArgumentKey.ItemIdOnServer.name, "m1")
            putSerializable(ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
            putSerializable(ArgumentKey.ItemCountry.name, Country.UNITED_STATES)
            putSerializable(ArgumentKey.ItemLanguage.name, Language.ENGLISH)
            putBoolean(ArgumentKey.ShowHelp.name, false)
        })
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.title).setText("The Matrix")
        activity.findViewById<EditText>(R.id.sort_title).setText("Matrix, The")
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // No message for the moderators: the upload starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { ItemDatabase.getMovie("m1")?.title == "The Matrix" }

        assertEquals("The Matrix", server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "Title"))
        assertEquals("Matrix, The", server.getCatalogueAttribute(WebServiceStandIn.MOVIE, "m1", "SortTitle"))
        assertEquals("The Matrix", ItemDatabase.getMovie("m1")?.title)
    }
}
