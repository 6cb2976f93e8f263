/*
 * Lets the user wipe their collection from a settings screen, with the clear action gated by a
 * confirmation checkbox. Checking the box enables the clear preference, and clicking it opens a
 * confirm dialog. Confirming unchecks the box, disables the action and starts a database update
 * through SyncManager. The fragment listens to SyncManager only between onResume and onPause, and
 * its callbacks move to the UI thread to show a progress dialog and then either an error or a
 * success dialog. Acknowledging success resets the item database and sets a flag in the bundle
 * returned by getResultBundle.
 */
package app.settings2

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.settings.SettingsBaseFragment
import app.ui.NavigationHelper
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.PreferenceWithSummary
import dk.alvelor.mymovies4forandroidfree.R

class ClearCollectionFragment : SettingsBaseFragment(), SyncManager.SyncListener {

    /**
     * Lives as long as the fragment and is returned as-is by getResultBundle, so the flag set
     * after a successful clear can be read from it.
     */
    private val resultArgs = Bundle()
    private var clearPreference: PreferenceWithSummary? = null
    private var confirmPreference: CheckBoxPreferenceWithSummary? = null

    private fun onClearPreferenceClick(
        fragment: ClearCollectionFragment,
        preference: Preference
    ): Boolean {
        fragment.confirmClear()
        return true
    }

    private fun onClearFinished(
        fragment: ClearCollectionFragment,
        result: SyncManager.ServerResult
    ) {
        // Results can arrive after the fragment has left the screen, so this returns early rather
        // than touch its activity.
        if (fragment.isInactive) {
            return
        }

        val mainActivity = fragment.activity as? MainBaseActivity
        mainActivity?.dismissProgressDialog()

        // A non-empty message counts as failure: the error is shown, and the success dialog and
        // database reset are skipped.
        if (!TextUtils.isEmpty(result.message)) {
            (fragment.activity as? MainBaseActivity)?.showErrorMessage(result.message)
            return
        }

        val dialog = AlertDialog.Builder(fragment.activity)
            .setTitle(R.string.clear_collection)
            .setMessage(R.string.collection_was_cleared_successfully)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                val itemDatabase = ItemDatabase.instance
                // The database is closed while the cache folders are cleared, then reopened with
                // ensureOpen before the three collection kinds are added back to it.
                itemDatabase.close()
                DataFolders.clearCache()
                itemDatabase.ensureOpen()
                itemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
                itemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
                itemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)
                fragment.resultArgs.putBoolean(ClearCollectionKey.ClearCollectionWasPerformed.name, true)
                val mainActivity = fragment.activity as? MainBaseActivity
                // The activity is notified only after the flag is in resultArgs, so that call
                // already sees the clear recorded.
                mainActivity?.onFragmentShown(fragment)
            }
            .create()
        dialog.show()
    }

    private fun showClearingProgress(fragment: ClearCollectionFragment) {
        if (fragment.isInactive) {
            return
        }

        (fragment.activity as? MainBaseActivity)?.showProgressDialog(fragment.getString(R.string.clearing_collection))
    }

    private fun confirmClear() {
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.dialog_notice_all_titles_would_be_deleted))
            .setCancelable(true)
            .setPositiveButton(R.string.clear) { d, w -> onClearConfirmed(d, w) }
            .setNegativeButton(R.string.no) { d, w -> onClearCancelled(d, w) }
            .create()
            .show()
    }

    private fun onClearConfirmed(dialog: DialogInterface, which: Int) {
        applyClearAndNotify()
    }

    private fun onClearCancelled(dialog: DialogInterface, which: Int) {
        resetClearSettings()
    }

    private fun applyClearAndNotify() {
        // Unchecking the box also disables the clear action, so starting another clear needs the
        // box checked again.
        confirmPreference?.persistChecked(false)
        clearPreference?.isEnabled = false
        // The outcome comes back through onTaskAccepted and onCallResult, and only while this
        // fragment is registered as a listener.
        SyncManager.startUpdateDatabase(SyncManager.EmptyResult())
    }

    private fun resetClearSettings() {
        confirmPreference?.persistChecked(false)
        clearPreference?.isEnabled = false
    }

    private fun bindPreferences() {
        clearPreference = findPreference<PreferenceWithSummary>("ClearCollectionSetting")
        // Starts disabled, and only the checkbox state listener below turns it on.
        clearPreference?.isEnabled = false
        clearPreference?.setOnPreferenceClickListener { preference ->
            onClearPreferenceClick(this, preference)
        }
        confirmPreference = findPreference<CheckBoxPreferenceWithSummary>("ConfirmClearCollection")
        // The clear action is only enabled while the confirmation box is checked
        confirmPreference?.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
            // Every toggle is allowed, and the listener mirrors the requested state onto the clear
            // preference, e.g. checked true enables it.
            override fun onStateChangeRequested(checked: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
                clearPreference?.isEnabled = checked
                return CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
            }
        })
    }

    /**
     * @see SyncManager.SyncListener.onTaskAccepted
     */
    override fun onTaskAccepted(params: SyncManager.EmptyResult) {
        if (isInactive) {
            return
        }

        // Dialogs must be shown on the UI thread, so the work is posted there, and
        // showClearingProgress checks isInactive again because the fragment can become inactive
        // before the post runs.
        activity?.runOnUiThread(Runnable {
            showClearingProgress(this@ClearCollectionFragment)
        })
    }

    /**
     * @see SyncManager.SyncListener.onCallResult
     */
    override fun onCallResult(result: SyncManager.ServerResult, params: SyncManager.EmptyResult) {
        if (isInactive) {
            return
        }

        activity?.runOnUiThread(Runnable {
            onClearFinished(this@ClearCollectionFragment, result)
        })
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)

        addPreferencesFromResource(R.xml.clear_collection)

        bindPreferences()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mainView = inflater.inflate(R.layout.settings, container, false)
        val listContainer = mainView.findViewById<ViewGroup>(R.id.preferences_list_container)

        // The preference list is placed inside the container from the settings layout instead of
        // being returned directly.
        val preferencesView = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(preferencesView)
        return mainView
    }

    override fun onResume() {
        SyncManager.addListener(this)
        super.onResume()
    }

    override fun onPause() {
        SyncManager.removeListener(this)
        // Leaving the screen unchecks the box and disables clearing, so a clear always needs fresh
        // confirmation, and results that arrive while paused are not delivered here.
        resetClearSettings()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Removes all menu items, so this screen shows no options menu entries.
        menu.clear()
    }

    override fun getTitleResId(): Int {
        return R.string.clear_collection
    }

    override fun getResultBundle(): Bundle {
        return resultArgs
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.CLEAR_COLLECTION_SETTINGS
    }

    enum class ClearCollectionKey {
        /**
         * The constant's name is the key under which resultArgs stores the cleared flag.
         */
        ClearCollectionWasPerformed,
    }
}
