/*
 * Runs jobs of the main activity's shell through a ScreenHost. Before each test the "shell"
 * database is opened and the host is started for one user; after it, the host is stopped before
 * the database is closed. Tests act either through views of the running activity or by calling its
 * methods directly, and they wait on the main looper. Effects are then read from the server's
 * recorded reports, from AppSettings' preferences or from the latest AlertDialog.
 */
package parts.shell

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import android.widget.EditText
import app.crashreport.CrashReportState
import app.crashreport.CrashReporter
import app.database.ListState
import app.movies.Movie
import app.ui.NavigationHelper.Screen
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import settings.SettingKey

/** Screen chrome, the side menu's collections, help from the side menu, a kept crash sent from the crash dialog, usage events of the add buttons, the rate-us prompt. */
@RunWith(RobolectricTestRunner::class)
class MoreShellJobsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private val host = ScreenHost()

    @Before
    fun start() {
        // The database is opened before start, so the app finds it when it launches.
        TestDatabase.open("shell")
        host.start("anna")
    }

    @After
    fun stop() {
        // The host is stopped first, so nothing in the app still uses the database when it is
        // closed.
        host.stop()
        TestDatabase.close()
    }

    @Test
    fun sentCrashReportCarriesTheStackTraceAndTheUsersWords() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is cleared while a new CrashReporter is built and handed the
        // exception. The saved handler is then restored, so later code sees it again.
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashReporter().uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        Thread.setDefaultUncaughtExceptionHandler(handler)

        // The dialog is opened directly, since the crash file written above is what it offers to
        // send.
        host.activity.showCrashDetectedDialog()
        host.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's first EditText takes the user's description of what they were doing.
        host.views(dialog.window!!.decorView, EditText::class.java).first().setText("while adding a title")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Sending happens later. The wait lasts until the server holds a ReportCrash and the crash
        // file is gone.
        host.waitFor { host.server.getReports("ReportCrash").isNotEmpty() && !CrashReportState.hasCrashFile() }

        // single() fails if the report was sent more than once.
        val report = host.server.getReports("ReportCrash").single()
        assertEquals("anna", report["username"])
        assertEquals("while adding a title", report["description"])
        // The file uploaded under the report's filename holds the stack trace, which includes the
        // exception's "boom" message.
        assertTrue(String(host.server.getFile(report["filename"])).contains("boom"))
        assertFalse(CrashReportState.hasCrashFile())
    }

    @Test
    fun helpInTheSideMenuShowsTheSupportPage() {
        host.activity.onHelpSelected()
        host.idle()
        assertEquals(Screen.SHOW_URL, (host.shown() as app.ui.Screen).getScreen())
        val page = shadowOf(host.shown()!!.requireView() as WebView).lastLoadedUrl
        // The loaded URL is the failure message, so a mismatch shows which page was loaded.
        assertTrue(page, page.startsWith("https://www.vendor.example/products/android4/support/"))
    }

    @Test
    fun addButtonsOfTheCollectionRegisterTheirEventOnce() {
        // The lambda reads the server's reports again on each call, so waits see new events.
        val events = { host.server.getReports("RegisterUserEvent").map { it["event"] } }
        host.activity.findViewById<View>(R.id.main_floating_button).performClick()
        host.waitFor { events().contains("AddClicked") }
        host.activity.findViewById<View>(R.id.left_floating_button).performClick()
        host.waitFor { events().contains("AddByTitleClicked") }
        // Add by title opens the add screen (once a needed sync has ended): back to the collection
        host.waitFor { host.shown() is app.ui.additem.SearchItemFragment }
        host.activity.onBackPressed()
        host.idle()
        // the event counts as registered once its call has ended (before that, a click sends it again)
        host.waitFor { AppSettings.getPreferences().getBoolean(SettingKey.UserEventRegistered_AddClicked.name, false) }
        host.activity.findViewById<View>(R.id.main_floating_button).performClick()
        host.idle()
        // A third tap after registration sends nothing new. The events are exactly the two clicks,
        // in order, with no repeat of AddClicked.
        assertEquals(listOf("AddClicked", "AddByTitleClicked"), events())
    }

    @Test
    fun myCollectionFromTheSideMenuAfterListsLeavesOneCollectionScreen() {
        // Climbs from the view with the drawer id up to the first ancestor that has a click
        // listener, since the id may sit on an inner view. The cast fails if the root is reached
        // without one.
        fun sideMenu(id: Int) {
            var row: View = host.activity.findViewById(id)
            while (!row.hasOnClickListeners()) row = row.parent as View
            row.performClick()
            host.idle()
        }
        // The collection kind is read from the shown fragment's arguments under "CollectionKind".
        val kind = { host.shown()!!.requireArguments().getSerializable("CollectionKind") }
        sideMenu(R.id.drawer_item_lists)
        assertEquals(ListState.CollectionKind.LISTS, kind())
        sideMenu(R.id.drawer_item_collection)
        assertEquals(ListState.CollectionKind.REGULAR_COLLECTION, kind())
        // one collection screen: the first Back leaves the app
        host.activity.onBackPressed()
        host.idle()
        // isFinishing after one Back shows that the lists screen left no second collection screen
        // on the back stack.
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun shownScreenSetsTheTitleAndAPortraitLockHoldsOnlyOnItsScreen() {
        val persons = host.open<Fragment>(Screen.PERSONS)
        // The action bar title is the shown screen's getTitleResId string.
        assertEquals(host.activity.getString((persons as app.ui.Screen).getTitleResId()), host.activity.supportActionBar!!.title.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        host.open<Fragment>(Screen.SUBSCRIPTIONS)
        // The subscriptions screen locks the activity to portrait. Back to the previous screen
        // releases the lock to UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        host.activity.onBackPressed()
        host.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    @Test
    fun backFromAddingTitlesAsksForARatingOnceTheAppIsUsedEnough() {
        // Each of the 20 saves must return null. The sort title is set equal to the title.
        for (i in 1..20) assertNull(Movie("m$i").apply { title = "Title $i"; sortTitle = title }.saveToDatabase())
        // Reloads the regular collection from the database so the app sees the 20 titles.
        ListState.load(true, ListState.CollectionKind.REGULAR_COLLECTION)
        // The app-open counter is set straight to 10, the amount of use the test treats as enough
        // for the prompt.
        AppSettings.getPreferences().edit().putInt(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name, 10).commit()
        host.open<Fragment>(Screen.SEARCH_ITEM)
        host.activity.onBackPressed()
        host.idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(host.activity.getString(R.string.rate_my_movies), shadowOf(dialog).title.toString())
        // "Not now" closes the dialog and removes the open counter altogether, rather than leaving
        // a value behind.
        dialog.findViewById<View>(R.id.not_now).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(AppSettings.getPreferences().contains(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name))
    }
}
