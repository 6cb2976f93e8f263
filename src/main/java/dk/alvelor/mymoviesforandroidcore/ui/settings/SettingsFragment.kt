/*
 * Builds the main settings screen from the settings preference resource and keeps it in step with
 * stored settings and with the current sync. onCreatePreferences loads the resource, then
 * setupSubscriptionPreferences shapes the subscription area, attaches every click and change
 * listener, and fills the first summaries. Most entries open another screen through
 * MainBaseActivity; the rest edit AppSettings in place. onResume registers the fragment with
 * SyncManager, collects any result bundle left by a screen it opened, and reruns
 * updateSyncPreferences and refreshCheckBoxes; onPause unregisters it. Each sync callback does its
 * UI work through runOnUiThread, checking isInactive before and after the hop.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.collection2.GroupConfigManager
import app.crashreport.CrashReportState
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.export.ExportCollectionTask
import app.movies.CoverImage
import app.passcode.PasscodeFragment
import app.profile.UserProfileFragment
import app.settings.SettingsBaseFragment
import app.settings2.ClearCollectionFragment
import app.subscription.SubscriptionManager
import app.subscription.ui.SubscriptionFragment
import app.sync.SettingsSyncTask
import app.ui.NavigationHelper
import app.util.HelpUrls
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import personalization.PersonalizationMode
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.OneTimeFlag
import settings.SettingsDefaults
import settings.SettingKey
import settings.account.DeleteUserAccountFragment
import ui.dialogs.DialogHelper
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

/**
 * Implements SyncManager.SyncListener so it can show sync progress in the sync entry. Also
 * implements CheckBoxPreferenceWithSummary.StateChangeListener, so the checkboxes that take part
 * in settings sync ask onStateChangeRequested before they toggle.
 */
