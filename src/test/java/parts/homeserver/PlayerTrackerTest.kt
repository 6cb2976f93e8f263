package parts.homeserver

import android.view.View
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import app.discovery.ServerTracker
import app.movies.SearchFilter2
import app.settings.RemoteControlFragment
import app.ui.NavigationHelper.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.discover.ScreenHost
import settings.AppSettings

/** The player tracker is started by the screens that use it: stored players come back after a restart, and the remote can be switched on. */
@RunWith(RobolectricTestRunner::class)
class PlayerTrackerTest {
    private val host = ScreenHost()

    @Before
    fun setUp() {
        host.start("anna")
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun playerStoredInOneRunIsOnTheRemoteAfterARestart() {
        AppSettings.getPreferences().edit().putBoolean("key_remote_enable", true).commit()
        host.open<Fragment>(Screen.REMOTE_SETTINGS)
        ServerTracker.getInstance().addDunePlayer(SearchFilter2().apply { name = "Hall"; title = "127.0.0.1"; detailLevel = ServerTracker.DunePlayerType.SIMPLE.type })

        // a new process: the tracker holds no players until it is started again
        ServerTracker.getInstance().reset()
        host.restart()
        val remote = host.open<Fragment>(Screen.REMOTE)
        assertEquals("Hall", ServerTracker.getInstance().dunePlayers.single().name)
        assertEquals(View.GONE, remote.requireView().findViewById<View>(android.R.id.empty).visibility)
    }

    @Test
    fun switchingTheRemoteOnStartsLookingForPlayers() {
        val settings = host.open<RemoteControlFragment>(Screen.REMOTE_SETTINGS)
        settings.findPreference<CheckBoxPreference>("key_remote_enable")!!.performClick()
        host.idle()
        assertTrue(settings.findPreference<CheckBoxPreference>("key_automatically_detect_players")!!.isChecked)
        assertTrue(settings.preferenceScreen.findPreference<PreferenceCategory>("key_remote_root") != null)
    }
}
