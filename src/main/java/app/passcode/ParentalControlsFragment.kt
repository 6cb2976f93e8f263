/*
 * Builds the parental-control settings screen: it loads preference widgets from an XML resource,
 * fills the rating lists from localized rating tables and the category lists from the item
 * database, and keeps their summaries in step with user choices. Ratings are persisted as
 * positions in the raw rating lists, with 8 meaning none. Turning the master checkbox on opens a
 * passcode-creation screen through the hosting activity; on resume, handlePasscodeResult reads
 * that screen's result bundle and either enables the restricted preferences or rolls the checkbox
 * back. Each rating or category change also calls addCollectionKind on the database for three
 * collection kinds.
 */
package app.passcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import app.database.ItemDatabase
import app.database.ListState
import app.settings.SettingsBaseFragment
import app.ui.NavigationHelper
import app.util.LocalizedStrings
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.StyleableListPreference
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.SettingKey

class ParentalControlsFragment : SettingsBaseFragment() {

	/**
	 * Preference widgets looked up in bindPreferences; later methods dereference them with !!, so
	 * none of those methods may run before binding has happened.
	 */
	private var parentalControlsEnabled: CheckBoxPreferenceWithSummary? = null
	private var allowedRatingTitles: StyleableListPreference? = null
	private var allowedRatingSeries: StyleableListPreference? = null
	private var allowUnrated: CheckBoxPreferenceWithSummary? = null
	private var blockInsideCategory: StyleableListPreference? = null
	private var blockOutsideCategory: StyleableListPreference? = null
	private var disallowCollectionEditing: CheckBoxPreferenceWithSummary? = null
	private var disallowWatchedMarking: CheckBoxPreferenceWithSummary? = null
	private var disallowSettings: CheckBoxPreferenceWithSummary? = null

	/**
	 * Rating strings for the current country in the order the localized map yields them; a saved
	 * rating is a position in these lists, not in the deduplicated entries shown to the user.
	 */
	private val titleRatings = ArrayList<String>()
	private val seriesRatings = ArrayList<String>()

	override fun getTitleResId(): Int = R.string.parental_controls

	override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.PARENTAL_CONTROL_SETTINGS

