/*
 * Tests the movie search screen in multi-select mode: it queries the server's movie catalogue by
 * title, lets the user tick results and hands the picked movies back to MainActivity as a pending
 * bundle. Unlike the other tests, it builds MainActivity through its own ActivityController and
 * points the ServerUrl setting at a newly started server that holds three movies. idleUntil pumps
 * the main looper against a wall-clock limit while the search runs in the background, and find()
 * locates the search field anywhere among the window's views.
 */
package parts.addtitles

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.enums.SearchMovieFragment
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn

/** The movie picker searches the online catalogue by title and hands the chosen movies back. */
@RunWith(RobolectricTestRunner::class)
class MoviePickerTest {

    private lateinit var server: WebServiceStandIn
    /**
     * Holds the activity built in setUp so tearDown can take it through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        server = WebServiceStandIn()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // start() returns the address the app must call, which is stored in ServerUrl before any
        // search runs.
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        // Two of the three titles contain alien, so the search below returns two rows.
        for ((id, title) in listOf("m1" to "Alien", "m2" to "Aliens", "m3" to "Heat")) {
            server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title), "")
        }
    }

    @After
    fun tearDown() {
        // Lets pending work settle before the activity is destroyed and the server is stopped.
        ScreenHost.settle()
        controller.pause().stop().destroy()
        server.stop()
    }

    /**
     * Searches the view tree depth-first and returns the first view of the given type, the root
     * included, or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun idleUntil(condition: () -> Boolean) {
        // A limit of 30 seconds in real time; once it has passed, check throws with the message
        // timed out.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the looper by 50 ms and sleeps 20 ms of real time, so both posted work and
            // background work can move on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun searchedMoviesArePickedAndHandedBack() {
        val activity = controller.get()
        // AllowMultiselect turns on ticking rows and a counted Add button.
        activity.openFragmentWithArgs(Screen.SEARCH_MOVIE, Bundle().apply { putBoolean(SearchMovieFragment.Argument.AllowMultiselect.name, true) })
        shadowOf(Looper.getMainLooper()).idle()
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()

        // The search field is the first EditTextWithClearButton in the window.
        val search = find(activity.window.decorView, EditTextWithClearButton::class.java)!!
        search.editText.setText("alien")
        // The search action starts the query for alien.
        search.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = activity.findViewById<RecyclerView>(R.id.search_result_recycler_view)
        // The search runs in the background and posts its results; a row can be selected once the
        // adapter's loader has posted its state (its select icon shows): wait on both, not on time.
        idleUntil { results.visibility == View.VISIBLE && results.adapter?.itemCount == 2 }
        idleUntil {
            // measure(0, 0) is UNSPECIFIED in both directions, and the 1000 by 2000 layout lets
            // the RecyclerView bind rows to positions.
            results.measure(0, 0)
            results.layout(0, 0, 1000, 2000)
            results.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.select_button_icon)?.visibility == View.VISIBLE
        }

        val accept = activity.findViewById<Button>(R.id.accept_button)
        // Nothing is picked yet, so accept is disabled.
        assertFalse(accept.isEnabled)
        // Position 1 holds Aliens, the title the handed-back list must contain.
        results.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.select_button).performClick()
        // One row is picked, so the label reads Add (1).
        assertEquals("Add (1)", accept.text.toString())
        accept.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Accepting leaves the picker's results pending for SEARCH_MOVIE.
        assertTrue(activity.hasPendingFragment(Screen.SEARCH_MOVIE))
        @Suppress("UNCHECKED_CAST")
        val picked = activity.takePendingBundle()!!.getSerializable(SearchMovieFragment.ResultKey.Movies.name) as ArrayList<Movie>
        // Only the ticked row comes back: Aliens, not Alien.
        assertEquals(listOf("Aliens"), picked.map { it.title })
    }
}
