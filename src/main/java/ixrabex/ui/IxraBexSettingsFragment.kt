/*
 * Hosts the box-set settings screen, binding four checkbox preferences to AppSettings values and
 * pushing every change to the server through SyncManager.startServerTask. When that call returns
 * false, it stamps a changed-date preference instead. While a settings upload runs,
 * onServerTaskStarted disables the checkboxes and onServerTaskResult re-enables and refreshes
 * them. Box-set maintenance runs as a chain: a dialog answer or the import preference leads to a
 * SyncManager.startSync request whose itemId carries a BoxSetCommand name, and onSyncFinished maps
 * that name to one of three background tasks. Those tasks report progress and errors back through
 * the listener methods, which drive one shared ProgressDialog.
 */
package ixrabex.ui

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import app.api.SyncManager
import app.database.ItemDatabase
import app.database.ListState
import app.movies.Disc2
import app.settings.SettingsBaseFragment
import app.sync.SettingsSyncTask
import app.ui.NavigationHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.SettingKey
import task.collections.BoxSetTitlesTask
import task.collections.ClearCollectionNumbersTask
import task.collections.RenumberCollectionsTask

/**
 * Registered with SyncManager only between onResume and onPause; the three task-listener roles are
 * handed to the tasks as WeakReferences in onSyncFinished.
 */
