package settings.account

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
import app.collection2.GroupConfigManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.settings.SettingsBaseFragment
import app.ui.NavigationHelper
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.PreferenceWithSummary
import settings.AppSettings

/**
 * Fragment for account deletion.
 *
 * Shows a confirmation dialog before deleting the account.
 * On success resets the local state and reloads the collection view.
 */
class DeleteUserAccountFragment : SettingsBaseFragment(), SyncManager.SyncListener {

    enum class Outcome { DeleteUserAccountWasPerformed }

    private var deleteAccountPreference: PreferenceWithSummary? = null
    private var confirmDeleteCheckBox: CheckBoxPreferenceWithSummary? = null
    private val resultBundle = Bundle()

    // === PUBLIC API ===

    /** Returns the current result bundle */
    override fun getResultBundle(): Bundle = resultBundle

    // === LIFECYCLE METHODS ===

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.delete_user_account)
        bindPreferences()
    }

    override fun onResume() {
        SyncManager.addListener(this)
        super.onResume()
    }

    override fun onPause() {
        SyncManager.removeListener(this)
        disableDeleteSetting()
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.settings, container, false)
        val listContainer = rootView.findViewById<ViewGroup>(R.id.preferences_list_container)
        val view = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(view)
        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Hide all menu items for this settings screen
        menu.clear()
    }

    // === RESOURCE ACCESSORS ===

    override fun getTitleResId(): Int {
        return R.string.delete_user_account
    }

    // === NAVIGATION ===

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.DELETE_USER_ACCOUNT_SETTINGS
    }

    // === USER INTERACTION HANDLERS ===

    /** Unchecks the confirmation checkbox and disables the delete setting */
    private fun disableDeleteSetting() {
        confirmDeleteCheckBox?.isChecked = false
        deleteAccountPreference?.isEnabled = false
    }

    /** Binds preferences and their event callbacks */
    private fun bindPreferences() {
        deleteAccountPreference = findPreference("DeleteUserAccountSetting")
        deleteAccountPreference?.isEnabled = false
        deleteAccountPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            onDeleteSettingClicked(it)
        }
        confirmDeleteCheckBox = findPreference("ConfirmDeleteUserAccount")
        // The delete action is only enabled while the confirmation box is checked
        confirmDeleteCheckBox?.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
            override fun onStateChangeRequested(newValue: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
                deleteAccountPreference?.isEnabled = newValue
                return CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
            }
        })
    }

    /** Shows the final confirmation dialog for account deletion */
    private fun showConfirmDialog() {
        val alertDialog = AlertDialog.Builder(activity)
            .setMessage(getString(R.string.dialog_notice_delete_user_account))
            .setCancelable(true)
            .setPositiveButton(R.string.delete) { dialog, which -> onConfirmDelete(dialog, which) }
            .setNegativeButton(R.string.no) { dialog, which -> onCancelDelete(dialog, which) }
            .create()
        alertDialog.show()
    }

    /** Handles user confirming the delete action */
    private fun onConfirmDelete(dialog: DialogInterface, which: Int) {
        performDeleteAccount()
    }

    /** Handles user canceling the delete action */
    private fun onCancelDelete(dialog: DialogInterface, which: Int) {
        disableDeleteSetting()
    }

    /** Unchecks the confirmation and sends the delete account request */
    private fun performDeleteAccount() {
        confirmDeleteCheckBox?.isChecked = false
        SyncManager.startDeleteItems(SyncManager.EmptyRequest())
    }

    /** Handles preference click to show confirmation dialog */
    private fun onDeleteSettingClicked(preference: Preference): Boolean {
        // Only show the confirmation dialog, when they confirm, we will perform the delete
        showConfirmDialog()
        return true
    }

    // === SYNC & ACTION HANDLING ===

    /** Handles the result of the delete request to the server */
    private fun handleDeleteResult(result: SyncManager.StageResult) {
        if (isInactive()) return

        (getActivity() as? MainBaseActivity)?.dismissProgressDialog()

        // show any errors first
        if (!TextUtils.isEmpty(result.text)) {
            (getActivity() as? MainBaseActivity)?.showErrorMessage(result.text)
            return
        }

        // Reset the global session state
        AppSettings.resetSession()
        GroupConfigManager.resetUpdates()
        // Close down the item database
        ItemDatabase.close()
        // Clear cached data folder references
        DataFolders.clearCache()
        // Record the outcome for the caller
        resultBundle.putBoolean(Outcome.DeleteUserAccountWasPerformed.name, true)

        // Return to the collection view
        (getActivity() as? MainBaseActivity)?.reloadCollectionFragment()
    }

    /** Shows progress dialog when delete operation starts */
    private fun onDeleteAccountSuccess() {
        if (isInactive()) return
        (getActivity() as? MainBaseActivity)?.showProgressDialog(getString(R.string.deleting_user_account))
    }

    // === SYNC LISTENER CALLBACKS ===

    /** Called when the delete request is started */
    override fun onStageRequested(params: SyncManager.EmptyRequest) {
        if (isInactive()) return
        // Update the UI on the main thread
        activity?.runOnUiThread {
            onDeleteAccountSuccess()
        }
    }

    /** Called when the delete request is finished */
    override fun onStageResult(result: SyncManager.StageResult, request: SyncManager.EmptyRequest) {
        if (isInactive()) return
        // Handle the result on the main thread
        activity?.runOnUiThread { handleDeleteResult(result) }
    }
}
