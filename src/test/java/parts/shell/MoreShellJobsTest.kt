package parts.shell

import android.content.DialogInterface
import android.widget.EditText
import app.crashreport.CrashReportState
import app.crashreport.CrashReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost

/** J15: a kept crash is sent from the main activity's crash dialog. */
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
}
