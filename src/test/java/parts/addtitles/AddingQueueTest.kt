/*
 * Every test starts with a new temporary database and a new server. On that server, user anna is
 * created, her credentials are saved and two catalogue movies, m1 and m2, are queued locally.
 * Tests press the queue screen's buttons and then check the screen, the local queue and anna's
 * personal data on the server. listenForEnd has to be called before the click that starts adding,
 * because its returned call blocks until SyncManager reports the end; tearDown removes every
 * listener it registered.
 */
package parts.addtitles

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.ItemDatabase
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The adding queue screen, opened through the main activity, resumes, pauses and clears adding. */
@RunWith(RobolectricTestRunner::class)
class AddingQueueTest {

    private lateinit var server: WebServiceStandIn
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * SyncManager keeps the listeners it is given, so tearDown removes each one here to keep them
     * out of later tests.
     */
    private val listeners = ArrayList<SyncManager.SyncListener>()

    @Before
    fun setUp() {
        // Closes a database left open by an earlier test before the file path is swapped.
        ItemDatabase.close()
        // createTempFile reserves a unique name; deleting the file leaves only the path, so the
        // database starts empty.
        ItemDatabase.databaseFile = File.createTempFile("items", ".db").also { it.delete() }
        server = WebServiceStandIn()
        // setup drives the activity through create, start and resume before the server address is
        // stored.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // server.start returns the base address, which becomes the server setting for the calls
        // that follow.
        AppSettings.instance.preferences.edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        ApiCall(ApiEndpoint.CreateUser).apply { addParam("username", "anna").addParam("password", "secret"); execute() }
        AppSettings.saveCredentials("anna", "secret")
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
        for ((id, title) in listOf("m1" to "Alien", "m2" to "Heat")) {
            server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title), "")
        }
        // enqueueItems must return null; any other result fails the setup.
        assertNull(ItemDatabase.enqueueItems(listOf(Movie("m1").apply { title = "Alien" }, Movie("m2").apply { title = "Heat" }), null, null, null))
    }

    @After
    fun tearDown() {
        listeners.forEach { SyncManager.removeListener(it) }
        // Tears the activity down before the server stops and the database closes.
        controller.pause().stop().destroy()
        server.stop()
        ItemDatabase.close()
    }

    private fun openQueue(): MainActivity {
        val activity = controller.get()
        activity.openFragment(Screen.ADDING_QUEUE)
        // Runs the fragment transaction, so the queue screen's views exist for findViewById.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Listens for the end of the adding task; the returned call waits for it and lets the screen refresh. */
    private fun listenForEnd(onStarted: () -> Unit = {}): () -> SyncManager.ErrorResult {
        val done = CountDownLatch(1)
        // Holds the result written on the listener's thread; it is read only after the latch is
        // released.
        val result = arrayOfNulls<SyncManager.ErrorResult>(1)
        listeners.add(object : SyncManager.SyncListener {
            // onStarted runs on the thread that reports the start, so a blocking onStarted holds
            // up adding.
            override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) = onStarted()
            override fun onItemsAdded(result1: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
                result[0] = result1
                done.countDown()
            }
        }.also { SyncManager.addListener(it) })
        // Waits at most 30 seconds; result[0] is set before countDown, so it is non-null once
        // await succeeds.
        return {
            assertTrue("adding did not end", done.await(30, TimeUnit.SECONDS))
            ScreenHost.settle()
            result[0]!!
        }
    }

    @Test
    fun resumeAddsTheQueuedTitlesToTheOnlineCollection() {
        val activity = openQueue()
        val list = activity.findViewById<RecyclerView>(R.id.queue_list)
        val resume = activity.findViewById<Button>(R.id.resume_pause)
        assertEquals(2, list.adapter!!.itemCount)
        // Two queued titles put the count 2 in the label.
        assertEquals("Resume (2)", resume.text.toString())
        // a queued title's row draws no select mark, and says no Select
        list.measure(0, 0)
        // Without a measure and a layout at fixed bounds, the RecyclerView creates no view holders
        // and findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 1000, 2000)
        val select = ArrayList<android.view.View>().also { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewsWithText(it, "Select", android.view.View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(listOf<android.view.View>(), select)

        // Registered before the click, so the end of adding cannot be missed.
        val end = listenForEnd()
        resume.performClick()
        // QUEUE_IS_EMPTY means both titles were processed, and both must now exist on the server.
        assertEquals(SyncManager.StopReason.QUEUE_IS_EMPTY, end().reason)
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1") != null)
        assertTrue(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m2") != null)
        assertEquals(0, list.adapter!!.itemCount)
        // With an empty queue the label drops its count and the button is disabled.
        assertEquals("Resume", resume.text.toString())
        assertFalse(resume.isEnabled)
    }

    @Test
    fun queuedTitleWithoutACoverShowsTheGreyBlockWhereItsCoverGoes() {
        val activity = openQueue()
        val list = activity.findViewById<RecyclerView>(R.id.queue_list)
        fun row(): android.view.View {
            shadowOf(Looper.getMainLooper()).idle()
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            return list.findViewHolderForAdapterPosition(0)!!.itemView
        }
        // the row's cover is looked for once; none is found
        val end = System.currentTimeMillis() + 30_000
        // Polls every 20 ms, for at most 30 seconds, while the loading placeholder shows; row lays
        // the list out again each time.
        while (row().findViewById<android.view.View>(R.id.status_loading_placeholder).visibility == android.view.View.VISIBLE) {
            assertTrue("the cover was never looked for", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // With no cover found, the grey block shows and the image view is gone.
        assertEquals(android.view.View.VISIBLE, row().findViewById<android.view.View>(R.id.empty_thumb).visibility)
        assertEquals(android.view.View.GONE, row().findViewById<android.view.View>(R.id.thumb).visibility)
    }

    @Test
    fun backFromTheQueueEndsItsCoverLoader() {
        // Finds threads whose current stack has a frame from SearchResultsAdapter or one of its
        // nested classes.
        fun loaders() = Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.startsWith("app.ui.addingqueue.SearchResultsAdapter") } }.toSet()
        // The snapshot excludes loader threads left by earlier code.
        val before = loaders()
        val activity = openQueue()
        assertTrue(loaders().size > before.size)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // the thread that looked for the rows' covers ends, letting go of them
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for each thread started by the screen to end.
        while ((loaders() - before).isNotEmpty()) {
            assertTrue("the cover loader still runs", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun freeTierWithFiftyStoredTitlesAddsNoMore() {
        // Fifty stored titles reach the free tier limit, so adding stops with FREE_LIMIT_REACHED
        // before m1 reaches the server.
        for (i in 1..50) assertNull(Movie("s$i").apply { title = "Stored $i"; sortTitle = title }.saveToDatabase())
        val activity = openQueue()
        val end = listenForEnd()
        activity.findViewById<Button>(R.id.resume_pause).performClick()
        assertEquals(SyncManager.StopReason.FREE_LIMIT_REACHED, end().reason)
        assertNull(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"))
    }

    @Test
    fun pauseStopsAddingAfterTheCurrentTitle() {
        // The first title waits until the screen has been paused (the screen's listener, added
        // later, hears of the start first).
        val started = CountDownLatch(1)
        val paused = CountDownLatch(1)
        // onStarted holds the first title for up to 30 seconds until the test releases paused.
        val end = listenForEnd { started.countDown(); paused.await(30, TimeUnit.SECONDS) }
        val activity = openQueue()
        val resume = activity.findViewById<Button>(R.id.resume_pause)

        resume.performClick()
        assertTrue(started.await(30, TimeUnit.SECONDS))
        // Lets the screen process the start, so the button reads Pause.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Pause", resume.text.toString())
        resume.performClick()
        // The pause is requested while the first title is held; releasing it lets that title
        // finish and adding stop.
        paused.countDown()

        assertEquals(SyncManager.StopReason.USER_CANCELLED, end().reason)
        assertEquals(1, ItemDatabase.countItemsToAdd())
        // m1 was added, m2 stays queued and the label counts 1.
        assertEquals("Resume (1)", resume.text.toString())
    }

    @Test
    fun clearEmptiesTheQueueAfterConfirmation() {
        val activity = openQueue()
        activity.findViewById<Button>(R.id.clear_queue).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Clear only asks for confirmation; the positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(ItemDatabase.hasItemsToAdd())
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.queue_list).adapter!!.itemCount)
        assertFalse(activity.findViewById<Button>(R.id.clear_queue).isEnabled)
        // Clearing removes titles locally without adding m1 to the server.
        assertNull(server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"))
    }
}
