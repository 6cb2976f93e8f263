/*
 * Drives a real MainActivity under Robolectric against a local WebServiceStandIn, whose URL setUp
 * stores as the server setting, and opens the details screens through openFragmentWithArgs. Each
 * test first saves its items to the database, then opens the screen with the DB data source and
 * checks what it lists. Results arrive asynchronously, so most checks go through waitFor, which
 * keeps draining the main looper. One test instead captures AsyncTask work in a queue to control
 * when loads run. tearDown settles ScreenHost while the activity still exists, then destroys the
 * activity and stops the server.
 */
package parts.details

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.itemdetails.ItemDetailsFragment
import app.itemdetails.ItemDetailsField
import app.ixlenia.IxleNiaFragment
import app.movies.ConnectionType
import app.movies.ItemType
import app.movies.Movie
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn

/** The screens the item details open (the cover viewer, in DetailsFromCollectionTest): comments, reviews, connected items, seasons and episodes. */
@RunWith(RobolectricTestRunner::class)
class DetailsScreensTest {

    private lateinit var server: WebServiceStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = WebServiceStandIn()
        // setup() creates, starts and resumes the activity, and idling the main looper lets work
        // posted during startup finish before the activity is read.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        activity = controller.get()
        // commit() writes synchronously, so the server URL is in place before any screen starts
        // loading.
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
    }

    @After
    fun tearDown() {
        ScreenHost.settle()
        controller.pause().stop().destroy()
        server.stop()
    }

    /**
     * The fragment currently in the activity's container, i.e. the screen in front, or null when
     * there is none.
     */
    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Runs the main looper (the loaders run on the pool) until the condition holds. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        // 600 rounds of 50 ms give about 30 seconds before it returns false, which the callers'
        // assertTrue turns into a failure.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun storeMovie(id: String, title: String, collectionNumber: Int = -1): Movie {
        val movie = Movie(id)
        movie.title = title
        movie.sortTitle = title
        // -1 is the default for items that need no number. The connected-items test passes 12 and
        // 15 to see them printed.
        movie.crew.collectionNumber = collectionNumber
        // The save must return null; any other result fails the test before a screen is opened.
        assertNull(movie.saveToDatabase())
        return movie
    }

    private fun openDetails(id: String, type: ItemType = ItemType.MOVIE): ItemDetailsFragment {
        val args = Bundle()
        args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, id)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, type)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        activity.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, args)
        // as? yields null while another fragment is still in front, so the condition stays false
        // until the details screen exists and has loaded its item.
        assertTrue(waitFor { (shown() as? ItemDetailsFragment)?.currentItem != null })
        return shown() as ItemDetailsFragment
    }

    @Test
    fun commentsOfTheItemAreListedAndAddCommentOpensTheTextEditor() {
        storeMovie("m-comments", "Heat")
        openDetails("m-comments").onShowAllComments()
        shadowOf(Looper.getMainLooper()).idle()
        val comments = shown()!!
        // The screen fragments are cast to app.ui.Screen, whose getScreen() tells which screen is
        // in front.
        assertEquals(Screen.COMMENTS, (comments as app.ui.Screen).getScreen())

        val list = comments.requireView().findViewById<RecyclerView>(R.id.comments_recycler_view)
        val add = comments.requireView().findViewById<Button>(R.id.add_comment_button)
        // The enabled add button is the signal that loading has finished. The count is then
        // checked once, not polled.
        assertTrue(waitFor { add.isEnabled })
        assertTrue((list.adapter?.itemCount ?: 0) > 0)

        add.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Screen.EDIT_TEXT, (shown() as app.ui.Screen).getScreen())
    }

    @Test
    fun reviewsOfTheItemAreListed() {
        storeMovie("m-reviews", "Ronin")
        openDetails("m-reviews").onShowAllReviews()
        shadowOf(Looper.getMainLooper()).idle()
        val reviews = shown()!!
        assertEquals(Screen.REVIEWS, (reviews as app.ui.Screen).getScreen())

        val list = reviews.requireView().findViewById<RecyclerView>(R.id.reviews_recycler_view)
        // Reviews fill in asynchronously, so the count is polled rather than read once.
        assertTrue(waitFor { (list.adapter?.itemCount ?: 0) > 0 })
    }

    @Test
    fun reviewsLoadedWhileAnotherScreenIsInFrontAreListedOnBack() {
        storeMovie("m-reviews-back", "Ronin")
        val details = openDetails("m-reviews-back")
        // the loads wait in this queue until the test lets them run
        val loads = java.util.ArrayDeque<Runnable>()
        // Each AsyncTask is queued here instead of being run, so loads only happen when the loops
        // below poll them.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor { loads.add(it) }
        details.onShowAllReviews()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Screen.REVIEWS, (shown() as app.ui.Screen).getScreen())
        // the user goes on to another screen before the reviews have loaded; they load meanwhile
        val args = Bundle()
        args.putString(app.ui.EditTextFragment.EditTextArguments.InitialText.name, "")
        activity.openFragmentWithArgs(Screen.EDIT_TEXT, args)
        shadowOf(Looper.getMainLooper()).idle()
        // The queued loads complete while EDIT_TEXT is in front, so their results reach a reviews
        // fragment that is not shown.
        while (loads.isNotEmpty()) loads.poll()!!.run()
        shadowOf(Looper.getMainLooper()).idle()

        // Back: the reviews screen again lists them
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Going back may queue more loads, and those are drained too before the list is read.
        while (loads.isNotEmpty()) loads.poll()!!.run()
        shadowOf(Looper.getMainLooper()).idle()
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null)
        val list = shown()!!.requireView().findViewById<RecyclerView>(R.id.reviews_recycler_view)
        // No waitFor here: every queued load has already run, so the list must be filled at this
        // point.
        assertTrue((list.adapter?.itemCount ?: 0) > 0)
    }

    @Test
    fun connectedMoviesStoredLocallyAreListedInTheirOrder() {
        storeMovie("m-part1", "Part One", 12)
        storeMovie("m-part2", "Part Two", 15)
        val args = Bundle()
        // Both ids were saved by storeMovie above, so they can be found in the database, and the
        // list is expected in this given order.
        args.putSerializable(IxleNiaFragment.FragmentArgument.ChildrenItemIds.name, arrayListOf("m-part1", "m-part2"))
        args.putSerializable(IxleNiaFragment.FragmentArgument.CollectionItemsType.name, ItemType.MOVIE)
        activity.openFragmentWithArgs(Screen.CONNECTED_ITEMS, args)
        shadowOf(Looper.getMainLooper()).idle()
        val connected = shown() as IxleNiaFragment

        val list = connected.requireView().findViewById<RecyclerView>(R.id.connected_discs_list)
        // Requiring two laid-out children as well as two adapter items ensures both rows exist as
        // views before their text is read.
        assertTrue(waitFor { (list.adapter?.itemCount ?: 0) == 2 && list.childCount == 2 })
        // The upper row of a movie starts with its collection number.
        val upperRows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.top_row).text.toString() }
        // The rows' toString is the failure message, so a failure shows the actual texts.
        assertTrue(upperRows.toString(), upperRows[0].startsWith("#12") && upperRows[1].startsWith("#15"))
    }

    @Test
    fun seasonsAndEpisodesOfAStoredSeriesAreListedBySeason() {
        val series = TvSeries("s-list")
        series.title = "Twin Peaks"
        series.sortTitle = "Twin Peaks"
        assertNull(series.saveToDatabase())
        // Episodes are saved out of order (season 2 first) so the later assertion shows that the
        // screen groups them by season and orders them by number.
        for ((id, season, number, title) in listOf(Quad("e21", 2, 1, "May the Giant Be with You"), Quad("e11", 1, 1, "Pilot"), Quad("e12", 1, 2, "Traces to Nowhere"))) {
            val episode = TvSeriesEpisode(id)
            // seriesItemId ties each episode to the series saved above.
            episode.seriesItemId = "s-list"
            episode.seasonNumber = season
            episode.episodeNumber = number
            episode.title = title
            episode.sortTitle = title
            assertNull(episode.saveToDatabase())
        }

        val details = openDetails("s-list", ItemType.TV_SERIES)
        // Clicking the CONNECTED_EPISODES field is what opens the seasons and episodes screen
        // here.
        details.onFieldClick(details.currentItem!!, ItemDetailsField.CONNECTED_EPISODES)
        shadowOf(Looper.getMainLooper()).idle()
        val screen = shown()!!
        assertEquals(Screen.SEASONS_AND_EPISODES_LIST, (screen as app.ui.Screen).getScreen())

        val list = screen.requireView().findViewById<RecyclerView>(R.id.seasons_and_episodes_list)!!
        assertTrue(waitFor { list.visibility == View.VISIBLE && (list.adapter?.itemCount ?: 0) > 0 })
        // An unspecified measure followed by an explicit 1000 by 4000 layout gives the rows real
        // sizes, which the final height check depends on.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        val add = activity.getString(R.string.add)
        // Collects the texts of all rows, dropping empty ones and the add word so that only titles
        // and episode lines remain.
        val texts = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }.filter { it.isNotEmpty() && it != add }
        // Each season under its title, its episodes by number.
        assertEquals(listOf("Season 1", "1.", "2.", "Season 2", "1."), texts.map { if (it.startsWith("Season")) it else it.substringBefore(' ') })
        // each episode, stored but not in the online collection, offers its add button by its word, the word lying in the container that adds it
        val words = (0 until list.childCount).flatMap { row -> views(list.getChildAt(row)).filter { it is TextView && it.text == add } }
        // Three episodes were saved, so three add words are expected.
        assertEquals(3, words.size)
        // Each add word must sit directly inside add_item_container and have a real height, not
        // just exist in the tree.
        assertTrue(words.all { (it.parent as View).id == R.id.add_item_container && it.height > 0 })
    }

    /**
     * Lets the episode loop destructure each entry into id, season, number and title.
     */
    private data class Quad(val id: String, val season: Int, val number: Int, val title: String)

    /** The texts shown in the view. */
    private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Walks depth-first: the view itself, then its children's results in order. A view that is not
     * shown (it or an ancestor hidden) adds nothing and its subtree is skipped, so a row with a
     * GONE container yields only its visible parts.
     */
    private fun views(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
