/*
 * Builds the interface customization settings screen from an XML resource and keeps its
 * preferences in step with a server settings sync run through SyncManager. When a checkbox is
 * toggled, its listener starts a SettingsSyncTask. If the task starts, the change waits for the
 * sync result. If not, the current time is committed under the cross-platform changed-date key and
 * the change is allowed at once. While resumed, the fragment receives the sync start and result
 * callbacks: it disables preferences on start, and on the result it either re-enables and reloads
 * them or, if themeChanged was set, reloads the collection fragment. initPreferences fills the
 * nullable preference fields that every callback reads.
 */
package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.database.ItemDatabase
import app.database.ListState
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary.ChangePolicy
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary.StateChangeListener
import dk.alvelor.mymoviesforandroidcore.ui.settings.ClickablePreference
import app.image.BitmapLoader
import settings.AppSettings
import settings.SettingKey as ServicePreferenceKey
import settings.SettingKey
import app.sync.SettingsSyncTask
import app.sync.SettingsSyncTask.SyncParams
import app.sync.SettingsSyncTask.SyncResult
import app.ui.NavigationHelper
import java.util.Date

/**
 * Implements StateChangeListener so several checkboxes can share one sync-or-stamp policy.
 * Implements SyncListener so it gets the sync start and result callbacks.
 */
class InterfaceCustomizationFragment : SettingsBaseFragment(), StateChangeListener, SyncListener {

	// Set when the theme was changed; the next sync result then reloads the screen instead of refreshing the preferences
	private var themeChanged: Boolean = false

	/**
	 * Each preference field stays null until initPreferences looks it up by key. Every use goes
	 * through ?.let, so a key missing from the XML only skips that preference.
	 */
	private var applicationThemePref: ListPreference? = null
	private var useSystemThemePref: CheckBoxPreferenceWithSummary? = null
	private var coverFlowRowCountPref: ListPreference? = null
	private var personsSortByLastNamePref: ListPreference? = null
	private var personsDisplayFirstLastNamePref: ListPreference? = null
	private var showTitlesCountPref: CheckBoxPreferenceWithSummary? = null
	private var showPersonsCountPref: CheckBoxPreferenceWithSummary? = null
	private var collapsePersonalDetailsPref: CheckBoxPreferenceWithSummary? = null
	private var preferOriginalTitlePref: CheckBoxPreferenceWithSummary? = null
	private var displayBackdropsPref: CheckBoxPreferenceWithSummary? = null
	private var displayWallBackgroundPref: CheckBoxPreferenceWithSummary? = null
	private var showCompletenessInListPref: CheckBoxPreferenceWithSummary? = null
	private var showMoviePostersPref: CheckBoxPreferenceWithSummary? = null
	private var showUpcomingReleaseCountdownPref: CheckBoxPreferenceWithSummary? = null
	private var listCustomizationPref: ClickablePreference? = null

	override fun getTitleResId(): Int {
		return R.string.settings_interface_customization
	}

	override fun getScreen(): NavigationHelper.Screen {
		return NavigationHelper.Screen.INTERFACE_CUSTOMIZATION_SETTINGS
	}