	override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
		// Requesting an options menu makes onPrepareOptionsMenu run, where the menu is emptied for
		// this screen.
		setHasOptionsMenu(true)
		addPreferencesFromResource(R.xml.parental_controls)
		bindPreferences()
	}

	override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
		// The list view built by super is nested inside the settings layout's container, and the
		// outer layout is returned as the fragment's view.
		val inflate = inflater.inflate(R.layout.settings, group, false)
		val viewGroup = inflate.findViewById<ViewGroup>(R.id.preferences_list_container)
		val onCreateView = super.onCreateView(inflater, viewGroup, bundle)
		viewGroup.addView(onCreateView)
		return inflate
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		menu.clear()
	}

	override fun onResume() {
		super.onResume()
		// Checked on every resume because the passcode screen hands its result back through the
		// activity rather than through a callback.
		handlePasscodeResult()
	}

	private fun onTitleRatingChanged(preference: Preference, obj: Any): Boolean {
		if (obj is String) {
			// Picking the prepended none entry matches nothing in titleRatings, so lastIndexOf
			// gives -1, which saveRatingIndex stores as 8. Returning true lets the list preference
			// keep the new value.
			saveRatingIndex(titleRatings.lastIndexOf(obj), "key_parental_controls_rating_for_titles")
			allowedRatingTitles!!.setSummary(obj)
			val instance = ItemDatabase.instance
			instance.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
			instance.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
			instance.addCollectionKind(ListState.CollectionKind.LISTS)
		}
		return true
	}

	private fun populateSeriesRating() {
		seriesRatings.clear()

		val appSettings = AppSettings.instance

		val map = LocalizedStrings.instance.tvSeriesParentalRatingsShared
		// A country with no rating table yields a single empty string, so the list still holds one
		// entry besides none.
		val ratings = map[appSettings.countryCode] as HashMap<String, String>?

		seriesRatings.addAll(ratings?.values ?: listOf(""))
		// Entries shown are the deduplicated ratings with the localized none at position 0; entry
		// values equal the entries, so onSeriesRatingChanged receives the rating text itself.
		val values = ItemDatabase.instance.removeDuplicateStrings(seriesRatings)
		values.add(0, this.getString(R.string.none))
		val ratingArray = values.toTypedArray()

		val preferences = appSettings.preferences
		// A missing preferences object or missing key both give index 7.
		val restrictedIndex = preferences?.getInt(
			"key_parental_controls_rating_for_series",
			7
		) ?: 7
		// Index 8 and any index outside seriesRatings both show none; e.g. with five ratings the
		// default 7 is out of range and getOrElse returns none, while a stored 2 shows
		// seriesRatings[2].
		val selectedRating =
			if (restrictedIndex == 8) {
				this.getString(R.string.none)
			} else {
				seriesRatings.getOrElse(restrictedIndex) { this.getString(R.string.none) }
			}

		allowedRatingSeries!!.setEntries(ratingArray)
		allowedRatingSeries!!.setEntryValues(ratingArray)
		allowedRatingSeries!!.setValue(selectedRating)
		allowedRatingSeries!!.setSummary(selectedRating)
		allowedRatingSeries!!.setOnPreferenceChangeListener { preference, raw -> onSeriesRatingChanged(preference, raw) }
	}


	private fun onSeriesRatingChanged(preference: Preference, raw: Any): Boolean {
		if (raw is String) {
			// Same index rule as titles: the none entry is absent from seriesRatings, so it is
			// saved as 8.
			saveRatingIndex(seriesRatings.lastIndexOf(raw), "key_parental_controls_rating_for_series")
			allowedRatingSeries!!.setSummary(raw)
			val instance = ItemDatabase.instance
			instance.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
			instance.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
			instance.addCollectionKind(ListState.CollectionKind.LISTS)
		}
		return true
	}

	// An index of -1 (the "none" entry) is stored as 8
	private fun saveRatingIndex(index: Int, prefKey: String) {
		val preferences = AppSettings.instance.preferences
		// Example: index -1 saves 8 and index 3 saves 3. When AppSettings has no preferences
		// object, nothing is written.
		val selectedRating = if (index == -1) 8 else index
		val editor = preferences?.edit()
		editor?.putInt(prefKey, selectedRating)?.apply()
	}


	/**
	 * Checkbox preferences only get setEnabled, while list preferences also get their title colour
	 * updated. The enabled state is also saved as both rating-restriction flags in AppSettings.
	 */
	private fun setRestrictedPreferencesEnabled(enabled: Boolean) {
		allowedRatingTitles!!.setEnabled(enabled)
		allowedRatingTitles!!.updateTitleColor(enabled)

		allowedRatingSeries!!.setEnabled(enabled)
		allowedRatingSeries!!.updateTitleColor(enabled)

		allowUnrated!!.setEnabled(enabled)

		blockInsideCategory!!.setEnabled(enabled)
		blockInsideCategory!!.updateTitleColor(enabled)

		blockOutsideCategory!!.setEnabled(enabled)
		blockOutsideCategory!!.updateTitleColor(enabled)

		disallowCollectionEditing!!.setEnabled(enabled)
		disallowWatchedMarking!!.setEnabled(enabled)
		disallowSettings!!.setEnabled(enabled)

		// Both flags follow the master switch alone, whatever ratings are currently selected.
		val settings = AppSettings.instance
		settings.isTitleRatingRestricted = enabled
		settings.isSeriesRatingRestricted = enabled
	}

	private fun handlePasscodeResult() {
		// The result bundle is read only when the host is a MainBaseActivity that reports the
		// passcode screen as pending.
		val activity = activity as? MainBaseActivity
		if (activity != null) {
			if (activity.hasPendingFragment(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE)) {
				val bundle = activity.takePendingBundle()
				if (bundle != null) {
					val isSuccess = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
					// Results for modes other than CreatePasscode fall through to the else branch
					// and change nothing.
					val mode = bundle.getSerializable(PasscodeFragment.ResultKey.Mode.name) as PasscodeFragment.PasscodeMode
					when (mode) {
						PasscodeFragment.PasscodeMode.CreatePasscode -> {
							// if the passcode was created then enable all the preferences and save the flag
							if (isSuccess) {
								setRestrictedPreferencesEnabled(true)
							} else {
								// uncheck parental controls
								parentalControlsEnabled!!.persistChecked(false)

								// disable all the preferences
								setRestrictedPreferencesEnabled(false)
							}
						}
						else -> {
							// do nothing
						}
					}
				}
			}
		}
	}

	private fun setupCategoryPreferences() {
		val instance = ItemDatabase.instance
		// The same distinct-name query runs twice: one list becomes the displayed entries, the
		// other the stored values. They differ only at position 0, where entries get the localized
		// none and values the literal None, so the stored value does not depend on the interface
		// language.
		val localizedCategories = instance.getDistinctValues(this.activity, "categories", "name", false)
		localizedCategories.remove(this.getString(R.string.any))
		localizedCategories.add(0, this.getString(R.string.none))
		val localizedCategoriesArray = localizedCategories.toTypedArray()

		val categories = instance.getDistinctValues(this.activity, "categories", "name", false)
		categories.remove(this.getString(R.string.any))
		categories.add(0, "None")
		val categoriesArray = categories.toTypedArray()

		blockInsideCategory!!.setEntries(localizedCategoriesArray)
		blockInsideCategory!!.setEntryValues(categoriesArray)
		var category = blockInsideCategory!!.getValue()
		// A stored category no longer in the database falls back to None; e.g. stored Comedy with
		// categories [None, Drama] resets the value to None and the summary to the localized none.
		if (!categories.contains(category)) {
			category = categories[0]
			blockInsideCategory!!.setValue(category)
		}

		// An index into categories also addresses localizedCategories, since both lists come from
		// the same query in the same order.
		var index = categories.indexOf(category)
		blockInsideCategory!!.setSummary(localizedCategories[index])
		// The listener captures these lists, so categories added later appear only after the
		// preferences are rebuilt.
		blockInsideCategory!!.setOnPreferenceChangeListener { preference, raw -> onInsideCategoryChanged(localizedCategories, categories, preference, raw) }
		blockOutsideCategory!!.setEntries(localizedCategoriesArray)
		blockOutsideCategory!!.setEntryValues(categoriesArray)
		category = blockOutsideCategory!!.getValue()
		if (!categories.contains(category)) {
			category = categories[0]
			blockOutsideCategory!!.setValue(category)
		}

		index = categories.indexOf(category)
		blockOutsideCategory!!.setSummary(localizedCategories[index])
		blockOutsideCategory!!.setOnPreferenceChangeListener { preference, raw -> onOutsideCategoryChanged(localizedCategories, categories, preference, raw) }
	}

	private fun onInsideCategoryChanged(localizedCategories: ArrayList<String>, categories: ArrayList<String>, preference: Preference, raw: Any): Boolean {
		if (raw is String) {
			// raw comes from the entry values, and its position in categories picks the localized
			// name used as summary.
			val category = categories.indexOf(raw)
			blockInsideCategory!!.setSummary(localizedCategories[category])
			val instance = ItemDatabase.instance
			instance.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
			instance.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
			instance.addCollectionKind(ListState.CollectionKind.LISTS)
		}
		return true
	}

	private fun onOutsideCategoryChanged(localizedCategories: ArrayList<String>, categories: ArrayList<String>, preference: Preference, raw: Any): Boolean {
		if (raw is String) {
			// Mirrors onInsideCategoryChanged for the outside-category list.
			val category = categories.indexOf(raw)
			blockOutsideCategory!!.setSummary(localizedCategories[category])
			val instance = ItemDatabase.instance
			instance.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
			instance.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
			instance.addCollectionKind(ListState.CollectionKind.LISTS)
		}
		return true
	}

	private fun bindPreferences() {
		// Keys must match those in the parental_controls XML; a preference missing there leaves
		// its field null.
		parentalControlsEnabled = findPreference<Preference>(SettingKey.IsParentalControlsEnabled.name) as CheckBoxPreferenceWithSummary?
		allowedRatingTitles = findPreference<Preference>("key_allowed_rating_for_titles") as StyleableListPreference?
		allowedRatingSeries = findPreference<Preference>("key_allowed_rating_for_series") as StyleableListPreference?
		allowUnrated = findPreference<Preference>("key_parental_controls_allow_unrated") as CheckBoxPreferenceWithSummary?
		blockInsideCategory = findPreference<Preference>("key_block_items_inside_category") as StyleableListPreference?
		blockOutsideCategory = findPreference<Preference>("key_block_items_outside_category") as StyleableListPreference?
		disallowCollectionEditing = findPreference<Preference>("key_disallow_collection_editing") as CheckBoxPreferenceWithSummary?
		disallowWatchedMarking = findPreference<Preference>("key_disallow_watched_marking") as CheckBoxPreferenceWithSummary?
		disallowSettings = findPreference<Preference>("key_disallow_settings") as CheckBoxPreferenceWithSummary?

		populateTitleRating()
		// Populating runs after all lookups because these methods dereference the bound fields.
		populateSeriesRating()
		setupCategoryPreferences()

		// The restricted preferences start enabled or disabled according to the stored master
		// checkbox.
		setRestrictedPreferencesEnabled(parentalControlsEnabled!!.isChecked())

		// Turning parental control on asks for a new passcode, whose answer handlePasscodeResult takes.
		parentalControlsEnabled!!.setStateListener(object : CheckBoxPreferenceWithSummary.StateChangeListener {
			// ALLOW_CHANGE is returned both ways, so the box shows checked while the passcode
			// screen is open; a failed creation later unchecks it in handlePasscodeResult.
			override fun onStateChangeRequested(newValue: Boolean): CheckBoxPreferenceWithSummary.ChangePolicy {
				if (newValue) {
					val args = Bundle()
					args.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CreatePasscode)
					(activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
				} else {
					setRestrictedPreferencesEnabled(false)
				}
				return CheckBoxPreferenceWithSummary.ChangePolicy.ALLOW_CHANGE
			}
		})
	}

	private fun populateTitleRating() {
		titleRatings.clear()

		val appSettings = AppSettings.instance

		// Same scheme as populateSeriesRating, using the non-series rating table and the titles
		// preference key.
		val map = LocalizedStrings.instance.otherParentalRatingsShared
		val ratings = map[appSettings.countryCode] as HashMap<String, String>?

		titleRatings.addAll(ratings?.values ?: listOf(""))
		val values = ItemDatabase.instance.removeDuplicateStrings(titleRatings)
		values.add(0, this.getString(R.string.none))
		val ratingArray = values.toTypedArray()

		val preferences = appSettings.preferences
		val restrictedIndex = preferences?.getInt(
			"key_parental_controls_rating_for_titles",
			7
		) ?: 7
		val selectedRating =
			if (restrictedIndex == 8) {
				this.getString(R.string.none)
			} else {
				titleRatings.getOrElse(restrictedIndex) { this.getString(R.string.none) }
			}

		allowedRatingTitles!!.setEntries(ratingArray)
		allowedRatingTitles!!.setEntryValues(ratingArray)
		allowedRatingTitles!!.setValue(selectedRating)
		allowedRatingTitles!!.setSummary(selectedRating)
		allowedRatingTitles!!.setOnPreferenceChangeListener { preference, raw -> onTitleRatingChanged(preference, raw) }
	}
}
