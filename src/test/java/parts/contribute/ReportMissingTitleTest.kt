package parts.contribute

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn

/** J83: a movie missing from the catalogue is reported from its screen; one the catalogue has is not filed again. */
@RunWith(RobolectricTestRunner::class)
class ReportMissingTitleTest {

    private lateinit var server: WebServiceStandIn

    @Before
    fun setUp() {
        AppSettings.init(RuntimeEnvironment.getApplication())
        server = WebServiceStandIn()
        AppSettings.getPreferences().edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        ApiCall(ApiEndpoint.CreateUser).apply { addParam("username", "anna").addParam("password", "secret"); execute() }
        AppSettings.saveCredentials("anna", "secret")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun report(activity: MainActivity, title: String, link: String) {
        activity.openFragment(Screen.REPORT_MISSING_MOVIE)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.title).setText(title)
        activity.findViewById<EditText>(R.id.production_year).setText("1999")
        activity.findViewById<EditText>(R.id.website).setText(link)
        // The country picker's choice: its name as the label's text and tag.
        activity.findViewById<TextView>(R.id.country).apply { text = "Denmark"; tag = "Denmark" }
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
    }

    @Test
    fun missingMovieIsFiledAndAKnownOneIsNot() {
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "The Matrix", "IMDB" to "tt0133093"), "")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        report(activity, "Festen", "https://www.imdb.com/title/tt0154420/")
        val thanks = activity.getString(R.string.report_submitted_prompt)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == thanks }
        val filed = server.getReports("ReportMissingMovie")
        assertEquals(1, filed.size)
        assertEquals("Festen", filed[0]["title"])
        assertEquals("Denmark", filed[0]["country"])
        assertEquals("anna", filed[0]["username"])
        assertEquals(thanks, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The catalogue has this one: the service answers without filing it.
        report(activity, "The Matrix", "https://www.imdb.com/title/tt0133093/")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== first && shadowOf(it).message == thanks } }
        assertEquals(thanks, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(1, server.getReports("ReportMissingMovie").size)
    }
}
