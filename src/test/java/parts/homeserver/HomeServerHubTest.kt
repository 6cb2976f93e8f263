/*
 * Drives the signed-in app through a shared screen host against a loopback home server, which is
 * started anew for each test. Each test seeds that server's queues or files and, through start,
 * stores the server's address as the local host before the app is launched. It then opens a screen
 * and polls until the list, a file, a dialog or the server's record of answered commands reaches
 * the expected state. Context-menu choices go straight to a fragment's onContextItemSelected, and
 * dialogs are read through Robolectric's latest-alert shadow. Both host and server are stopped
 * after every test.
 */
package parts.homeserver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.ContextMenu
import android.widget.AdapterView
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceFragmentCompat
import app.alvato.DownloadsFragment
import app.alvato.MonitoringFragment
import app.alvato.MovieAlvaToFragment
import app.alvato.MusicAlvaToFragment
import app.alvato.ServerItemPropertiesFragment
import app.alvato.VideoConverterFragment
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.Disc2
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import parts.discover.ScreenHost
import java.io.File
import settings.AppSettings
import standin.LanHostStandIn

/** The bridge scan, the home-server hub, its queues and the downloads from it, against the loopback home server. */
@RunWith(RobolectricTestRunner::class)
class HomeServerHubTest {
    /**
     * Prepared and launched through start and stopped in tearDown, so tests open screens only
     * after start has run.
     */
    private val host = ScreenHost()
    /**
     * The version and product name here are ones the connection check accepts; HomeServerTest
     * shows an older version or another product name being refused.
     */
    private val lan = LanHostStandIn("2.2.0.0", "My Movies for Windows")

    /** The signed-in app, with the loopback home server as the server on the local network. */
    private fun start(prepare: () -> Unit = {}) {
        // The host is prepared before the preference write and the caller's setup, and launched
        // only after both, so the app starts already pointing at the loopback server and sees
        // whatever the setup seeded.
        host.prepare("anna")
        // lan.start() returns the address the server listens on; commit writes it synchronously,
        // before launch can read it.
        AppSettings.getPreferences().edit().putString("whs_local_host", lan.start()).commit()
        // Runs between preparation and launch; tests seed the database, folders, network state,
        // theme or user here.
        prepare()
        host.launch()
    }

    @After
    fun tearDown() {
        host.stop()
        // unreachableServerIsReportedInsteadOfAnEmptyQueue has already stopped the server, so this
        // stop also runs on a stopped server.
        lan.stop()
    }

    private fun <T : ListFragment> openQueue(screen: Screen, rows: Int): T {
        val fragment = host.open<T>(screen)
        // The adapter is null until the first list arrives, which the safe call counts as not
        // ready; the wait ends only on the exact row count.
        host.waitFor { fragment.listAdapter?.count == rows }
        return fragment
    }

    /**
     * Builds a fresh row view through the adapter rather than reading a shown one, and building a
     * row can itself start work, as the progress request in
     * videoConverterStopsAskingForProgressWhenTheUserLeavesIt shows.
     */
    private fun row(fragment: ListFragment, position: Int, id: Int): String =
        fragment.listAdapter!!.getView(position, null, fragment.listView).findViewById<TextView>(id).text.toString()

    /** The item of the row's context menu, as the list hands it to the screen. */
    private fun choose(fragment: Fragment, menuId: Int, position: Int) {
        // The position doubles as the row id and no target view is given; the menu item hands back
        // this info the way a long-pressed list row would.
        val info = AdapterView.AdapterContextMenuInfo(null, position, position.toLong())
        fragment.onContextItemSelected(object : RoboMenuItem(menuId) {
            override fun getMenuInfo(): ContextMenu.ContextMenuInfo = info
        })
    }

