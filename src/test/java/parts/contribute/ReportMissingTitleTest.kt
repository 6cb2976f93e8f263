/*
 * Drives the add-title screen's missing-title reports under Robolectric, against a web service
 * started in setUp. setUp stores the service's URL in the settings, creates a user there and saves
 * its credentials, so reports are filed under that user. The helpers idle the main looper, or poll
 * a condition in idleUntil. tap checks that a row is shown, worded and at least 48dp tall, and
 * pick chooses a value from the latest popup. openReport opens the report dialog of a kind after
 * checking its contrast. report fills the movie form, and pickCover hands back a temporary JPEG
 * through a content URI as an activity result. The tests then read the filed reports and the
 * uploaded files from the service.
 */
package parts.contribute

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import settings.AppSettings
import settings.SettingKey
import parts.discover.ScreenHost
import standin.WebServiceStandIn

/** A disc title, movie or TV series missing from the catalogue is reported from the add-title screen, with its photos and country. */
@RunWith(RobolectricTestRunner::class)
class ReportMissingTitleTest {

    /**
     * Set in setUp before each test and stopped in tearDown.
     */
    private lateinit var server: WebServiceStandIn

    @Before
    fun setUp() {
        // The settings must be initialized before their preferences are read or written.
        AppSettings.init(RuntimeEnvironment.getApplication())
        server = WebServiceStandIn()
        // commit writes synchronously, so the URL is in place before the user is created below.
        AppSettings.getPreferences().edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        // The user is created on the service directly, and saveCredentials then lets the app send
        // as that user.
        ApiCall(ApiEndpoint.CreateUser).apply { addParam("username", "anna").addParam("password", "secret"); execute() }
        AppSettings.saveCredentials("anna", "secret")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Waits at most 20 s and returns quietly on timeout, so the callers' assertions report the
     * failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A final idle runs whatever the last pass of the loop posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A row as a finger finds it: shown, with its word, and at least 48dp tall; then tapped. */
    private fun tap(view: View) {
        assertTrue(view.isShown)
        // Joins the text of every TextView below the view, depth first; a view that is neither a
        // TextView nor a group adds nothing.
        fun words(v: View): String = if (v is TextView) v.text.toString() else if (v is ViewGroup) (0 until v.childCount).joinToString("") { words(v.getChildAt(it)) } else ""
        assertTrue("the row has no word", words(view).isNotBlank())
        // 48dp in pixels; at a density of 3 the row must be at least 144 px tall.
        assertTrue("the row is ${view.height} px tall", view.height >= 48 * view.resources.displayMetrics.density)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The row of the picker that opened (a drop-down of countries or types) that shows the text. */
    private fun pick(text: String) {
        // Both the country picker and the type picker are found through the countries_list id in
        // the application's latest popup. A fresh view is built for each adapter row, and the row
        // whose text matches is clicked; first() throws if no row matches.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.countries_list)
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }.first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The add-title screen's Report missing title button and the kind picked in its dialog. */
    private fun openReport(activity: MainActivity, kind: Int) {
        // SEARCH_ITEM is the screen that holds the Report missing title button.
        activity.openFragment(Screen.SEARCH_ITEM)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.report_missing_title_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // each kind and Help read on the dialog of the Black theme
        assertEquals(listOf<String>(), ScreenHost().contrasts(ShadowAlertDialog.getLatestAlertDialog()).filter { it.second < 3 }.map { it.first })
        // After the contrast check, which lists every text with a ratio under 3, the kind's row is
        // clicked in the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(kind).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun report(activity: MainActivity, title: String, link: String) {
        // The movie kind is chosen, which asks first whether the title is on IMDb.
        openReport(activity, R.id.report_missing_movie)
        // not on IMDb: the form opens
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The title, production year and website fields are filled directly, without tap's size
        // check.
        activity.findViewById<EditText>(R.id.title).setText(title)
        activity.findViewById<EditText>(R.id.production_year).setText("1999")
        activity.findViewById<EditText>(R.id.website).setText(link)
        // The country row goes through tap, so it must meet the 48dp rule before the popup opens.
        tap(activity.findViewById(R.id.country_container))
        pick("Denmark")
        // Done is fired through the options menu without idling, and each caller waits for the
        // outcome.
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
    }

    @Test
    fun missingMovieIsFiledAndAKnownOneIsNot() {
        // The catalogue already holds this movie, and the second report's link carries the same id
        // as its IMDB field.
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "The Matrix", "IMDB" to "tt0133093"), "")
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        report(activity, "Festen", "https://www.imdb.com/title/tt0154420/")
        val thanks = activity.getString(R.string.report_submitted_prompt)
        // The ?.let covers the moment before any dialog exists.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == thanks }
        val filed = server.getReports("ReportMissingMovie")
        // Exactly one filing of a missing movie so far.
        assertEquals(1, filed.size)
        assertEquals("Festen", filed[0]["title"])
        assertEquals("Denmark", filed[0]["country"])
        assertEquals("anna", filed[0]["username"])
        assertEquals(thanks, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The first thanks dialog is kept so that the second wait can tell a new dialog from it.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The catalogue has this one: the service answers without filing it.
        report(activity, "The Matrix", "https://www.imdb.com/title/tt0133093/")
        // Both dialogs carry the same message, so only the object's identity shows that a second
        // one appeared.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== first && shadowOf(it).message == thanks } }
        assertEquals(thanks, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The count is still one, so the known movie was answered without being filed.
        assertEquals(1, server.getReports("ReportMissingMovie").size)
    }

    /** The cover slot's picker: the photo library (the device has no camera) hands back a picture. */
    private fun pickCover(activity: MainActivity, slot: Int, number: Int) {
        // The slot's tap must meet tap's size rule; without the camera feature, the picker goes to
        // the photo library.
        tap(activity.findViewById(slot))
        // A real 40×60 JPEG gives the app a file it can read and upload.
        val picture = java.io.File.createTempFile("cover", ".jpg")
        picture.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The number keeps each slot's URI distinct.
        val picked = Uri.parse("content://gallery/images/$number")
        // The cursor maps the picked URI to the file's path through the DATA column.
        shadowOf(activity.contentResolver).setCursor(picked, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf<Any>(picture.path)))
        })
        // The intent the slot started for a result is taken, so the picture is handed back to that
        // request.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun missingDiscTitleIsFiledWithItsCoversTypeAndCountry() {
        // Only reading images is granted, and the camera feature is left unset.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        openReport(activity, R.id.report_missing_disc)
        // the form opens with what the report is for
        val intro = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(intro, intro.startsWith("Is a disc you own missing from the online catalogue?"))
        // The positive button goes on from the introduction to the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        pickCover(activity, R.id.cover_container, 1)
        pickCover(activity, R.id.cover_back_container, 2)
        // Once the back slot holds a picture, its remove control shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cover_back_remove).visibility)
        activity.findViewById<EditText>(R.id.title).setText("Festen")
        activity.findViewById<EditText>(R.id.barcode).setText("4006381333931")
        tap(activity.findViewById(R.id.type_container))
        pick("Blu-ray")
        tap(activity.findViewById(R.id.country_container))
        pick("Denmark")
        // Done first asks whether cover scans exist before anything is sent.
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)

        // with cover scans: each scan's slot, by its word, takes a picture, and Done sends the report with them
        val scans = activity.getString(R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == scans }
        // Yes to scans adds two more image slots, which must be filled before sending.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first new slot is labelled as the front cover scan.
        assertEquals(activity.getString(R.string.front_cover_scan), activity.findViewById<TextView>(R.id.first_image_label).text.toString())
        pickCover(activity, R.id.first_image_container, 3)
        pickCover(activity, R.id.second_image_container, 4)
        // A second Done sends the report with all four pictures.
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        val thanks = activity.getString(R.string.report_submitted_prompt)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == thanks }
        // single() fails unless exactly one disc report was filed.
        val report = server.getReports("ReportPelbeRexTitle").single()
        // The fields are compared in the order of their keys.
        assertEquals(listOf("Festen", "4006381333931", "Blu-ray", "Denmark"), listOf("title", "barcode", "type", "country").map { report[it] })
        // Each file key names a file uploaded to the service, and each such file must have
        // content.
        assertTrue(listOf("frontcoverfile", "backcoverfile", "frontcoverimagefile", "backcoverimagefile").all { server.getFile(report[it]).isNotEmpty() })
    }

    @Test
    fun aCancelledCoverPhotoLeavesTheCoverMissing() {
        // The camera permission is granted too, but the camera feature is not set yet, so the back
        // cover below still comes from the library.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        openReport(activity, R.id.report_missing_disc)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the back cover gets a picture.
        pickCover(activity, R.id.cover_back_container, 2)

        // the device gets a camera: the front slot's Camera, and the camera is left without a photo
        shadowOf(activity.packageManager).setSystemFeature("android.hardware.camera", true)
        tap(activity.findViewById(R.id.cover_container))
        // The positive button of the source dialog is Camera.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The camera returns RESULT_CANCELED with no data, so the front slot gets no picture.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.title).setText("Festen")
        tap(activity.findViewById(R.id.type_container))
        pick("Blu-ray")
        tap(activity.findViewById(R.id.country_container))
        pick("Denmark")
        // Done with the front cover still missing.
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        shadowOf(Looper.getMainLooper()).idle()

        // the report asks for the front cover instead of going on
        assertEquals(activity.getString(R.string.missing_title_require_photos), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
