/*
 * Runs the app from its launcher against the server reached through host.server, with a fresh
 * database for each test. setUp opens the "startsync" database, reloads the in-memory favorites
 * lists, drops any favorites sync task left over, sets LIST view mode for the regular collection
 * and prepares the host for the user. Launching is left to each test, so the server can be seeded
 * first through ApiCall, as another device would seed it. Syncs run by tapping the side menu.
 * Results are read from ItemDatabase, the side menu's texts, AlertDialogs and the server's stored
 * favorites preference.
 */
package parts.shell

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.collection.CollectionFragment
import app.database.ItemDatabase
import app.database.ListState
import app.favorites.FavoritesSync
import app.movies.ItemType
import app.movies.PersonalData
import app.movies.SourceRecord
import app.startup.UpgradeDatabaseFragment
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import standin.WebServiceStandIn
import java.util.concurrent.atomic.AtomicBoolean

/** From the launcher activity: the start, the side menu's sync, the free tier's limit and favorites. */
@RunWith(RobolectricTestRunner::class)
class StartAndSyncTest {
    private val host = ScreenHost()
    /**
     * The sync kind's name is also the preference type under which the server keeps the user's
     * favorites.
     */
    private val favorites = SourceRecord.SyncKind.CrossPlatformFavoritesV1.name

    @Before
    fun setUp() {
        TestDatabase.open("startsync")
        // the favorites lists held in memory follow the fresh database
        FavoritesSync.reloadLists()
        // a favorites sync of an earlier test whose end never reached the main looper holds no task here
        FavoritesSync.setSyncTask(null)
        AppSettings.setViewMode(ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        // prepare only sets the host up. Each test calls launch after seeding the server, so the
        // first start already sees that data.
        host.prepare("anna")
    }

    @After
    fun tearDown() {
        host.stop()
    }

    /** Puts the title into anna's online collection (and the catalogue) as another device of hers does. */
    private fun putOnline(kind: String, id: String, title: String, command: ApiEndpoint = ApiEndpoint.PostAddMovieToUserCollectionExtended) {
        // The catalogue entry gets the same Title and SortTitle.
        host.server.addCatalogueItem(kind, id, mapOf("Title" to title, "SortTitle" to title), "")
        // Lists are added with a listid parameter and a TITLE_LIST body; any other kind uses
        // movieid and a MOVIE body.
        val add = ApiCall(command).addParam(if (kind == WebServiceStandIn.LIST) "listid" else "movieid", id)
        add.executeWithBody(PersonalData().toXml(id, if (kind == WebServiceStandIn.LIST) ItemType.TITLE_LIST else ItemType.MOVIE))
        // The call's error is the failure message, so a refused add says why.
        assertTrue(add.error, add.isSuccessful())
    }

    private fun drawerText(id: Int) = host.activity.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = host.activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Taps the sync row of the side menu and waits until the side menu has shown the sync's end. */
    private fun syncFromSideMenu() {
        // An AtomicBoolean makes the listener's set visible to the polling check, whichever thread
        // calls the listener.
        val finished = AtomicBoolean()
        val listener = object : SyncManager.SyncListener {
            override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) = finished.set(true)
        }
        SyncManager.addListener(listener)
        host.activity.findViewById<View>(R.id.drawer_item_synchronized).performClick()
        // The wait needs both the listener's end and a hidden progress bar, because the side menu
        // updates separately from the listener call. The limit is 90.
        host.waitFor(90) { finished.get() && !shown(R.id.drawer_item_progressbar) }
        // Removing the listener keeps later syncs from reporting to a listener of an earlier call.
        SyncManager.removeListener(listener)
    }

    /**
     * Null unless the latest AlertDialog is showing and carries the subscribe-for-unlimited title.
     */
    private fun subscribePrompt(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
        ?.takeIf { it.isShowing && shadowOf(it).title == host.activity.getString(R.string.subscribe_for_unlimited_items_now) }

    @Test
    fun aSyncedTitleIsIndexedSoTheNextStartOpensTheCollection() {
        putOnline(WebServiceStandIn.MOVIE, "m1", "Amélie")
        host.launch()
        syncFromSideMenu()
        // The normalized title drops the accent: Amélie is stored as Amelie. use closes the cursor
        // after the checks.
        ItemDatabase.rawQuery("SELECT normalized_title FROM movie_items WHERE id_on_server = ?", arrayOf("m1"))!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Amelie", it.getString(0))
        }
        host.restart()
        // The wait accepts either screen, so the next assertion fails clearly when the upgrade
        // screen shows instead of the collection.
        host.waitFor { host.shown() is CollectionFragment || host.shown() is UpgradeDatabaseFragment }
        assertTrue(host.shown() is CollectionFragment)
    }