    /** The contrast of the text's (or its hint's) strongest drawn pixel to the screen's background: a thin "-" draws fainter than its colour. */
    private fun drawnContrast(text: TextView): Double {
        // Resolved from the current theme, so the White theme set in start is the background
        // measured against.
        val back = android.util.TypedValue().also { host.activity.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        // A spec of 0 is UNSPECIFIED, so the view takes its natural size; layout then gives it the
        // width and height the bitmap needs.
        text.measure(0, 0)
        text.layout(0, 0, text.measuredWidth, text.measuredHeight)
        // Painting the background first makes every pixel the text leaves untouched compare
        // against itself, so only drawn pixels can raise the maximum.
        val drawn = Bitmap.createBitmap(text.width, text.height, Bitmap.Config.ARGB_8888).also { it.eraseColor(back); text.draw(Canvas(it)) }
        // The maximum over all pixels is taken, so one fully drawn pixel decides and faint
        // anti-aliased edges do not pull the result down.
        return (0 until drawn.width).maxOf { x -> (0 until drawn.height).maxOf { y -> host.contrast(drawn.getPixel(x, y), back) } }
    }

    /**
     * Null while no alert has been shown or it has no message, which keeps waitFor polling.
     */
    private fun dialogMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun hubOpensEachSection() {
        start()
        // Each hub preference key is mapped to the fragment class its click must show.
        val sections = mapOf("ServerDownloads" to DownloadsFragment::class.java, "ServerMovieAlvaTo" to MovieAlvaToFragment::class.java,
            "ServerMusicAlvaTo" to MusicAlvaToFragment::class.java, "ServerMonitoring" to MonitoringFragment::class.java,
            "ServerVideoConverter" to VideoConverterFragment::class.java)
        for ((key, type) in sections) {
            // The hub is reopened on every pass because each click replaces it with the section's
            // screen.
            val hub = host.open<PreferenceFragmentCompat>(Screen.WHS)
            hub.findPreference<androidx.preference.Preference>(key)!!.performClick()
            host.idle()
            // The key is the assertion message, so a failure names the section.
            assertEquals(key, type, host.shown()!!.javaClass)
        }
    }

    @Test
    fun unfinishedDownloadIsFetchedFromTheServerAndCanBeDeleted() {
        // The bytes cycle through 0 to 250, so a misplaced or repeated block changes the content
        // and fails the array comparison.
        val movie = ByteArray(300_000) { (it % 251).toByte() }
        // Registered under the item and play option that the T1(1) file names below refer to.
        lan.addPlayOptionFile("T1", "1", movie)
        start {
            val app = RuntimeEnvironment.getApplication()
            // The connected Wi-Fi network is set before launch, so the app starts with it.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            ItemDatabase.ensureOpen()
            // The sort title is what the downloads row shows as its title.
            Disc2("T1").apply { sortTitle = "Alien" }.saveToDatabase()
            DataFolders.initialize(app)
            // left unfinished by an earlier run of the app
            File(DataFolders.getMoviesFolder()).mkdirs()
            // The partial file holds only the first 1000 bytes; the finished file must still equal
            // all 300000.
            File(DataFolders.getMoviesFolder(), "T1(1).tmp").writeBytes(movie.copyOf(1000))
        }
        // The one row is the unfinished download found on disk at start.
        val downloads = openQueue<DownloadsFragment>(Screen.DOWNLOADS, 1)
        assertEquals("Alien", row(downloads, 0, R.id.title))
        val file = File(DataFolders.getMoviesFolder(), "T1(1).mp4")
        // The .mp4 file appears only when the download has completed.
        host.waitFor { file.exists() }
        assertArrayEquals(movie, file.readBytes())
        // The summary becomes the play prompt on its own schedule, so it is polled after the file
        // check.
        host.waitFor { row(downloads, 0, R.id.summary) == "Tap to play" }

        // Deleting must remove both the row and the finished file.
        choose(downloads, R.id.menu_delete, 0)
        host.waitFor { downloads.listAdapter!!.count == 0 }
        assertFalse(file.exists())
    }

    @Test
    fun downloadIsFetchedForAUserNameWithASpace() {
        // The 3000 bytes wrap every 256, which is enough to tell the fetched file from the empty
        // .tmp.
        val movie = ByteArray(3000) { it.toByte() }
        lan.addPlayOptionFile("T1", "1", movie)
        start {
            // Registers and signs in a user whose name has a space, in place of the user that
            // start prepared.
            host.register("Mary Jane")
            host.signIn("Mary Jane")
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            ItemDatabase.ensureOpen()
            Disc2("T1").saveToDatabase()
            DataFolders.initialize(app)
            File(DataFolders.getMoviesFolder()).mkdirs()
            // An empty .tmp is enough for the app to find and fetch the download.
            File(DataFolders.getMoviesFolder(), "T1(1).tmp").createNewFile()
        }
        val file = File(DataFolders.getMoviesFolder(), "T1(1).mp4")
        host.waitFor { file.exists() }
        assertArrayEquals(movie, file.readBytes())
    }

    @Test
    fun movieCopierListsTheQueueAndRemovesAnItem() {
        start()
        // Status 0 and -1 give the two rows; the second one's -1 must read Failed.
        lan.addQueueItem("MovieDiscCopy", "7", linkedMapOf("Title" to "Alien", "Label" to "ALIEN_D1", "Type" to "DVD", "Status" to "0"))
        lan.addQueueItem("MovieDiscCopy", "8", linkedMapOf("Title" to "Heat", "Label" to "HEAT", "Type" to "Blu-ray", "Status" to "-1"))
        // Back pressed before the list arrives (the home server answers once the test lets go of it)
        synchronized(lan) {
            // Holding the server's monitor keeps its answer back while the screen is opened and
            // left, so the list arrives after the fragment is gone.
            host.open<MovieAlvaToFragment>(Screen.MOVIE_DISC_COPIER)
            host.activity.onBackPressed()
            host.idle()
        }
        // Only after the held answer has gone out is the screen reopened.
        host.waitFor { "GetMovieDiscCopyList" in lan.commandsAnswered }
        // The reopened screen asks for the list again and must show both rows.
        val queue = openQueue<MovieAlvaToFragment>(Screen.MOVIE_DISC_COPIER, 2)
        // The title row joins Title and Label as "Title (Label)".
        assertEquals("Alien (ALIEN_D1)", row(queue, 0, R.id.title))
        assertEquals("Failed", row(queue, 1, R.id.status))

        // Removing position 1 must remove id 8 on the server, leaving only 7.
        choose(queue, R.id.menu_remove, 1)
        host.waitFor { queue.listAdapter!!.count == 1 }
        assertEquals(listOf("7"), lan.getQueueIds("MovieDiscCopy"))
    }

    @Test
    fun musicCopierShowsAlbumsAndRemovesOne() {
        start()
        // TotalTracks 19 is expected to read "19 tracks".
        lan.addQueueItem("MusicDiscCopy", "3", linkedMapOf("Artist" to "Abba", "Album" to "Gold", "TotalTracks" to "19", "Status" to "2"))
        // Back pressed before the list arrives (the home server answers once the test lets go of it)
        synchronized(lan) {
            host.open<MusicAlvaToFragment>(Screen.MUSIC_DISC_COPIER)
            host.activity.onBackPressed()
            host.idle()
        }
        host.waitFor { "GetMusicDiscCopyList" in lan.commandsAnswered }
        val queue = openQueue<MusicAlvaToFragment>(Screen.MUSIC_DISC_COPIER, 1)
        assertEquals("Abba - Gold", row(queue, 0, R.id.title))
        assertEquals("19 tracks", row(queue, 0, R.id.tracks))

        // Removing the only album must empty both the list and the server's queue.
        choose(queue, R.id.menu_remove, 0)
        host.waitFor { queue.listAdapter!!.count == 0 }
        assertEquals(emptyList<String>(), lan.getQueueIds("MusicDiscCopy"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the placeholder read as drawn
    fun monitoredItemGoesToTheConverterAndASecondAddAsksToOverwrite() {
        // The White theme is set before launch, so drawnContrast measures against its background.
        start { AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE) }
        // IdentificationType 2 must read "Online id".
        lan.addQueueItem("Monitoring", "m1", linkedMapOf("Title" to "Up", "DiscName" to "UP", "Path" to "D:\\Movies\\Up", "IdentificationType" to "2"))
        // An item with only a title; its identification shows the placeholder "-".
        lan.addQueueItem("Monitoring", "m2", linkedMapOf("Title" to "Cars"))
        val queue = openQueue<MonitoringFragment>(Screen.MONITORING, 2)
        assertEquals("Online id", row(queue, 0, R.id.identification))
        // an unidentified disc's "-" reads on the White theme's list
        val unidentified = queue.listAdapter!!.getView(1, null, queue.listView).findViewById<TextView>(R.id.identification)
        assertEquals("-", unidentified.text.toString())
        // The drawn dash must reach a contrast of at least 4.5 against the background.
        assertTrue(drawnContrast(unidentified) >= 4.5)

        // The first add puts m1 into the server's converter queue.
        choose(queue, R.id.menu_add_to_converter, 0)
        host.waitFor { lan.getQueueIds("VideoConverter").size == 1 }

        // Adding the same item again must leave one entry on the server and raise a message that
        // names the title.
        choose(queue, R.id.menu_add_to_converter, 0)
        host.waitFor { dialogMessage() == "Up is already in the converter queue." }
        assertEquals(1, lan.getQueueIds("VideoConverter").size)
    }

    @Test
    fun videoConverterRestartsACancelledJob() {
        start()
        // Status 3 must read Cancelled.
        lan.addQueueItem("VideoConverter", "5", linkedMapOf("Title" to "Heat", "Status" to "3", "Progress" to "40"))
        // the phone turned while the list loads (the home server answers once the test lets go of it)
        synchronized(lan) {
            host.open<VideoConverterFragment>(Screen.VIDEO_CONVERTER)
            // The turn happens while the server is held, so the list request made before it has
            // not been answered yet.
            host.turn("+land")
        }
        // After the turn the shown fragment is the recreated one, so it is taken from the host and
        // not from open.
        val queue = host.shown() as VideoConverterFragment
        // Waits for the row and for both list requests, the one made before the turn and the one
        // made after it.
        host.waitFor { queue.listAdapter?.count == 1 && lan.commandsAnswered.count { it == "GetVideoConverterList" } == 2 }
        assertEquals("Cancelled", row(queue, 0, R.id.status))

        // Restarting must turn Cancelled into Waiting.
        choose(queue, R.id.menu_restart, 0)
        host.waitFor { row(queue, 0, R.id.status) == "Waiting" }
    }

    @Test
    fun videoConverterStopsAskingForProgressWhenTheUserLeavesIt() {
        start()
        // Status 1 is a running job, which the existing comments below tie to a progress request.
        lan.addQueueItem("VideoConverter", "5", linkedMapOf("Title" to "Heat", "Status" to "1", "Progress" to "40"))
        // Reaches the converter through the drawer and the hub, as a user does, and not through
        // host.open.
        host.activity.findViewById<android.view.View>(R.id.drawer_item_server).performClick()
        host.idle()
        (host.shown() as PreferenceFragmentCompat).findPreference<androidx.preference.Preference>("ServerVideoConverter")!!.performClick()
        host.idle()
        val queue = host.shown() as VideoConverterFragment
        host.waitFor { queue.listAdapter?.count == 1 }
        // the running job's progress is asked for at once
        row(queue, 0, R.id.status)
        // The second GetVideoConverterList is that progress request.
        host.waitFor { lan.commandsAnswered.count { it == "GetVideoConverterList" } == 2 }
        // Counts the commands answered so far, so only those after the tap are searched.
        val before = lan.commandsAnswered.size
        queue.listView.performItemClick(null, 0, 0)
        host.idle()
        // the details screen asks for its item; a poll already sent before the tap has its answer by then
        host.waitFor { "VideoConverterItemDetails" in lan.commandsAnswered.drop(before) }
        // From this count on, no list request may be answered.
        val asked = lan.commandsAnswered.size
        // a poll would come each 5 seconds while the screen kept polling
        val end = System.currentTimeMillis() + 6500
        host.waitFor(8) { System.currentTimeMillis() > end }
        assertEquals(true, host.shown() is ServerItemPropertiesFragment)
        assertEquals(emptyList<String>(), lan.commandsAnswered.drop(asked).filter { it == "GetVideoConverterList" })
    }

    @Test
    fun serverTypedAsHostAndPortOffersTheBridgeOfItsMachine() {
        start()
        // The server also listens on 51414, where the bridge of its machine is expected.
        lan.listenOn(51414)
        // The bridge device the server reports, named Projector.
        lan.addBridgeDevice("Projector", "Dune")
        // The stored local host is cleared, so the later assertion can only pass on the value the
        // screen stores.
        AppSettings.getPreferences().edit().putString("whs_local_host", "").commit()
        host.activity.findViewById<android.view.View>(R.id.drawer_item_settings).performClick()
        host.idle()
        (host.shown() as PreferenceFragmentCompat).findPreference<androidx.preference.Preference>("WHSSetting")!!.performClick()
        host.idle()
        // lan.address is typed as host and port.
        host.activity.findViewById<android.widget.EditText>(R.id.local_host_name).setText(lan.address)
        // The done action starts the connection check.
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        // Once the connection succeeds, the app offers the bridge in a dialog titled add_bridge.
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } == host.activity.getString(R.string.add_bridge) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()

        assertEquals(lan.address, AppSettings.getPreferences().getString("whs_local_host", ""))
        val bridge = app.discovery.ServerTracker.getInstance().loadDuneBridgePlayers().single()
        // The bridge's name is the device name, and its title is the server's host with the bridge
        // port.
        assertEquals("Projector" to "${LanHostStandIn.HOST}:51414", bridge.name to bridge.title)
        // The tracker is a process-wide instance, so the stored bridge is removed again.
        app.discovery.ServerTracker.getInstance().removeDuneBridgeByAddress(bridge.title)
    }

    @Test
    fun serverReachedOnlyOnTheLocalNetworkLeavesTheScreenFreeWhenTheUserAnswersNo() {
        start()
        // Both the local and the remote address start empty.
        AppSettings.getPreferences().edit().putString("whs_local_host", "").putString("whs_host", "").commit()
        host.activity.findViewById<android.view.View>(R.id.drawer_item_settings).performClick()
        host.idle()
        (host.shown() as PreferenceFragmentCompat).findPreference<androidx.preference.Preference>("WHSSetting")!!.performClick()
        host.idle()
        host.activity.findViewById<android.widget.EditText>(R.id.local_host_name).setText(lan.address)
        // a remote address where no server answers
        host.activity.findViewById<android.widget.EditText>(R.id.remote_host_name).setText("127.0.0.1:1")
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        // The local address answers and the remote one does not, so the app asks to confirm a
        // local-only setup.
        host.waitFor { dialogMessage() == host.activity.getString(R.string.internal_only_confirmation) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        host.idle()

        // no "connecting" dialog is left over the screen, and nothing was stored
        assertEquals(emptyList<android.app.Dialog>(), org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing })
        // Answering no must store nothing.
        assertEquals("", AppSettings.getPreferences().getString("whs_local_host", ""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the placeholders read as drawn
    fun rowOpensTheItemsPropertiesFromTheServer() {
        start { AppSettings.setThemeMode(AppSettings.ThemeMode.WHITE) }
        // Status 0 reads Done, and the missing identification reads "-".
        lan.addQueueItem("MovieDiscCopy", "7", linkedMapOf("Title" to "Alien", "Label" to "ALIEN_D1", "Status" to "0", "Path" to "D:\\Rips\\Alien"))
        val queue = openQueue<MovieAlvaToFragment>(Screen.MOVIE_DISC_COPIER, 1)
        // Tapping the row opens the item's properties screen.
        queue.listView.performItemClick(null, 0, 0)
        host.idle()
        val properties = host.shown() as ServerItemPropertiesFragment
        val table = properties.requireView().findViewById<TableLayout>(R.id.tl_details)
        // The table fills only once the server's details arrive.
        host.waitFor { table.childCount > 0 }
        val values = host.views(table, TextView::class.java).map { it.text.toString() }
        assertEquals(true, values.containsAll(listOf("Alien", "ALIEN_D1", "D:\\Rips\\Alien", "Done", "-")))
        // each property, the "-" of an unknown identification and the hint of an empty value read on the White theme
        for (text in host.views(table, TextView::class.java)) assertTrue(text.text.toString(), drawnContrast(text) >= 4.5)
        // the server sends the job's progress: a finished copy's is whole, and shows no progress row
        assertEquals(emptyList<String>(), values.filter { "null" in it })
        // the thumbnail is asked for after the details: its answer comes before the server stops
        host.waitFor { lan.commandsAnswered.any { it.endsWith("ItemThumbnail") } }
    }

    @Test
    fun unreachableServerIsReportedInsteadOfAnEmptyQueue() {
        start()
        lan.addQueueItem("Monitoring", "m1", linkedMapOf("Title" to "Up"))
        val queue = openQueue<MonitoringFragment>(Screen.MONITORING, 1)
        // The server is stopped after the list has loaded.
        lan.stop()
        choose(queue, R.id.menu_remove, 0)
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } == host.activity.getString(R.string.error) }
        // The row stays because the removal never reached the server.
        assertEquals(1, queue.listAdapter!!.count)
    }
}
