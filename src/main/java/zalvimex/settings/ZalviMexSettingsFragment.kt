/*
 * Loads the online collection settings in a background task, shows them in preference widgets, and
 * uploads the edited values when the Save menu item is tapped. onCreatePreferences binds the
 * widgets and starts the load. onLoadFinished moves to the UI thread, where onSettingsLoaded fills
 * the widgets through applySettings and reveals Save. Tapping Save runs startSaveTask, which
 * builds a CollectionSettings from the current widget state and starts the upload;
 * onUploadFinished reports the result. The password text lives only in the password field: it is
 * set from the loaded settings, from a bundle handed back by the create-password screen on resume,
 * or cleared when its checkbox is unticked.
 */
package zalvimex.settings

import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.collection3.LoadCollectionSettingsTask
import app.collection3.UploadCollectionSettingsTask
import app.settings.SettingsBaseFragment
import app.ui.NavigationHelper
import app.util.HelpUrls
import api.response.CollectionSettings

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary

import java.lang.ref.WeakReference

/**
 * Acts as the listener for both background tasks; each task is given this fragment through a
 * WeakReference and reports start and finish through the callbacks below.
 */
class ZalviMexSettingsFragment : SettingsBaseFragment(), SharedPreferences.OnSharedPreferenceChangeListener, LoadCollectionSettingsTask.LoadListener, UploadCollectionSettingsTask.UploadListener {

    /**
     * Non-null only while a load is running; it blocks a second load and keeps Save hidden in
     * onPrepareOptionsMenu.
     */
    private var loadTask: LoadCollectionSettingsTask? = null
    /**
     * Non-null only while an upload is running, so repeated Save taps start just one upload.
     */
    private var saveTask: UploadCollectionSettingsTask? = null

    private var enablePreference: CheckBoxPreferenceWithSummary? = null

    private var passwordPreference: CheckBoxPreferenceWithSummary? = null

    private var sortByPreference: ListPreference? = null
    private var sortDirectionPreference: ListPreference? = null

    private var tvSeriesEpisodesPreference: ListPreference? = null
    private var tvSeriesOnDiscPreference: ListPreference? = null
    private var showCategoriesPreference: CheckBoxPreferenceWithSummary? = null

    private var showGroupsPreference: MultiSelectListPreference? = null

    private var optionsMenu: Menu? = null

    /**
     * Set true only after a load that ended with no error; until then Save stays hidden.
     */
    private var settingsLoaded = false

    /**
     * The password sent on save; it can become null when taken from the loaded settings or the
     * pending bundle.
     */
    private var password: String? = ""

    override fun getTitleResId(): Int = R.string.settings_online_collection

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.ONLINE_COLLECTION_SETTINGS

    /**
     * Shows the wait dialog that onSettingsLoaded closes with dismissProgressDialog.
     */
    override fun onLoadStarted() {
        (activity as? MainBaseActivity)?.showWaitDialog()
    }

    override fun onUploadStarted() {
        (activity as? MainBaseActivity)?.showWaitDialog()
    }

    override fun onLoadFinished(collectionSettings: CollectionSettings?, error: String?) {
        // Cleared before posting, so a later onPrepareOptionsMenu no longer treats the load as
        // running.
        loadTask = null
        // Posted to the UI thread because onSettingsLoaded touches widgets; if the fragment has no
        // activity at this point, the result is dropped.
        activity?.runOnUiThread { onSettingsLoaded(this, error, collectionSettings) }
    }

    override fun onUploadFinished(error: String?) {
        saveTask = null
        activity?.runOnUiThread { showUpdateResult(this, error) }
    }