class IxraBexSettingsFragment : SettingsBaseFragment(),
                                SyncManager.SyncListener,
                                BoxSetTitlesTask.BoxSetTitlesListener,
                                ClearCollectionNumbersTask.ClearCollectionNumbersListener,
                                RenumberCollectionsTask.RenumberListener {

    /**
     * These four stay null until initPreferences looks them up, and every use goes through ?. so a
     * key missing from the preference XML is skipped.
     */
    private var displayBoxSetsPref: CheckBoxPreferenceWithSummary? = null
    private var nestDiscTitlePref: CheckBoxPreferenceWithSummary? = null
    private var assignNumbersPref: CheckBoxPreferenceWithSummary? = null
    private var checkOnStartupPref: CheckBoxPreferenceWithSummary? = null
    /**
     * Shared by all three tasks: showProgress creates it lazily, and every completion path
     * dismisses and nulls it so the next task gets a fresh dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Set when the nest preference changes and consumed once in onServerTaskResult to re-run
     * updateDisplayBoxSetsPref after the upload.
     */
    private var pendingRefresh = false
    /** The box-set command of a Yes answer, started once its settings upload has ended (SyncManager runs one task at a time). */
    private var pendingCommand: BoxSetCommand? = null
    
    // Tasks for box sets operations
    private var checkBoxSetsTask: BoxSetTitlesTask? = null
    /**
     * Each task field is set when onSyncFinished launches the task and cleared by that task's
     * callback; while it is non-null, a second request for the same command is ignored.
     */
    private var resetNumbersTask: ClearCollectionNumbersTask? = null
    private var assignNumbersTask: RenumberCollectionsTask? = null
    
    // Commands passed as the item id of a sync request
    private enum class BoxSetCommand {
        /**
         * Names travel as strings in SyncRequest.itemId and onSyncFinished compares them with
         * .name, so both the sending and matching sides use the constant's current name.
         */
        CHECK_BOX_SETS,
        RESET_BOX_SETS_CHILDREN_COL_NUM,
        ASSIGN_BOX_SETS_CHILDREN_COL_NUM
    }
    
    /**
     * Only the first call after the dialog is null sets the title and shows the dialog; later
     * calls just move the bar. For example, showProgress("A", 1, 10) then showProgress("B", 2, 10)
     * leaves title "A" with the bar at 2 of 10.
     */
    private fun showProgress(text: String, progress: Int, maxProgress: Int) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setTitle(text)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog?.isIndeterminate = false
            progressDialog?.show()
        }
        progressDialog?.max = maxProgress
        progressDialog?.progress = progress
    }
    
    /**
     * Nesting forces the display preference: when nesting is on, the checkbox is locked checked
     * and AppSettings is written true, so turning nesting off later leaves display on but
     * editable.
     */
    private fun updateDisplayBoxSetsPref() {
        if (AppSettings.isNestDiscTitleBoxSets()) {
            displayBoxSetsPref?.isEnabled = false
            displayBoxSetsPref?.setChecked(true)
            AppSettings.setDisplayBoxSets(true)
        } else {
            displayBoxSetsPref?.isEnabled = true
            displayBoxSetsPref?.setChecked(AppSettings.isDisplayBoxSets())
        }
    }
    
    /**
     * Binds each checkbox to its AppSettings value and listener; it must run after
     * addPreferencesFromResource, since findPreference finds nothing before the XML is loaded.
     */
    private fun initPreferences() {
        // NestDiscTitleIxraBex
        nestDiscTitlePref = findPreference(BoxSetsPreferenceKey.NestDiscTitleIxraBex.name)
        nestDiscTitlePref?.setChecked(AppSettings.isNestDiscTitleBoxSets())
        nestDiscTitlePref?.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
            override fun onStateChangeRequested(checked: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
                // Recorded because the settings are still being uploaded, so the display
                // preference is recalculated again once onServerTaskResult arrives.
                pendingRefresh = true
                // Registers the regular, movie-collection and list kinds with ItemDatabase before
                // the upload; DisplayBoxSetsChangeListener registers the same three.
                with(ItemDatabase) {
                    addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
                    addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
                    addCollectionKind(ListState.CollectionKind.LISTS)
                }
                
                // Update DisplayBoxSets pref immediately
                updateDisplayBoxSetsPref()
                
                // If the server task starts, WAIT_CHANGE is returned; otherwise the current time
                // is stored under the cross-platform settings changed-date key and ALLOW_CHANGE is
                // returned.
                return if (SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                    CheckBoxPreferenceWithSummary.ChangePolicy.WAIT_CHANGE
                else {
                    AppSettings.getPreferences()?.edit()
                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)
                        ?.commit()
                    CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
                }
            }
        })
        
        // DisplayBoxSetContainer
        displayBoxSetsPref = findPreference(BoxSetsPreferenceKey.DisplayBoxSetContainer.name)
        displayBoxSetsPref?.setChecked(AppSettings.isDisplayBoxSets())
        displayBoxSetsPref?.setStateListener(DisplayBoxSetsChangeListener())
        
        // CheckIxraBexOnAppStartup
        checkOnStartupPref = findPreference(BoxSetsPreferenceKey.CheckIxraBexOnAppStartup.name)
        checkOnStartupPref?.setChecked(AppSettings.isCheckBoxSetsOnStartup())
        checkOnStartupPref?.setStateListener(CheckOnStartupChangeListener())
        
        // AssignCollectionNumberToIxraBexChildrenWhenAdding
        assignNumbersPref = findPreference(
            BoxSetsPreferenceKey.AssignCollectionNumberToIxraBexChildrenWhenAdding.name)
        assignNumbersPref?.setChecked(AppSettings.isAssignCollectionNumbers())
        assignNumbersPref?.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
            override fun onStateChangeRequested(checked: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
                // Both branches ask only when the database holds items the change would affect;
                // otherwise the new value is persisted at once. The dialog is not cancelable, so
                // one of its three buttons always runs.
                if (checked) {
                    if (ItemDatabase.hasItemsWithoutCollection()) {
                        AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.settings_ixrabex))
                            .setMessage(getString(R.string.dialog_message_some_box_sets_childs_not_have_col_nums_ask_assign))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                assignNumbersPref?.persistChecked(true)
                                assignNumbersPref?.refreshState()
                                // Set before startServerTask so onServerTaskResult can pick it up;
                                // it is consumed only there, where a sync request carrying its
                                // name is started.
                                pendingCommand = BoxSetCommand.ASSIGN_BOX_SETS_CHILDREN_COL_NUM
                                if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                                    AppSettings.getPreferences()?.edit()
                                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                            Date().time)?.commit()
                            }
                            .setNegativeButton(getString(R.string.no)) { _, _ ->
                                assignNumbersPref?.persistChecked(true)
                                assignNumbersPref?.refreshState()
                                if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                                    AppSettings.getPreferences()?.edit()
                                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                            Date().time)?.commit()
                            }
                            .setNeutralButton(getString(R.string.cancel)) { _, _ ->
                                assignNumbersPref?.persistChecked(false)
                                // Cancel restores the previous value: the request was to check, so
                                // false is persisted again.
                                assignNumbersPref?.refreshState()
                                if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                                    AppSettings.getPreferences()?.edit()
                                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                            Date().time)?.commit()
                            }
                            .create()
                            .show()
                    } else {
                        assignNumbersPref?.persistChecked(true)
                        assignNumbersPref?.refreshState()
                        if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                            AppSettings.getPreferences()?.edit()
                                ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                    Date().time)?.commit()
                    }
                } else {
                    // Turning numbering off asks about resetting only when collected discs exist;
                    // Yes queues RESET_BOX_SETS_CHILDREN_COL_NUM, while No keeps the existing
                    // numbers.
                    if (ItemDatabase.hasCollectedDiscs()) {
                        AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.settings_ixrabex))
                            .setMessage(getString(R.string.dialog_message_some_box_sets_childs_have_col_nums_ask_reset))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                assignNumbersPref?.persistChecked(false)
                                assignNumbersPref?.refreshState()
                                pendingCommand = BoxSetCommand.RESET_BOX_SETS_CHILDREN_COL_NUM
                                if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                                    AppSettings.getPreferences()?.edit()
                                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                            Date().time)?.commit()
                            }
                            .setNegativeButton(getString(R.string.no)) { _, _ ->
                                assignNumbersPref?.persistChecked(false)
                                assignNumbersPref?.refreshState()
                                if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                                    AppSettings.getPreferences()?.edit()
                                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                            Date().time)?.commit()
                            }
                            .setNeutralButton(getString(R.string.cancel)) { _, _ ->
                                assignNumbersPref?.persistChecked(true)
                                // Cancel restores the previous value: the request was to uncheck,
                                // so true is persisted again.
                                assignNumbersPref?.refreshState()
                                if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                                    AppSettings.getPreferences()?.edit()
                                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                            Date().time)?.commit()
                            }
                            .create()
                            .show()
                    } else {
                        assignNumbersPref?.persistChecked(false)
                        assignNumbersPref?.refreshState()
                        if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                            AppSettings.getPreferences()?.edit()
                                ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                                    Date().time)?.commit()
                    }
                }
                // Returned on every path, including the dialog ones, because the value is
                // persisted by this listener or by the dialog buttons and shown through
                // refreshState.
                return CheckBoxPreferenceWithSummary.ChangePolicy.WAIT_CHANGE
            }
        })
        
        // Called after both the nest and display checkboxes are bound, so the display checkbox
        // starts locked when nesting is already on.
        updateDisplayBoxSetsPref()
        
        // ImportIxraBexSetting
        findPreference<Preference>("ImportIxraBexSetting")?.let {
            it.isVisible = true
            // The click does not start BoxSetTitlesTask directly; it starts a sync whose itemId
            // onSyncFinished later matches to CHECK_BOX_SETS. Returning true marks the click as
            // handled.
            it.setOnPreferenceClickListener {
                SyncManager.startSync(SyncManager.SyncRequest(
                SyncManager.SyncTrigger.CHANGING_COLLECTION).apply {
                    itemId = BoxSetCommand.CHECK_BOX_SETS.name
                })
                true
            }
        }
    }
    
    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.BOX_SETS_SETTINGS
    }
    
    override fun getTitleResId(): Int {
        return R.string.settings_ixrabex
    }
    
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Together with onPrepareOptionsMenu clearing the menu, this leaves the screen with no
        // menu items.
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.box_sets_settings)
        initPreferences()
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
        // Wraps the base class's preference list inside the settings layout;
        // preferences_list_container must be a ViewGroup, or the cast throws.
        val view = inflater.inflate(R.layout.settings, container, false)
        val preferencesContainer = view.findViewById<View>(R.id.preferences_list_container) as ViewGroup
        val preferencesView = super.onCreateView(inflater, preferencesContainer, savedInstanceState)
        preferencesContainer.addView(preferencesView)
        return view
    }
    
    /**
     * Removing the listener here pairs with addListener in onResume, so callbacks stop while
     * paused; the dialog is nulled so showProgress builds a new one later.
     */
    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
        progressDialog?.dismiss()
        progressDialog = null
    }
    
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }
    
    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
    }
    
    // SyncListener implementation
    override fun onServerTaskStarted(params: SettingsSyncTask.SyncParams) {
        super.onServerTaskStarted(params)
        // Checked before posting and again inside the posted block, because the fragment can
        // become inactive while the block waits for the UI thread.
        if (isInactive()) return
        activity?.runOnUiThread {
            if (isInactive()) return@runOnUiThread
            (activity as? MainBaseActivity)?.showToast(getString(R.string.synchronizing_preferences))
            // All four checkboxes stay locked until onServerTaskResult, so no second change can be
            // made during the upload.
            displayBoxSetsPref?.isEnabled = false
            nestDiscTitlePref?.isEnabled = false
            assignNumbersPref?.isEnabled = false
            checkOnStartupPref?.isEnabled = false
        }
    }
    
    override fun onServerTaskResult(result: SettingsSyncTask.SyncResult,
                                  params: SettingsSyncTask.SyncParams) {
        super.onServerTaskResult(result, params)
        if (isInactive()) return
        activity?.runOnUiThread {
            if (isInactive()) return@runOnUiThread
            (activity as? MainBaseActivity)?.cancelToast()
            displayBoxSetsPref?.isEnabled = true
            displayBoxSetsPref?.refreshState()
            nestDiscTitlePref?.isEnabled = true
            nestDiscTitlePref?.refreshState()
            assignNumbersPref?.isEnabled = true
            assignNumbersPref?.refreshState()
            checkOnStartupPref?.isEnabled = true
            checkOnStartupPref?.refreshState()
            // Run here as well because the nest setting read by updateDisplayBoxSetsPref is
            // refreshed only after the upload.
            if (pendingRefresh) {
                pendingRefresh = false
                updateDisplayBoxSetsPref()
            }
            // The command travels as the sync request's itemId, and onSyncFinished matches it by
            // name to start the task.
            pendingCommand?.let { command ->
                pendingCommand = null
                // pendingCommand is cleared just before this, so a later server result does not
                // start the same command twice.
                SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION).apply { itemId = command.name })
            }
        }
    }
    
    // BoxSetTitlesListener implementation
    override fun onBoxSetsLoaded(error: String?, boxSetItems: HashMap<String?, Disc2?>?,
                               missingBoxSetChildren: HashMap<String?, ArrayList<String?>>?) {
        // Runs on success and failure alike: the dialog and task field are cleared first so a new
        // check can start.
        progressDialog?.dismiss()
        progressDialog = null
        checkBoxSetsTask = null
        
        // TextUtils.isEmpty treats null and "" alike as success; the two maps are passed as
        // Serializable values under BoxSetArgument names to the import screen.
        if (TextUtils.isEmpty(error)) {
            val bundle = Bundle()
            bundle.putSerializable(IxraBexImportFragment.BoxSetArgument.BoxSetItems.name, boxSetItems)
            bundle.putSerializable(IxraBexImportFragment.BoxSetArgument.MissingIxraBexChildren.name,
                                  missingBoxSetChildren)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                NavigationHelper.Screen.BOX_SETS_IMPORT, bundle)
        } else {
            (activity as? MainBaseActivity)?.showErrorMessage(error)
        }
    }
    
    /**
     * Hops to the UI thread before touching the dialog; the title takes effect only if this call
     * creates the dialog.
     */
    override fun onBoxSetProgress(progress: Int, maxProgress: Int) {
        activity?.runOnUiThread {
            if (isInactive()) return@runOnUiThread
            val title = getString(R.string.collecting_box_sets_info)
            showProgress(title, progress, maxProgress)
        }
    }
    
    // ClearCollectionNumbersListener implementation
    override fun onResetProgress(progress: Int, maxProgress: Int) {
        // The title string is read on each call but applied only when this call creates the
        // dialog.
        val title = getString(R.string.resetting_collection_numbers)
        showProgress(title, progress, maxProgress)
    }
    
    /**
     * Clears the dialog and task field so the reset can be started again; an error message is
     * shown only when error is non-empty.
     */
    override fun onResetError(error: String?) {
        progressDialog?.dismiss()
        progressDialog = null
        resetNumbersTask = null
        if (!TextUtils.isEmpty(error))
            (activity as? MainBaseActivity)?.showErrorMessage(error)
    }
    
    // RenumberListener implementation
    override fun onRenumberProgress(progress: Int, maxProgress: Int) {
        val title = getString(R.string.assigning_collection_numbers)
        showProgress(title, progress, maxProgress)
    }
    
    /**
     * Same cleanup as onResetError, applied to the renumber task.
     */
    override fun onRenumberError(error: String?) {
        progressDialog?.dismiss()
        progressDialog = null
        assignNumbersTask = null
        if (!TextUtils.isEmpty(error))
            (activity as? MainBaseActivity)?.showErrorMessage(error)
    }
    
    // SyncManager.SyncListener implementation for SyncManager callbacks
    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        // Shows the activity's progress dialog, with empty text if the context is already gone;
        // onSyncFinished dismisses it.
        if (isInactive()) return
        activity?.runOnUiThread {
            if (isInactive()) return@runOnUiThread
            (activity as? MainBaseActivity)?.showProgressDialog(
                context?.getString(R.string.checking_sync_state) ?: "")
        }
    }
    
    // Starts the box sets task requested through the sync request's item id
    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        // Dismisses the dialog from onSyncRequested, then launches the task named by params.itemId
        // only when the result has no error text, is not cancelled and isComplete is false. An
        // unknown itemId launches nothing.
        if (isInactive()) return
        activity?.runOnUiThread {
            if (isInactive()) return@runOnUiThread
            (activity as? MainBaseActivity)?.let { mainActivity ->
                try {
                    mainActivity.dismissProgressDialog()
                    if (TextUtils.isEmpty(result.errorText) && !result.cancelled && !result.isComplete) {
                        when (params.itemId) {
                            // Each task gets a WeakReference to this fragment and runs on the
                            // shared thread pool, so different tasks can run at once while the
                            // null checks stop duplicates of the same one.
                            BoxSetCommand.CHECK_BOX_SETS.name -> if (checkBoxSetsTask == null) {
                                BoxSetTitlesTask(WeakReference(this)).also { checkBoxSetsTask = it }
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }
                            BoxSetCommand.ASSIGN_BOX_SETS_CHILDREN_COL_NUM.name -> if (assignNumbersTask == null) {
                                RenumberCollectionsTask(WeakReference(this)).also { assignNumbersTask = it }
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }
                            BoxSetCommand.RESET_BOX_SETS_CHILDREN_COL_NUM.name -> if (resetNumbersTask == null) {
                                ClearCollectionNumbersTask(WeakReference(this)).also { resetNumbersTask = it }
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from dismissing the dialog or launching a task is shown as an
                    // error message rather than propagating out of the posted block.
                    mainActivity.showErrorMessage(e.message)
                }
            }
        }
    }
    
    /**
     * Declared as a nested, not inner, class, so it holds no fragment reference and cannot touch
     * pendingRefresh or the checkbox fields. It follows the same start-or-stamp rule as the nest
     * listener, without the display refresh.
     */
    private class DisplayBoxSetsChangeListener :
        CheckBoxPreferenceWithSummary.StateChangeListener {
        override fun onStateChangeRequested(checked: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
            with(ItemDatabase) {
                addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
                addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
                addCollectionKind(ListState.CollectionKind.LISTS)
            }
            return if (SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                CheckBoxPreferenceWithSummary.ChangePolicy.WAIT_CHANGE
            else {
                AppSettings.getPreferences()?.edit()
                    ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)
                    ?.commit()
                CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
            }
        }
    }
    
    /**
     * Same start-or-stamp rule as DisplayBoxSetsChangeListener, without registering collection
     * kinds with ItemDatabase.
     */
    private class CheckOnStartupChangeListener :
        CheckBoxPreferenceWithSummary.StateChangeListener {
        override fun onStateChangeRequested(checked: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
            return if (SyncManager.startServerTask(SettingsSyncTask.SyncParams()))
                CheckBoxPreferenceWithSummary.ChangePolicy.WAIT_CHANGE
            else {
                AppSettings.getPreferences()?.edit()
                    ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)
                    ?.commit()
                CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
            }
        }
    }
}
