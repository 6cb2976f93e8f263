/*
 * Runs two syncs started from settings screens against the server held by ScreenHost. Each test
 * gets an empty database from TestDatabase and a host started as one user, and stop undoes them in
 * reverse order. The first test toggles a shared display setting by binding and clicking its
 * preference row, then waits for the uploaded settings record. The second stores a movie locally
 * and in the server collection, raises the persons limit, confirms the dialog and waits for the
 * cast to reach the database. Both also wait for the sync manager to be idle, so later reads see
 * finished work.
 */
package parts.server

import android.content.DialogInterface
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.movies.Movie
import app.movies.SourceRecord
import app.ui.NavigationHelper.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.SettingKey
import standin.WebServiceStandIn

/** A shared setting uploaded from its settings screen, the actors reload (extra sync) asked for in the settings. */
@RunWith(RobolectricTestRunner::class)
class MoreSyncJobsTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        TestDatabase.open("sync")
        host.start("anna")
    }

    @After
    fun stop() {
        host.stop()
        TestDatabase.close()
    }

    @Test
    fun sharedDisplaySettingChangedOnItsScreenReachesTheServer() {
        // the start's sync may still be writing the settings the screen shows
        host.waitFor { SyncManager.status == SyncManager.SyncStatus.IDLE }
        val screen = host.open<PreferenceFragmentCompat>(Screen.INTERFACE_CUSTOMIZATION_SETTINGS)
        val preference = screen.findPreference<androidx.preference.Preference>(SettingKey.ShowTitlesCount.name)!!
        val adapter = screen.listView.adapter!!
        // The preference's adapter position lets the test create and bind its row directly,
        // without a laid-out list, and then click it as a user would.
        val position = (adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(preference)
        val row = adapter.createViewHolder(screen.listView, adapter.getItemViewType(position))
        adapter.bindViewHolder(row, position)
        // The expected value is the opposite of the stored one, since clicking the row flips it.
        val wanted = !AppSettings.getPreferences().getBoolean(SettingKey.ShowTitlesCount.name, false)
        row.itemView.performClick()

        val type = SourceRecord.SyncKind.CrossPlatformSettingsV1.name
        // Requiring IDLE as well means the upload that produced the record has finished.
        host.waitFor { host.server.getPreference("anna", type) != null && SyncManager.status == SyncManager.SyncStatus.IDLE }
        val shared = host.server.getPreference("anna", type)
        // The shared record writes the boolean as "True" or "False".
        assertTrue(shared, shared.contains("<Setting Name=\"ShowTitlesCount\">" + (if (wanted) "True" else "False") + "</Setting>"))
    }

    @Test
    fun actorsReloadAskedForInTheSettingsBringsTheCastOfStoredTitles() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "<Person ID=\"p1\" FullName=\"Ann Lee\"/>")
        // The movie must be in the user's server collection for the reload to fetch its cast.
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        assertNull(Movie("m1").apply { title = "Alien"; sortTitle = "Alien" }.saveToDatabase())
        // A starting limit of "10" is stored before the screen opens, so the later change to "20"
        // is a real change.
        AppSettings.getPreferences().edit().putString(BoxSetsPreferenceKey.PersonsLimit.name, "10")
            .putString(BoxSetsPreferenceKey.TVSeriesOnDisc.name, "DisplayDiscTitles").commit()
        val settings = host.open<PreferenceFragmentCompat>(Screen.SETTINGS)
        // callChangeListener runs the preference's listener as if "20" had been picked; the dialog
        // it shows is confirmed on the next lines.
        settings.findPreference<ListPreference>(BoxSetsPreferenceKey.PersonsLimit.name)!!.callChangeListener("20")
        host.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Each call builds and loads a new Movie, so every poll reads the current database rows.
        val cast = { Movie("m1").also { it.loadFromDatabase() }.cast.persons.map { it.fullName } }
        host.waitFor { cast().isNotEmpty() && SyncManager.status == SyncManager.SyncStatus.IDLE }
        assertEquals(listOf("Ann Lee"), cast())
    }
}
