/*
 * Drives the main activity under Robolectric against a WebServiceStandIn server whose URL is
 * stored as the app's server setting, with a user created there and the same credentials saved
 * before the activity starts. The single test saves a movie locally, opens its details screen,
 * switches to the poster picker, clicks one of the server's two posters, then reads the movie back
 * from the database. Asynchronous work is advanced by idling the main looper, and waitFor polls a
 * condition until it holds or about 30 seconds pass.
 */
package parts.details

import android.os.Bundle
import android.os.Looper
import app.api.ApiCall
import app.api.ApiEndpoint
import app.itemdetails.ItemDetailsFragment
import app.movies.ConnectionType
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.HorizontalListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import ui.posters.SelectPosterFragment
import ui.posters.SelectPosterListAdapter

/** The poster picker of a movie's details lists the server's posters; choosing one makes it the movie's cover. */
@RunWith(RobolectricTestRunner::class)
class PosterSelectionTest {

    private val server = WebServiceStandIn()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // AppSettings must be initialised before its preferences are edited, and the server URL is
        // stored before any ApiCall so that the user-creation request reaches this server.
        AppSettings.init(RuntimeEnvironment.getApplication())
        AppSettings.getPreferences().edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        // The account is created on the server first, and only then are the same credentials saved
        // locally, so the activity starts with them already in place.
        ApiCall(ApiEndpoint.CreateUser).addParam("username", "anna").addParam("password", "secret").execute()
        AppSettings.saveCredentials("anna", "secret")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        // Pending screen work is settled before the activity is destroyed, and the server is
        // stopped only after that.
        ScreenHost.settle()
        controller.pause().stop().destroy()
        server.stop()
    }

    /**
     * On timeout this returns false instead of throwing, so each call is wrapped in assertTrue. It
     * runs 600 rounds of idling with 50 ms sleeps, which waits about 30 seconds.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun choosingAPosterSelectsItOnTheServerAndStoresItsHash() {
        // The two posters have distinct IDs and hashes, so the hash stored at the end identifies
        // which one was chosen.
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m-poster", mapOf("Title" to "Vertigo"),
            "<Poster ID=\"p1\" Language=\"neu\" Rating=\"5\" Hash=\"hash-1\"/><Poster ID=\"p2\" Language=\"neu\" Rating=\"3\" Hash=\"hash-2\"/>")
        val movie = Movie("m-poster")
        movie.title = "Vertigo"
        movie.sortTitle = "Vertigo"
        assertNull(movie.saveToDatabase())

        val activity = controller.get()
        val args = Bundle()
        args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, "m-poster")
        args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        activity.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, args)
        shadowOf(Looper.getMainLooper()).idle()
        val details = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ItemDetailsFragment
        // currentItem is filled in asynchronously, and openPosterSelection needs it to be
        // non-null.
        assertTrue(waitFor { details.currentItem != null })

        details.openPosterSelection(details.currentItem!!)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SelectPosterFragment
        val list = picker.requireView().findViewById<HorizontalListView>(R.id.posters_list)!!
        assertTrue(waitFor { (list.adapter?.count ?: 0) == 2 })
        // This re-reads the adapter on every call, so checks made after the click see the list's
        // current items.
        fun posters() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as SelectPosterListAdapter.PosterItem).poster }

        picker.onThumbClicked(posters().first { it.id == "p2" })
        assertTrue(waitFor { posters().any { it.id == "p2" && it.isUserSelected } })

        val stored = Movie("m-poster")
        // loadField is required to return null, and the hash read afterwards must be the one given
        // to p2 on the server.
        assertNull(stored.loadField(ItemField.POSTER_HASH))
        assertEquals("hash-2", stored.posterHash)
    }
}