class SettingsFragment : SettingsBaseFragment(),
    SyncManager.SyncListener,
    CheckBoxPreferenceWithSummary.StateChangeListener
{
    // Counts taps on the Version entry. Once it is above maxBaseCategories (2), that is from the
    // third tap on, the debug category is put back on the screen. setupDebugPreferences sets it to
    // 0, so each time the screen is built the debug options start hidden.
    private var categoryCount = 0

    // Holds the running export so a second tap on the export entry starts nothing while it is set.
    // Only the click handler and setExportTask assign it.
    private var exportTask: ExportCollectionTask? = null

    // The six checkbox fields are looked up in setupSubscriptionPreferences and hold the stored
    // setting. refreshCheckBoxes rereads their state, and updateSyncPreferences disables them
    // while a sync is busy. Each one stays null when its key is not on the screen, and every use
    // goes through ?. to allow that.
    private var updateProfilesPref: CheckBoxPreferenceWithSummary? = null
    private var autoSyncPref: CheckBoxPreferenceWithSummary? = null
    private var titlesFlowPref: CheckBoxPreferenceWithSummary? = null
    private var shakePref: CheckBoxPreferenceWithSummary? = null
    private var dontUseSortTitlePref: CheckBoxPreferenceWithSummary? = null
    private var extendedWatchedPref: CheckBoxPreferenceWithSummary? = null

    private var screenArgs: Bundle? = null

    private val maxBaseCategories = 2

    // These three tags are handed to the passcode screen under PasscodeFragment.Argument.Tag and
    // come back in its result bundle. handlePasscodeResult compares the returned tag against them
    // to choose which screen to open, so the three values must stay distinct.
    private val parentalPasscodeTag = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_PARENTAL_CONTROL_SETTINGS"
    private val clearCollectionTag = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_CLEAR_COLLECTION_SETTINGS"
    private val deleteAccountTag = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DELETE_USER_ACCOUNT_SETTINGS"

    private fun updateLanguageSummary() {
        val pref = findPreference<Preference>(BoxSetsPreferenceKey.Language.name)
        pref?.setSummary(AppSettings.language.nameResId)
    }

    // Shows enabled or disabled from IsParentalControlsEnabled. A missing preferences object or a
    // missing key counts as disabled. The entry is dereferenced with !!, so the
    // ParentalControlsSetting key must be on the screen whenever refreshCheckBoxes runs.
    private fun updateParentalControlsSummary() {
        val isEnabled = AppSettings.preferences?.getBoolean(SettingKey.IsParentalControlsEnabled.name, false) ?: false
        val pref = findPreference<Preference>("ParentalControlsSetting")
        pref!!.setSummary(if(isEnabled) R.string.enabled else R.string.disabled)
    }

    // Same reading as updateParentalControlsSummary, except that a missing entry is skipped
    // through ?. instead of being required. setupSubscriptionPreferences calls it right after
    // attaching the entry's click listener.
    private fun refreshParentalControlsSummary() {
        val isEnabled = AppSettings.preferences?.getBoolean(SettingKey.IsParentalControlsEnabled.name, false) ?: false
        val pref = findPreference<Preference>("ParentalControlsSetting")
        pref?.setSummary(if (isEnabled) R.string.enabled else R.string.disabled)
    }

    // Turns a stored limit value into its display label through two parallel resource arrays:
    // settings_actors_values holds the stored strings and settings_actors the labels at the same
    // positions. For example, if the limit equals the third value string, the summary becomes the
    // third label. The limit, whether passed in or read back, must be one of the value strings so
    // that the index lands inside the label array.
    private fun updatePersonsLimitSummary(limit: String?) {
        var pageLimit = limit
        // A null or empty limit falls back to the stored value, then to SettingsDefaults.pageSize.
        if(pageLimit.isNullOrEmpty()) {
            val preferences = AppSettings.preferences
            pageLimit = preferences?.getString(BoxSetsPreferenceKey.PersonsLimit.name, SettingsDefaults.pageSize.toString()) ?: SettingsDefaults.pageSize.toString()
        }

        val keys = requireActivity().resources.getStringArray(R.array.settings_actors_values)
        val keysList = ArrayList(Arrays.asList(*keys))
        val keyIndex = keysList.indexOf(pageLimit)

        val items = requireActivity().resources.getStringArray(R.array.settings_actors)
        val showMoviesPref = findPreference<ListPreference>(BoxSetsPreferenceKey.PersonsLimit.name)
        showMoviesPref?.setSummary(items[keyIndex])
    }

    // Rereads every stored setting into the screen: the four checkbox states, the language,
    // country, personalization, persons limit, cover size, TV series, parental-control summaries,
    // and the server entry. It is called from onResume, after a settings reset, and after profile
    // and server-task results, since each of these can change stored values behind the UI.
    private fun refreshCheckBoxes() {
        updateProfilesPref?.refreshState()
        autoSyncPref?.refreshState()
        updateLanguageSummary()
        updateCountrySummary()
        updatePersonalizationSummary()
        updatePersonsLimitSummary(null)
        updateCoverSizeSummary()

        updateTvSeriesOnDiscSummary()
        updateParentalControlsSummary()

        updateWhsSummary()

        titlesFlowPref?.refreshState()
        shakePref?.refreshState()
        dontUseSortTitlePref?.refreshState()
        extendedWatchedPref?.refreshState()
    }

    // Maps the three known personalization modes to a summary string. Any other mode leaves the
    // summary unchanged. For the three handled modes the PromptForPersonalization entry must exist
    // because it is dereferenced with !!.
    private fun updatePersonalizationSummary() {
        val mode = AppSettings.getPersonalizationMode()
        when (mode) {
            PersonalizationMode.DISABLED -> {
                val personalizePref = findPreference<Preference>("PromptForPersonalization")

                personalizePref!!.setSummary(R.string.disabled)
            }
            PersonalizationMode.ENABLED -> {
                val personalizePref = findPreference<Preference>("PromptForPersonalization")

                personalizePref!!.setSummary(R.string.enabled)
            }
            PersonalizationMode.GROUP_ONLY -> {
                val personalizePref = findPreference<Preference>("PromptForPersonalization")

                personalizePref!!.setSummary(R.string.group_only)
            }
            else -> {
            }
        }
    }

    // Reads the value the list currently shows, not the stored one, finds its position in
    // settings_tv_series_on_disc_values, and shows the label at the same position in
    // settings_tv_series_on_disc. It then writes that value back under the same key in
    // AppSettings.preferences, so that store holds what the list shows. The list value must be one
    // of the value strings. apply() queues the write without blocking the UI thread.
    private fun updateTvSeriesOnDiscSummary() {
        val tvSeriesOnDiscPref = findPreference<ListPreference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)
        val tvSeriesOnDiscValue = tvSeriesOnDiscPref?.value ?: ""

        val tvSeriesOnDiscValues = requireActivity().resources.getStringArray(R.array.settings_tv_series_on_disc_values)
        val tvSeriesOnDiscNames = requireActivity().resources.getStringArray(R.array.settings_tv_series_on_disc)
        val selectedIndex = tvSeriesOnDiscValues.indexOf(tvSeriesOnDiscValue)

        findPreference<Preference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)?.setSummary(tvSeriesOnDiscNames[selectedIndex])
        val preferences = AppSettings.preferences
        if (preferences != null) {
            val edit = preferences.edit()
            if (edit != null) {
                edit.putString(BoxSetsPreferenceKey.TVSeriesOnDisc.name, tvSeriesOnDiscValues[selectedIndex])?.apply()
            }
        }
    }

    // While SyncManager.isBusy() is true, the cancel button in the sync category header is shown,
    // the sync entry is disabled and titled with the current status, and every entry that changes
    // synced or stored data is disabled. INVISIBLE, unlike GONE, keeps the button's space in the
    // header, so the header does not shift. Progress callbacks overwrite the title with finer
    // text, and the next call here puts back the plain status text.
    private fun updateSyncPreferences() {
        val categoryPref = findPreference<PreferenceCategoryWithButton>("SyncCategory")
        categoryPref?.setButtonVisibility(if (SyncManager.isBusy()) View.VISIBLE else View.INVISIBLE)

        val syncPref = findPreference<Preference>("SyncSetting")
        if (syncPref != null) {
            syncPref.setEnabled(!SyncManager.isBusy())

            var statusTxt: String? = null
            // Each known SyncStatus has its own text. Any status not listed here, including ones
            // added later, falls through to the generic synchronizing text in the last branch.
            if (SyncManager.status == SyncManager.SyncStatus.IDLE) {
                statusTxt = getString(R.string.settings_SyncShort)
            } else if (SyncManager.status == SyncManager.SyncStatus.CHECKING_SYNC_STATE) {
                statusTxt = getString(R.string.checking_sync_state)
            } else if (SyncManager.status == SyncManager.SyncStatus.UPDATING_PROFILES) {
                statusTxt = getString(R.string.updating_profiles)
            } else if (SyncManager.status == SyncManager.SyncStatus.ADDING_ITEMS) {
                statusTxt = getString(R.string.adding_titles)
            } else if (SyncManager.status == SyncManager.SyncStatus.DELETING_ITEMS) {
                statusTxt = getString(R.string.deleting_titles)
            } else if (SyncManager.status == SyncManager.SyncStatus.CLEARING_COLLECTION) {
                statusTxt = getString(R.string.clearing_collection)
            } else if (SyncManager.status == SyncManager.SyncStatus.UPDATING_DATABASE) {
                statusTxt = getString(R.string.updating_data_base)
            }
            else if (SyncManager.status == SyncManager.SyncStatus.CHANGING_PERSONAL_DATA) {
                statusTxt = getString(R.string.changing_personal_data)
            }
            else if (SyncManager.status == SyncManager.SyncStatus.RESETTING_COLLECTION_NUMBERS) {
                statusTxt = getString(R.string.resetting_collection_numbers)
            }
            else if (SyncManager.status == SyncManager.SyncStatus.UPLOADING_SHARED_PREFERENCES) {
                statusTxt = getString(R.string.synchronizing_preferences)
            } else {
                statusTxt = getString(R.string.synchronizing)
            }

            syncPref.setTitle(statusTxt)
        }

        updateProfilesPref?.setEnabled(!SyncManager.isBusy())
        autoSyncPref?.setEnabled(!SyncManager.isBusy())

        titlesFlowPref?.setEnabled(!SyncManager.isBusy())
        shakePref?.setEnabled(!SyncManager.isBusy())
        dontUseSortTitlePref?.setEnabled(!SyncManager.isBusy())
        extendedWatchedPref?.setEnabled(!SyncManager.isBusy())

        findPreference<Preference>(BoxSetsPreferenceKey.Country.name)?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>(BoxSetsPreferenceKey.Language.name)?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>("PromptForPersonalization")?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>(BoxSetsPreferenceKey.PersonsLimit.name)?.setEnabled(!SyncManager.isBusy())

        findPreference<Preference>("CoverSize")?.setEnabled(!SyncManager.isBusy())

        findPreference<Preference>("DeleteUserAccount")?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>("ClearCollection")?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>("CopyCollectionSetting")?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>("LogoutSetting")?.setEnabled(!SyncManager.isBusy())
        findPreference<Preference>(SettingKey.AppDataFolderPath.name)?.setEnabled(!SyncManager.isBusy())
    }

    // Chooses the title and summary from which of the two stored hosts, whs_host and
    // whs_local_host, is non-empty. When both are set, the title offers to disconnect and the
    // summary shows local followed by the host in parentheses. With only one set, the summary
    // names it and marks it external-only or internal-only. With neither set, the summary is
    // blank.
    private fun updateWhsSummary() {
        val host = AppSettings.preferences?.getString("whs_host", "") ?: ""
        val local = AppSettings.preferences?.getString("whs_local_host", "") ?: ""

        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(local)) {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.disconnect_from_my_movies_server)
            findPreference<Preference>("WHSSetting")?.setSummary(getString(R.string.connected_to) + " " + local + " (" + host + ")")
        } else if (!TextUtils.isEmpty(host) && TextUtils.isEmpty(local)) {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.connect_to_my_movies_server)
            findPreference<Preference>("WHSSetting")?.setSummary(getString(R.string.connected_to) + " " + host + " (" + getString(R.string.external_only) + ")")
        } else if (TextUtils.isEmpty(host) && !TextUtils.isEmpty(local)) {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.connect_to_my_movies_server)
            findPreference<Preference>("WHSSetting")?.setSummary(getString(R.string.connected_to) + " " + local + " (" + getString(R.string.internal_only) + ")")
        } else {
            findPreference<Preference>("WHSSetting")?.setTitle(R.string.connect_to_my_movies_server)
            findPreference<Preference>("WHSSetting")?.setSummary("")
        }
    }

    // Runs the follow-up work named by a finished sync request. onSyncFinished only calls it when
    // the sync succeeded and was not cancelled, and with an action parsed from the request's item
    // id.
    private fun handlePendingAction(action: PendingAction, extra: Serializable?) {
        when (action) {
            PendingAction.COPY_COLLECTION-> {
                copyCollection()
            }
        }
    }

    // Runs after the sync started by the copy-collection entry. If the regular collection already
    // has items, a dialog names the current account and refuses the copy. Otherwise the copy
    // screen opens. For usernames starting with facebook- the dialog uses the stored facebook name
    // plus a suffix string instead of the raw username. The collection settings, the loaded
    // collection and the username must all be non-null here because of the !! operators.
    private fun copyCollection() {
        val settings = ItemDatabase.getCollectionSettings()!!

        if (!settings.loadRegularCollection()!!.isEmpty()) {
            val user = AppSettings.username!!

            var userName = user
            if (user.startsWith("facebook-")) {
                val fName = AppSettings.preferences?.getString("facebook name", "") ?: ""

                userName = fName + " " + getString(R.string.through_facebook)
            }

            val builder =
                AlertDialog.Builder(activity).setTitle(R.string.copy_collection).setMessage(
                    String.format(getString(R.string.dialog_cannot_copy_collection_is_not_empty), userName)
                ).setCancelable(true).setPositiveButton(R.string.ok) { di, _ ->
                    di.dismiss()
                }
            val dialog = builder.create()
            dialog.show()
        } else {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.COPY_COLLECTION, null)
        }
    }
    // Takes the pending result bundle only when the pending screen is CLEAR_COLLECTION_SETTINGS.
    // If that screen reports that it cleared the collection, onFragmentShown(this) is called
    // again. All four result handlers run in a row from onResume, and each takes the bundle only
    // when its own screen check passes.
    private fun handleClearCollectionResult() {
        val home = activity as? MainBaseActivity
        if (home != null) {
            if (home.hasPendingFragment(NavigationHelper.Screen.CLEAR_COLLECTION_SETTINGS)) {
                val res = home.takePendingBundle()

                if (res != null) {
                    if (res.getBoolean(ClearCollectionFragment.ClearCollectionKey.ClearCollectionWasPerformed.name, false)) {
                        home.onFragmentShown(this)
                    }
                }
            }
        }
    }

    // Works like handleClearCollectionResult for the delete-account screen. onFragmentShown(this)
    // runs only when the screen reports DeleteUserAccountWasPerformed.
    private fun handleDeleteAccountResult() {
        val home = activity as? MainBaseActivity
        if (home != null) {
            if (home.hasPendingFragment(NavigationHelper.Screen.DELETE_USER_ACCOUNT_SETTINGS)) {
                val res = home.takePendingBundle()

                if (res != null) {
                    if (res.getBoolean(DeleteUserAccountFragment.Outcome.DeleteUserAccountWasPerformed.name, false)) {
                        home.onFragmentShown(this)
                    }
                }
            }
        }
    }

    // Handles the return from the passcode screen. On success, the returned tag decides which
    // screen opens. The delete-account and clear-collection paths also call
    // AppSettings.setPasscodeVerified(true) before opening their screen, and the parental-control
    // path does not. A failed check or an unknown tag does nothing. The passcode screen must leave
    // a bundle, since it is taken with !!, and requireActivity throws if the fragment is detached.
    private fun handlePasscodeResult() {
        val home = requireActivity() as? MainBaseActivity
        if (home != null) {
            if (home.hasPendingFragment(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE)) {
                val res = home.takePendingBundle()!!

                val success = res.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
                val tag = res.getString(PasscodeFragment.ResultKey.Tag.name, null)

                if (success) {
                    if (tag == parentalPasscodeTag) {
                        home.openFragment(NavigationHelper.Screen.PARENTAL_CONTROL_SETTINGS)
                    } else if (tag == deleteAccountTag) {
                        AppSettings.setPasscodeVerified(true)
                        home.openFragment(NavigationHelper.Screen.DELETE_USER_ACCOUNT_SETTINGS)
                    } else if (tag == clearCollectionTag) {
                        AppSettings.setPasscodeVerified(true)
                        home.openFragment(NavigationHelper.Screen.CLEAR_COLLECTION_SETTINGS)
                    }
                }
            }
        }
    }

    // Works like the other result handlers for the subscriptions screen. onFragmentShown(this)
    // runs when that screen asks to go to the collection view.
    private fun handleSubscriptionResult() {
        val home = activity as? MainBaseActivity
        if (home != null) {
            if (home.hasPendingFragment(NavigationHelper.Screen.SUBSCRIPTIONS)) {
                val res = home.takePendingBundle()

                if (res != null) {
                    if (res.getBoolean(SubscriptionFragment.ResultKey.GoToCollectionView.name, false)) {
                        home.onFragmentShown(this)
                    }
                }
            }
        }
    }

    // Fills the data-folder list so that entry i and entry value i describe the same folder.
    // Internal folders get their plain resource name, and external ones get a 1-based counter in
    // list order. For example, folders listed as internal, external, external give the names A, B
    // 1 and B 2, where A and B are the resource strings. The loop fills every slot, so
    // requireNoNulls only narrows the array type.
    private fun updateDataFolderEntries() {
        val names = arrayOfNulls<String>(DataFolders.folders.size)
        val paths = arrayOfNulls<String>(DataFolders.folders.size)

        var externalNdx = 1

        for (i in DataFolders.folders.indices) {
            val info = DataFolders.folders[i]

            if (info.isInternal) {
                names[i] = getString(info.resourceId)
            } else {
                names[i] = getString(info.resourceId) + " " + externalNdx
                externalNdx++
            }

            paths[i] = info.path
        }

        val pref = findPreference<ListPreference>(SettingKey.AppDataFolderPath.name)
        pref?.setEntries(names.requireNoNulls())

        // Looks up the same AppDataFolderPath list a second time, so both the entries and the
        // entry values end up on one ListPreference.
        val hiddenPref = findPreference<ListPreference>(SettingKey.AppDataFolderPath.name)
        hiddenPref?.setEntryValues(paths.requireNoNulls())
    }

    // Builds the Version summary from two lines: the tier's version string plus
    // MyMoviesApp.versionName, then the login line. The login line is the facebook name for
    // facebook- usernames, the no-account text for tmp- usernames, or the username itself. It then
    // attaches the tap counter that reveals the debug category. Any exception, such as a missing
    // entry or a null username, ends the method at that point, and the steps already done stay
    // applied.
    private fun updateVersionPreference() {
        try {
            // loadPackageInfo runs before MyMoviesApp.versionName is read below.
            val app = activity?.applicationContext as? MyMoviesApp
            app?.loadPackageInfo()

            val version = findPreference<Preference>("Version")

            val debugSettingsCategory = findPreference<PreferenceCategory>(SettingKey.DebugSettingCategory.name)

            // The debug category is looked up before it may be removed, and the click listener
            // keeps that object, so it can be re-added after removePreference has detached it from
            // the screen.
            var summary = getString(SubscriptionManager.getUserTier().versionStringRes) + " " + MyMoviesApp.versionName + "\n"

            val user = AppSettings.username!!
            var userName = user
            if (user.startsWith("facebook-")) {
                val fName = AppSettings.preferences?.getString("facebook name", "") ?: ""

                summary += String.format(getString(R.string.logged_in), fName)
                summary += " " + getString(R.string.through_facebook)
            } else if (user.startsWith("tmp-")) {
                summary += getString(R.string.no_user_account)
            } else {
                summary += String.format(getString(R.string.logged_in), userName)
            }

            version!!.setSummary(summary)

            // Tapping the version entry repeatedly reveals the debug options.
            version.setOnPreferenceClickListener {
                // Returning false below lets the normal click handling run as well. On the third
                // tap categoryCount reaches 3, which is greater than 2, and the category is added
                // only if it is not already on the screen, so further taps add nothing twice.
                categoryCount++

                if (categoryCount > maxBaseCategories) {
                    if (findPreference<Preference>(SettingKey.DebugSettingCategory.name) == null) {
                        preferenceScreen.addPreference(debugSettingsCategory!!)
                    }
                }

                false
            }

            // On a fresh build categoryCount has just been set to 0 by setupDebugPreferences, so
            // this branch removes the debug category. The add branch covers a count that is
            // already above the limit.
            if (categoryCount > maxBaseCategories) {
                preferenceScreen.addPreference(debugSettingsCategory!!)
            } else {
                preferenceScreen.removePreference(debugSettingsCategory!!)
            }
        } catch (ex: Exception) {

        }
    }

    // Sets up the hidden debug entries: it resets the tap count, titles the category with the
    // version, and wires three actions. These are sharing the database file, opening the
    // shake-sensitivity screen, and clearing the stored server sync date with a toast. It is
    // called from setupSubscriptionPreferences just before updateVersionPreference, which relies
    // on the count being 0 here.
    private fun setupDebugPreferences() {
        val app = activity?.applicationContext as? MyMoviesApp
        app?.loadPackageInfo()
        categoryCount = 0

        val debugSettingsCategory = findPreference<PreferenceCategory>(SettingKey.DebugSettingCategory.name)
        debugSettingsCategory?.setTitle(getString(R.string.debug_options) + " " + MyMoviesApp.versionName)

        // The database file path is the database folder plus the separator plus movies.sqlite. The
        // same path is built again inside the click listener, so a folder change made after setup
        // is picked up at tap time.
        findPreference<Preference>(SettingKey.ShareDataBaseFile.name)?.setSummary(DataFolders.getDatabaseFolder() + File.separator + "movies.sqlite")
        findPreference<Preference>(SettingKey.ShareDataBaseFile.name)?.setOnPreferenceClickListener {
            val path = DataFolders.getDatabaseFolder() + File.separator + "movies.sqlite"
            val file = File(path)
            val uri = FileProvider.getUriForFile(
                requireActivity(),
                "dk.alvelor.mymovies4forandroidfree.fileprovider",
                file
            )
            if (uri != null) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "*/*"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.putExtra(Intent.EXTRA_TEXT, "")
                activity?.startActivity(
                    Intent.createChooser(shareIntent, getString(R.string.share_database_file))
                )
            }

            false
        }

        findPreference<Preference>(SettingKey.ShakeToOpenRandomSensitivity.name)?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.SHAKE_EVENT_ADJUSTING, null)

            false
        }
        findPreference<Preference>(SettingKey.ResetSyncDate.name)?.setSummary("This will reset your sync date, so app will think that it is not synchronized.")
        findPreference<Preference>(SettingKey.ResetSyncDate.name)?.setOnPreferenceClickListener {
            CrashReportState.clearServerSyncDate()

            val home = activity as? MainBaseActivity
            home?.showToast("Sync date was reset.")

            false
        }
    }

    // Runs from the Yes button of the log-out dialog. It clears stored user data and group-config
    // updates, closes the item database and clears the cached folder paths before reloading the
    // collection screen.
    private fun logout() {
        AppSettings.clearUserData()
        GroupConfigManager.resetUpdates()
        ItemDatabase.close()
        DataFolders.clearCache()

        // reset the collection
        val home = activity as? MainBaseActivity
        home?.reloadCollectionFragment()
    }

    // Rebuilds the same names and paths as updateDataFolderEntries and shows the selected folder
    // as the list's title and value. If selectedFolder matches the path of the second folder,
    // which is external, the title becomes that folder's name with the suffix 1. A path that is
    // not in the list falls back to the first folder. With no folders at all, both title and value
    // become empty.
    private fun updateDataFolderSelection(selectedFolder: String) {
        val dataFolderPref = findPreference<ListPreference>(SettingKey.AppDataFolderPath.name)

        val names: MutableList<String> = ArrayList()
        val folders: MutableList<String> = ArrayList()

        var externalNdx = 1

        for (i in DataFolders.folders.indices) {
            val info = DataFolders.folders[i]

            if (info.isInternal) {
                names.add(getString(info.resourceId))
            } else {
                names.add(getString(info.resourceId) + " " + externalNdx)
                externalNdx++
            }

            folders.add(info.path)
        }

        val idx = folders.indexOf(selectedFolder)
        if (idx >= 0) {
            dataFolderPref?.setTitle(names[idx])
            dataFolderPref?.setValue(folders[idx])
        } else {
            if (names.size > 0 && folders.size > 0) {
                dataFolderPref?.setTitle(names[0])
                dataFolderPref?.setValue(folders[0])
            } else {
                dataFolderPref?.setTitle("")
                dataFolderPref?.setValue("")
            }
        }
    }

    // Besides the subscription area, this sets up the whole screen: every listener and every first
    // summary below. The subscription part has three cases: a temporary account, the free version
    // keyed by subscription status, and everything else, where both categories are removed. Each
    // case removes at least one of TopSubscriptionOptionsCategory and
    // BottomSubscriptionOptionsCategory with !!, so both keys must be in the resource.
    private fun setupSubscriptionPreferences() {
        if (SubscriptionManager.hasTemporaryAccount()) {
            preferenceScreen.removePreference(findPreference<Preference>("BottomSubscriptionOptionsCategory")!!)
            val temporaryUserImpact = findPreference<PreferenceCategory>("TopSubscriptionOptionsCategory")
            temporaryUserImpact?.setTitle(getString(R.string.unlock_unlimited_titles))
            findPreference<Preference>("TopSubscriptionOptionsButton")?.setTitle(getString(R.string.view_trial_plans))
            findPreference<Preference>("TopSubscriptionOptionsButton")?.setOnPreferenceClickListener {

                // Yes opens the user-profile screen for the current username with
                // GO_TO_CREATE_USER_IMMEDIATELY set. No just closes the non-cancelable dialog
                // through showConfirmDialog.
                showConfirmDialog(getString(R.string.dialog_message_no_in_app_upgrade_for_temp_user)) { _, _ ->
                    val args = Bundle()

                    args.putString(UserProfileFragment.UserArgument.USER_NAME.name, AppSettings.username)
                    args.putBoolean(UserProfileFragment.UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name, true)

                    val home = activity as? MainBaseActivity
                    home?.openFragmentWithArgs(NavigationHelper.Screen.USER_PROFILE, args)
                }

                true
            }
        } else if (SubscriptionManager.isFreeVersion()) {
            // For free accounts, the status chooses the text and target. Undefined or never
            // subscribed show trial plans and open SUBSCRIPTIONS. A lapsed subscription shows the
            // expired title and also opens SUBSCRIPTIONS. Subscribed keeps only the bottom
            // category, linking to the store's subscription page. About-to-expire and pending keep
            // only the top category with that same link. Any other status removes neither category
            // and leaves the resource's own texts.
            when (SubscriptionManager.getSubscriptionStatus()) {
                SubscriptionManager.SubscriptionStatus.UNDEFINED,
                SubscriptionManager.SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED -> {
                    preferenceScreen.removePreference(findPreference<Preference>("BottomSubscriptionOptionsCategory")!!)

                    val temporaryUserImpact = findPreference<PreferenceCategory>("TopSubscriptionOptionsCategory")
                    temporaryUserImpact?.setTitle(getString(R.string.unlock_unlimited_titles))
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setTitle(getString(R.string.view_trial_plans))
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setOnPreferenceClickListener {
                        val home = activity as? MainBaseActivity
                        home?.openFragment(NavigationHelper.Screen.SUBSCRIPTIONS)

                        true
                    }
                }
                SubscriptionManager.SubscriptionStatus.NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED -> {
                    preferenceScreen.removePreference(findPreference<Preference>("BottomSubscriptionOptionsCategory")!!)

                    val temporaryUserImpact = findPreference<PreferenceCategory>("TopSubscriptionOptionsCategory")
                    temporaryUserImpact?.setTitle(getString(R.string.your_subscription_period_have_been_expired))
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setTitle(getString(R.string.view_plans))
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setOnPreferenceClickListener {
                        val home = activity as? MainBaseActivity
                        home?.openFragment(NavigationHelper.Screen.SUBSCRIPTIONS)

                        true
                    }
                }
                SubscriptionManager.SubscriptionStatus.SUBSCRIBED -> {
                    preferenceScreen.removePreference(findPreference<Preference>("TopSubscriptionOptionsCategory")!!)

                    val subscriptionOptions = findPreference<PreferenceCategory>("BottomSubscriptionOptionsCategory")
                    subscriptionOptions?.setTitle(getString(R.string.subscription_options))

                    findPreference<Preference>("BottomSubscriptionOptionsButton1")?.setTitle(getString(R.string.manage_subscriptions))
                    findPreference<Preference>("BottomSubscriptionOptionsButton1")?.setOnPreferenceClickListener {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(HelpUrls.getSubscriptionsUrl(SubscriptionManager.getPurchaseProductIdentifier()))
                            )
                        )

                        true
                    }
                }
                SubscriptionManager.SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE -> {
                    preferenceScreen.removePreference(findPreference<Preference>("BottomSubscriptionOptionsCategory")!!)

                    // days of 3 gives the x-days text formatted with 3. A value of 0 or less, or a
                    // null value, gives the plain about-to-expire text through the else branch or
                    // the elvis fallback.
                    val days = SubscriptionManager.getDaysUntilExpiry()


                    val temporaryUserImpact = findPreference<PreferenceCategory>("TopSubscriptionOptionsCategory")
                    val text =
                        days?.let {
                            if (it > 0) {
                                String.format(getString(R.string.your_subscription_is_about_to_expire_in_x_days), days)
                            } else {
                                getString(R.string.your_subscription_is_about_to_expire)
                            }
                        } ?: getString(R.string.your_subscription_is_about_to_expire)

                    temporaryUserImpact?.setTitle(text)
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setTitle(getString(R.string.manage_subscriptions))
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setOnPreferenceClickListener {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(HelpUrls.getSubscriptionsUrl(SubscriptionManager.getPurchaseProductIdentifier()))
                            )
                        )

                        true
                    }
                }
                SubscriptionManager.SubscriptionStatus.PENDING_PURCHASE -> {
                    preferenceScreen.removePreference(findPreference<Preference>("BottomSubscriptionOptionsCategory")!!)

                    val temporaryUserImpact = findPreference<PreferenceCategory>("TopSubscriptionOptionsCategory")
                    val text = getString(R.string.your_subscription_is_in_pending_state)
                    temporaryUserImpact?.setTitle(text)
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setTitle(getString(R.string.manage_subscriptions))
                    findPreference<Preference>("TopSubscriptionOptionsButton")?.setOnPreferenceClickListener {
                        val b = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(HelpUrls.getSubscriptionsUrl(SubscriptionManager.getPurchaseProductIdentifier()))
                        )
                        startActivity(b)

                        true
                    }
                }
                else -> {

                }
            }
        }
        else {
            preferenceScreen.removePreference(findPreference<Preference>("TopSubscriptionOptionsCategory")!!)
            preferenceScreen.removePreference(findPreference<Preference>("BottomSubscriptionOptionsCategory")!!)
        }

        // The header's Cancel button stops the running sync. updateSyncPreferences shows the
        // button only while SyncManager reports busy.
        val catPref = findPreference<PreferenceCategoryWithButton>("SyncCategory")
        catPref?.setButton(getString(R.string.cancel)) {
            SyncManager.cancelSync()
        }
        findPreference<Preference>("SyncSetting")?.setOnPreferenceClickListener {
            SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED))

            true
        }

        // Registering this fragment as state listener makes each of these checkboxes call
        // onStateChangeRequested before changing. The same is done for the four collection
        // checkboxes further down.
        updateProfilesPref = findPreference<CheckBoxPreferenceWithSummary>(BoxSetsPreferenceKey.UpdateProfiles.name)
        updateProfilesPref?.setStateListener(this)

        autoSyncPref = findPreference<CheckBoxPreferenceWithSummary>(BoxSetsPreferenceKey.AutomaticSynchronization.name)
        autoSyncPref?.setStateListener(this)

        // Opens a country drop-down preset to the stored country. The callback stores the pick,
        // refreshes the summary and calls AppSettings.notifyChanged so that other listeners see
        // the new value. The language entry below follows the same pattern.
        findPreference<Preference>(BoxSetsPreferenceKey.Country.name)?.setOnPreferenceClickListener {
            DialogHelper.showCountryParentalDropDown(
                context,
                AppSettings.country,
                false
            ) { newCountry ->
                AppSettings.setCountry(newCountry)
                updateCountrySummary()
                AppSettings.notifyChanged()
            }

            true
        }

        updateCountrySummary()

        findPreference<Preference>(BoxSetsPreferenceKey.Language.name)?.setOnPreferenceClickListener {
            DialogHelper.showLanguageFilterDropDown(
                context,
                AppSettings.language,
                false
            ) { newLanguage ->
                AppSettings.setLanguage(newLanguage)
                updateLanguageSummary()
                AppSettings.notifyChanged()
            }

            true
        }

        updateLanguageSummary()

        findPreference<Preference>("PromptForPersonalization")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, null)

            true
        }

        updatePersonalizationSummary()

        // The Boolean returned by onPersonsLimitChanged tells ListPreference whether to store
        // newValue. That method always returns true.
        findPreference<ListPreference>(BoxSetsPreferenceKey.PersonsLimit.name)?.setOnPreferenceChangeListener { _, newValue -> onPersonsLimitChanged(newValue)}

        findPreference<Preference>("CoverSize")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.COVER_SIZE_SETTINGS, null)

            true
        }
        updateCoverSizeSummary()

        (findPreference<Preference>("InterfaceCustomizationSetting"))?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.INTERFACE_CUSTOMIZATION_SETTINGS, null)

            true
        }

        (findPreference<Preference>("CollectionSearchSetting"))?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_SEARCH_SETTINGS, null)

            true
        }

        // On tablets the titles-flow entry is taken out of CollectionCategory before it is looked
        // up. findPreference then returns null, so titlesFlowPref stays null and every later call
        // on it is skipped.
        if (resources.getBoolean(R.bool.isTablet)) {
            val category = findPreference<PreferenceCategory>("CollectionCategory")
            if (category != null) {
                category.removePreference(findPreference<Preference>(BoxSetsPreferenceKey.TitlesFlowOnTurn.name)!!)
            }
        }

        titlesFlowPref = findPreference<CheckBoxPreferenceWithSummary>(BoxSetsPreferenceKey.TitlesFlowOnTurn.name)
        titlesFlowPref?.setStateListener(this)

        shakePref = findPreference<CheckBoxPreferenceWithSummary>(BoxSetsPreferenceKey.ShakeToOpenRandom.name)
        shakePref?.setStateListener(this)

        dontUseSortTitlePref = findPreference<CheckBoxPreferenceWithSummary>(BoxSetsPreferenceKey.DontUseSortTitle.name)
        dontUseSortTitlePref?.setStateListener(this)

        extendedWatchedPref = findPreference<CheckBoxPreferenceWithSummary>(BoxSetsPreferenceKey.ExtendedWatched.name)
        extendedWatchedPref?.setStateListener(this)

        findPreference<Preference>("IxraBexSetting")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.BOX_SETS_SETTINGS, null)

            true
        }

        // The listener sets the list value itself before updateTvSeriesOnDiscSummary, because that
        // method reads the list's current value and writes it to AppSettings.preferences.
        // Returning true then lets the list persist the same value. The regular collection kind is
        // also passed to ItemDatabase.addCollectionKind after each change.
        val tvSeriesOnDiscPref = findPreference<ListPreference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)
        tvSeriesOnDiscPref?.setOnPreferenceChangeListener { pref, newValue ->
            (pref as ListPreference).value = newValue as String
            AppSettings.notifyChanged()
            updateTvSeriesOnDiscSummary()

            ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)

            true
        }
        updateTvSeriesOnDiscSummary()

        // When parental controls are on, the passcode screen opens in check mode with
        // parentalPasscodeTag, and handlePasscodeResult opens the settings on success. When they
        // are off, the settings open directly. Here a missing key defaults to
        // SettingsDefaults.isPremium.
        findPreference<Preference>("ParentalControlsSetting")?.setOnPreferenceClickListener {
            val isEnabled = AppSettings.preferences?.getBoolean(SettingKey.IsParentalControlsEnabled.name, SettingsDefaults.isPremium) ?: SettingsDefaults.isPremium
            val home = activity as? MainBaseActivity

            if (isEnabled) {
                val args = Bundle()
                args.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CheckPasscode)
                args.putString(PasscodeFragment.Argument.Tag.name, parentalPasscodeTag)

                home?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
            } else {
                home?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_SETTINGS, null)
            }

            true
        }
        refreshParentalControlsSummary()

        // A passcode is asked only when key_disallow_collection_editing is true and editing is not
        // already unlocked. The title resource is passed to the passcode screen, and the
        // deleteAccountTag routes its success to the delete screen. The clear-collection entry
        // below follows the same flow with its own tag and title.
        findPreference<Preference>("DeleteUserAccount")?.setOnPreferenceClickListener {
            val collectionIsDisabled = AppSettings.preferences?.getBoolean("key_disallow_collection_editing", false) ?: false
            val home = activity as? MainBaseActivity

            if (collectionIsDisabled && !AppSettings.isEditUnlocked()) {
                val args = Bundle()
                args.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CheckPasscode)
                args.putString(PasscodeFragment.Argument.Tag.name, deleteAccountTag)
                args.putInt(PasscodeFragment.Argument.TitleStringResId.name, R.string.delete_user_account)

                home?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
            } else {
                home?.openFragment(NavigationHelper.Screen.DELETE_USER_ACCOUNT_SETTINGS)
            }

            true
        }

        findPreference<Preference>("ClearCollection")?.setOnPreferenceClickListener {
            val collectionIsDisabled = AppSettings.preferences?.getBoolean("key_disallow_collection_editing", false) ?: false
            val home = activity as? MainBaseActivity

            if (collectionIsDisabled && !AppSettings.isEditUnlocked()) {
                val args = Bundle()
                args.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CheckPasscode)
                args.putString(PasscodeFragment.Argument.Tag.name, clearCollectionTag)
                args.putInt(PasscodeFragment.Argument.TitleStringResId.name, R.string.clear_collection)

                home?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
            } else {
                home?.openFragment(NavigationHelper.Screen.CLEAR_COLLECTION_SETTINGS)
            }

            true
        }

        // Copying is not started here. A sync with the CHANGING_COLLECTION trigger runs first, and
        // the enum constant's name travels in the request's item id until onSyncFinished turns it
        // back into a PendingAction.
        findPreference<Preference>("CopyCollectionSetting")?.setOnPreferenceClickListener {
            val req = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)

            // The copy runs once the sync has finished, see onSyncFinished.
            req.itemId = PendingAction.COPY_COLLECTION.name

            SyncManager.startSync(req)

            true
        }

        findPreference<Preference>("SocialNetworksSetting")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.SOCIAL_NETWORKS_SETTINGS, null)

            true
        }

        (findPreference<Preference>("ZalviMexSetting"))?.setOnPreferenceClickListener {
            if (SubscriptionManager.hasTemporaryAccount()) {
                val home = activity as? MainBaseActivity
                home?.showYesNoMessage(getString(R.string.dialog_message_no_online_collection_for_temp_user)) { _, _ ->
                    val args = Bundle()
                    args.putString(UserProfileFragment.UserArgument.USER_NAME.name, AppSettings.username)
                    args.putBoolean(UserProfileFragment.UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name, true)

                    val home = activity as? MainBaseActivity
                    home?.openFragmentWithArgs(NavigationHelper.Screen.USER_PROFILE, args)
                }
            } else {
                val home = activity as? MainBaseActivity
                home?.openFragmentWithArgs(NavigationHelper.Screen.ONLINE_COLLECTION_SETTINGS, null)
            }

            true
        }

        (findPreference<Preference>("ExportCollectionSetting"))?.setOnPreferenceClickListener {
            if (exportTask == null) {
                exportTask = ExportCollectionTask(WeakReference(this))
                exportTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

            true
        }

        // The list's entries and values are filled first. Then the current base folder is shown as
        // the selection. Changes pass through onDataFolderChanged, whose return value decides
        // whether the list stores the new path.
        updateDataFolderEntries()

        findPreference<ListPreference>(SettingKey.AppDataFolderPath.name)?.setOnPreferenceChangeListener { _, newValue -> onDataFolderChanged(newValue)}

        updateDataFolderSelection(DataFolders.getBaseFolder())

        findPreference<Preference>("ResetSettings")?.setOnPreferenceClickListener {
            // Yes puts the settings back to their defaults. The dialog cannot be dismissed without choosing.
            val builder = AlertDialog.Builder(activity).setTitle(R.string.reset_settings).setMessage(
                R.string.dialog_message_reset_settings
            ).setCancelable(false).setPositiveButton(
                getString(R.string.yes)
            ) { di, _ ->
                AppSettings.setSettingsReset(true)
                // the list keeps the choice it showed; the first value is its default
                findPreference<ListPreference>(BoxSetsPreferenceKey.TVSeriesOnDisc.name)?.value = resources.getStringArray(R.array.settings_tv_series_on_disc_values)[0]
                (activity as? MainBaseActivity)?.refreshDrawer()
                // refreshCheckBoxes also runs updateTvSeriesOnDiscSummary, which reads the value
                // set just above and writes it to AppSettings.preferences, so the list and the
                // store agree after a reset.
                refreshCheckBoxes()
            }.setNegativeButton(getString(R.string.cancel), null)
            val dialog = builder.create()
            dialog.show()

            true
        }
        (findPreference<Preference>("ImportDataSetting"))?.setOnPreferenceClickListener {
            AlertDialog.Builder(activity).setTitle(R.string.import_data).setMessage(
                R.string.import_data_text
            ).setCancelable(true).setNeutralButton(android.R.string.ok, null).create().show()

            true
        }
        findPreference<Preference>("WHSSetting")?.setOnPreferenceClickListener {
            val isTempAccount = SubscriptionManager.hasTemporaryAccount()
            val home = activity as? MainBaseActivity
            if (isTempAccount) {
                home?.showYesNoMessage(getString(R.string.dialog_message_no_server_connection_for_temp_user)) { _, _ ->
                    val args = Bundle()
                    args.putString(UserProfileFragment.UserArgument.USER_NAME.name, AppSettings.username)
                    args.putBoolean(UserProfileFragment.UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name, true)

                    val home = activity as? MainBaseActivity
                    home?.openFragmentWithArgs(NavigationHelper.Screen.USER_PROFILE, args)
                }
            } else {
                home?.openFragment(NavigationHelper.Screen.WHS_CONNECTION)
            }

            true
        }

        findPreference<Preference>("TraktTvIntegrationSetting")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragment(NavigationHelper.Screen.TRAKT_TV_INTEGRATION_SETTINGS)

            true
        }

        findPreference<Preference>("RemoteControlSetting")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragment(NavigationHelper.Screen.REMOTE_SETTINGS)

            true
        }

        findPreference<Preference>("NewsletterSetting")?.setOnPreferenceClickListener {
            if (SubscriptionManager.hasTemporaryAccount()) {
                val home = activity as? MainBaseActivity
                home?.showYesNoMessage(getString(R.string.dialog_message_no_newsseller_for_temp_user)) { _, _ ->
                    val args = Bundle()
                    args.putString(UserProfileFragment.UserArgument.USER_NAME.name, AppSettings.username)
                    args.putBoolean(UserProfileFragment.UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name, true)

                    val home = activity as? MainBaseActivity
                    home?.openFragmentWithArgs(NavigationHelper.Screen.USER_PROFILE, args)
                }
            } else {
                val home = activity as? MainBaseActivity
                home?.openFragmentWithArgs(NavigationHelper.Screen.NEWS_SELLER_SETTINGS, null)
            }

            true
        }
        findPreference<Preference>("MyMoviesForWindowsSetting")?.setOnPreferenceClickListener {
            val intentData = Bundle()
            intentData.putString("URL_TO_SHOW", HelpUrls.getCollectionManagementUrl())
            intentData.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)

            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, intentData)

            true
        }
        findPreference<Preference>("MyMoviesForMacSetting")?.setOnPreferenceClickListener {
            val intentData = Bundle()
            intentData.putString("URL_TO_SHOW", HelpUrls.getMacOsUrl())
            intentData.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)

            val home = activity as? MainBaseActivity
            home?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, intentData)

            true
        }
        findPreference<Preference>("RateSetting")?.setTitle(R.string.rate_on_google_play)
        // The first store URL is requested with false. If no activity can handle it,
        // ActivityNotFoundException leads to a second attempt with the URL built with true.
        findPreference<Preference>("RateSetting")?.setOnPreferenceClickListener {

            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HelpUrls.getStoreUrl(SubscriptionManager.getUserTier(), false))))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HelpUrls.getStoreUrl(SubscriptionManager.getUserTier(), true))))
            }

            true
        }
        // Usernames starting with tmp- get the create-account title. All others get the
        // edit-profile title. Either way the tap opens EDIT_PROFILE.
        findPreference<Preference>("EditUserProfile")?.setTitle(if (AppSettings.getUsername().startsWith("tmp-")) R.string.create_account else R.string.edit_user_profile)
        findPreference<Preference>("EditUserProfile")?.setOnPreferenceClickListener {
            val home = activity as? MainBaseActivity
            home?.openFragment(NavigationHelper.Screen.EDIT_PROFILE)

            true
        }
        findPreference<Preference>("LogoutSetting")?.setOnPreferenceClickListener {
            val builder =
                AlertDialog.Builder(activity).setTitle(getString(R.string.log_out))
                    .setMessage(
                        getString(
                            R.string.log_out_prompt
                        )
                    ).setCancelable(true).setPositiveButton(
                getString(R.string.yes)
            ) { di, _ ->
                logout()
            }.setNegativeButton(getString(R.string.no), null)
            val dialog = builder.create()
            dialog.show()

            true
        }

        // setupDebugPreferences sets categoryCount to 0 before updateVersionPreference reads it,
        // so the debug category is removed on every fresh build of the screen.
        setupDebugPreferences()
        updateVersionPreference()
    }

    private fun updateCountrySummary() {
        val countryPref = findPreference<Preference>(BoxSetsPreferenceKey.Country.name)
        countryPref?.setSummary(AppSettings.country.nameResId)
    }

    // ULTRA, FULL_SIZE and MEDIUM each have their own label. Every other size the setting can
    // return falls through to the thumbnail label.
    private fun updateCoverSizeSummary() {
        val pref = findPreference<Preference>("CoverSize")
        pref?.setSummary(
            when (AppSettings.getCoverSizeFor(requireContext())) {
                CoverImage.CoverSize.ULTRA -> R.string.cover_size_settings_veryhigh
                CoverImage.CoverSize.FULL_SIZE -> R.string.cover_size_settings_high
                CoverImage.CoverSize.MEDIUM -> R.string.cover_size_settings_medium
                else -> R.string.cover_size_settings_thumb
            }
        )
    }

    // When the limit really changes, it notifies listeners and shows the new label, passing the
    // new value because the store still holds the old one. Both values are parsed as integers, so
    // the list values must be integer strings. Actors are reloaded when the limit grows from a
    // non-zero value, or when the new value is 0. For example 10 to 20 reloads, 20 to 10 does not,
    // 0 to 20 does not, and 20 to 0 does.
    private fun onPersonsLimitChanged(newValue: Any?): Boolean {
        val preferences = AppSettings.preferences

        // The change listener runs before ListPreference stores newValue, so this read still
        // returns the old limit. If nothing is stored yet, it falls back to SettingsDefaults.pageSize.
        val personsLimit = preferences?.getString(BoxSetsPreferenceKey.PersonsLimit.name, SettingsDefaults.pageSize.toString()) ?: SettingsDefaults.pageSize.toString()
        val newPersonsLimit = newValue as String

        if (personsLimit != newPersonsLimit) {
            AppSettings.notifyChanged()

            updatePersonsLimitSummary(newPersonsLimit)

            val oldBaseSize = personsLimit.toInt()
            val newBaseSize = newPersonsLimit.toInt()

            if ((newBaseSize > oldBaseSize) && (oldBaseSize != 0) || (newBaseSize == 0)) {
                // resetLoadedActors returns a pair. A non-empty second element is shown as an
                // error. Otherwise a dialog offers to start an extra sync, with the first element
                // formatted into the message. Later just closes it.
                val details = ItemDatabase.resetLoadedActors()

                if (!TextUtils.isEmpty(details.second)) {
                    val home = activity as? MainBaseActivity
                    home?.showErrorMessage("Error marking items to reload actors: " + details.second!!)
                } else {
                    val dlg = AlertDialog.Builder(
                        context
                    ).setTitle(R.string.reload_actors).setMessage(
                        String.format(
                            getString(R.string.dialog_message_resume_actors_reload),
                            details.first
                        )
                    ).setCancelable(true).setPositiveButton(
                        getString(R.string.yes)
                    ) { _, _ ->
                        SyncManager.startExtraSync(SyncManager.ExtraRequest())
                    }.setNegativeButton(
                        getString(R.string.later),
                        null
                    ).create()

                    dlg.show()
                }
            }
        }

        return true
    }

    // Picking the current folder returns true, and the list stores the unchanged value. Picking
    // another folder shows a non-cancelable dialog and returns false, so the list does not store
    // the new value on its own. The compare uses equals between the folder string and the new
    // value.
    private fun onDataFolderChanged(newValue: Any?): Boolean {
        val oldFolder = DataFolders.getBaseFolder()

        // A different folder is not stored by the list when this returns. Only OK stores the
        // chosen folder, so Cancel keeps the current one.
        if (oldFolder != newValue) {
            AlertDialog.Builder(activity).setTitle(R.string.sync_req).setMessage(
                R.string.change_store_prompt
            ).setCancelable(false).setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                val selectedFolder = newValue as? String ?: ""

                // updateDataFolderSelection sets the list's shown title and value to the chosen
                // folder, because the false return stopped the list from doing so.
                updateDataFolderSelection(selectedFolder)
                ItemDatabase.close()
                DataFolders.clearCache()

                val settings = AppSettings.preferences

                // The server sync date and the last sync timestamp are blanked, and the new folder
                // path is stored in the same edit. commit() writes synchronously, so these values
                // are stored before reloadCollectionFragment runs.
                settings?.edit()?.putString(SettingKey.ServerSynchronizedDate.name, "")?.putString(
                    OneTimeFlag.LAST_SYNCHRONIZATION_TIMESTAMP.name, ""
                )?.putString(SettingKey.AppDataFolderPath.name, selectedFolder)?.commit()

                dialog.cancel()

                // reset the collection
                val home = activity as? MainBaseActivity
                home?.reloadCollectionFragment()
            }.setNegativeButton(getString(R.string.cancel), null).create().show()
        }

        return oldFolder == newValue
    }

    // Shows the cancelling title right away. The next callback that runs updateSyncPreferences
    // replaces it.
    override fun onSyncStopped() {
        if (!isInactive) {
            activity?.runOnUiThread(Runnable {
                if (!isInactive) {
                    findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.cancelling))
                }
            })
        }
    }

    override fun getTitleResId(): Int {
        return R.string.tab_settings
    }

    // The first isInactive check avoids posting work for a paused fragment. The second check,
    // inside the Runnable, covers the fragment becoming inactive before the posted work runs. The
    // same two checks guard every sync callback below.
    override fun onSyncFinished(
        result: SyncManager.SyncResult,
        params: SyncManager.SyncRequest
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
        if (isInactive) return@Runnable

            // A pending action runs when the result has no message and is not cancelled: after a
            // full sync too, which leaves the local copy current. The item id must be the name of a
            // PendingAction constant.
            if (TextUtils.isEmpty(result.message) && !result.cancelled) {
                if (!TextUtils.isEmpty(params.itemId)) {
                    try {
                        // An item id that is not the name of a PendingAction constant makes
                        // valueOf throw IllegalArgumentException. The catch then skips the action,
                        // and the sync entry still refreshes.
                        val action =
                            PendingAction.valueOf(params.itemId!!)

                        handlePendingAction(action, params.extra)
                    } catch (ignored: Exception) {
                    }
                }
            }

            updateSyncPreferences()
        })
    }

    override fun onProfileUpdate(params: SyncManager.ServerCallParams) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    // Formats the current step and total into the number-of-number string, in that order. For
    // example i = 3 and max = 10 fill the string with 3 then 10.
    override fun onItemProgress(i: Int, max: Int) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.resetting_collection_numbers) + " " + String.format(getString(R.string.number_of_number), i, max))
        })
    }

    override fun onMessage(
        result: SyncManager.MessageResult,
        params: SyncManager.DownloadRequest
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun onCoverResult(
        result: SyncManager.CoverResult,
        params: SyncManager.ItemIdListRequest
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun onPersonalDataResult(
        result: SyncManager.PersonalDataResult,
        params: SyncManager.PersonalDataRequest
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    // The when has no else branch, so it must cover every ProfileStage. A new stage needs its own
    // branch here. Only the box-set stage shows a count.
    override fun onProfileStage(
        stage: SyncManager.ProfileStage,
        i: Int,
        max: Int
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            findPreference<Preference>("SyncSetting")?.setTitle(when (stage) {
                SyncManager.ProfileStage.CONNECTING_TO_SERVER -> { getString(R.string.checking_sync_state) + " " + getString(R.string.connection_to_server) }
                SyncManager.ProfileStage.COMPARING_PROFILES -> { getString(R.string.checking_sync_state) + " " + getString(R.string.comparing_profiles) }
                SyncManager.ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> { getString(R.string.checking_box_sets) + " " + String.format(getString(R.string.number_of_number), i, max) }
                SyncManager.ProfileStage.FINALIZING -> { getString(R.string.checking_sync_state) }
            })
        })

    }

    override fun onItemsAdded(
        result: SyncManager.ErrorResult,
        addItemsRequest: SyncManager.AddItemsRequest
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.SETTINGS
    }

    override fun onProfileResult(
        result: SyncManager.ServerCallResult,
        params: SyncManager.ServerCallParams
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()

            refreshCheckBoxes()
        })
    }

    override fun onPersonalDataStarted(params: SyncManager.PersonalDataRequest) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun onUpdateProgress(
        stage: SyncManager.UpdateStage,
        i: Int,
        max: Int
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.updating_profiles) + " " + String.format(getString(R.string.number_of_number), i, max))
        })
    }

    // Tries to start a settings server task. If it starts, the checkbox is told WAIT_CHANGE, and
    // onServerTaskResult later refreshes the checkboxes. If it does not start, the change is
    // allowed, and the current time in milliseconds is committed as the date the cross-platform
    // settings changed.
    override fun onStateChangeRequested(currentState: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
        var policy: CheckBoxPreferenceWithSummary.ChangePolicy = CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE

        if (SyncManager.startServerTask(SettingsSyncTask.SyncParams())) {
            policy = CheckBoxPreferenceWithSummary.ChangePolicy.WAIT_CHANGE
        } else {
            val preferences = AppSettings.preferences

            preferences?.edit()?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)?.commit()
        }

        return policy
    }

    override fun onProgressChanged(i: Int, max: Int) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
        if (isInactive) return@Runnable
            findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.changing_personal_data) + " " + String.format(getString(R.string.number_of_number), i, max))
        })
    }

    // setHasOptionsMenu(true) together with onPrepareOptionsMenu clearing the menu leaves no menu
    // items while this screen is shown. The resource must be loaded before
    // setupSubscriptionPreferences, because that method looks up its entries.
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        addPreferencesFromResource(R.xml.settings)
        setupSubscriptionPreferences()
    }

    override fun getArgumentsBundle(): Bundle? {
        return screenArgs
    }

    // For a limited collection, progress is a count truncated with toInt. For example 12.7 of 50
    // shows 12 of 50 items. Any other stage shows progress as a percentage with two decimals, so
    // 37.456 shows 37.46%. String.format here uses the default locale, so the decimal separator
    // follows the device language.
    override fun onStageProgress(
        stage: SyncManager.CollectionStage,
        progress: Float,
        count: Int
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            when (stage) {
                SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION -> {
                    findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.synchronizing) + " " + String.format(getString(R.string.number_of_number), progress.toInt(), count) + " " + getString(R.string.items))
                }
                else -> {
                    findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.synchronizing) + " " + String.format("%.2f", progress) + "% " + getString(R.string.complete))
                }
            }
        })
    }

    override fun onExtraResult(
        result: SyncManager.ExtraResult,
        params: SyncManager.ExtraRequest
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun onItemListRequested(params: SyncManager.ItemIdListRequest) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    // Inflates the settings layout as a wrapper and puts the list view built by the base class
    // inside preferences_list_container. The container is passed as parent so the list gets
    // matching layout params. It is then added explicitly with addView.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.settings, container, false)

        val listContainer: ViewGroup = view.findViewById(R.id.preferences_list_container)
        val listView = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(listView)

        return view
    }

    // Pairs with addListener in onResume, so sync callbacks only reach this fragment while it is
    // resumed.
    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    // The result handlers run before the refreshes, so the refreshed screen reflects anything a
    // returning screen changed, such as a cleared collection or an opened settings screen.
    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)

        handleDeleteAccountResult()
        handleClearCollectionResult()
        handlePasscodeResult()
        handleSubscriptionResult()
        updateSyncPreferences()
        refreshCheckBoxes()
    }

    override fun onProgress(i: Int, max: Int) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
        if (isInactive) return@Runnable
            findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.deleting_titles) + " " + String.format(getString(R.string.number_of_number), i, max))
        })
    }

    override fun onPersonalDataRequested(params: SyncManager.DownloadRequest) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    // Calls the SyncListener default implementation first. It then tells the activity that
    // settings were synchronized and rereads sync state and checkboxes, since the server may have
    // changed stored values.
    override fun onServerTaskResult(
        result: SettingsSyncTask.SyncResult,
        params: SettingsSyncTask.SyncParams
    ) {
        super<SyncListener>.onServerTaskResult(result, params)
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            (activity as? MainBaseActivity)?.onSettingsSynchronized()
            updateSyncPreferences()
            refreshCheckBoxes()
        })
    }

    override fun onServerTaskStarted(params: SettingsSyncTask.SyncParams) {
        super<SyncListener>.onServerTaskStarted(params)
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            (activity as? MainBaseActivity)?.showToast(getString(R.string.synchronizing_preferences))

            updateSyncPreferences()
        })
    }

    override fun onAddItemsStarted(addItemsRequest: SyncManager.AddItemsRequest) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
        if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    override fun onExtraRequested(params: SyncManager.ExtraRequest) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            updateSyncPreferences()
        })
    }

    // Lets the export task clear the stored task when it is done. Until exportTask is set back to
    // null, taps on the export entry start nothing.
    internal fun setExportTask(task: ExportCollectionTask?) {
        exportTask = task
    }

    override fun onErrorMessage(
        error: String?,
        current: Int,
        total: Int
    ) {
        if (isInactive) return

        activity?.runOnUiThread(Runnable {
            if (isInactive) return@Runnable
            findPreference<Preference>("SyncSetting")?.setTitle(getString(R.string.adding_titles) + " " + String.format(getString(R.string.number_of_number), current, total))
        })
    }

    // Yes runs listener. No only closes the dialog, which cannot be dismissed by back or by
    // tapping outside.
    private fun showConfirmDialog(message: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(
            getString(R.string.yes), listener
        ).setNegativeButton(
            getString(R.string.no), null
        ).create().show()
    }

    // Constants travel as their name string in SyncRequest.itemId and come back through valueOf in
    // onSyncFinished. Both ends use the constant names, so renaming one keeps the round trip
    // consistent within a single run.
    private enum class PendingAction {
        COPY_COLLECTION
    }
}