    @Test
    fun theSideMenuShowsTheStoredStateFromTheStartWithTheLastSyncTime() {
        host.launch()
        assertFalse(shown(R.id.drawer_item_title_add_queue))
        assertFalse(shown(R.id.drawer_item_remote))
        assertFalse(shown(R.id.drawer_item_server))
        // Before any sync, the label shows the sync-required text.
        assertEquals(host.activity.getString(R.string.scan_sync_req_title), drawerText(R.id.drawer_item_progressbar_label))
        syncFromSideMenu()
        host.restart()
        // After a restart, the label and time come from the stored sync state and not from the
        // sync just run.
        assertEquals(host.activity.getString(R.string.synchronized_), drawerText(R.id.drawer_item_progressbar_label))
        assertTrue(drawerText(R.id.drawer_item_synchronized_datetime).isNotEmpty())
    }

    @Test
    fun aFailedSyncShowsItsErrorAndNotSynchronized() {
        host.launch()
        syncFromSideMenu()
        assertEquals(host.activity.getString(R.string.synchronized_), drawerText(R.id.drawer_item_progressbar_label))
        // A successful sync shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // A wrong password makes the next sync fail. The label goes back to sync-required, and the
        // server's error text appears in a dialog.
        AppSettings.saveCredentials("anna", "wrong")
        syncFromSideMenu()
        assertEquals(host.activity.getString(R.string.scan_sync_req_title), drawerText(R.id.drawer_item_progressbar_label))
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(error.isShowing)
        assertEquals("Invalid user name or password.", shadowOf(error).message.toString())
    }

    @Test
    fun theFreeTierTellsOnlyOfTheTitlesHeldBackBeyondItsLimit() {
        putOnline(WebServiceStandIn.MOVIE, "m1", "Title 01")
        putOnline(WebServiceStandIn.MOVIE, "m2", "Title 02")
        host.launch()
        syncFromSideMenu()
        assertEquals(2, ItemDatabase.getAllIds().size)
        // Two titles are under the free limit, so no prompt is shown.
        assertNull(subscribePrompt())

        // Adds m3 to m51, for 51 titles online. "%02d" keeps the titles sorted by number, for
        // example Title 03. With a limit of 50, one title is held back and 50 are stored.
        for (i in 3..51) putOnline(WebServiceStandIn.MOVIE, "m$i", "Title %02d".format(i))
        syncFromSideMenu()
        host.waitFor { subscribePrompt() != null }
        assertEquals("1 title of your collection is not shown: the free version synchronizes at most 50.", shadowOf(subscribePrompt()).message.toString())
        assertEquals(50, ItemDatabase.getAllIds().size)
    }

    @Test
    fun aListWithoutCreatorIsSyncedWithTheRestOfTheCollection() {
        putOnline(WebServiceStandIn.LIST, "l1", "Rainy days", ApiEndpoint.PostAddListToUserCollectionExtended)
        putOnline(WebServiceStandIn.MOVIE, "m1", "Heat")
        host.launch()
        syncFromSideMenu()
        // A list with no creator does not stop the sync: no error dialog, and both the list and
        // the title are stored.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(host.activity.getString(R.string.synchronized_), drawerText(R.id.drawer_item_progressbar_label))
        assertTrue(ItemDatabase.checkListItemExists("l1").exists())
        assertTrue(ItemDatabase.checkMovieExists("m1").exists())
    }