    /**
     * Order matters: the XML must be inflated before initPreferences looks its keys up, and the
     * fields must be bound before a load result reaches applySettings.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.online_collection)
        initPreferences()

        // Guards against starting a second load when preferences are created again while one is
        // still running.
        if (loadTask == null) {
            loadTask = LoadCollectionSettingsTask(WeakReference<LoadCollectionSettingsTask.LoadListener?>(this))
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Places the standard preference list inside the settings layout by inflating it against the
     * container and adding it there by hand.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.settings, container, false)

        val content = root.findViewById<ViewGroup>(R.id.preferences_list_container)

        val preferencesView = super.onCreateView(inflater, content, savedInstanceState)

        content.addView(preferencesView)

        return root
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume, so the listener is attached only while the
        // fragment is resumed.
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Rebuilds the menu on each call: it is cleared, then Save is added. The menu is kept in
     * optionsMenu so onSettingsLoaded can show Save later.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        optionsMenu = menu
        optionsMenu?.clear()

        optionsMenu
                ?.add(0, R.id.action_bar_btn_done, 0, getString(R.string.save))
                ?.setOnMenuItemClickListener { onSaveMenuClicked(this, it) }
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Save stays hidden until a load succeeds, so an upload cannot be built from widgets that
        // applySettings has not filled.
        if (loadTask != null || !settingsLoaded) {
            optionsMenu?.findItem(R.id.action_bar_btn_done)?.isVisible = false
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
        // Picks up a password handed back through the activity's pending bundle when this fragment
        // resumes.
        updatePasswordPreference()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

    private fun updatePasswordPreference() {
        val mainBaseActivity = activity as? MainBaseActivity

        // Acts only when the activity reports a pending CREATE_PASSWORD screen; otherwise the
        // password and checkbox are left untouched.
        if (mainBaseActivity != null && mainBaseActivity.hasPendingFragment(NavigationHelper.Screen.CREATE_PASSWORD)) {
            val pendingBundle = mainBaseActivity.takePendingBundle()

            if (pendingBundle != null) {
                if (pendingBundle.containsKey("password")) {
                    // If the bundle lacks the key, the earlier password is kept and only the
                    // emptiness check below applies.
                    password = pendingBundle.getString("password")
                }

                // With no password held, setChecked(false) is applied so the preference does not claim a
                // password that is not there.
                if (TextUtils.isEmpty(password)) {
                    passwordPreference!!.setChecked(false)
                }
            }
        }
    }

    /**
     * Shows or hides the "ZalviMexSettings" category and enables or disables each dependent
     * preference to match. The enable checkbox itself is not changed, so it stays usable while the
     * other preferences are off.
     */
    private fun setOnlineCollectionEnabled(enabled: Boolean) {
        val onlineCollectionCategory = findPreference<Preference>("ZalviMexSettings") as PreferenceCategory?
        onlineCollectionCategory?.setVisible(enabled)

        passwordPreference!!.setEnabled(enabled)

        sortByPreference!!.setEnabled(enabled)
        sortDirectionPreference!!.setEnabled(enabled)
        showGroupsPreference!!.setEnabled(enabled)
        showCategoriesPreference!!.setEnabled(enabled)

        tvSeriesEpisodesPreference!!.setEnabled(enabled)
        tvSeriesOnDiscPreference!!.setEnabled(enabled)
    }

    /**
     * Chooses one of three summaries. No selection gives "do not show". A selection matching the
     * count of selectable groups gives "all groups". Any other count is shown as a fraction.
     */
    private fun updateShowGroupsSummary() {
        val selectedValues = showGroupsPreference!!.values

        if (selectedValues.isEmpty()) {
            showGroupsPreference!!.setSummary(requireActivity().getString(R.string.do_not_show))
        } else if (selectedValues.size == MovieGroup.values().size - 3) {
            // UNDEFINED, DUMMY_ALL and DUMMY_OWNED_RENTAL_DIGITAL are never offered as choices
            showGroupsPreference!!.setSummary(requireActivity().getString(R.string.all_groups))
        } else {
            // For example, 2 selected with 8 selectable labels formats number_of_number with 2 and
            // 8.
            showGroupsPreference!!.setSummary(String.format(requireActivity().getString(R.string.number_of_number), selectedValues.size, MovieGroup.getSelectableLabels().size))
        }
    }

