/*
 * Lets the user connect this app to Trakt, disconnect it, and choose which Trakt sync options
 * apply, keeping each choice on the server. onCreatePreferences loads the screen and detaches both
 * connection panels, and updateConnectionState re-attaches one of them based on the stored
 * TraktConnected flag. onResume reads any result left by the auth web view and, if connected,
 * downloads the settings into traktSettings, which then drives the checkboxes. Each checkbox
 * change rewrites one entry of traktSettings and uploads the whole map. A failed upload restores
 * the previous values. The three AsyncTask classes hold the fragment weakly and cast it back to
 * this class to update it.
 */
package app.settings

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Xml
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.ui.NavigationHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.SettingKey
import settings.SettingsDefaults
import ui.dialogs.ErrorDialog
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Listens to the screen's shared preferences only between onResume and onPause, so checkbox writes
 * made while the screen is paused do not start an upload.
 */
class TraktTvIntegrationFragment : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both panels are fetched once in addConnectionPanels, and the !! reads in
     * updateConnectionState depend on that having run first.
     */
    private var disconnectedPanel: PreferenceCategory? = null
    private var connectedPanel: PreferenceCategory? = null
    // Suppresses upload while the checkboxes are being set from code
    private var ignoreChanges = false
    /**
     * Maps server setting names to strings that are compared case-insensitively with "True". Each
     * entry becomes an XML attribute in the upload, including keys that no checkbox maps to.
     */
    private val traktSettings = HashMap<String, String>()
    // Values before the last change, restored in the UI when the upload fails
    private val settingsSnapshot = HashMap<String, String>()

    /**
     * The weak reference lets the fragment be collected while the request runs. In that case the
     * task skips all UI work.
     */
    private fun downloadTraktSettings(){
        DownloadTraktSettingsTask(WeakReference<Fragment>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Acts only when the activity has a pending result for the web view screen. The order of the
     * checks means a missing status is reported before a missing message. Example:
     * {traktauthstatus:"TRUE", traktauthmessage:""} stores connected, while
     * {traktauthstatus:"False", traktauthmessage:"denied"} shows "denied".
     */
    private fun handleTraktAuthResult() {
        val activity = activity as MainBaseActivity
        val hasResult = activity.hasPendingFragment(NavigationHelper.Screen.TRAKT_TV_INTEGRATION_WEB_VIEW)

        if(hasResult) {
            val bundle = activity.takePendingBundle()

            if (bundle != null) {
                // Unchecked cast: the bundle must carry a HashMap under this key, or the cast
                // throws.
                val traktAuthResult = bundle.get("TraktAuthResult") as HashMap<String, String>

                when {
                    !traktAuthResult.containsKey("traktauthstatus") -> {
                        this.showErrorDialog(this.getString(R.string.dialog_message_trakt_tv_auth_failed_missing_param_auth_status))
                    }
                    !traktAuthResult.containsKey("traktauthmessage") -> {
                        this.showErrorDialog(this.getString(R.string.dialog_message_trakt_tv_auth_failed_missing_param_auth_message))
                    }
                    "True".equals(traktAuthResult["traktauthstatus"], ignoreCase = true) -> {
                        // commit is synchronous, so the read in updateConnectionState below
                        // already sees the new flag.
                        AppSettings.session.preferences?.edit()
                            ?.putBoolean(SettingKey.TraktConnected.name, true)
                            ?.commit()
                    }
                    else -> {
                        this.showErrorDialog(traktAuthResult["traktauthmessage"] ?: "<missing auth message>" )
                    }
                }

                // Runs after errors as well, so the panels always match the stored flag.
                this.updateConnectionState()
            }

        }
    }

    /**
     * Both panels leave the screen right after inflation, and updateConnectionState adds back one
     * of them. The fields keep the references because findPreference searches only preferences
     * attached to the screen.
     */
    private fun addConnectionPanels() {
        disconnectedPanel = findPreference("StateDisconnectedPanel")
        connectedPanel = findPreference("StateConnectedPanel")

        preferenceScreen.removePreference(disconnectedPanel!!)
        preferenceScreen.removePreference(connectedPanel!!)
    }

    private fun showDisconnectFailedDialog(){
        AlertDialog.Builder(this.context)
            .setMessage(R.string.dialog_message_disconnect_trakt_tv_failed)
            .setTitle(R.string.trakt_tv_integration)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    private fun showDownloadSettingsFailedDialog(){
        AlertDialog.Builder(this.context)
            .setMessage(R.string.dialog_message_download_trakt_tv_settings_failed)
            .setTitle(R.string.trakt_tv_integration)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * Shows the given text as-is. It is used for auth failures, whose message can come straight
     * from the web view result.
     */
    private fun showErrorDialog(message : String) {
        AlertDialog.Builder(this.context)
            .setMessage(message)
            .setTitle(R.string.trakt_tv_integration)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * A checkbox is checked only when its server key is present and equals "True" ignoring case. A
     * missing key or any other value unchecks it. Example: {"SyncMoviesFromTrakt":"true"} checks
     * SyncMovies and unchecks the other five. These key pairs mirror the when block in
     * onSharedPreferenceChanged, so both must change together.
     */
    private fun updateSyncPreferences(settings : HashMap<String, String>) {
        ignoreChanges = true

        val syncMoviesPref = findPreference<CheckBoxPreference>("SyncMovies")
        syncMoviesPref!!.setChecked(settings.containsKey("SyncMoviesFromTrakt") && "True".equals(settings["SyncMoviesFromTrakt"], ignoreCase = true))
        val syncTvSeriesAndEpisodesPref = findPreference<CheckBoxPreference>("SyncTvSeriesAndEpisodes")
        syncTvSeriesAndEpisodesPref!!.setChecked(settings.containsKey("SyncTVFromTrakt") && "True".equals(settings["SyncTVFromTrakt"], ignoreCase = true))
        val syncWatchedEventsPref = findPreference<CheckBoxPreference>("SyncCalroLia")
        syncWatchedEventsPref!!.setChecked(settings.containsKey("SyncWatchedFromTrakt") && "True".equals(settings["SyncWatchedFromTrakt"], ignoreCase = true))
        val syncRatingsPref = findPreference<CheckBoxPreference>("SyncRatings")
        syncRatingsPref!!.setChecked(settings.containsKey("SyncRatingsFromTrakt") && "True".equals(settings["SyncRatingsFromTrakt"], ignoreCase = true))
        val updateOnWatchedChangesPref = findPreference<CheckBoxPreference>("UpdateOnWatchedChanges")
        updateOnWatchedChangesPref!!.setChecked(settings.containsKey("UpdateTraktOnWatched") && "True".equals(settings["UpdateTraktOnWatched"], ignoreCase = true))
        val updateOnRatingChangesPref = findPreference<CheckBoxPreference>("UpdateOnRatingChanges")
        updateOnRatingChangesPref!!.setChecked(settings.containsKey("UpdateTraktOnRating") && "True".equals(settings["UpdateTraktOnRating"], ignoreCase = true))

        ignoreChanges = false
    }

    /**
     * Removing a panel that is already detached does nothing, so this can run repeatedly. The
     * buttons are looked up only after their panel is attached, because findPreference cannot
     * reach a detached panel.
     */
    private fun updateConnectionState() {
        val connected = AppSettings.session.preferences?.getBoolean(SettingKey.TraktConnected.name, SettingsDefaults.defaults.traktConnectedDefault()) ?: SettingsDefaults.defaults.traktConnectedDefault()

        if(connected) {
            preferenceScreen.removePreference(disconnectedPanel!!)
            preferenceScreen.addPreference(connectedPanel!!)

            val disconnectButton = findPreference<Preference>("DisconnectButton")
            disconnectButton!!.setOnPreferenceClickListener {
                disconnectTrakt()
                true
            }

            // traktSettings may still be empty before the first download completes, which leaves
            // every checkbox unchecked.
            updateSyncPreferences(traktSettings)
        }
        else {
            preferenceScreen.removePreference(connectedPanel!!)
            preferenceScreen.addPreference(disconnectedPanel!!)

            val connectButton = findPreference<Preference>("ConnectButton")
            connectButton!!.setOnPreferenceClickListener {
                openTraktAuthWebView()
                true
            }
        }
    }

    /**
     * Passes this fragment's own arguments on. The web view's outcome comes back as a pending
     * bundle, which handleTraktAuthResult reads on the next onResume.
     */
    private fun openTraktAuthWebView() {
        val args = this.arguments

        val activity = activity as MainBaseActivity
        activity.openFragmentWithArgs(NavigationHelper.Screen.TRAKT_TV_INTEGRATION_WEB_VIEW, args)
    }

    private fun disconnectTrakt()  {
        DisconnectTraktTask(WeakReference<Fragment>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getTitleResId(): Int {
        return R.string.trakt_tv_integration
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.TRAKT_TV_INTEGRATION_SETTINGS
    }

    /**
     * Order matters: the XML must be inflated before the panels can be found, and the panels must
     * be detached before one is re-added.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)

        addPreferencesFromResource(R.xml.trakt_tv_integration)

        addConnectionPanels()
        updateConnectionState()
    }

    /**
     * Wraps the preference list built by super inside the settings layout's list container.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.settings, container, false)

        val listContainer = view.findViewById<ViewGroup>(R.id.preferences_list_container)
        val preferenceScreen = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(preferenceScreen)

        return view
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Clears every menu item, so this screen shows no options menu entries.
        menu.clear()
    }

    /**
     * The auth result is handled before the flag is read, so a connection completed in the web
     * view triggers a download on this same resume.
     */
    override fun onResume() {
        super.onResume()

        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        handleTraktAuthResult()

        val connected = AppSettings.session.preferences?.getBoolean(SettingKey.TraktConnected.name, SettingsDefaults.defaults.traktConnectedDefault()) ?: SettingsDefaults.defaults.traktConnectedDefault()
        if(connected)
            downloadTraktSettings()
    }

    /**
     * Every accepted change uploads the full traktSettings map, not only the changed key. Any
     * exception ends the handler silently, with no upload and no snapshot restore.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        try {
            // The connection flag shares these preferences but is no sync option: a disconnect
            // must not start an upload that returns to a screen without its checkboxes.
            if(ignoreChanges || key == SettingKey.TraktConnected.name)
                return

            // The snapshot is taken before the edit, so a failed upload can revert exactly this
            // one change.
            settingsSnapshot.clear()
            settingsSnapshot.putAll(traktSettings)

            // Only the keys listed below change traktSettings. Any other key of the screen still
            // reaches the upload.
            val newValue = preferences!!.getBoolean(key, false)

            // Example: unchecking SyncRatings stores "False" under SyncRatingsFromTrakt, and that
            // value is then sent by the upload below.
            when(key){
                "SyncMovies" -> {
                    traktSettings["SyncMoviesFromTrakt"] = if (newValue) "True" else "False"
                }
                "SyncTvSeriesAndEpisodes" -> {
                    traktSettings["SyncTVFromTrakt"] = if (newValue) "True" else "False"
                }
                "SyncCalroLia" -> {
                    traktSettings["SyncWatchedFromTrakt"] = if (newValue) "True" else "False"
                }
                "SyncRatings" -> {
                    traktSettings["SyncRatingsFromTrakt"] = if (newValue) "True" else "False"
                }
                "UpdateOnWatchedChanges" -> {
                    traktSettings["UpdateTraktOnWatched"] = if (newValue) "True" else "False"
                }
                "UpdateOnRatingChanges" -> {
                    traktSettings["UpdateTraktOnRating"] = if (newValue) "True" else "False"
                }
            }

            UploadTraktSettingsTask((WeakReference<Fragment>(this))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        catch(e : Exception){
        }
    }

    /**
     * Runs two server calls in sequence. errorMessage starts out non-empty and is cleared only
     * when the file upload succeeds, so any path that skips that step counts as a failure.
     */
    class UploadTraktSettingsTask(private val fragmentRef : WeakReference<Fragment>) : AsyncTask<Void, Void, ApiCall?>() {
        private var errorMessage : String? = "<failed upload file>"

        override fun onPreExecute() {
            super.onPreExecute()

            val fragment = fragmentRef.get()
            if(fragment != null) {
                val activity = fragment.activity as MainBaseActivity
                activity.showProgressDialog(fragment.getString(R.string.saving))
            }
        }

        /**
         * Reads traktSettings from the fragment on the background thread. The random file name
         * ties the upload to the SetTraktSettings call that applies it.
         */
        override fun doInBackground(vararg params: Void?): ApiCall? {
            val xml = buildSettingsXml()

            val filename = UUID.randomUUID().toString()

            // The settings are uploaded as a file first, then applied by its name
            val uploadFile = ApiCall(ApiEndpoint.UploadFileV2)
            uploadFile.addParam("filename", filename)
            uploadFile.executeWithBody(xml)

            var apiCall : ApiCall? = null

            if(uploadFile.isSuccessful()){
                errorMessage = null

                apiCall = ApiCall(ApiEndpoint.SetTraktSettings)
                apiCall.addParam("filename", filename)
                apiCall.execute()
            }
            else{
                errorMessage = uploadFile.error
            }

            // Null means the file upload failed and SetTraktSettings was never called.
            return apiCall
        }

        /**
         * Failure of either step restores traktSettings from the snapshot and resets the
         * checkboxes. Because updateSyncPreferences sets ignoreChanges, that reset is not uploaded
         * again.
         */
        override fun onPostExecute(apiCall : ApiCall?) {
            super.onPostExecute(apiCall)

            val fragment = fragmentRef.get()

            if(fragment != null) {
                val activity = fragment.activity as MainBaseActivity
                activity.dismissProgressDialog()
                val traktTvIntegrationFragment = fragment as TraktTvIntegrationFragment

                if(apiCall== null || !TextUtils.isEmpty(errorMessage)) {
                    ErrorDialog(fragment.getActivity(), errorMessage)
                    traktTvIntegrationFragment.traktSettings.clear()
                    traktTvIntegrationFragment.traktSettings.putAll(traktTvIntegrationFragment.settingsSnapshot)
                    (fragment as TraktTvIntegrationFragment).updateSyncPreferences(traktTvIntegrationFragment.settingsSnapshot)

                    return
                }

                if (apiCall.isSuccessful()) {
                    // On success the checkboxes are redrawn from the map that was just uploaded.
                    traktTvIntegrationFragment.updateSyncPreferences(traktTvIntegrationFragment.traktSettings)
                }
                else {
                    ErrorDialog(fragment.getActivity(), apiCall.error)
                    traktTvIntegrationFragment.traktSettings.clear()
                    traktTvIntegrationFragment.traktSettings.putAll(traktTvIntegrationFragment.settingsSnapshot)
                    (fragment as TraktTvIntegrationFragment).updateSyncPreferences(traktTvIntegrationFragment.settingsSnapshot)
                }
            }
        }

        /**
         * Example output for {SyncMoviesFromTrakt:"True"}: a TraktConfiguration element with
         * SyncMoviesFromTrakt="True", followed by UserSettingsCountry and UserSettingsLanguageCode
         * child elements. All attributes must be written before the first child startTag, because
         * XmlSerializer accepts attributes only directly after a start tag.
         */
        private fun buildSettingsXml(): String {
            val fragment = fragmentRef.get()
            if(fragment != null) {
                val serializer = Xml.newSerializer()
                val stringWriter = StringWriter()

                try {
                    serializer.setOutput(stringWriter)
                    serializer.startDocument("UTF-8", true)
                    serializer.startTag("", "TraktConfiguration")
                    for (entry in (fragment as TraktTvIntegrationFragment).traktSettings.entries) {
                        serializer.attribute("", entry.key, entry.value)
                    }
                    serializer.startTag("", "UserSettingsCountry")
                    val appSettings = AppSettings.session
                    serializer.text(appSettings.locale.mInnerName)
                    serializer.endTag("", "UserSettingsCountry")
                    serializer.startTag("", "UserSettingsLanguageCode")
                    serializer.text(appSettings.language.code)
                    serializer.endTag("", "UserSettingsLanguageCode")
                    serializer.endTag("", "TraktConfiguration")
                    serializer.endDocument()
                } catch (ex: Exception) {
                    // A serializer failure is rethrown unchecked, which ends doInBackground with
                    // an exception instead of uploading a partial document.
                    throw RuntimeException(ex)
                }

                return stringWriter.toString()
            }
            else{
                return ""
            }
        }
    }

    /**
     * Replaces the whole map only when the parsed result is non-null. A null result keeps the
     * previous values but still refreshes the screen.
     */
    class DownloadTraktSettingsTask (private val fragmentRef : WeakReference<Fragment>) : AsyncTask<Void, Void, ApiCall>() {
        override fun onPreExecute() {
            super.onPreExecute()

            val fragment = fragmentRef.get()
            if(fragment != null) {
                val activity = fragment.activity as MainBaseActivity
                activity.showProgressDialog(fragment.getString(R.string.downloading_trakt_tv_settings_progress_message))
            }
        }

        override fun doInBackground(vararg params: Void?): ApiCall {
            val downloadTraktSettingsApiCall = ApiCall(ApiEndpoint.GetTraktSettings)
            downloadTraktSettingsApiCall.execute()

            return downloadTraktSettingsApiCall
        }

        override fun onPostExecute(downloadTraktSettingsApiCall : ApiCall) {
            super.onPostExecute(downloadTraktSettingsApiCall)

            val fragment = fragmentRef.get()

            if(fragment != null) {
                val activity = fragment.activity as MainBaseActivity
                activity.dismissProgressDialog()

                val traktTvIntegrationFragment = fragment as TraktTvIntegrationFragment
                if(downloadTraktSettingsApiCall.isSuccessful()){
                    // Unchecked cast: the GetTraktSettings parser must be a
                    // GenericApiResponseParser that yields a string map.
                    val settings = (downloadTraktSettingsApiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result

                    if(settings != null){
                        traktTvIntegrationFragment.traktSettings.clear()
                        for (entry in settings.entries) {
                            traktTvIntegrationFragment.traktSettings[entry.key] = entry.value
                        }
                    }

                    // Redraws the panels and, when connected, the checkboxes from the new map.
                    traktTvIntegrationFragment.updateConnectionState()
                }
                else{
                    // On a failed download, traktSettings and the checkboxes keep their earlier
                    // values.
                    traktTvIntegrationFragment.showDownloadSettingsFailedDialog()
                }
            }
        }
    }

    /**
     * Clears the connected flag only after a successful server call, and that update does not
     * depend on the fragment still being alive.
     */
    class DisconnectTraktTask (private val fragmentRef : WeakReference<Fragment>) : AsyncTask<Void, Void, ApiCall>() {
        override fun onPreExecute() {
            super.onPreExecute()

            val fragment = fragmentRef.get()
            if(fragment != null) {
                val activity = fragment.activity as MainBaseActivity
                activity.showProgressDialog(fragment.getString(R.string.disconnecting_from_trakt_tv_progress_message))
            }
        }

        override fun doInBackground(vararg params: Void?): ApiCall {
            val disconnectTraktApiCall = ApiCall(ApiEndpoint.DisconnectTrakt)
            disconnectTraktApiCall.execute()

            return disconnectTraktApiCall
        }

        override fun onPostExecute(disconnectTraktApiCall : ApiCall) {
            super.onPostExecute(disconnectTraktApiCall)

            if(disconnectTraktApiCall.isSuccessful()){
                // Written before the fragment check, so a successful disconnect is stored even if
                // the screen has been destroyed. onSharedPreferenceChanged ignores this key, so no
                // upload follows.
                AppSettings.session.preferences?.edit()
                    ?.putBoolean(SettingKey.TraktConnected.name, false)
                    ?.commit()
            }

            val fragment = fragmentRef.get()

            if(fragment != null) {
                val activity = fragment.activity as MainBaseActivity
                activity.dismissProgressDialog()

                val traktTvIntegrationFragment = fragment as TraktTvIntegrationFragment
                if(disconnectTraktApiCall.isSuccessful()){
                    // Swaps in the disconnected panel with its connect button.
                    traktTvIntegrationFragment.updateConnectionState()
                }
                else{
                    traktTvIntegrationFragment.showDisconnectFailedDialog()
                }
            }
        }
    }

    companion object {
    }
}
