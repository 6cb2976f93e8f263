package parts.p12

import android.app.AlertDialog
import android.view.View
import androidx.preference.Preference
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.Movie
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import parts.discover.ScreenHost
import settings.AppSettings
import settings.SettingKey
import java.io.File

/** J121: the settings hub opens from the side menu and leads to its screens; J136: log out. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    private val host = ScreenHost()

    @Before
    fun setUp() {
        host.freshDatabase().start("anna")
    }

    @After
    fun tearDown() = host.stop()

    private fun screen(): Screen = (host.shown() as app.ui.Screen).getScreen()

    private fun hub(): SettingsFragment {
        host.activity.findViewById<View>(R.id.drawer_item_settings).performClick()
        host.idle()
        return host.shown() as SettingsFragment
    }

    @Test
    fun eachEntryOfTheHubOpensItsScreen() {
        val entries = linkedMapOf(
            "EditUserProfile" to Screen.EDIT_PROFILE,
            "PromptForPersonalization" to Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS,
            "InterfaceCustomizationSetting" to Screen.INTERFACE_CUSTOMIZATION_SETTINGS,
            "CollectionSearchSetting" to Screen.COLLECTION_SEARCH_SETTINGS,
            "ParentalControlsSetting" to Screen.PARENTAL_CONTROL_SETTINGS,
            "IxraBexSetting" to Screen.BOX_SETS_SETTINGS,
            "ZalviMexSetting" to Screen.ONLINE_COLLECTION_SETTINGS,
            "SocialNetworksSetting" to Screen.SOCIAL_NETWORKS_SETTINGS,
            "NewsletterSetting" to Screen.NEWS_SELLER_SETTINGS,
            "TraktTvIntegrationSetting" to Screen.TRAKT_TV_INTEGRATION_SETTINGS,
            "WHSSetting" to Screen.WHS_CONNECTION,
            "ClearCollection" to Screen.CLEAR_COLLECTION_SETTINGS,
            "DeleteUserAccount" to Screen.DELETE_USER_ACCOUNT_SETTINGS,
            "MyMoviesForWindowsSetting" to Screen.SHOW_URL,
        )
        val hub = hub()
        assertEquals(Screen.SETTINGS, screen())
        for ((key, target) in entries) {
            hub.findPreference<Preference>(key)!!.performClick()
            host.idle()
            assertEquals(key, target, screen())
            host.activity.onBackPressed()
            host.idle()
            assertEquals(key, Screen.SETTINGS, screen())
        }
    }

    @Test
    fun logOutClearsTheCredentialsAndTheStoredDataAndShowsTheStartScreen() {
        // the collection kept where the app keeps it, in the data folder
        ItemDatabase.close()
        ItemDatabase.databaseFile = null
        assertNull(Movie("m1").apply { title = "Alien" }.saveToDatabase())
        val database = File(DataFolders.getDatabaseFolder(), ItemDatabase.DATABASE_NAME)
        val cover = File(DataFolders.getCoversFolder(), "m1.jpg").also { it.parentFile.mkdirs(); it.writeText("cover") }
        AppSettings.setSynchronizedDate("2026-12-15 10:00:00")
        assertTrue(database.exists())

        hub().findPreference<Preference>("LogoutSetting")!!.performClick()
        host.idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()

        assertEquals("", AppSettings.getUsername())
        assertNull(AppSettings.getPreferences().getString(SettingKey.password.name, null))
        assertEquals("", AppSettings.getSynchronizedDate())
        // the data folder was emptied: the database opens again without the user's titles
        assertFalse(cover.exists())
        assertNull(ItemDatabase.getMovie("m1"))
        assertEquals(Screen.STARTUP, screen())
    }
}
