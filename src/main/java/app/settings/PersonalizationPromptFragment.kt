/*
 * Shows the screen that sets how personalization prompts behave, and links to per-type
 * configuration editors. onCreatePreferences loads the rows from XML. initPreferences then ties
 * three mode checkboxes to AppSettings, ties four link rows to the personal data editor, and
 * checks the row for the stored mode. The fragment listens to SyncManager from onCreatePreferences
 * until onDestroy. A sync start disables every row and a sync result enables them again; a result
 * that arrives while the screen is inactive is held in enableOnResume until onResume.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.sync.SettingsSyncTask
import app.movies.ItemType
import app.ui.NavigationHelper
import details.PersonalDataEditorFragment
import personalization.PersonalizationMode
import settings.AppSettings
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.ClickablePreference
import dk.alvelor.mymoviesforandroidcore.ui.settings.SelectableCheckBoxPreference
import dk.alvelor.mymovies4forandroidfree.R

class PersonalizationPromptFragment : SettingsBaseFragment(), SyncListener {
    /**
     * The three mode rows are null until initPreferences runs, and stay null if the XML has no row
     * with a matching key, in which case every safe call on them is skipped.
     */
    private var disabledPreference: SelectableCheckBoxPreference? = null
    private var enabledPreference: SelectableCheckBoxPreference? = null

    private var groupOnlyPreference: SelectableCheckBoxPreference? = null

    /**
     * The link rows have the same null handling as the mode rows.
     */
    private var discTitlesPreference: ClickablePreference? = null

    private var movieTitlesPreference: ClickablePreference? = null

    private var tvSeriesPreference: ClickablePreference? = null

    private var movieCollectionsPreference: ClickablePreference? = null

    // Set when a sync result arrives while the screen is inactive, so the rows are enabled again
    // on return.
    @Volatile
    private var enableOnResume = false

    /**
     * findPreference matches on these strings, so they have to equal the link row keys in
     * R.xml.prompt_for_personalization; the mode rows use PersonalizationMode labels as their keys
     * instead.
     */
    private val discTitlesKey = "PromptForPersonalizationDiscTitlesConfiguration"
    private val movieTitlesKey = "PromptForPersonalizationMovieTitlesConfiguration"
    private val tvSeriesKey = "PromptForPersonalizationTVSeriesConfiguration"
    private val movieCollectionsKey = "PromptForPersonalizationMovieCollectionsConfiguration"

    override fun getScreen(): NavigationHelper.Screen =
        NavigationHelper.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS

    override fun getTitleResId(): Int = R.string.prompt_for_personalization

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutId = R.layout.settings
        // The layout is inflated without attaching it to the parent; the returned root is what the
        // fragment shows.
        val rootView: View = inflater.inflate(layoutId, container, false)
        val preferencesListContainer =
            rootView.findViewById<ViewGroup>(R.id.preferences_list_container)

        // The base class builds the preference list with the inner container as its parent, and
        // that list is then added into the container, so it sits inside the settings layout rather
        // than replacing it.
        val preferencesListView =
            super.onCreateView(inflater, preferencesListContainer, savedInstanceState)
        preferencesListContainer.addView(preferencesListView)

        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Clearing after super removes every item put into the menu, so this screen shows none.
        // setHasOptionsMenu(true) in onCreatePreferences is what makes this method get called.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        // The listener stays registered until onDestroy, so a sync result that arrived while this
        // screen was in the background is applied here.
        if (enableOnResume) {
            // The flag is cleared before enabling, so a deferred result is applied once.
            enableOnResume = false
            enablePreferencesAfterSync()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Removing the listener before super stops sync callbacks from reaching a fragment that is
        // being destroyed.
        SyncManager.removeListener(this)
        super.onDestroy()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        // Order matters here: the rows must be loaded before initPreferences looks them up, and
        // the listener is registered last so a sync callback finds the fields already set.
        addPreferencesFromResource(R.xml.prompt_for_personalization)

        initPreferences()
        SyncManager.addListener(this)
    }

    private fun initPreferences() {
        disabledPreference =
            findPreference<SelectableCheckBoxPreference>(PersonalizationMode.DISABLED.label)
        disabledPreference?.setCheckedListener(object :
            SelectableCheckBoxPreference.CheckedChangeListener {
            // isChecked is not read. Tapping this row always checks it, clears the other two and
            // saves the mode, so the three rows act as one choice even when the checked row is
            // tapped again.
            override fun onCheckedChanged(isChecked: Boolean) {
                disabledPreference?.persistChecked(true)
                enabledPreference?.persistChecked(false)
                groupOnlyPreference?.persistChecked(false)

                AppSettings.personalizationMode = PersonalizationMode.DISABLED
                AppSettings.save()
            }
        })

        enabledPreference =
            findPreference<SelectableCheckBoxPreference>(PersonalizationMode.ENABLED.label)
        enabledPreference?.setCheckedListener(object :
            SelectableCheckBoxPreference.CheckedChangeListener {
            // Follows the same pattern as the disabled row, selecting ENABLED.
            override fun onCheckedChanged(isChecked: Boolean) {
                disabledPreference?.persistChecked(false)
                enabledPreference?.persistChecked(true)
                groupOnlyPreference?.persistChecked(false)

                AppSettings.personalizationMode = PersonalizationMode.ENABLED
                AppSettings.save()
            }
        })

        groupOnlyPreference =
            findPreference<SelectableCheckBoxPreference>(PersonalizationMode.GROUP_ONLY.label)
        groupOnlyPreference?.setCheckedListener(object :
            SelectableCheckBoxPreference.CheckedChangeListener {
            // Follows the same pattern, selecting GROUP_ONLY.
            override fun onCheckedChanged(isChecked: Boolean) {
                disabledPreference?.persistChecked(false)
                enabledPreference?.persistChecked(false)
                groupOnlyPreference?.persistChecked(true)

                AppSettings.personalizationMode = PersonalizationMode.GROUP_ONLY
                AppSettings.save()
            }
        })

        discTitlesPreference = findPreference<ClickablePreference>(discTitlesKey)
        discTitlesPreference?.setClickListener(object : ClickablePreference.ClickListener {
            override fun onClick() {
                // An ArrayList is passed because putSerializable needs a Serializable value. The
                // editor opens in CONFIGURING mode, limited to the single item type named in the
                // list.
                val args = Bundle()
                args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING)
                args.putSerializable(
                    "CollectionItemTypes",
                    arrayListOf(ItemType.DISC)
                )
                (activity as MainBaseActivity).openFragmentWithArgs(
                    NavigationHelper.Screen.PERSONAL_DATA_EDITOR,
                    args
                )
            }
        })

        // This link and the two after it repeat the disc row, each with its own item type.
        movieTitlesPreference = findPreference<ClickablePreference>(movieTitlesKey)
        movieTitlesPreference?.setClickListener(object : ClickablePreference.ClickListener {
            override fun onClick() {
                val args = Bundle()
                args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING)
                args.putSerializable(
                    "CollectionItemTypes",
                    arrayListOf(ItemType.MOVIE)
                )
                (activity as MainBaseActivity).openFragmentWithArgs(
                    NavigationHelper.Screen.PERSONAL_DATA_EDITOR,
                    args
                )
            }
        })

        tvSeriesPreference = findPreference<ClickablePreference>(tvSeriesKey)
        tvSeriesPreference?.setClickListener(object : ClickablePreference.ClickListener {
            override fun onClick() {
                val args = Bundle()
                args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING)
                args.putSerializable(
                    "CollectionItemTypes",
                    arrayListOf(ItemType.TV_SERIES)
                )
                (activity as? MainBaseActivity)?.openFragmentWithArgs(
                    NavigationHelper.Screen.PERSONAL_DATA_EDITOR,
                    args
                )
            }
        })

        movieCollectionsPreference = findPreference<ClickablePreference>(movieCollectionsKey)
        movieCollectionsPreference?.setClickListener(object : ClickablePreference.ClickListener {
            override fun onClick() {
                val args = Bundle()
                args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING)
                args.putSerializable(
                    "CollectionItemTypes",
                    arrayListOf(ItemType.MOVIE_COLLECTION)
                )
                (activity as MainBaseActivity).openFragmentWithArgs(
                    NavigationHelper.Screen.PERSONAL_DATA_EDITOR,
                    args
                )
            }
        })

        // Sets the check marks to match the stored mode. For any other mode no row is changed, and
        // each keeps the state it loaded with.
        when (AppSettings.personalizationMode) {
            PersonalizationMode.DISABLED -> {
                disabledPreference?.persistChecked(true)
                enabledPreference?.persistChecked(false)
                groupOnlyPreference?.persistChecked(false)
            }
            PersonalizationMode.ENABLED -> {
                disabledPreference?.persistChecked(false)
                enabledPreference?.persistChecked(true)
                groupOnlyPreference?.persistChecked(false)
            }
            PersonalizationMode.GROUP_ONLY -> {
                disabledPreference?.persistChecked(false)
                enabledPreference?.persistChecked(false)
                groupOnlyPreference?.persistChecked(true)
            }
            else -> {}
        }

    }

    // Preferences stay disabled while the settings are being synchronized.
    override fun onServerTaskStarted(params: SettingsSyncTask.SyncParams) {
        // If the screen is inactive, nothing is disabled and no flag is set, so a sync that starts
        // in the background leaves the rows enabled.
        super.onServerTaskStarted(params)
        if (isInactive) {
            return
        }

        // The work is posted to the UI thread, where preference state is changed; with no attached
        // activity, nothing is posted.
        activity?.runOnUiThread { disablePreferencesWhileSyncing() }
    }

    private fun disablePreferencesWhileSyncing() {
        // This is checked again because the screen can become inactive between posting and
        // running.
        if (isInactive) {
            return
        }
        (activity as? MainBaseActivity)?.let {
            // The toast is shown only when the host is a MainBaseActivity; the rows are disabled
            // either way.
            val toastMessage = getString(R.string.synchronizing_preferences)
            it.showToast(toastMessage)
        }


        // All seven rows are disabled, including the links, so neither the mode nor the editors
        // can be changed while settings sync.
        disabledPreference?.setEnabled(false)
        enabledPreference?.setEnabled(false)
        groupOnlyPreference?.setEnabled(false)
        discTitlesPreference?.setEnabled(false)
        movieTitlesPreference?.setEnabled(false)
        tvSeriesPreference?.setEnabled(false)
        movieCollectionsPreference?.setEnabled(false)
    }

    override fun onServerTaskResult(
        result: SettingsSyncTask.SyncResult,
        params: SettingsSyncTask.SyncParams,
    ) {
        super.onServerTaskResult(result, params)
        // A result that arrives while inactive is remembered instead of applied, and onResume
        // enables the rows later.
        if (isInactive) {
            enableOnResume = true
            return
        }
        activity?.runOnUiThread { enablePreferencesAfterSync() }
    }

    private fun enablePreferencesAfterSync() {
        // The same deferral applies if the screen went inactive after the post.
        if (isInactive) {
            enableOnResume = true
            return
        }
        (activity as? MainBaseActivity)?.cancelToast()

        // This re-enables each of the seven rows that disablePreferencesWhileSyncing turned off,
        // after the synchronizing toast is cancelled.
        disabledPreference?.setEnabled(true)
        enabledPreference?.setEnabled(true)
        groupOnlyPreference?.setEnabled(true)
        discTitlesPreference?.setEnabled(true)
        movieTitlesPreference?.setEnabled(true)
        tvSeriesPreference?.setEnabled(true)
        movieCollectionsPreference?.setEnabled(true)

    }
}