    /** Long-presses the title's row of the collection screen, then taps Add to favorites in the overflow menu. */
    private fun addToFavorites(title: String) {
        val root = host.shown()!!.requireView()
        fun row(): View? {
            // Laid out at 1080 by 4000 pixels on every poll, so the RecyclerView binds the rows
            // that fit as the data arrives.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 4000)
            // Takes the first visible TextView whose text equals the title exactly; if there is
            // none, the poll answers null.
            var view: View = host.views(root, TextView::class.java).firstOrNull { it.isShown && it.text.toString() == title } ?: return null
            // Climbs to the RecyclerView's direct child, which is the whole row.
            while (view.parent !is RecyclerView) view = view.parent as View
            return view
        }
        // A MediaItem tag shows the row is bound to its item, so the long press selects that
        // title.
        host.waitFor { row()?.tag is app.movies.MediaItem }
        row()!!.performLongClick()
        host.idle()
        // The long press selects the row. The overflow item opens a popup, and the
        // add-to-favorites entry is taken from Robolectric's latest popup window.
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0)
        host.idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_add_to_favorites).performClick()
        host.idle()
    }

    /**
     * Joins the item texts of all favorite lists, in stored order.
     */
    private fun storedFavorites() = ItemDatabase.getFavoriteLists().flatMap { list -> list.favorites.map { it.text } }

    @Test
    fun aFirstFavoriteReachesTheServer() {
        putOnline(WebServiceStandIn.MOVIE, "m1", "Heat")
        host.launch()
        syncFromSideMenu()
        addToFavorites("Heat")
        // The wait lasts until the user's favorites preference on the server includes the new m1
        // entry.
        host.waitFor { host.server.getPreference("anna", favorites)?.contains("<Favorite>m1</Favorite>") == true }
        assertEquals(listOf("m1"), storedFavorites())
    }

    /** Another device of anna's saves its favorites. */
    private fun saveFavoritesElsewhere(vararg ids: String) {
        val post = ApiCall(ApiEndpoint.PostSetPreference).addParam("type", favorites)
        // Builds one unnamed listing with DataChanged. For example, ids m2 and m3 give
        // "<Favorite>m2</Favorite><Favorite>m3</Favorite>" inside FavoriteItems.
        post.executeWithBody("<Data><Favorites><FavoriteListing><Name></Name><DataChanged/><FavoriteItems>" +
            ids.joinToString("") { "<Favorite>$it</Favorite>" } + "</FavoriteItems></FavoriteListing></Favorites></Data>")
        assertTrue(post.error, post.isSuccessful())
    }

    @Test
    fun favoritesThatAnotherDeviceSavedArePulledAtStartAndSyncAndKeptWhenOneIsAdded() {
        putOnline(WebServiceStandIn.MOVIE, "m1", "Heat")
        putOnline(WebServiceStandIn.MOVIE, "m2", "Ran")
        putOnline(WebServiceStandIn.MOVIE, "m3", "Alien")
        saveFavoritesElsewhere("m2")
        host.launch()
        // Favorites saved on the server before launch are pulled during the start.
        host.waitFor { storedFavorites() == listOf("m2") }
        saveFavoritesElsewhere("m2", "m3")
        syncFromSideMenu()
        // The side-menu sync pulls the server's newer list, m2 then m3.
        assertEquals(listOf("m2", "m3"), storedFavorites())

        addToFavorites("Heat")
        host.waitFor { host.server.getPreference("anna", favorites)?.contains("<Favorite>m1</Favorite>") == true }
        // The server copy keeps m2 and m3 side by side, and locally m1 is appended after them.
        assertTrue(host.server.getPreference("anna", favorites)!!.contains("<Favorite>m2</Favorite><Favorite>m3</Favorite>"))
        assertEquals(listOf("m2", "m3", "m1"), storedFavorites())
    }

    @Test
    fun favoritesThatFailToParsePartwayLeaveTheStoredOnesAsTheyWere() {
        saveFavoritesElsewhere("m2")
        host.launch()
        host.waitFor { storedFavorites() == listOf("m2") }
        // the second listing lacks its DataChanged, so the reply is read only up to it
        val post = ApiCall(ApiEndpoint.PostSetPreference).addParam("type", favorites)
        post.executeWithBody("<Data><Favorites><FavoriteListing><Name></Name><DataChanged/><FavoriteItems><Favorite>m3</Favorite></FavoriteItems></FavoriteListing>" +
            "<FavoriteListing><Name>Best</Name><FavoriteItems><Favorite>m1</Favorite></FavoriteItems></FavoriteListing></Favorites></Data>")
        assertTrue(post.error, post.isSuccessful())
        syncFromSideMenu()
        // Neither m3 from the complete first listing nor m1 is stored. The local favorites stay m2
        // alone.
        assertEquals(listOf("m2"), storedFavorites())
    }

    @Test
    fun aStartThroughTheDatabaseUpgradePullsTheFavoritesToo() {
        saveFavoritesElsewhere("m2")
        // a stored row of an older version, without its normalized title
        ItemDatabase.database!!.execSQL("INSERT INTO disc_items (id_on_server, title) VALUES (?, ?)", arrayOf("d1", "Amélie"))
        host.launch()
        // The stored row without a normalized title makes the start show the database upgrade
        // screen.
        assertTrue(host.shown() is UpgradeDatabaseFragment)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the upgrade is confirmed, the start continues to the collection and pulls the
        // server's favorites.
        host.waitFor { host.shown() is CollectionFragment && storedFavorites() == listOf("m2") }
    }
}