	/**
	 * addPreferencesFromResource must run before initPreferences, because findPreference can only
	 * find preferences that are already in the hierarchy.
	 */
	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		setHasOptionsMenu(true)
		addPreferencesFromResource(R.xml.interface_customization)
		initPreferences()
	}

	/**
	 * The container is inflated without attaching it (false). super.onCreateView is given
	 * listContainer as the parent, and the list it returns is then added by hand, so the
	 * preference list sits inside R.layout.settings.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val containerView = inflater.inflate(R.layout.settings, container, false)
		val listContainer = containerView.findViewById<ViewGroup>(R.id.preferences_list_container)
		val fragmentContentView = super.onCreateView(inflater, listContainer, savedInstanceState)
		listContainer.addView(fragmentContentView)
		return containerView
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		// Clearing the menu removes any items the hosting activity added, so this screen shows
		// none.
		menu.clear()
	}

	override fun onPause() {
		super.onPause()
		// The listener is registered only from onResume to onPause, so sync callbacks that arrive
		// while paused never reach this fragment.
		SyncManager.removeListener(this)
	}

	override fun onResume() {
		super.onResume()
		SyncManager.addListener(this)
	}

	override fun onServerTaskStarted(params: SyncParams) {
		super.onServerTaskStarted(params)
		// isInactive is checked before posting and again inside the posted block, because the
		// fragment can become inactive between the post and the block running.
		if (isInactive()) {
			return
		}
		// If the fragment has no activity, nothing is posted and the preferences keep their
		// current enabled state.
		val activity: Activity? = getActivity()
		if (activity != null) {
			activity.runOnUiThread {
				if (isInactive()) {
					return@runOnUiThread
				}
				val baseActivity = getActivity() as? MainBaseActivity
				if (baseActivity != null) {
					baseActivity.showToast(getString(R.string.synchronizing_preferences))
				}
				// Each preference listed here gets setEnabled(false) at sync start. onServerTaskResult
				// gives it setEnabled(true) again, unless the theme changed and the screen is reloaded
				// instead.
				applicationThemePref?.let {
					it.setEnabled(false)
				}
				useSystemThemePref?.let {
					it.setEnabled(false)
				}
				showTitlesCountPref?.let {
					it.setEnabled(false)
				}
				showPersonsCountPref?.let {
					it.setEnabled(false)
				}
				collapsePersonalDetailsPref?.let {
					it.setEnabled(false)
				}
				preferOriginalTitlePref?.let {
					it.setEnabled(false)
				}
				displayBackdropsPref?.let {
					it.setEnabled(false)
				}
				displayWallBackgroundPref?.let {
					it.setEnabled(false)
				}
				showCompletenessInListPref?.let {
					it.setEnabled(false)
				}
				showMoviePostersPref?.let {
					it.setEnabled(false)
				}
				showUpcomingReleaseCountdownPref?.let {
					it.setEnabled(false)
				}
				listCustomizationPref?.let {
					it.setEnabled(false)
				}
			}
		}
	}

	/**
	 * Both branches start by cancelling the toast that onServerTaskStarted showed.
	 */
	override fun onServerTaskResult(result: SyncResult, params: SyncParams) {
		super.onServerTaskResult(result, params)
		if (isInactive()) {
			return
		}
		val activity: Activity? = getActivity()
		if (activity != null) {
			activity.runOnUiThread {
				if (isInactive()) {
					return@runOnUiThread
				}
				val baseActivity = getActivity() as? MainBaseActivity
				if (baseActivity != null) {
					baseActivity.cancelToast()
				}
				// themeChanged is set by the theme list listener and by the system-theme checkbox
				// listener in initPreferences. It is cleared before the reload, so the next result
				// takes the normal refresh path.
				if (themeChanged) {
					themeChanged = false
					val baseActivity3 = getActivity() as? MainBaseActivity
					if (baseActivity3 != null) {
						baseActivity3.showToast(getString(R.string.changing_app_theme))
					}
					val baseActivity5 = getActivity() as? MainBaseActivity
					if (baseActivity5 != null) {
						baseActivity5.reloadCollectionFragment()
					}
				} else {
					// On a non-theme result, each preference gets setEnabled(true) and then has its state
					// or summary reloaded from storage.
					updateThemePreference()
					useSystemThemePref?.let {
						it.setEnabled(true)
					}
					useSystemThemePref?.let {
						it.refreshState()
					}
					coverFlowRowCountPref?.let {
						it.setEnabled(true)
					}
					coverFlowRowCountPref?.let {
						it.setSummary(it.getEntry() ?: "")
					}
					personsSortByLastNamePref?.let {
						it.setEnabled(true)
					}
					personsSortByLastNamePref?.let {
						it.setSummary(it.getEntry() ?: "")
					}
					personsDisplayFirstLastNamePref?.let {
						it.setEnabled(true)
					}
					personsDisplayFirstLastNamePref?.let {
						it.setSummary(it.getEntry() ?: "")
					}
					showTitlesCountPref?.let {
						it.setEnabled(true)
					}
					showTitlesCountPref?.let {
						it.refreshState()
					}
					showPersonsCountPref?.let {
						it.setEnabled(true)
					}
					showPersonsCountPref?.let {
						it.refreshState()
					}
					collapsePersonalDetailsPref?.let {
						it.setEnabled(true)
					}
					collapsePersonalDetailsPref?.let {
						it.refreshState()
					}
					preferOriginalTitlePref?.let {
						it.setEnabled(true)
					}
					preferOriginalTitlePref?.let {
						it.refreshState()
					}
					displayBackdropsPref?.let {
						it.setEnabled(true)
					}
					displayBackdropsPref?.let {
						it.refreshState()
					}
					displayWallBackgroundPref?.let {
						it.setEnabled(true)
					}
					displayWallBackgroundPref?.let {
						it.refreshState()
					}
					showCompletenessInListPref?.let {
						it.setEnabled(true)
					}
					showCompletenessInListPref?.let {
						it.refreshState()
					}
					showMoviePostersPref?.let {
						it.setEnabled(true)
					}
					showMoviePostersPref?.let {
						it.refreshState()
					}
					// Applies whatever AppSettings.getDisplaySettings returns, so display settings
					// changed by the sync take effect.
					AppSettings.applyDisplaySettings(AppSettings.getDisplaySettings())
					showUpcomingReleaseCountdownPref?.let {
						it.setEnabled(true)
					}
					showUpcomingReleaseCountdownPref?.let {
						it.refreshState()
					}
					// The list customization entry only opens another screen and has no stored
					// state, so it is only re-enabled.
					listCustomizationPref?.let {
						it.setEnabled(true)
					}
				}
			}
		}
	}

	/**
	 * Used by the checkboxes given this fragment as listener: collapse personal details,
	 * backdrops, wall background, completeness and upcoming countdown. WAIT_CHANGE leaves the
	 * checkbox to be updated by refreshState in onServerTaskResult. ALLOW_CHANGE lets it change
	 * locally once the changed date is recorded.
	 */
	override fun onStateChangeRequested(checked: Boolean): ChangePolicy {
		val policy: ChangePolicy
		val started = SyncManager.startServerTask(SettingsSyncTask.SyncParams())
		if (started) {
			policy = ChangePolicy.WAIT_CHANGE
		} else {
			// commit writes synchronously. If getSharedPreferences returns null, the safe-call
			// chain skips the write and the change is still allowed.
			AppSettings.getSharedPreferences()?.edit()?.putLong(ServicePreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)?.commit()
			policy = ChangePolicy.ALLOW_CHANGE
		}
		return policy
	}

	/**
	 * When the system theme is used, applicationThemePref gets setEnabled(false) and its value follows the
	 * system dark mode: dark maps to the black label, otherwise white. In all other cases it gets
	 * setEnabled(true) and shows the stored ThemeMode.
	 */
	private fun updateThemePreference() {
		// Called at setup, after a theme list change, on a system-theme toggle and on each
		// non-theme sync result. Both the enabled state and the summary are recomputed every time.
		if (AppSettings.isUsingSystemTheme()) {
			applicationThemePref?.let {
				it.setEnabled(false)
			}
			if (BitmapLoader.isDarkMode(requireContext())) {
				applicationThemePref?.let {
					it.setSummary(getString(R.string.black))
				}
			} else {
				applicationThemePref?.let {
					it.setSummary(getString(R.string.white))
				}
			}
		} else {
			applicationThemePref?.let {
				it.setEnabled(true)
			}
			applicationThemePref?.let {
				// A when used as an expression over the enum must be exhaustive, so any new
				// ThemeMode value needs a branch here.
				it.setSummary(when (AppSettings.getThemeMode()) {
					AppSettings.ThemeMode.BLACK -> getString(R.string.black)
					AppSettings.ThemeMode.WHITE -> getString(R.string.white)
				})
			}
		}
	}

	private fun initPreferences() {
		applicationThemePref = findPreference(SettingKey.ApplicationTheme.name)
		applicationThemePref?.let {
			// The new value is written with setValue before updateThemePreference runs, so the
			// summary is rebuilt after the stored theme is updated. The startServerTask result is
			// ignored. If no sync starts, themeChanged stays true until a later result arrives.
			it.setOnPreferenceChangeListener { preference, newValue ->
				(preference as ListPreference).setValue(newValue as String)
				updateThemePreference()
				themeChanged = true
				SyncManager.startServerTask(SettingsSyncTask.SyncParams())
				true
			}
		}
		updateThemePreference()
		useSystemThemePref = findPreference(SettingKey.UseSystemApplicationTheme.name)
		useSystemThemePref?.let {
			// Always returns ALLOW_CHANGE, so the checkbox flips at once. It sets themeChanged so
			// that the sync result reloads the screen.
			it.setStateListener(object: CheckBoxPreferenceWithSummary.StateChangeListener {
				override fun onStateChangeRequested(checked: Boolean): ChangePolicy {
					updateThemePreference()
					themeChanged = true
					SyncManager.startServerTask(SettingsSyncTask.SyncParams())
					return ChangePolicy.ALLOW_CHANGE
				}
			})
		}
		// On tablets the row-count entry is removed from the screen before coverFlowRowCountPref
		// is looked up. The !! throws if that key is missing from the XML.
		if (resources.getBoolean(R.bool.isTablet)) {
			preferenceScreen?.let {
				val cardViewCountPreference = findPreference<Preference>(SettingKey.CoverFlowRowCount.name)!!
				it.removePreference(cardViewCountPreference)
			}
		}
		coverFlowRowCountPref = findPreference(SettingKey.CoverFlowRowCount.name)
		coverFlowRowCountPref?.let {
			// A null from getEntry() becomes an empty string before being passed to setSummary.
			it.setSummary(it.getEntry() ?: "")
		}
		coverFlowRowCountPref?.let {
			// Returning true lets the list store the chosen value.
			// AppSettings.notifySettingsChanged is called first and then the summary is set from
			// getEntry. The two persons lists below follow the same pattern.
			it.setOnPreferenceChangeListener { preference, newValue ->
				AppSettings.notifySettingsChanged()
				coverFlowRowCountPref?.let {
					it.setSummary(it.getEntry() ?: "")
				}
				true
			}
		}
		personsSortByLastNamePref = findPreference(SettingKey.PersonsSortByLastName.name)
		personsSortByLastNamePref?.let {
			it.setSummary(it.getEntry() ?: "")
		}
		personsSortByLastNamePref?.let {
			it.setOnPreferenceChangeListener { preference, newValue ->
				AppSettings.notifySettingsChanged()
				personsSortByLastNamePref?.let {
					it.setSummary(it.getEntry() ?: "")
				}
				true
			}
		}
		personsDisplayFirstLastNamePref = findPreference(SettingKey.PersonsDisplayFirstLastName.name)
		personsDisplayFirstLastNamePref?.let {
			it.setSummary(it.getEntry() ?: "")
		}
		personsDisplayFirstLastNamePref?.let {
			it.setOnPreferenceChangeListener { preference, newValue ->
				AppSettings.notifySettingsChanged()
				personsDisplayFirstLastNamePref?.let {
					it.setSummary(it.getEntry() ?: "")
				}
				true
			}
		}
		showTitlesCountPref = findPreference(SettingKey.ShowTitlesCount.name)
		showTitlesCountPref?.let {
			it.setStateListener(object: CheckBoxPreferenceWithSummary.StateChangeListener {
				override fun onStateChangeRequested(checked: Boolean): ChangePolicy {
					// Refreshes the drawer before the sync starts, then uses the same
					// start-or-stamp policy as onStateChangeRequested.
					val baseActivity = getActivity() as? MainBaseActivity
					if (baseActivity != null) {
						baseActivity.refreshDrawer()
					}
					val started = SyncManager.startServerTask(SettingsSyncTask.SyncParams())
					return if (started) {
						ChangePolicy.WAIT_CHANGE
					} else {
						AppSettings.getSharedPreferences()?.edit()?.putLong(ServicePreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)?.commit()
						ChangePolicy.ALLOW_CHANGE
					}
				}
			})
		}
		showPersonsCountPref = findPreference(SettingKey.ShowPersonsCount.name)
		showPersonsCountPref?.let {
			it.setStateListener(object: CheckBoxPreferenceWithSummary.StateChangeListener {
				override fun onStateChangeRequested(checked: Boolean): ChangePolicy {
					val baseActivity = getActivity() as? MainBaseActivity
					if (baseActivity != null) {
						baseActivity.refreshDrawer()
					}
					val started = SyncManager.startServerTask(SettingsSyncTask.SyncParams())
					return if (started) {
						ChangePolicy.WAIT_CHANGE
					} else {
						AppSettings.getSharedPreferences()?.edit()?.putLong(ServicePreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)?.commit()
						ChangePolicy.ALLOW_CHANGE
					}
				}
			})
		}
		collapsePersonalDetailsPref = findPreference(SettingKey.CollapsePersonalDetails.name)
		collapsePersonalDetailsPref?.let {
			// From here the fragment itself is the listener, so this checkbox follows the
			// sync-or-stamp policy in onStateChangeRequested.
			it.setStateListener(this)
		}
		preferOriginalTitlePref = findPreference(SettingKey.PreferOriginalTitle.name)
		preferOriginalTitlePref?.let {
			it.setStateListener(object: StateChangeListener {
				override fun onStateChangeRequested(checked: Boolean): ChangePolicy {
					// The tap only opens a confirmation dialog. Yes marks the regular collection,
					// movie collections and lists through addCollectionKind and then starts a
					// sync. If the sync starts, the checkbox is refreshed later by
					// onServerTaskResult.
					AlertDialog.Builder(getActivity())
						.setTitle(R.string.prefer_original_title)
						.setMessage(R.string.dialog_message_info_about_enabling_prefer_original_title_option)
						.setPositiveButton(R.string.yes, DialogInterface.OnClickListener() { dialog, which ->
							ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
							ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
							ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)
							// When no sync starts, the changed date is committed and refreshState
							// reloads the checkbox at once instead of waiting for a result.
							if (!SyncManager.startServerTask(SettingsSyncTask.SyncParams())) {
								AppSettings.getSharedPreferences()?.edit()?.putLong(ServicePreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)?.commit()
								preferOriginalTitlePref?.let {
									it.refreshState()
								}
							}
						})
						.setNegativeButton(R.string.no, DialogInterface.OnClickListener() { dialog, which ->
							preferOriginalTitlePref?.let {
								// No stores false and then calls refreshState, so the checkbox
								// shows unchecked.
								it.persistChecked(false)
							}
							preferOriginalTitlePref?.let {
								it.refreshState()
							}
						})
						.create()
						.show()
					// The change is applied from the dialog buttons
					return ChangePolicy.WAIT_CHANGE
				}
			})
		}
		displayBackdropsPref = findPreference(SettingKey.DisplayBackdrops.name)
		displayBackdropsPref?.let {
			it.setStateListener(this)
		}
		displayWallBackgroundPref = findPreference(SettingKey.DisplayWallBackground.name)
		displayWallBackgroundPref?.let {
			it.setStateListener(this)
		}
		showCompletenessInListPref = findPreference(SettingKey.ShowCompletenessInList.name)
		showCompletenessInListPref?.let {
			it.setStateListener(this)
		}
		showMoviePostersPref = findPreference(SettingKey.ShowMoviePosters.name)
		showMoviePostersPref?.let {
			// Uses the nested listener, which also marks the regular collection before syncing.
			it.setStateListener(RegularCollectionChangeListener())
		}
		showUpcomingReleaseCountdownPref = findPreference(SettingKey.ShowUpcomingReleaseCountdown.name)
		showUpcomingReleaseCountdownPref?.let {
			it.setStateListener(this)
		}
		// Found by a literal key, unlike the others, which use SettingKey names.
		listCustomizationPref = findPreference("ListCustomizationSetting")
		listCustomizationPref?.let {
			it.setClickListener(object: ClickablePreference.ClickListener {
				override fun onClick() {
					val baseActivity = getActivity() as? MainBaseActivity
					if (baseActivity != null) {
						baseActivity.openFragment(NavigationHelper.Screen.LIST_CUSTOMIZATION_SETTINGS)
					}
				}
			})
		}
	}

	/**
	 * A nested class, not an inner one, so it cannot reach the fragment's fields. It calls
	 * addCollectionKind for the regular collection before the sync attempt, and applies the same
	 * policy as onStateChangeRequested: WAIT_CHANGE if the task started, otherwise stamp the
	 * changed date and return ALLOW_CHANGE.
	 */
	class RegularCollectionChangeListener internal constructor(): StateChangeListener {
		override fun onStateChangeRequested(checked: Boolean): ChangePolicy {
			ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
			val policy: ChangePolicy
			val started = SyncManager.startServerTask(SettingsSyncTask.SyncParams())
			if (started) {
				policy = ChangePolicy.WAIT_CHANGE
			} else {
				AppSettings.getSharedPreferences()?.edit()?.putLong(ServicePreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)?.commit()
				policy = ChangePolicy.ALLOW_CHANGE
			}
			return policy
		}
	}
}
