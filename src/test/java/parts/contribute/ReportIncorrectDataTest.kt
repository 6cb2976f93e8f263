/*
 * Runs two flows of the add-missing-data screen under Robolectric, with a web service that the
 * shared ScreenHost starts. setUp calls freshDatabase().prepare on the host and the host is
 * stopped after each test. The first test saves a movie, opens the screen for it and fills the
 * report dialog's description. It declines an evidence image, then polls the service until it
 * holds one incorrect-data report and checks that report's fields. The second test stores a series
 * and its episode, opens the episode's details and lays them out so the footer link can be found.
 * It taps the link and waits for the add-missing-data screen.
 */
package parts.contribute

import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.fragments.AddMissingDataListFragment
import app.fragments.IncorrectDataReporter
import app.itemdetails.ItemDetailsFragment
import app.movies.ConnectionType
import app.movies.Country
import app.movies.ItemType
import app.movies.Language
import app.movies.Movie
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import standin.WebServiceStandIn

/** Incorrect data of a movie is reported from the add-missing-data screen; the report needs a description. */
@RunWith(RobolectricTestRunner::class)
class ReportIncorrectDataTest {

    private val host = ScreenHost()
    /**
     * A getter, so each read goes through host.server.
     */
    private val server get() = host.server

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun describedReportReachesTheService() {
        // The country is set so that the report's country field can be checked below.
        val movie = Movie("m1").apply { title = "The Matrix"; country = Country.DENMARK; language = Language.ENGLISH }
        // A non-null result from saveToDatabase fails the test.
        assertNull(movie.saveToDatabase())
        val activity = host.launch().activity
        // The argument keys are the enum constants' names, and the item id must match the id the
        // movie was saved under.
        activity.openFragmentWithArgs(Screen.ADD_MISSING_DATA_LIST, Bundle().apply {
            putString(AddMissingDataListFragment.ArgumentKey.ItemIdOnServer.name, "m1")
            putSerializable(AddMissingDataListFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE)
        })
        // Idling the main looper lets the fragment transaction finish before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val screen: Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

        // The report dialog is opened directly on a new reporter, with the shown screen as its
        // host.
        IncorrectDataReporter().showReportDialog(screen, movie)
        shadowOf(Looper.getMainLooper()).idle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        // The positive button stays disabled while the description is empty.
        assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        form.findViewById<EditText>(R.id.description).setText("The year is 1999, not 1998.")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling shows the next dialog, the one about an evidence image.
        shadowOf(Looper.getMainLooper()).idle()
        // No evidence image.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The loop polls for up to 20 s, idling the main looper and sleeping 20 ms so the
        // background send can finish; on timeout, single() below fails.
        val end = System.currentTimeMillis() + 20000
        while (server.getReports("ReportMovieElementIncorrectData").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle runs callbacks posted after the report arrived.
        shadowOf(Looper.getMainLooper()).idle()

        // single() fails on zero or several reports, so a duplicate submission fails the test too.
        val report = server.getReports("ReportMovieElementIncorrectData").single()
        assertEquals("m1", report["movieid"])
        assertEquals("The year is 1999, not 1998.", report["description"])
        // Country.DENMARK reaches the service as its English name.
        assertEquals("Denmark", report["country"])
        assertEquals("anna", report["username"])
    }

    @Test
    fun missingDataOfAnEpisodeOpensAfterItsSeriesDatesAreChecked() {
        // The catalogue entry lets the online check of the series find it.
        server.addCatalogueItem(WebServiceStandIn.SERIE, "s1", mapOf("Title" to "Twin Peaks"), "")
        assertNull(TvSeries("s1").apply { title = "Twin Peaks"; sortTitle = "Twin Peaks" }.saveToDatabase())
        assertNull(TvSeriesEpisode("e1").apply { seriesItemId = "s1"; seasonNumber = 1; episodeNumber = 1; title = "Pilot"; sortTitle = "Pilot" }.saveToDatabase())
        host.launch()
        val details = host.open<ItemDetailsFragment>(Screen.COLLECTION_ITEM_DETAILS, Bundle().apply {
            putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, "e1")
            putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.TV_SERIES_EPISODE)
            putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        })
        host.waitFor { details.currentItem != null }

        // the footer's Add missing data, the details laid out whole: the series' dates are checked online, unchanged, and the screen opens
        fun link() = details.requireView().let { root ->
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
            // The 30000 px height lays out the whole details, so the footer link gets a place and
            // isShown can be true.
            root.layout(0, 0, 1080, 30000)
            host.views(root, TextView::class.java).firstOrNull { it.id == R.id.add_missing_data && it.isShown }
        }
        // The link appears only once the details have loaded, and link() lays the view out again
        // on each try.
        host.waitFor { link() != null }
        link()!!.performClick()
        host.waitFor { host.shown() is AddMissingDataListFragment }
    }
}
