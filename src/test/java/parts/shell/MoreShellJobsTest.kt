package parts.shell

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import app.crashreport.CrashReportState
import app.crashreport.CrashReporter
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost

/** J14 help from the side menu, J15 a kept crash sent from the crash dialog, J16 usage events of the add buttons. */
@RunWith(RobolectricTestRunner::class)
class MoreShellJobsTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.start("anna")
    }

    @After
    fun stop() = host.stop()

    @Test
    fun sentCrashReportCarriesTheStackTraceAndTheUsersWords() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashReporter().uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        Thread.setDefaultUncaughtExceptionHandler(handler)

        host.activity.showCrashDetectedDialog()
        host.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        host.views(dialog.window!!.decorView, EditText::class.java).first().setText("while adding a title")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitFor { host.server.getReports("ReportCrash").isNotEmpty() && !CrashReportState.hasCrashFile() }

        val report = host.server.getReports("ReportCrash").single()
        assertEquals("anna", report["username"])
        assertEquals("while adding a title", report["description"])
        assertTrue(String(host.server.getFile(report["filename"])).contains("boom"))
        assertFalse(CrashReportState.hasCrashFile())
    }

    @Test
    fun helpInTheSideMenuShowsTheSupportPage() {
        host.activity.onHelpSelected()
        host.idle()
        assertEquals(Screen.SHOW_URL, (host.shown() as app.ui.Screen).getScreen())
        val page = shadowOf(host.shown()!!.requireView() as WebView).lastLoadedUrl
        assertTrue(page, page.startsWith("https://www.vendor.example/products/android4/support/"))
    }

    @Test
    fun addButtonsOfTheCollectionRegisterTheirEventOnce() {
        val events = { host.server.getReports("RegisterUserEvent").map { it["event"] } }
        host.activity.findViewById<View>(R.id.main_floating_button).performClick()
        host.waitFor { events().contains("AddClicked") }
        host.activity.findViewById<View>(R.id.left_floating_button).performClick()
        host.waitFor { events().contains("AddByTitleClicked") }
        host.activity.findViewById<View>(R.id.main_floating_button).performClick()
        host.idle()
        assertEquals(listOf("AddClicked", "AddByTitleClicked"), events())
    }
}
