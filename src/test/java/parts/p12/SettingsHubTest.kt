package parts.p12

import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.api.ApiCall
import app.api.ApiEndpoint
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import parts.discover.ScreenHost
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.SettingKey
import standin.WebServiceStandIn
import java.io.File

/** J121: the settings hub opens from the side menu and leads to its screens; the jobs of those screens (J123, J126, J127, J129, J130, J133, J134); J136: log out. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    private val host = ScreenHost()

    @Before
    fun setUp() {
        host.dataFolderDatabase().start("anna")
    }

    @After
    fun tearDown() = host.stop()

    private fun screen(): Screen = (host.shown() as app.ui.Screen).getScreen()

    private fun hub(): SettingsFragment {
        host.activity.findViewById<View>(R.id.drawer_item_settings).performClick()
        host.idle()
        return host.shown() as SettingsFragment
    }

    /** The screen that the hub's entry opens. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> fromHub(key: String): T {
        hub().findPreference<Preference>(key)!!.performClick()
        host.idle()
        return host.shown() as T
    }

    /** Taps the preference's row in the screen's list, as a finger would. */
    private fun tap(screen: PreferenceFragmentCompat, key: String) {
        row(screen, key).performClick()
        host.idle()
    }

    /** The preference's row in the screen's list, laid out. */
    private fun row(screen: PreferenceFragmentCompat, key: String): View {
        val list = screen.listView
        var row: View? = null
        // the list may still have changes of its rows to lay out
        host.waitFor {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
            row = list.findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        return row!!
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun answerYes() {
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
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
            "RemoteControlSetting" to Screen.REMOTE_SETTINGS,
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
    fun automaticSynchronizationShowsTickedWhileOnAndItsFirstTapTurnsItOff() {
        val key = BoxSetsPreferenceKey.AutomaticSynchronization.name
        assertTrue(AppSettings.isSyncEnabled())
        val hub = hub()
        assertTrue(row(hub, key).findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        tap(hub, key)
        host.waitFor { row(hub, key).findViewById<CheckBox>(android.R.id.checkbox).visibility == View.VISIBLE }
        assertFalse(row(hub, key).findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        assertFalse(AppSettings.isSyncEnabled())
    }

    @Test
    fun logOutClearsTheCredentialsAndTheStoredDataAndShowsTheStartScreen() {
        assertNull(Movie("m1").apply { title = "Alien" }.saveToDatabase())
        val database = File(DataFolders.getDatabaseFolder(), ItemDatabase.DATABASE_NAME)
        val cover = File(DataFolders.getCoversFolder(), "m1.jpg").also { it.parentFile.mkdirs(); it.writeText("cover") }
        AppSettings.setSynchronizedDate("2026-12-15 10:00:00")
        assertTrue(database.exists())

        hub().findPreference<Preference>("LogoutSetting")!!.performClick()
        host.idle()
        answerYes()

        assertEquals("", AppSettings.getUsername())
        assertNull(AppSettings.getPreferences().getString(SettingKey.password.name, null))
        assertEquals("", AppSettings.getSynchronizedDate())
        // the data folder was emptied: the database opens again without the user's titles
        assertFalse(cover.exists())
        assertNull(ItemDatabase.getMovie("m1"))
        assertEquals(Screen.STARTUP, screen())
    }

    @Test
    fun searchingTheFullCollectionIsStoredAndTheSettingsUploaded() {
        val screen = fromHub<PreferenceFragmentCompat>("CollectionSearchSetting")
        tap(screen, BoxSetsPreferenceKey.SearchFullCollection.name)
        host.waitFor { host.server.getPreference("anna", "CrossPlatformSettingsV1") != null }
        host.waitFor { screen.findPreference<Preference>(BoxSetsPreferenceKey.SearchFullCollection.name)!!.isEnabled }
        assertTrue(AppSettings.isSearchEntireCollection())
    }

    @Test
    fun parentalControlSettingsOpenOnlyWithThePasscode() {
        AppSettings.getPreferences().edit().putBoolean(SettingKey.IsParentalControlsEnabled.name, true)
            .putString("key_parental_controls_passkey", "1234").commit()
        val prompt = fromHub<Fragment>("ParentalControlsSetting").requireView()
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screen())
        val passcode = prompt.findViewById<EditText>(R.id.passcode)

        passcode.setText("9999")
        host.idle()
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.error).visibility)
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screen())

        passcode.setText("1234")
        host.idle()
        assertEquals(Screen.PARENTAL_CONTROL_SETTINGS, screen())
    }

    @Test
    fun shakeSensitivityChosenOnTheSliderDecidesWhatCountsAsAShake() {
        val sensors = host.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val view = host.open<Fragment>(Screen.SHAKE_EVENT_ADJUSTING).requireView()
        val status = view.findViewById<TextView>(R.id.detected_text)
        // a push of 1.5 g beyond gravity
        val push = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(2.5f * SensorManager.GRAVITY_EARTH, 0f, 0f)).build()

        view.findViewById<View>(R.id.reset_to_defaults).performClick()
        shadowOf(sensors).sendSensorEventToListeners(push)
        assertEquals(host.activity.getString(R.string.shake_event_not_detected), status.text.toString())

        view.findViewById<SeekBar>(R.id.detected_seekbar).progress = 75
        assertEquals(1.0f, AppSettings.getPreferences().getFloat(SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name, 0f), 0.001f)
        shadowOf(sensors).sendSensorEventToListeners(push)
        assertEquals(host.activity.getString(R.string.shake_event_detected), status.text.toString())
    }

    @Test
    fun newsletterChoicesAreSavedOnTheServer() {
        val screen = fromHub<PreferenceFragmentCompat>("NewsletterSetting")
        host.waitFor { screen.findPreference<Preference>("ReleasesSetting") != null }
        tap(screen, "NewsletterSetting")
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        host.waitFor { host.server.getNewsletterSettings("anna") == listOf("True", "False") }
    }

    @Test
    fun traktSyncChoicesAreUploadedAndDisconnectingEndsTheConnection() {
        // the account was connected through Trakt's own sign-in page
        AppSettings.getPreferences().edit().putBoolean(SettingKey.TraktConnected.name, true).commit()
        host.server.setTraktSettings("anna", mapOf("SyncRatingsFromTrakt" to "True"))
        val screen = fromHub<PreferenceFragmentCompat>("TraktTvIntegrationSetting")
        host.waitFor { screen.findPreference<CheckBoxPreference>("SyncRatings")!!.isChecked }

        tap(screen, "SyncMovies")
        host.waitFor { host.server.getTraktSettings("anna") == mapOf("SyncRatingsFromTrakt" to "True", "SyncMoviesFromTrakt" to "True") }
        // the saving dialog keeps the screen from taps until the upload has ended
        host.waitFor { dialog()?.isShowing != true }

        tap(screen, "DisconnectButton")
        host.waitFor { screen.findPreference<Preference>("ConnectButton") != null }
        assertFalse(AppSettings.getPreferences().getBoolean(SettingKey.TraktConnected.name, true))
    }

    @Test
    fun clearingEmptiesTheOnlineAndTheLocalCollection() {
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        assertNull(Movie("m1").apply { title = "Alien" }.saveToDatabase())
        val screen = fromHub<PreferenceFragmentCompat>("ClearCollection")

        tap(screen, "ConfirmClearCollection")
        tap(screen, "ClearCollectionSetting")
        answerYes()
        val cleared = host.activity.getString(R.string.collection_was_cleared_successfully)
        host.waitFor { dialog()?.let { shadowOf(it).message?.toString() } == cleared }
        answerYes()

        assertNull(host.server.getPersonalData("anna", WebServiceStandIn.MOVIE, "m1"))
        assertNull(ItemDatabase.getMovie("m1"))
        // the hub closes too, back to the emptied collection
        assertEquals(Screen.COLLECTION_VIEW, screen())
    }

    @Test
    fun deletingTheAccountRemovesItOnTheServerAndShowsTheStartScreen() {
        val screen = fromHub<PreferenceFragmentCompat>("DeleteUserAccount")
        tap(screen, "ConfirmDeleteUserAccount")
        tap(screen, "DeleteUserAccountSetting")
        answerYes()
        host.waitFor { screen() == Screen.STARTUP }

        assertNull(host.server.getSynchronizedDate("anna"))
        assertEquals("", AppSettings.getUsername())
    }
}