    private fun startSaveTask() {
        val settings = CollectionSettings()
        settings.enabled = enablePreference!!.getStoredValue()
        settings.password = password
        // Index 0 maps to "intCollectionNumber". Any other index maps to "nvcTitle", including -1
        // when the current value is not among the entry values.
        settings.sortBy = if (sortByPreference!!.findIndexOfValue(sortByPreference!!.getValue()) == 0) "intCollectionNumber" else "nvcTitle"
        settings.showCategories = showCategoriesPreference!!.getStoredValue()
        // Index 0 sends "DisplayAllEpisodes"; anything else sends "DisplayEpisodesInCollection".
        settings.episodesDisplay = if (tvSeriesEpisodesPreference!!.findIndexOfValue(tvSeriesEpisodesPreference!!.getValue()) == 0) "DisplayAllEpisodes" else "DisplayEpisodesInCollection"
        // Index 0 sends "DisplayDiscTitles"; anything else sends "DisplayTVSeries".
        settings.onDiscDisplay = if (tvSeriesOnDiscPreference!!.findIndexOfValue(tvSeriesOnDiscPreference!!.getValue()) == 0) "DisplayDiscTitles" else "DisplayTVSeries"

        val selectedValuesSet = showGroupsPreference!!.values
        // True when at least one group is ticked.
        settings.showGroups = !selectedValuesSet.isEmpty()

        // Every selectable group gets an entry, so unticked groups are sent explicitly as false
        // rather than left out.
        for (group in MovieGroup.values()) {
            if (group != MovieGroup.UNDEFINED && group != MovieGroup.DUMMY_ALL && group != MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
                settings.groups[group.label] = selectedValuesSet.contains(group.label)
            }
        }

        // When an upload is already running, the settings built above are discarded and no second
        // task starts.
        if (saveTask == null) {
            saveTask = UploadCollectionSettingsTask(settings, WeakReference<UploadCollectionSettingsTask.UploadListener?>(this))
            saveTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Maps the server's strings onto list indexes using exact, case-sensitive comparisons. Any
     * value that does not match, including null, falls to the other index.
     */
    private fun applySettings(collectionSettings: CollectionSettings) {
        // A missing enabled flag is treated as false, which also hides the dependent preferences.
        enablePreference!!.persistChecked(collectionSettings.enabled ?: false)
        setOnlineCollectionEnabled(collectionSettings.enabled ?: false)

        password = collectionSettings.password
        // The checkbox is ticked only when a non-empty password came back.
        passwordPreference!!.setChecked(!TextUtils.isEmpty(collectionSettings.password))

        if ("nvcTitle" == collectionSettings.sortBy) {
            sortByPreference!!.setValueIndex(1)
        } else {
            sortByPreference!!.setValueIndex(0)
        }

        // Shows the value string stored under the same key, or an empty string when nothing is
        // stored.
        sortByPreference!!.setSummary(preferenceManager.sharedPreferences!!.getString("SortBySetting", ""))

        // "DESC" selects index 1; anything else, null included, selects index 0.
        if ("DESC" == collectionSettings.sortDirection) {
            sortDirectionPreference!!.setValueIndex(1)
        } else {
            sortDirectionPreference!!.setValueIndex(0)
        }

        sortDirectionPreference!!.setSummary(preferenceManager.sharedPreferences!!.getString("SortDirectionSetting", ""))

        val selectedGroups = HashSet<String>()

        // Keeps only groups that are both selectable and mapped to true; unknown labels from the
        // server are dropped.
        for ((key, value) in collectionSettings.groups) {
            if (MovieGroup.getSelectableLabels().contains(key) && value) {
                selectedGroups.add(key)
            }
        }

        showGroupsPreference!!.setValues(selectedGroups)

        // Refreshes the summary because the values were set in code.
        updateShowGroupsSummary()

        showCategoriesPreference!!.persistChecked(collectionSettings.showCategories ?: false)

        // Matches only the lowercase literal; any other string, or null, selects index 1.
        if ("displayallepisodes" == collectionSettings.episodesDisplay) {
            tvSeriesEpisodesPreference!!.setValueIndex(0)
        } else {
            tvSeriesEpisodesPreference!!.setValueIndex(1)
        }

        // The label comes from the position of the raw value within the values array, read against
        // the parallel labels array.
        tvSeriesEpisodesPreference!!.setSummary(episodesLabel(collectionSettings.episodesDisplay))

        // Matches only the lowercase literal; any other string, or null, selects index 1.
        if ("displaydisctitles" == collectionSettings.onDiscDisplay) {
            tvSeriesOnDiscPreference!!.setValueIndex(0)
        } else {
            tvSeriesOnDiscPreference!!.setValueIndex(1)
        }

        tvSeriesOnDiscPreference!!.setSummary(onDiscLabel(collectionSettings.onDiscDisplay))
    }

    /**
     * Binds each field by key. The casts must agree with the preference types declared in the XML.
     */
    private fun initPreferences() {
        sortByPreference = findPreference<Preference>("SortBySetting") as ListPreference?
        sortDirectionPreference = findPreference<Preference>("SortDirectionSetting") as ListPreference?

        showCategoriesPreference = findPreference<Preference>("ZalviMexShowCategoriesSetting") as CheckBoxPreferenceWithSummary?

        tvSeriesEpisodesPreference = findPreference<Preference>("ZalviMexTvSeriesEpisodesSetting") as ListPreference?
        tvSeriesOnDiscPreference = findPreference<Preference>("ZalviMexTvSeriesOnDiscSetting") as ListPreference?

        val displayNames = ArrayList<String>()
        // Builds parallel lists, so entry i displays the name of value i. The same three groups
        // are left out as in startSaveTask.
        val values = ArrayList<String>()
        for (group in MovieGroup.values()) {
            if (group != MovieGroup.UNDEFINED && group != MovieGroup.DUMMY_ALL && group != MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
                values.add(group.label)
                displayNames.add(GroupConfigManager.getDisplayName(context, group))
            }
        }

        showGroupsPreference = findPreference<Preference>("ShowGroupsSetting") as MultiSelectListPreference?
        showGroupsPreference!!.setEntryValues(values.toTypedArray())
        showGroupsPreference!!.setEntries(displayNames.toTypedArray())

        val onlineCollectionURI = HelpUrls.instance.getPersonalCollectionUrl()

        val urlPreference = findPreference<Preference>("URLSetting")
        urlPreference!!.setSummary(onlineCollectionURI)
        // The same URL is shown as the summary and opened when the preference is tapped.
        urlPreference.setOnPreferenceClickListener { preference -> openOnlineCollectionUrl(this@ZalviMexSettingsFragment, onlineCollectionURI, preference) }

        enablePreference = findPreference<Preference>("EnableSetting") as CheckBoxPreferenceWithSummary?
        enablePreference?.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
            override fun onStateChangeRequested(pendingState: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
                // Shows or hides the dependent preferences as soon as the box is toggled, before
                // anything is saved.
                setOnlineCollectionEnabled(pendingState)
                return CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
            }
        })

        passwordPreference = findPreference<Preference>("PasswordSetting") as CheckBoxPreferenceWithSummary?
        passwordPreference?.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
            override fun onStateChangeRequested(pendingState: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
                // Ticking opens the create-password screen, and the password arrives later through
                // updatePasswordPreference. Unticking clears it, so a save sends an empty
                // password. The change is allowed either way, so the box shows ticked before any
                // password exists.
                if (pendingState) {
                    (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.CREATE_PASSWORD, null)
                } else {
                    password = ""
                }

                return CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
            }
        })
    }

    /**
     * Looks up a display label by finding the value's position in the values array.
     */
    private fun episodesLabel(value: String?): String {
        return requireActivity().resources.getStringArray(R.array.settings_online_collection_tv_series_episodes)[requireActivity().resources.getStringArray(R.array.settings_online_collection_tv_series_episodes_values).indexOf(value)]
    }

    private fun onDiscLabel(value: String?): String {
        return requireActivity().resources.getStringArray(R.array.settings_online_collection_tv_series_on_disc)[requireActivity().resources.getStringArray(R.array.settings_online_collection_tv_series_on_disc_values).indexOf(value)]
    }

    /**
     * These helpers take the fragment explicitly and read its state through that reference.
     */
    companion object {

        private fun onSettingsLoaded(fragment: ZalviMexSettingsFragment, error: String?, collectionSettings: CollectionSettings?) {
            // Returns early when the fragment reports itself inactive, so no widgets or dialogs
            // are touched.
            if (fragment.isInactive) return

            (fragment.activity as? MainBaseActivity)?.dismissProgressDialog()

            // A null or empty error counts as success, and the settings are then assumed non-null.
            if (TextUtils.isEmpty(error)) {
                fragment.settingsLoaded = true
                // Reveals the Save item that onPrepareOptionsMenu hid.
                fragment.optionsMenu?.findItem(R.id.action_bar_btn_done)?.isVisible = true
                fragment.applySettings(collectionSettings!!)
            } else {
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(error!!)
            }
        }

        private fun openOnlineCollectionUrl(fragment: ZalviMexSettingsFragment, onlineCollectionURI: String, preference: Preference): Boolean {
            // Opens the URL with an ACTION_VIEW intent. Returning true marks the click as handled.
            fragment.activity?.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(onlineCollectionURI)))
            return true
        }

        private fun showUpdateResult(fragment: ZalviMexSettingsFragment, error: String?) {
            // Uses the same inactive guard as onSettingsLoaded before touching the dialog or
            // showing a toast.
            if (fragment.isInactive) return

            (fragment.activity as? MainBaseActivity)?.dismissProgressDialog()

            if (TextUtils.isEmpty(error)) {
                Toast.makeText(fragment.activity, fragment.getString(R.string.settings_updated_successfully), Toast.LENGTH_SHORT).show()
            } else {
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(error!!)
            }
        }

        /**
         * Returns true so the menu click counts as consumed.
         */
        private fun onSaveMenuClicked(fragment: ZalviMexSettingsFragment, item: MenuItem): Boolean {
            fragment.startSaveTask()
            return true
        }
    }
}
