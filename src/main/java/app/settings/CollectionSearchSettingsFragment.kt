/*
 * Shows the collection search settings screen and ties its full-collection checkbox to a server
 * settings sync. When the user toggles the checkbox, the nested listener records the regular
 * collection kind and tries to start a sync through SyncManager; if one starts, the change is held
 * back, and otherwise a change timestamp is saved and the change is allowed at once. Between
 * onResume and onPause the fragment is a SyncManager listener: while a sync runs the checkbox is
 * disabled behind a toast, and it is enabled again when the result arrives.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.database.ItemDatabase
import app.database.ListState.CollectionKind
import app.sync.SettingsSyncTask.SyncParams
import app.sync.SettingsSyncTask.SyncResult
import app.ui.NavigationHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary.ChangePolicy
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary.StateChangeListener
import dk.alvelor.mymovies4forandroidfree.R
import java.util.Date
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.SettingKey

class CollectionSearchSettingsFragment : SettingsBaseFragment(), SyncListener {
    private var fullCollectionPref: CheckBoxPreferenceWithSummary? = null

    /**
     * Decides whether a toggle of the full-collection checkbox takes effect now, in the same way
     * for either newValue. The regular collection kind is saved first, then a server sync is
     * tried. WAIT_CHANGE is returned when the sync starts; when it does not, the changed-date key
     * gets the current time in milliseconds and ALLOW_CHANGE applies the toggle at once.
     */
    class FullCollectionChangeListener : StateChangeListener {
        override fun onStateChangeRequested(newValue: Boolean): ChangePolicy {
            ItemDatabase.addSavedCollectionKind(CollectionKind.REGULAR_COLLECTION)
            if (SyncManager.startServerTask(SyncParams())) {
                return ChangePolicy.WAIT_CHANGE
            }
            AppSettings.preferences?.edit()?.putLong(
                SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name,
                Date().time
            )?.commit()
            return ChangePolicy.ALLOW_CHANGE
        }
    }

    override fun getTitleResId(): Int {
        return R.string.search
    }

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.COLLECTION_SEARCH_SETTINGS

    /**
     * Inflates the shared settings layout and puts the preference list built by the base class
     * inside its preferences_list_container, so the list appears within that layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.settings, container, false)
        val container2 = rootView.findViewById<ViewGroup>(R.id.preferences_list_container)
        val listV = super.onCreateView(inflater, container2, savedInstanceState)
        container2.addView(listV)
        return rootView
    }

    override fun onCreatePreferences(bundle: Bundle?, str: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.collection_search_settings)
        fullCollectionPref =
            findPreference(BoxSetsPreferenceKey.SearchFullCollection.name)
        fullCollectionPref?.setStateListener(FullCollectionChangeListener())
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        // A sync that ended while paused sent its result to no listener here.
        if (fullCollectionPref?.isEnabled == false && SyncManager.serverTask == null) enableSearchAfterSync()
    }

    override fun onServerTaskResult(result: SyncResult, params: SyncParams) {
        super.onServerTaskResult(result, params)
        // isInactive is checked here and again inside enableSearchAfterSync, because the fragment
        // can become inactive between posting the block and the block running.
        if (!isInactive) {
            activity?.runOnUiThread { enableSearchAfterSync() }
        }
    }

    override fun onServerTaskStarted(params: SyncParams) {
        super.onServerTaskStarted(params)
        if (!isInactive) {
            activity?.runOnUiThread { disableSearchDuringSync() }
        }
    }

    /**
     * Reverses disableSearchDuringSync: it dismisses that toast and enables the checkbox again
     * before refreshing it.
     */
    private fun enableSearchAfterSync() {
        if (isInactive) {
            return
        }
        (activity as? MainBaseActivity)?.cancelToast()
        fullCollectionPref?.isEnabled = true
        fullCollectionPref?.refreshState()
    }

    private fun disableSearchDuringSync() {
        if (isInactive) {
            return
        }
        (activity as? MainBaseActivity)?.showToast(getString(R.string.synchronizing_preferences))
        fullCollectionPref?.isEnabled = false
    }
}
