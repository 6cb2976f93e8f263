package parts.server

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.api.SyncManager
import app.movies.SourceRecord
import app.ui.NavigationHelper.Screen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.discover.ScreenHost
import parts.model.TestDatabase
import settings.AppSettings
import settings.SettingKey

/** J28: a shared setting changed on its settings screen is uploaded for the user's other clients. */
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
        val screen = host.open<PreferenceFragmentCompat>(Screen.INTERFACE_CUSTOMIZATION_SETTINGS)
        val preference = screen.findPreference<androidx.preference.Preference>(SettingKey.ShowTitlesCount.name)!!
        val adapter = screen.listView.adapter!!
        val position = (adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(preference)
        val row = adapter.createViewHolder(screen.listView, adapter.getItemViewType(position))
        adapter.bindViewHolder(row, position)
        val wanted = !AppSettings.getPreferences().getBoolean(SettingKey.ShowTitlesCount.name, false)
        row.itemView.performClick()

        val type = SourceRecord.SyncKind.CrossPlatformSettingsV1.name
        host.waitFor { host.server.getPreference("anna", type) != null && SyncManager.status == SyncManager.SyncStatus.IDLE }
        val shared = host.server.getPreference("anna", type)
        assertTrue(shared, shared.contains("<Setting Name=\"ShowTitlesCount\">" + (if (wanted) "True" else "False") + "</Setting>"))
    }
}
