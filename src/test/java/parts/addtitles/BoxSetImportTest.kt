/*
 * Tests the import screen that lists the children of owned box sets that are missing from the
 * collection, as the box-set settings open it. setUp empties the database for anna, turns
 * personalization off and launches. Each test then stores box sets and children on the server and
 * the device, and openImport runs the box-set check synchronously, so its result opens
 * IxraBexImportFragment. One test adds the missing child through SyncManager and checks the
 * server; the other counts threads running the import adapter's code to show that leaving the
 * screen ends them. A listener that a test registers is kept so tearDown can remove it.
 */
package parts.addtitles

import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.movies.Disc2
import app.ui.NavigationHelper.Screen
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import ixrabex.ui.IxraBexImportFragment
import ixrabex.ui.IxraBexSettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import personalization.PersonalizationMode
import settings.AppSettings
import standin.WebServiceStandIn
import task.collections.BoxSetTitlesTask
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The box-set check of the box-set settings opens the import of the missing children, which adds them. */
@RunWith(RobolectricTestRunner::class)
class BoxSetImportTest {

    private val host = ScreenHost()
    private val server get() = host.server
    /**
     * Null unless a test registers one; tearDown removes it before stopping the host.
     */
    private var listener: SyncManager.SyncListener? = null

    @Before
    fun setUp() {
        host.freshDatabase().prepare("anna")
        AppSettings.personalizationMode = PersonalizationMode.DISABLED
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
        host.launch()
    }

    @After
    fun tearDown() {
        listener?.let { SyncManager.removeListener(it) }
        host.stop()
    }

    /** The box-set settings' check, as they start it after their sync, opens the import screen. */
    private fun openImport() {
        val activity = host.activity
        activity.openFragment(Screen.BOX_SETS_SETTINGS)
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as IxraBexSettingsFragment
        // the check the settings start after their sync, reporting to the settings screen
        BoxSetTitlesTask(WeakReference(settings)).executeOnExecutor(java.util.concurrent.Executor { it.run() })
        shadowOf(Looper.getMainLooper()).idle()
        // On failure, the message shows which fragment was displayed instead.
        assertTrue("${host.shown()}", host.shown() is IxraBexImportFragment)
    }

    @Test
    fun theMissingChildrenOfAnOwnedBoxSetAreImportedIntoTheCollection() {
        // box1's children are child1 and child3, and child3 also carries an ImdbId.
        server.addCatalogueItem(WebServiceStandIn.TITLE, "box1", mapOf("Title" to "Alien Quadrilogy"),
                "<Title ID=\"child1\" Title=\"Alien\" SortTitle=\"Alien\"/><Title ID=\"child3\" Title=\"Aliens\" SortTitle=\"Aliens\" ImdbId=\"tt0090605\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child3", mapOf("Title" to "Aliens", "SortTitle" to "Aliens"), "")
        // box1 is owned and marked as a box set; the next line stores child1 as its member, so the
        // check finds only child3 missing.
        assertNull(Disc2("box1").apply { title = "Alien Quadrilogy"; boxSetInfo.isBoxSet = true }.saveToDatabase())
        assertNull(Disc2("child1").apply { title = "Alien"; boxSetInfo.title = "box1" }.saveToDatabase())
        // another disc of the film that child3 holds
        server.addCatalogueItem(WebServiceStandIn.TITLE, "aliens1", mapOf("Title" to "Aliens DVD", "SortTitle" to "Aliens DVD"), "")
        // aliens1 shares child3's ImdbId, which makes child3 a similar title that is already
        // owned.
        assertNull(Disc2("aliens1").apply { title = "Aliens DVD"; imdbId = "tt0090605" }.saveToDatabase())

        val activity = host.activity
        openImport()

        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        // One row: child3, the only missing child.
        assertEquals(1, list.adapter!!.itemCount)
        // Add (1) turns amber as soon as the row's status says a similar title is owned, with no re-tick
        val add = activity.findViewById<Button>(R.id.add)
        // Waits for the row's select icon, which shows once its status has loaded; only then are
        // the label and colour checked.
        host.waitFor { host.row(list, "Aliens")?.findViewById<android.view.View>(R.id.select_button_icon)?.isShown == true }
        assertEquals("Add (1)", add.text.toString())
        // The amber colour is the theme's duplicated_itemColor, applied to Add because of aliens1.
        assertEquals(ThemeUtils.getThemeColor(activity, R.attr.duplicated_itemColor), add.currentTextColor)
        val added = CountDownLatch(1)
        listener = object : SyncManager.SyncListener {
            override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) = added.countDown()
        }.also { SyncManager.addListener(it) }
        add.performClick()
        // the title is added anyway
        shadowOf(Looper.getMainLooper()).idle()
        // Positive adds child3 despite the duplicate prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Fails if SyncManager reports no finished add within 30 seconds.
        assertTrue("adding did not end", added.await(30, TimeUnit.SECONDS))
        assertNotNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child3"))
        // child1 was saved only on the device and the import does not add it, so the server has no
        // personal data for it.
        assertNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "child1"))
        // the settings square beside Add says what it opens, and a finger on its word opens it
        host.touch(host.views(activity.findViewById<android.view.View>(R.id.add).parent as android.view.View, android.widget.TextView::class.java).single { it.isShown && it.text.toString() == "Settings" })
        assertTrue(host.shown() is app.settings.PersonalizationPromptFragment)
    }

    @Test
    fun backFromTheImportEndsItsWorker() {
        // Collects threads with any stack frame from a class whose name starts with
        // ixrabex.ui.BoxSetImportAdapter, so its inner classes count too.
        fun workers() = Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.startsWith("ixrabex.ui.BoxSetImportAdapter") } }.toSet()
        // Taken before the screen opens, so only threads started later count as the import's
        // workers.
        val before = workers()
        server.addCatalogueItem(WebServiceStandIn.TITLE, "box1", mapOf("Title" to "Alien Quadrilogy"), "<Title ID=\"child3\" Title=\"Aliens\" SortTitle=\"Aliens\"/>")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "child3", mapOf("Title" to "Aliens", "SortTitle" to "Aliens"), "")
        assertNull(Disc2("box1").apply { title = "Alien Quadrilogy"; boxSetInfo.isBoxSet = true }.saveToDatabase())
        val activity = host.activity
        openImport()
        host.waitFor { host.row(activity.findViewById(R.id.item_list), "Aliens")?.findViewById<android.view.View>(R.id.select_button_icon)?.isShown == true }
        // The import started at least one worker of its own.
        assertTrue(workers().size > before.size)
        // the row's details and Back rebuild the view with a new adapter and worker
        host.touch(host.row(activity.findViewById(R.id.item_list), "Aliens")!!)
        // Touching the row leaves the import for the row's details.
        host.waitFor { host.shown() !is IxraBexImportFragment }
        activity.onBackPressed()
        // Waits until the import is back and its list holds the row again.
        host.waitFor { host.shown() is IxraBexImportFragment && host.row(activity.findViewById(R.id.item_list), "Aliens") != null }
        // Back leaves the import: every worker it started ends, letting go of the rows' thumbnails
        activity.onBackPressed()
        // Every worker started since the snapshot, including those of the replaced adapter, must
        // end within the limit of 10.
        host.waitFor(10) { (workers() - before).isEmpty() }
    }
}
