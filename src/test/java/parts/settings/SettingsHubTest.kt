/*
 * Drives the app's settings screens through a ScreenHost activity, which has a data-folder
 * database and a WebServiceStandIn server, as a user would. The test clicks the side menu and
 * preference rows, answers dialogs by their buttons and types into fields. The helpers build on
 * each other: hub opens the settings screen, fromHub opens one of its entries, row lays the
 * preference list out until the wanted row exists, and tap clicks that row and idles the host. The
 * checks cover the visible screen, the stored preferences and the server's records. After
 * host.restart() they also check that the choices carry into a new run.
 */
package parts.settings

import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.collection.CollectionFragment
import app.database.DataFolders
import app.database.ItemDatabase
import app.filter.CollectionFilter
import app.filter.FilterManager
import app.filter.FilterType2
import app.filter.YesNo
import app.movies.CoverImage
import app.movies.ItemType
import app.movies.Movie
import app.movies.PersonalData
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper.Screen
import details.PersonalDataEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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
import personalization.PersonalizationMode
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.SettingKey
import standin.WebServiceStandIn

/** The settings hub opens from the side menu and leads to its screens; the jobs of those screens; log out. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    /**
     * One host per test, started in setUp for the account the tests sign in as and stopped in
     * tearDown.
     */
    private val host = ScreenHost()

    @Before
    fun setUp() {
        host.dataFolderDatabase().start("anna")
    }

    @After
    fun tearDown() {
        // The current filter lives outside the host, so it is reset to keep it from leaking into
        // the next test.
        FilterManager.resetCurrentFilter()
        host.stop()
    }

    /**
     * The shown fragment is taken to implement app.ui.Screen; one that does not throws
     * ClassCastException.
     */
    private fun screen(): Screen = (host.shown() as app.ui.Screen).getScreen()

    private fun hub(): SettingsFragment {
        // Opens the hub from its side-menu item; idling runs the fragment transaction before
        // host.shown() is read.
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
        // Each try of the waitFor block finds the row's adapter position by key, scrolls there and
        // lays the list out at 1080 by 4000 pixels, so a view holder for that position is bound.
        val list = screen.listView
        var row: View? = null
        // the list may still have changes of its rows to lay out
        host.waitFor {
            // For a key not in the adapter the position is RecyclerView.NO_POSITION, which no
            // holder has, so the block keeps returning false.
            val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
            // scrolled to, as a finger does where the row lies below the screen
            list.scrollToPosition(position)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            row = list.findViewHolderForAdapterPosition(position)?.itemView
            row != null
        }
        // The !! fails here if waitFor returned without the row being found.
        return row!!
    }

    /**
     * The latest AlertDialog shown, whether still open or dismissed, which is why several checks
     * also test isShowing.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun answerYes() {
        // dialog() being null fails with a NullPointerException, so a missing dialog fails the
        // test here.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
    }

    @Test
    fun eachEntryOfTheHubOpensItsScreen() {
        // linkedMapOf keeps this order, so entries are visited, and a failure is reported, in the
        // listed order.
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
        // a group's header reads on the list
        val listBackground = android.util.TypedValue().also { host.activity.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        // 4.5 is the usual minimum contrast ratio for body text.
        assertTrue(host.contrast(row(hub, "CollectionCategory").findViewById<TextView>(android.R.id.title).currentTextColor, listBackground) >= 4.5)
        for ((key, target) in entries) {
            // Every entry is clicked on the same hub instance, so each screen must go back to
            // SETTINGS before the next click.
            hub.findPreference<Preference>(key)!!.performClick()
            host.idle()
            // The key as the message names the entry whose screen was wrong.
            assertEquals(key, target, screen())
            host.activity.onBackPressed()
            host.idle()
            assertEquals(key, Screen.SETTINGS, screen())
        }
    }

    @Test
    fun automaticSynchronizationShowsTickedWhileOnAndItsFirstTapTurnsItOff() {
        val key = BoxSetsPreferenceKey.AutomaticSynchronization.name
        // Automatic synchronization starts on for this account.
        assertTrue(AppSettings.isSyncEnabled())
        val hub = hub()
        assertTrue(row(hub, key).findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        tap(hub, key)
        // The row may be rebound after the tap, so the checkbox is looked up again on each try and
        // checked only once it shows.
        host.waitFor { row(hub, key).findViewById<CheckBox>(android.R.id.checkbox).visibility == View.VISIBLE }
        assertFalse(row(hub, key).findViewById<CheckBox>(android.R.id.checkbox).isChecked)
        // The tick and the stored setting change together.
        assertFalse(AppSettings.isSyncEnabled())
    }

    @Test
    fun logOutClearsTheCredentialsAndTheStoredDataAndShowsTheStartScreen() {
        // A second account gets its own title on the server, then the first account gets another.
        // When the second account logs in later, the first account's title must not show.
        host.register("bob")
        host.signIn("bob")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", mapOf("Title" to "Heat", "SortTitle" to "Heat"), "")
        // Signed in as the second account at this point, so the title goes to its collection.
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m2").executeWithBody("<PersonalData/>")
        host.signIn("anna")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien", "SortTitle" to "Alien"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        AppSettings.setViewMode(app.database.ListState.CollectionKind.REGULAR_COLLECTION, AppSettings.ListViewMode.LIST)
        host.open<CollectionFragment>(Screen.COLLECTION_VIEW)
        // The sync fills the local database, and the title's row showing proves it held data
        // before log out.
        host.sync()
        host.waitFor { host.row(host.activity.window.decorView, "Alien") != null }
        val database = File(DataFolders.getDatabaseFolder(), ItemDatabase.DATABASE_NAME)
        // A cover file is written into the covers folder so its removal can be checked.
        val cover = File(DataFolders.getCoversFolder(), "m1.jpg").also { it.parentFile.mkdirs(); it.writeText("cover") }
        AppSettings.setSynchronizedDate("2026-12-15 10:00:00")
        assertTrue(database.exists())

        // Log out asks first, and answering yes carries it out.
        hub().findPreference<Preference>("LogoutSetting")!!.performClick()
        host.idle()
        answerYes()

        // The username becomes empty rather than null, and the password key is removed altogether.
        assertEquals("", AppSettings.getUsername())
        assertNull(AppSettings.getPreferences().getString(SettingKey.password.name, null))
        assertEquals("", AppSettings.getSynchronizedDate())
        // the data folder was emptied: the database opens again without the user's titles
        assertFalse(cover.exists())
        assertNull(ItemDatabase.getMovie("m1"))
        assertEquals(Screen.STARTUP, screen())
        // the next user who logs in sees only their own collection
        host.shown()!!.requireView().findViewById<View>(R.id.log_in).performClick()
        host.idle()
        host.shown()!!.requireView().findViewById<EditText>(R.id.username).setText("bob")
        // IME_ACTION_DONE on the password field submits the form.
        host.shown()!!.requireView().findViewById<EditText>(R.id.password).apply { setText("secret") }.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        // After login the app shows either the welcome guide or the collection, so both are
        // accepted.
        host.waitFor { screen() == Screen.WELCOME || screen() == Screen.COLLECTION_VIEW }
        // The skip button is only on the welcome screen; when the collection is shown instead, the
        // view or the button is null and nothing is clicked.
        host.shown()!!.view?.findViewById<View>(R.id.skip_guide_button)?.performClick()
        host.idle()
        assertEquals(Screen.COLLECTION_VIEW, screen())
        // Before a sync the previous user's title is gone; after it the new user's own title
        // appears.
        assertNull(host.row(host.activity.window.decorView, "Alien"))
        host.sync()
        host.waitFor { host.row(host.activity.window.decorView, "Heat") != null }
    }

    @Test
    fun searchingTheFullCollectionIsStoredAndTheSettingsUploadedAndTheSearchReadsIt() {
        // Each movie is saved locally and added on the server with the same personal data, and
        // only m1 carries a loan.
        for ((id, title) in listOf("m1" to "Alien", "m2" to "Aliens")) {
            val movie = Movie(id).apply { this.title = title; sortTitle = title; if (id == "m1") crew.loan.lentTo = "Bob" }
            assertNull(movie.saveToDatabase())
            host.server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title, "SortTitle" to title), "")
            ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", id).executeWithBody(movie.crew.toXml(id, ItemType.MOVIE))
        }
        // the collection shows the lent titles only
        FilterManager.setCurrentFilter(CollectionFilter(FilterType2.QUICK_FILTER).apply { loanedOut = YesNo.YES })
        // With the lent filter on and full-collection search off, a search for alien finds only
        // the lent title.
        assertEquals(listOf("Alien"), searchCollection("alien", 1))

        val screen = fromHub<PreferenceFragmentCompat>("CollectionSearchSetting")
        // The tap uploads the cross-platform settings to the server.
        tap(screen, BoxSetsPreferenceKey.SearchFullCollection.name)
        host.waitFor { host.server.getPreference("anna", "CrossPlatformSettingsV1") != null }
        // Waiting until the row is enabled again lets the upload end before the stored setting is
        // checked.
        host.waitFor { screen.findPreference<Preference>(BoxSetsPreferenceKey.SearchFullCollection.name)!!.isEnabled }
        assertTrue(AppSettings.isSearchEntireCollection())

        host.restart()
        // After a restart the stored setting makes the search ignore the filter and find both
        // titles.
        assertEquals(listOf("Alien", "Aliens"), searchCollection("alien", 2))
    }

    /** The titles that the collection's toolbar search finds, once it has found the count. */
    private fun searchCollection(query: String, count: Int): List<String> {
        // Waits for the collection, which a restart may still be opening.
        host.waitFor { host.shown() is CollectionFragment }
        val search = host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bar_btn_search).actionView as SearchView
        // Expands the search view so its query field takes input.
        search.isIconified = false
        host.idle()
        host.searchInToolbar(query)
        val results = (host.shown() as CollectionFragment).requireView().findViewById<RecyclerView>(R.id.search_result_recycler_view)
        // Waits until the results list shows exactly count items, then lays it out so its rows'
        // views exist for host.views.
        host.waitFor { results.isShown && results.adapter?.itemCount == count }
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        results.layout(0, 0, 1080, 4000)
        // Keeps only the texts that start with Alien, dropping other labels in the rows; sorting
        // makes layout order irrelevant.
        return host.views(results, TextView::class.java).map { it.text.toString() }.filter { it.startsWith("Alien") }.sorted()
    }

    @Test
    fun parentalControlSettingsOpenOnlyWithThePasscode() {
        // Parental control is switched on with a passcode written straight into the preferences,
        // bypassing the setup screen.
        AppSettings.getPreferences().edit().putBoolean(SettingKey.IsParentalControlsEnabled.name, true)
            .putString("key_parental_controls_passkey", "1234").commit()
        val prompt = fromHub<Fragment>("ParentalControlsSetting").requireView()
        // The entry opens the passcode prompt instead of the settings.
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screen())
        val passcode = prompt.findViewById<EditText>(R.id.passcode)

        passcode.setText("9999")
        host.idle()
        // A wrong code shows the error view and the prompt stays.
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.error).visibility)
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screen())

        passcode.setText("1234")
        host.idle()
        // The right code moves on as soon as it is typed, with no button press.
        assertEquals(Screen.PARENTAL_CONTROL_SETTINGS, screen())
    }

    @Test
    fun shakeSensitivityChosenOnTheSliderDecidesWhatCountsAsAShake() {
        val sensors = host.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is registered before the screen opens, so the screen finds a sensor to
        // listen to.
        shadowOf(sensors).addSensor(accelerometer)
        val view = host.open<Fragment>(Screen.SHAKE_EVENT_ADJUSTING).requireView()
        val status = view.findViewById<TextView>(R.id.detected_text)
        // a push of 1.5 g beyond gravity
        val push = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(2.5f * SensorManager.GRAVITY_EARTH, 0f, 0f)).build()

        // Reset to defaults first: at the default threshold this push does not count as a shake.
        view.findViewById<View>(R.id.reset_to_defaults).performClick()
        shadowOf(sensors).sendSensorEventToListeners(push)
        assertEquals(host.activity.getString(R.string.shake_event_not_detected), status.text.toString())

        // Slider position 75 is stored as threshold 1.0, below the push's 1.5, so the same event
        // now counts as a shake.
        view.findViewById<SeekBar>(R.id.detected_seekbar).progress = 75
        assertEquals(1.0f, AppSettings.getPreferences().getFloat(SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name, 0f), 0.001f)
        shadowOf(sensors).sendSensorEventToListeners(push)
        assertEquals(host.activity.getString(R.string.shake_event_detected), status.text.toString())
    }

    @Test
    fun newsletterChoicesAreSavedOnTheServer() {
        val screen = fromHub<PreferenceFragmentCompat>("NewsletterSetting")
        // The ReleasesSetting row appears once the screen has loaded the choices from the server.
        host.waitFor { screen.findPreference<Preference>("ReleasesSetting") != null }
        tap(screen, "NewsletterSetting")
        // The Done action saves; the server then holds the choices as True followed by False.
        shadowOf(host.activity).optionsMenu.performIdentifierAction(R.id.action_bar_btn_done, 0)
        host.waitFor { host.server.getNewsletterSettings("anna") == listOf("True", "False") }
    }

    @Test
    fun traktSyncChoicesAreUploadedAndDisconnectingEndsTheConnection() {
        // the account was connected through Trakt's own sign-in page
        AppSettings.getPreferences().edit().putBoolean(SettingKey.TraktConnected.name, true).commit()
        // The server already has ratings sync on, and the screen must show that loaded state
        // before any tap.
        host.server.setTraktSettings("anna", mapOf("SyncRatingsFromTrakt" to "True"))
        val screen = fromHub<PreferenceFragmentCompat>("TraktTvIntegrationSetting")
        host.waitFor { screen.findPreference<CheckBoxPreference>("SyncRatings")!!.isChecked }

        tap(screen, "SyncMovies")
        // Ticking movies uploads both choices, with the loaded ratings choice kept.
        host.waitFor { host.server.getTraktSettings("anna") == mapOf("SyncRatingsFromTrakt" to "True", "SyncMoviesFromTrakt" to "True") }
        // the saving dialog keeps the screen from taps until the upload has ended
        host.waitFor { dialog()?.isShowing != true }

        tap(screen, "DisconnectButton")
        // Disconnect replaces its row with a Connect row.
        host.waitFor { screen.findPreference<Preference>("ConnectButton") != null }
        // The default of true means the check passes only if false was stored.
        assertFalse(AppSettings.getPreferences().getBoolean(SettingKey.TraktConnected.name, true))
    }

    @Test
    fun clearingEmptiesTheOnlineAndTheLocalCollection() {
        // The title exists both on the server and in the local database.
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData/>")
        assertNull(Movie("m1").apply { title = "Alien" }.saveToDatabase())
        val screen = fromHub<PreferenceFragmentCompat>("ClearCollection")

        // The confirm box is ticked first, so the clear row goes on to ask its question.
        tap(screen, "ConfirmClearCollection")
        tap(screen, "ClearCollectionSetting")
        // the question and its buttons' words read on the dialog
        for ((text, contrast) in host.contrasts(dialog()!!)) assertTrue(text, contrast >= 4.5)
        answerYes()
        val cleared = host.activity.getString(R.string.collection_was_cleared_successfully)
        // The success message replaces the question, and it too is answered yes.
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
        // Confirm, then delete, then yes, as for clearing.
        tap(screen, "ConfirmDeleteUserAccount")
        tap(screen, "DeleteUserAccountSetting")
        answerYes()
        host.waitFor { screen() == Screen.STARTUP }

        // The server no longer knows the account, so it has no date for it.
        assertNull(host.server.getSynchronizedDate("anna"))
        assertEquals("", AppSettings.getUsername())
    }

    @Test
    fun onlineCollectionSettingsThatFailedToLoadOfferNoSave() {
        // A wrong password makes loading the page's settings fail with an error dialog.
        AppSettings.saveCredentials("anna", "wrong")
        fromHub<Fragment>("ZalviMexSetting")
        host.waitFor { dialog()?.isShowing == true }
        // The options menu is rebuilt so its Done item reflects the failed load.
        host.activity.invalidateOptionsMenu()
        host.idle()
        assertFalse(host.activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_bar_btn_done).isVisible)
    }

    @Test
    fun coverSizePickedOnItsScreenIsSavedAndTheCoversReloadAtIt() {
        // Two titles exist both online and locally, and the reload prompt counts them.
        for ((id, title) in listOf("m1" to "Alien", "m2" to "Heat")) {
            host.server.addCatalogueItem(WebServiceStandIn.MOVIE, id, mapOf("Title" to title), "")
            ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", id).executeWithBody("<PersonalData/>")
            assertNull(Movie(id).apply { this.title = title }.saveToDatabase())
        }
        val screen = fromHub<Fragment>("CoverSize")
        assertEquals(Screen.COVER_SIZE_SETTINGS, screen())
        val sizes = screen.requireView() as ListView
        // Item 0 of the size list is picked, which the test expects to be CoverSize.ULTRA.
        sizes.performItemClick(sizes, 0, 0)
        host.idle()
        // Picking a size first asks whether to reload the covers.
        assertEquals(host.activity.getString(R.string.reload_covers), shadowOf(dialog()!!).title.toString())
        // the two movies' covers are the ones to reload
        assertEquals(String.format(host.activity.getString(R.string.dialog_message_resume_covers_reload), 2), shadowOf(dialog()!!).message.toString())
        answerYes()
        assertEquals(CoverImage.CoverSize.ULTRA, AppSettings.getCoverSize())
        // the covers are reloaded by the extra sync
        host.waitFor { !app.api.SyncManager.isBusy() }

        host.restart()
        // After a restart the hub's summary shows the stored size, with ULTRA under the very-high
        // label.
        assertEquals(host.activity.getString(R.string.cover_size_settings_veryhigh), hub().findPreference<Preference>("CoverSize")!!.summary)
    }

    @Test
    fun traktIsConnectedThroughTheServicesSignInPage() {
        val screen = fromHub<PreferenceFragmentCompat>("TraktTvIntegrationSetting")
        // Connect opens the service's sign-in page in a WebView.
        tap(screen, "ConnectButton")
        assertEquals(Screen.TRAKT_TV_INTEGRATION_WEB_VIEW, screen())
        val page = host.shown()!!.requireView() as WebView
        // the browser's part: the page is fetched from the service and followed to where it ends
        val connection = URL(shadowOf(page).lastLoadedUrl).openConnection() as HttpURLConnection
        connection.inputStream.use { it.readBytes() }
        shadowOf(page).webViewClient.onPageFinished(page, connection.url.toString())
        host.idle()

        assertEquals(Screen.TRAKT_TV_INTEGRATION_SETTINGS, screen())
        // The finished sign-in returns to the settings and stores TraktConnected as true.
        assertTrue(AppSettings.getPreferences().getBoolean(SettingKey.TraktConnected.name, false))
        // the screen's settings download ends (its progress dialog closes) before the app is closed
        host.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing != true }
        host.restart()
        val again = fromHub<PreferenceFragmentCompat>("TraktTvIntegrationSetting")
        // The connection outlasts a restart, so the screen offers Disconnect.
        assertTrue(again.findPreference<Preference>("DisconnectButton") != null)
    }

    /** Taps the hub's list row and, in its dialog, the entry at index, as a finger would. */
    private fun pick(screen: PreferenceFragmentCompat, key: String, index: Int) {
        tap(screen, key)
        // The ListPreference's dialog is found by the tag PreferenceFragmentCompat gives it, and
        // its AlertDialog's list holds the entries.
        val list = ((screen.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog).listView
        // getView builds the item's view so performItemClick gets a real child at that index.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        host.idle()
    }

    @Test
    fun tvSeriesOnDiscPickedShowsInItsSummary() {
        val hub = hub()
        // Index 1 of the on-disc choices is DisplayTVSeries, shown by its entry text in the
        // summary.
        pick(hub, BoxSetsPreferenceKey.TVSeriesOnDisc.name, 1)
        assertEquals("Show TV series", hub.findPreference<Preference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)!!.summary)
        assertEquals("DisplayTVSeries", AppSettings.getPreferences().getString(BoxSetsPreferenceKey.TVSeriesOnDisc.name, null))
    }

    /** Cancel on the data folder's prompt keeps the folder in use. */
    @Test
    fun dataFolderPickedThenCancelledStays() {
        val hub = hub()
        val current = DataFolders.getBaseFolder()
        // Picks the first folder that is not the one in use; the folder prompt then appears.
        pick(hub, "AppDataFolderPath", DataFolders.folders.indexOfFirst { it.path != current })
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        host.idle()
        // After Cancel, both the folder in use and the preference's value are still the original.
        assertEquals(listOf(current, current), listOf(DataFolders.getBaseFolder(), hub.findPreference<ListPreference>("AppDataFolderPath")!!.value))
    }

    @Test
    fun resetSettingsPutsThemBackToTheirDefaults() {
        val screen = hub()
        // Several settings are moved off their defaults through their own screens: shake on, cover
        // size, on-disc display, shake threshold, and the titles counter off.
        tap(screen, BoxSetsPreferenceKey.ShakeToOpenRandom.name)
        AppSettings.setCoverSize(CoverImage.CoverSize.ULTRA)
        screen.findPreference<ListPreference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)!!.value = "DisplayTVSeries"
        host.open<Fragment>(Screen.SHAKE_EVENT_ADJUSTING).requireView().findViewById<SeekBar>(R.id.detected_seekbar).progress = 75
        // fromHub's T is inferred as PreferenceFragmentCompat from tap's parameter.
        tap(fromHub("InterfaceCustomizationSetting"), SettingKey.ShowTitlesCount.name)
        val counter = host.activity.findViewById<View>(R.id.drawer_item_collection_counter)
        assertEquals(View.INVISIBLE, counter.visibility)
        // Lets SyncManager finish before the hub is reopened and reset.
        host.waitFor { !app.api.SyncManager.isBusy() }
        // A fresh hub, since the screens above replaced the first one.
        val hub = hub()
        assertTrue(AppSettings.isShakeEnabled())

        tap(hub, "ResetSettings")
        // Reset asks first, and yes carries it out.
        answerYes()
        assertFalse(AppSettings.isShakeEnabled())
        assertEquals(host.activity.getString(R.string.cover_size_settings_medium), hub.findPreference<Preference>("CoverSize")!!.summary)
        // each shows and uses its default at once
        assertEquals("Show disc titles", hub.findPreference<Preference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)!!.summary)
        assertEquals("DisplayDiscTitles", AppSettings.getPreferences().getString(BoxSetsPreferenceKey.TVSeriesOnDisc.name, null))
        assertEquals(View.VISIBLE, counter.visibility)
        assertEquals(2.0f, ChoiceDialogFragment.sensitivity, 0.001f)
        // the account stays
        assertEquals("anna", AppSettings.getUsername())

        host.restart()
        assertFalse(AppSettings.isShakeEnabled())
        // After a restart the defaults are still the stored values.
        assertEquals(CoverImage.CoverSize.MEDIUM, AppSettings.getCoverSize())
    }

    @Test
    fun parentalControlTurnedOnAsksForANewPasscodeAndDisallowedSettingsAskForIt() {
        val settings = fromHub<PreferenceFragmentCompat>("ParentalControlsSetting")
        // Turning the switch on asks for a new code.
        tap(settings, SettingKey.IsParentalControlsEnabled.name)
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screen())
        val create = host.shown()!!.requireView().findViewById<EditText>(R.id.passcode)
        // Four digits are the code; the field then holds those four typed once more, which
        // confirms it, and only the four-digit code is stored.
        create.setText("1357")
        host.idle()
        create.setText("13571357")
        host.idle()
        assertEquals(Screen.PARENTAL_CONTROL_SETTINGS, screen())
        assertEquals("1357", AppSettings.getPreferences().getString("key_parental_controls_passkey", null))
        // Disallow settings becomes available once a code exists, and is ticked.
        assertTrue(settings.findPreference<Preference>("key_disallow_settings")!!.isEnabled)
        tap(settings, "key_disallow_settings")

        // a new run starts locked
        AppSettings.setParentalControlsUnlocked(false)
        host.restart()
        // In the new run the side menu's settings item leads to the prompt first, and the code
        // then opens the hub.
        host.activity.findViewById<View>(R.id.drawer_item_settings).performClick()
        host.idle()
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screen())
        host.shown()!!.requireView().findViewById<EditText>(R.id.passcode).setText("1357")
        host.idle()
        assertEquals(Screen.SETTINGS, screen())
    }

    @Test
    fun newPasscodeWhoseFifthDigitIsDeletedStaysOnTheConfirmPage() {
        val settings = fromHub<PreferenceFragmentCompat>("ParentalControlsSetting")
        tap(settings, SettingKey.IsParentalControlsEnabled.name)
        val prompt = host.shown()!!.requireView()
        val create = prompt.findViewById<EditText>(R.id.passcode)
        // After four digits the prompt flips to its confirm page.
        create.setText("1357")
        host.idle()
        // A fifth, unmatched digit that is deleted again must not flip the prompt back, so the
        // flipper stays on child 1.
        create.setText("13572")
        host.idle()
        create.setText("1357")
        host.idle()
        assertEquals(1, prompt.findViewById<android.widget.ViewFlipper>(R.id.flipper).displayedChild)
        // The code is then confirmed as usual, and the four digits are stored.
        create.setText("13571357")
        host.idle()
        assertEquals("1357", AppSettings.getPreferences().getString("key_parental_controls_passkey", null))
    }

    @Test
    fun parentalControlTurnedOffAsksForThePasscodeNoMore() {
        // on, with settings and collection editing disallowed, and passed in this run
        AppSettings.getPreferences().edit().putBoolean(SettingKey.IsParentalControlsEnabled.name, true).putString("key_parental_controls_passkey", "1357")
            .putBoolean("key_disallow_settings", true).putBoolean("key_disallow_collection_editing", true).commit()
        AppSettings.setParentalControlsUnlocked(true)
        // The code typed on the prompt opens the parental settings, where the switch is then
        // unticked.
        fromHub<Fragment>("ParentalControlsSetting").requireView().findViewById<EditText>(R.id.passcode).setText("1357")
        host.idle()
        tap(host.shown() as PreferenceFragmentCompat, SettingKey.IsParentalControlsEnabled.name)
        assertFalse(AppSettings.isParentalControlEnabled())

        AppSettings.setParentalControlsUnlocked(false)
        host.restart()
        // In a locked new run, settings now open without the prompt.
        host.activity.findViewById<View>(R.id.drawer_item_settings).performClick()
        host.idle()
        assertEquals(Screen.SETTINGS, screen())
        val hub = host.shown() as SettingsFragment
        // The summary reads disabled, and the clear and delete screens, disallowed before, open
        // directly.
        assertEquals(host.activity.getString(R.string.disabled), hub.findPreference<Preference>("ParentalControlsSetting")!!.summary)
        tap(hub, "ClearCollection")
        assertEquals(Screen.CLEAR_COLLECTION_SETTINGS, screen())
        host.activity.onBackPressed()
        host.idle()
        tap(host.shown() as SettingsFragment, "DeleteUserAccount")
        assertEquals(Screen.DELETE_USER_ACCOUNT_SETTINGS, screen())
    }

    @Test
    fun shakeSensitivityStoredIsInForceAfterARestart() {
        tap(hub(), BoxSetsPreferenceKey.ShakeToOpenRandom.name)
        val view = host.open<Fragment>(Screen.SHAKE_EVENT_ADJUSTING).requireView()
        // Position 75 stores threshold 1.0, as in the slider test.
        view.findViewById<SeekBar>(R.id.detected_seekbar).progress = 75

        // a new run starts with the default threshold until the stored one is loaded
        ChoiceDialogFragment.sensitivity = 2.0f
        host.restart()
        // The stored threshold is in force again after the restart.
        assertEquals(1.0f, ChoiceDialogFragment.sensitivity, 0.001f)
    }

    private fun copyCollection(): View {
        tap(hub(), "CopyCollectionSetting")
        // The copy screen may open after a transition, so both checks are needed: the cast in
        // screen() would fail on a fragment that is not a Screen.
        host.waitFor { host.shown() is app.ui.Screen && screen() == Screen.COPY_COLLECTION }
        return host.shown()!!.requireView()
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the bar measured as drawn
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's bar
    fun copyCollectionOpensOnTheFirstTapAndIsLeftByTheArrowWithOrWithoutACopy() {
        // The second account holds a movie, and the test then signs back in as the first account
        // to copy it.
        host.register("bob")
        host.server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Alien"), "")
        host.signIn("bob")
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").execute()
        host.signIn("anna")
        // the device's copy of the collection is not the server's current one
        AppSettings.setSynchronizedDate("")
        copyCollection()
        val toolbar = host.activity.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's Up arrow is the ImageButton whose drawable is the navigation icon.
        host.touch(host.views(toolbar, ImageButton::class.java).first { it.drawable === toolbar.navigationIcon })
        // The arrow leaves without a copy, back to the hub.
        assertEquals(Screen.SETTINGS, screen())

        host.tap(copyCollection().findViewById(R.id.log_in))
        // Back from the login without logging in returns to the screen, which copies nothing
        host.activity.onBackPressed()
        host.idle()
        assertEquals(Screen.COPY_COLLECTION, screen())
        host.tap(host.shown()!!.requireView().findViewById(R.id.log_in))
        // the login's title takes two lines, shown whole
        assertEquals(emptyList<String>(), host.faintOnToolbar())
        host.shown()!!.requireView().findViewById<EditText>(R.id.username).setText("bob")
        host.shown()!!.requireView().findViewById<EditText>(R.id.password).apply { setText("secret") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // the copy's wait dialog, then its result
        host.waitFor { dialog()?.isShowing == true && dialog() !is android.app.ProgressDialog }
        assertEquals("Collection copied successfully. Synchronize now, to bring the copied titles to this device?", shadowOf(dialog()!!).message)
        answerYes()
        // Yes starts a sync that brings the copied title, so the database ends with one item.
        host.waitFor { ItemDatabase.countItems() == 1 }
        assertEquals(Screen.SETTINGS, screen())
        // The flow ends on the hub with the side menu unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, host.activity.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(GravityCompat.START))
    }

    /** A mode tapped on Settings > Personalization shows ticked at once, the others not, and is stored; a title type's row opens its defaults. */
    @Test
    fun personalizationModeTappedShowsTickedAloneAndATitleTypeOpensItsDefaults() {
        tap(hub(), "PromptForPersonalization")
        val prompt = host.shown() as PreferenceFragmentCompat
        // Reads every mode's row checkbox and lists each mode shown ticked; exactly one is
        // expected.
        fun ticked() = PersonalizationMode.values().filter { row(prompt, it.label).findViewById<CheckBox>(R.id.checkbox)?.isChecked == true }
        assertEquals(listOf(AppSettings.personalizationMode), ticked())
        for (mode in listOf(PersonalizationMode.GROUP_ONLY, PersonalizationMode.ENABLED)) {
            // Each tapped mode is the only one ticked and is stored at once.
            tap(prompt, mode.label)
            assertEquals(listOf(mode), ticked())
            assertEquals(mode, AppSettings.personalizationMode)
        }
        tap(prompt, "PromptForPersonalizationDiscTitlesConfiguration")
        val editor = host.shown() as PersonalDataEditorFragment
        // The disc titles' row opens the personal data editor in its configuring mode, which shows
        // its panel of buttons.
        assertEquals(View.VISIBLE, editor.requireView().findViewById<View>(R.id.configuring_buttons_panel).visibility)
    }

    @Test
    fun titlesCountTurnedOffHidesTheSideMenuCounter() {
        // the box is ticked, as the counters show
        AppSettings.getPreferences().edit().putBoolean(SettingKey.ShowTitlesCount.name, true).commit()
        // A lambda, so each read looks the counter up again; after a restart it is a new view.
        val counter = { host.activity.findViewById<View>(R.id.drawer_item_collection_counter) }
        assertEquals(View.VISIBLE, counter().visibility)
        val screen = fromHub<PreferenceFragmentCompat>("InterfaceCustomizationSetting")
        tap(screen, SettingKey.ShowTitlesCount.name)
        // The counter hides at once, without a restart.
        assertEquals(View.INVISIBLE, counter().visibility)
        // Sync work is let finish before the restart.
        host.waitFor { !app.api.SyncManager.isBusy() }

        // a new run has loaded no collection yet
        ItemDatabase.collectionSettings = null
        host.restart()
        // The stored choice still hides the counter in the new run.
        host.waitFor { counter().visibility == View.INVISIBLE }
    }
}
