/*
 * Drives MainActivity's barcode scanner under Robolectric against the server held by ScreenHost,
 * whose catalogue maps scanned codes to titles. setUp empties the database for the user anna,
 * marks the scanner's introduction as shown, turns personalization off, copies the server's
 * synchronized date and stores two titles with their codes, all before launching, so every test
 * starts from a known catalogue. Each test opens the scanner and feeds a code through scan(),
 * which pumps the main looper until a given condition holds; it then checks the screen, dialog or
 * server data that follow. A SyncManager listener that a test registers is kept in listener so
 * tearDown can remove it before stopping the host.
 */
package parts.addtitles

import android.os.Looper
import android.view.View
import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.pelberex.MissingTitleFragment
import org.robolectric.shadows.ShadowAlertDialog
import app.api.SyncManager
import app.batchscan.BatchScanResultsFragment
import app.itemdetails.ItemDetailsFragment
import app.ui.NavigationHelper.Screen
import com.scandit.barcodepicker.BarcodePicker
import com.scandit.recognition.Barcode
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parts.discover.ScreenHost
import personalization.PersonalizationMode
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Codes the camera sees are looked up in the catalogue; single scan opens the title, multi scan adds the batch. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {

    /**
     * Shared by every test: setUp prepares and launches it, tearDown stops it, and server is read
     * through it.
     */
    private val host = ScreenHost()
    /**
     * A getter rather than a stored value, so each read asks the host for its server again.
     */
    private val server get() = host.server
    /**
     * Set only by the multi-scan test; it stays null otherwise, so tearDown's let skips the
     * removal.
     */
    private var listener: SyncManager.SyncListener? = null

    @Before
    fun setUp() {
        // Each test starts from an empty database prepared for anna, whose personal data is later
        // read back from the server.
        host.freshDatabase().prepare("anna")
        // Marked as shown so the scanner's introduction does not appear; commit() writes at once,
        // before launch() runs.
        AppSettings.instance.preferences.edit().putBoolean(SettingKey.BARCODE_SCANNER_INTRODUCE_MESSAGE_WAS_SHOWN.name, true).commit()
        AppSettings.personalizationMode = PersonalizationMode.DISABLED
        // Takes anna's date from the server so the app's stored date and the server's agree at
        // launch.
        AppSettings.setSynchronizedDate(server.getSynchronizedDate("anna"))
        // Here each code belongs to exactly one title, so a scan of this code finds t1 only and
        // the next line's code finds t2 only.
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t1", mapOf("Title" to "Alien", "SortTitle" to "Alien", "Barcode" to "5039036012348", "MediaType" to "DVD"), "")
        server.addCatalogueItem(WebServiceStandIn.TITLE, "t2", mapOf("Title" to "Heat", "SortTitle" to "Heat", "Barcode" to "4010232012340", "MediaType" to "Blu-ray"), "")
        // Launch comes last, so the activity starts with these settings and this catalogue in
        // place.
        host.launch()
    }

    @After
    fun tearDown() {
        listener?.let { SyncManager.removeListener(it) }
        host.stop()
    }

    /**
     * Returns the fragment that fills the main container, or null if there is none; callers check
     * its type to see which screen is showing.
     */
    private fun current(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The camera sees the code; the looper runs until the scanner's lookup has answered. */
    private fun scan(activity: MainActivity, code: String, answered: () -> Boolean) {
        // simulateScan returns false when no picker is scanning; the assertion fails then, rather
        // than letting the loop wait out its tries.
        assertTrue("the scanner is not scanning", BarcodePicker.simulateScan(Barcode.SYMBOLOGY_EAN13, code))
        // At most 100 rounds of idling the main looper and sleeping 50 ms, about five seconds, so
        // the lookup can answer; if answered() never holds, the loop simply ends and the caller's
        // next assertion fails.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answered()) break
            Thread.sleep(50)
        }
        // Then advances the looper clock by two seconds, so work posted with a delay after the
        // answer has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun singleScanOpensTheFoundTitle() {
        val activity = host.activity
        activity.openFragment(Screen.BARCODE_SCANNER)
        shadowOf(Looper.getMainLooper()).idle()

        // setUp stored this code for t2, so the lookup finds one title and the scanner opens its
        // details; the wait ends once that fragment shows.
        scan(activity, "4010232012340") { current(activity) is ItemDetailsFragment }
        val details = current(activity) as ItemDetailsFragment
        // The details screen gets the found title's server id as an argument; t2 shows that the
        // scan matched Heat, not Alien.
        assertEquals("t2", details.requireArguments().getString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the mode's square drawn
    fun multiScanCollectsTheCodesAndTheResultsScreenAddsThem() {
        // both titles are already stored on other discs
        for ((id, title, code) in listOf(Triple("t1", "Alien", "5039036012348"), Triple("t2", "Heat", "4010232012340"))) {
            // Re-adds both catalogue titles with an ImdbId; the disc saved next carries the same
            // ImdbId, which is what makes each scanned title count as already stored.
            server.addCatalogueItem(WebServiceStandIn.TITLE, id, mapOf("Title" to title, "SortTitle" to title, "ImdbId" to "tt$id", "Barcode" to code, "MediaType" to "DVD"), "")
            // The test expects each save to return null before it goes on.
            assertNull(app.movies.Disc2("d$id").apply { this.title = title; sortTitle = title; imdbId = "tt$id" }.saveToDatabase())
        }
        val activity = host.activity
        activity.openFragment(Screen.BARCODE_SCANNER)
        shadowOf(Looper.getMainLooper()).idle()
        // Switches the scanner to multi scan, so scanned codes are collected in the summary list
        // instead of opening a title.
        host.tap(activity.findViewById(R.id.button_scan_mode))
        // the chosen mode's word reads on its square
        assertTrue(host.contrastOnControl(activity.findViewById(R.id.label_scan_mode)) >= 4.5)
        val summary = activity.findViewById<android.widget.ListView>(R.id.multiscan_summary)

        // Each scan waits on the summary's row count, 1 after the first code and 2 after the
        // second, so the second scan starts only after the first is listed.
        scan(activity, "5039036012348") { summary.adapter.count == 1 }
        scan(activity, "4010232012340") { summary.adapter.count == 2 }
        assertEquals(2, summary.adapter.count)
        // Done hands the collected codes to the batch results screen.
        activity.findViewById<View>(R.id.done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current(activity) is BatchScanResultsFragment)
        // the settings square beside Add says what it opens, and a finger on its word opens it
        host.touch(host.views(activity.findViewById(R.id.bottom_panel), android.widget.TextView::class.java).single { it.isShown && it.text.toString() == "Settings" })
        assertTrue(current(activity) is app.settings.PersonalizationPromptFragment)
        // Back from the prompt must return to the results screen with its batch intact, because
        // Add is used next.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current(activity) is BatchScanResultsFragment)

        // Counted down by onItemsAdded when SyncManager finishes the add, whatever the result.
        val added = CountDownLatch(1)
        listener = object : SyncManager.SyncListener {
            override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) = added.countDown()
        }.also { SyncManager.addListener(it) }
        val add = activity.findViewById<Button>(R.id.add)
        // Two titles were collected, so Add shows the count 2.
        assertEquals("Add (2)", add.text.toString())
        add.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the duplicates prompt reads on the dialog of the default (Black) theme before Yes adds them
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // host.contrasts pairs each text on the dialog with its contrast; both prompt lines must
        // be among those texts.
        val contrasts = host.contrasts(dialog)
        assertTrue(contrasts.map { it.first }.containsAll(listOf("Movies already in your collection as another title (2):", "Add anyway?")))
        // Every text on the dialog, not just the two prompt lines, must reach a ratio of 3; the
        // text itself is the failure message.
        for ((text, contrast) in contrasts) assertTrue(text, contrast >= 3)
        // Positive is Yes: the titles are added despite being duplicates.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the listener has fired; 30 is the limit handed to host.waitFor.
        host.waitFor(30) { added.count == 0L }
        // The add reached the server, which now holds anna's personal data for both titles.
        assertNotNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "t1"))
        assertNotNull(server.getPersonalData("anna", WebServiceStandIn.TITLE, "t2"))
        // scanned again, the title is owned: its mark selects nothing, and its word says Owned
        scan(activity, "5039036012348") { activity.findViewById<android.widget.ListView>(R.id.multiscan_summary).adapter.count == 1 }
        activity.findViewById<View>(R.id.done).performClick()
        // Finds the Alien row in the results list and reads the shown texts of its select button;
        // it yields null while the row is absent, so the wait below keeps going.
        val word = { host.row(activity.findViewById(R.id.disc_list), "Alien")?.let { row -> host.views(row.findViewById(R.id.select_button), android.widget.TextView::class.java).filter { it.isShown }.map { it.text.toString() } } }
        // Ends only when the sole shown word is Owned, so the title just added is recognised as
        // owned.
        host.waitFor { word() == listOf("Owned") }
    }

    @Test
    fun multiScanKeepsEveryTitleChosenForACodeThatFindsSeveral() {
        // Both titles share one code, so a single scan finds two.
        for ((id, title) in listOf("t3" to "Ran", "t4" to "Ran Redux")) {
            server.addCatalogueItem(WebServiceStandIn.TITLE, id, mapOf("Title" to title, "SortTitle" to title, "Barcode" to "5012345678900", "MediaType" to "DVD"), "")
        }
        val activity = host.activity
        activity.openFragment(Screen.BARCODE_SCANNER)
        shadowOf(Looper.getMainLooper()).idle()
        host.tap(activity.findViewById(R.id.button_scan_mode))

        // A code with two matches leads to the results screen after this one scan, and the wait
        // ends on that screen.
        scan(activity, "5012345678900") { current(activity) is BatchScanResultsFragment }
        assertTrue(current(activity) is BatchScanResultsFragment)
        for (title in listOf("Ran", "Ran Redux")) {
            // A row's select button shows only once the row has loaded, so each tap waits for it
            // first.
            host.waitFor { host.row(activity.findViewById(R.id.disc_list), title)?.findViewById<View>(R.id.select_button)?.isShown == true }
            host.tap(host.row(activity.findViewById(R.id.disc_list), title)!!.findViewById(R.id.select_button))
        }
        val add = activity.findViewById<Button>(R.id.add)
        // endsWith leaves the label's wording open but requires both chosen titles to be counted.
        assertTrue(add.text.toString(), add.text.endsWith("(2)"))
        host.tap(add)
        shadowOf(Looper.getMainLooper()).idle()
        // both titles of the code are in the scanned list
        assertEquals(2, activity.findViewById<ListView>(R.id.multiscan_summary).adapter.count)
        // the scanner keeps its list for its next start
        collection.Database.clearScannedItems()
    }

    /** The camera takes the photo the report asked for: a picture is written where the app wants it. */
    private fun takePhoto(activity: MainActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        // The report screen started the camera for a result, and the latest such intent must be an
        // image capture.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", started.intent.action)
        // The file takes its name from the last path segment of the output Uri the app passed and
        // lives in the app's camera folder, where the app reads it back.
        val target = java.io.File(app.database.DataFolders.getCameraFolder(), started.intent.getParcelableExtra<android.net.Uri>("output")!!.lastPathSegment!!)
        // Writes a real 40 by 60 JPEG at quality 90, so the app has an image it can decode.
        target.outputStream().use { android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        // RESULT_OK with no data: the app reads the file it named in the output extra.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aCodeNotFoundIsReportedAsAMissingTitleWithItsCoverPhotos() {
        val activity = host.activity
        // Declares a camera and grants its permission, so the cover slots can offer the camera.
        shadowOf(activity.packageManager).setSystemFeature("android.hardware.camera", true)
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        activity.openFragment(Screen.BARCODE_SCANNER)
        shadowOf(Looper.getMainLooper()).idle()
        val notFound = activity.getString(R.string.title_not_found_for_barcode_prompt_report)
        // This code is not in the catalogue; the wait ends when the latest dialog shows the
        // not-found prompt, and the lambda stays null-safe while no dialog exists yet.
        scan(activity, "4006381333931") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == notFound }
        // not found: the user reports it, and the report screen holds the scanned code
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current(activity) is MissingTitleFragment)
        // The report form carries the scanned code into its barcode field.
        assertEquals("4006381333931", activity.findViewById<EditText>(R.id.barcode).text.toString())

        // the first tap on each empty cover slot asks where the cover comes from; the camera takes it
        for (slot in listOf(R.id.cover_container, R.id.cover_back_container)) {
            // Front slot, then back slot: each click must raise the source prompt, whose positive
            // button chooses the camera.
            activity.findViewById<View>(slot).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(activity.getString(R.string.get_cover_from_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            takePhoto(activity)
        }
        // Once a cover has been taken, its remove control is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cover_remove).visibility)
        activity.findViewById<EditText>(R.id.title).setText("Festen")
        // the type row's picker: DVD
        activity.findViewById<View>(R.id.type_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The type picker is a popup whose list uses the id countries_list; the application's
        // latest popup holds it.
        val types = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.countries_list)
        (0 until types.adapter.count).map { types.adapter.getView(it, null, types) as TextView }.first { it.text == "DVD" }.performClick()
        // Done in the options menu submits the report.
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)

        // the service knows no title by this code: the user is asked for cover scans and sends without them
        val scans = activity.getString(R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers)
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == scans }
        // Negative sends the report without cover scans.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val thanks = activity.getString(R.string.report_submitted_prompt)
        host.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == thanks }
        // Exactly one report of this kind reached the server, and its fields must match the typed
        // title, the scanned code, the user and the chosen type.
        val report = server.getReports("ReportPelbeRexTitle").single()
        assertEquals("Festen", report["title"])
        assertEquals("4006381333931", report["barcode"])
        assertEquals("anna", report["username"])
        assertEquals("DVD", report["type"])
    }
}
