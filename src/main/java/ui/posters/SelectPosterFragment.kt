/*
 * Shows the posters available for one collection item in a horizontal list and lets the user rate,
 * select, report, enlarge or set the language of each poster. onCreate reads the item's identity
 * from the arguments. onCreateViewI restores the saved language filter and thumbnail size, then
 * loadPosters starts a PosterLoadTask whose result returns through onPostersLoaded, which either
 * rebuilds the list in showPosters (filter, sort, new adapter) or hands the new data to the
 * existing adapter. Each server action has its own task field that is non-null while that task
 * runs, blocks a second start, and is cleared first in the matching callback; those callbacks
 * dismiss the wait dialog, show any error and, for rating and selection, reload. The options menu
 * and filter popup are rebuilt in every onPrepareOptionsMenu.
 */
package ui.posters

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import app.database.DataFolders
import app.fragments.AddMissingDataFieldFragment
import app.movies.Country
import app.movies.ContributionField
import app.movies.Language
import app.movies.ItemType
import app.movies.Poster
import app.popup.PopupMenuView
import app.poster.ContributeLanguageTask
import app.poster.DownloadImageTask
import app.poster.PosterLoadTask
import app.poster.PosterRateTask
import app.poster.PosterReportTask
import app.poster.PosterSelectTask
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import pelvoria.PelvoRiaFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.HorizontalListView
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.SettingKey
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Implements every task listener itself and hands each task a WeakReference to this fragment; each
 * callback resets its task field before checking isUnavailable, so a later action can start again
 * even if the callback arrives after the screen is gone.
 */
class SelectPosterFragment : ScreenFragment(), PosterRateTask.RateListener, PosterLoadTask.PosterListener, DownloadImageTask.Listener, PosterSelectTask.Listener, PosterReportTask.ReportListener, SelectPosterListAdapter.PosterActionListener, ContributeLanguageTask.Listener {
    //#region Enums
    enum class ArgumentKey {
        ItemIdOnServer,
        ItemCollectionType,
        ItemCountry,
        ItemLanguage,
        ShowContributeButton
    }

    /**
     * Ordinal order matters: languageNames and the language dialog use ordinal - 1 as the item
     * index, so DEFAULT (1) maps to item 0 and ALL (2) maps to item 1, while UNDEFINED has no
     * item. The saved preference is also an index into values().
     */
    enum class LanguageFilter {
        UNDEFINED,

        DEFAULT,
        ALL
    }
    //#endregion

    //#region Nested Classes Inner
    private class ReportTextWatcher internal constructor(internal val button: Button) : TextWatcher {
        //#region Override Methods
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Keeps the report send button enabled only while the comment field has at least one
            // character.
            button.isEnabled = s.isNotEmpty()
        }

        override fun afterTextChanged(s: Editable) {}
        //#endregion
    }
    //#endregion

    //#region (Getters and) Setters
    override fun getScreen(): Screen = Screen.SELECT_POSTER
    override fun getTitleResId(): Int = R.string.select_poster

    /**
     * Yields an empty Bundle once posterChanged is set and null otherwise; the bundle carries no
     * keys, so only whether it is null tells the two cases apart.
     */
    override fun getResultBundle(): Bundle? {
        val bundle: Bundle?
        if (posterChanged) {
            bundle = Bundle()
        } else
            bundle = null
        return bundle
    }
    //#endregion

    //#region Fields
    private var posterList: HorizontalListView? = null
    /**
     * Kept from onPrepareOptionsMenu so updateFilterIcon can find the filter item;
     * updateFilterIcon dereferences it with !!, so the menu must have been prepared first.
     */
    private var menu: Menu? = null
    /**
     * A new popup is created by initFilterMenu on every menu preparation.
     */
    private var filterMenu: PopupMenuView? = null
    private var languageItem: LinearLayout? = null
    /**
     * Dialog and popup labels indexed by LanguageFilter.ordinal - 1; filled in setupPosterList.
     */
    private var languageNames: Array<CharSequence>? = null
    /**
     * Set on any thumbnail click, before the check for a running select task.
     */
    private var posterChanged: Boolean = false
    private var showContributeButton: Boolean = false

    /**
     * Each task field is non-null only while its task runs; the starting method skips when it is
     * set, and the matching callback clears it.
     */
    private var ratingTask: PosterRateTask? = null
    private var postersTask: PosterLoadTask? = null
    private var coverTask: DownloadImageTask? = null
    private var wishlistTask: PosterSelectTask? = null
    private var reportTask: PosterReportTask? = null
    private var languageTask: ContributeLanguageTask? = null

    /**
     * Identity of the item, filled by readArguments and passed to the load, select, report and
     * contribution requests.
     */
    private var itemId = ""
    private var collectionType = ItemType.UNDEFINED
    private var country = Country.UNDEFINED
    private var language = Language.UNDEFINED
    /**
     * Read from a string resource in onCreateViewI, before the first load uses it.
     */
    private var locale = ""
    /**
     * The filtered and sorted list shown on screen; showPosters hands this same list to the
     * adapter, so adapter positions index into it.
     */
    private var posters = ArrayList<Poster>()
    /**
     * Stay at -1 until onCreateViewI reads the thumbnail dimensions.
     */
    private var thumbWidth = -1
    private var thumbHeight = -1

    /**
     * Replaced by the saved preference in onCreateViewI.
     */
    private var languageFilter = LanguageFilter.DEFAULT
    //#endregion

    //#region Override Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // Must run before onCreateView, since the first load in setupPosterList uses itemId and
        // collectionType.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.select_poster_fragment, container, false)
        return onCreateViewI(view, inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Frees thumbnails held by the current adapter, then clears the temporary data folder.
        val adapter = posterList?.adapter
        if (adapter is SelectPosterListAdapter)
            adapter.recycleThumbnails()

        DataFolders.clearTemp()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        this.menu = menu
        // The menu is cleared and rebuilt on every call so items are never added twice; an
        // unavailable fragment is left with an empty menu.
        menu.clear()

        if (isUnavailable())
            return

        // This first item only hosts the "?" action view that opens the help dialog, so its title
        // stays empty.
        var item: MenuItem? = menu.add(Menu.NONE, R.id.menu_item, 0, "")
        val actionView = createFilterActionView()

        // createFilterActionView returns null when there is no activity; the item is then kept
        // without an action view.
        if (actionView != null) {
            item = item?.setActionView(actionView)

            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item?.expandActionView()
        }

        // The contribute item appears only when the ShowContributeButton argument was true.
        if (showContributeButton) {
            item = this.menu?.add(Menu.NONE, R.id.action_bar_btn_add, 0, getString(R.string.contribute))
            item = item?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.add_to_collection_enabled_drawable))
            item = item?.setOnMenuItemClickListener { onContributeClicked(this, it) }
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        item = this.menu?.add(Menu.NONE, R.id.action_bar_btn_filter, 0, getString(R.string.menu_Filter))
        item = item?.setIcon(R.drawable.ic_filter_unactive)
        item = item?.setOnMenuItemClickListener { onFilterClicked(this, it) }
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Must follow adding the filter item, because updateFilterIcon looks it up by id.
        updateFilterIcon()

        initFilterMenu()
    }

    override fun onResume() {
        super.onResume()

        // Picks up the return from the contribution screen opened by openMissingDataForm.
        handlePendingMissingData()
    }
    //#endregion

    //#region Static Methods
    companion object {
        //#region Event Handlers
        private fun comparePosters(fragment: SelectPosterFragment, first: Poster, second: Poster): Int {
            var result = 0

            // Posters in a neutral or the item's language come first
            val firstLanguageMatch = first.language === Language.NEUTRAL || first.language === fragment.language
            val lastLanguageMatch = second.language === Language.NEUTRAL || second.language === fragment.language

            if (firstLanguageMatch && !lastLanguageMatch)
                result = -1
            else if (!firstLanguageMatch && lastLanguageMatch)
                result = 1
            else if (first.userRating > second.userRating)
                result = -1
            else if (first.userRating < second.userRating)
                result = 1
            else if (first.rating > second.rating)
                result = -1
            else if (first.rating < second.rating)
                result = 1
            else if (first.resolution > second.resolution)
                result = -1
            else if (first.resolution < second.resolution)
                result = 1
            else if (first.number > second.number)
                result = 1
            else if (first.number < second.number)
                result = -1

            return result
        }

        private fun onLanguageChosen(fragment: SelectPosterFragment, dialog: DialogInterface, which: Int) {
            // Dialog indexes start at 0 and filter ordinals at 1, so tapping item 1 ("all") gives
            // ordinal 2, which is ALL.
            val languageIndex = which + 1

            // Picking the already active filter only closes the dialog; any other choice updates
            // the icon and forces a reload, which is skipped if a load is already running.
            if (fragment.languageFilter.ordinal - 1 != which) {
                fragment.languageFilter = LanguageFilter.values()[languageIndex]

                dialog.dismiss()

                // Change filter icon
                fragment.updateFilterIcon()
                // Reset selected filters' data
                fragment.resetFilters()

                // Repeat search
                fragment.loadPosters(true)
            } else
                dialog.dismiss()
        }

        private fun onPosterClick(fragment: SelectPosterFragment, parent: AdapterView<*>, view: View,
                                  position: Int, id: Long) {
            // Ignores positions past the shown list; the per-poster actions arrive through the
            // PosterActionListener callbacks instead.
            if (fragment.posters.size <= position)
                return

            val poster = fragment.posters[position]
            // Do nothing
        }

        private fun onFilterMenuClick(fragment: SelectPosterFragment, view: View) {
            // Only the languages row has an action; the popup closes after any click.
            if (view.id == R.id.menu_item_languages)
                fragment.showLanguageDialog()

            fragment.filterMenu!!.dismiss()
        }

        private fun onFilterClicked(fragment: SelectPosterFragment, item: MenuItem): Boolean {
            // Update languages menu item
            fragment.updateLanguageItem()

            // Show popup menu near action bar
            run { fragment.filterMenu!!.showAtTopEnd() }

            // True marks the click as handled.
            return true
        }
        //#endregion

        //#region Methods
        private fun showHelpDialog(fragment: SelectPosterFragment, view: View) {
            // Opened by tapping the "?" action view; the dialog has a single OK button that closes
            // it.
            val dialogHelp = AlertDialog.Builder(fragment.activity)
                    .setView(fragment.requireActivity().layoutInflater.inflate(R.layout.posters_list_help_dialog, null))
                    .create()

            dialogHelp.setButton(AlertDialog.BUTTON_NEGATIVE, fragment.getString(R.string.ok)) { dialog, which -> dialog.dismiss() }
            dialogHelp.show()
        }

        private fun requestPosterLanguage(fragment: SelectPosterFragment, posterId: String, language: Language) {
            // At most one language request runs at a time; onContributed clears the field and only
            // reports errors, without reloading the list.
            if (fragment.languageTask == null) {
                val activity = fragment.activity as? MainBaseActivity
                activity?.showWaitDialog()

                fragment.languageTask = ContributeLanguageTask(posterId, language, WeakReference(fragment))
                // Execute language task in thread pool to run simultaneously with others
                fragment.languageTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }

        private fun onContributeClicked(fragment: SelectPosterFragment, item: MenuItem): Boolean {
            // Open form to add missing data for the movie poster
            fragment.openMissingDataForm()

            // True marks the click as handled.
            return true
        }

        private fun onRatingConfirmed(ratingBar: RatingBar,
                                      fragment: SelectPosterFragment,
                                      poster: Poster,
                                      dialog: DialogInterface,
                                      which: Int) {
            // The bar counts stars and the request uses twice that, truncated to an Int: 3.5 stars
            // gives 7. onRatingClicked halves the stored value the same way.
            val rating = (2f * ratingBar.rating).toInt()
            fragment.submitRating(poster.id!!, rating)
            dialog.dismiss()
        }

        private fun onRatingCleared(fragment: SelectPosterFragment, poster: Poster, dialog: DialogInterface, which: Int) {
            // Submits -1 in place of a score when the user picks "no rating".
            fragment.submitRating(poster.id!!, -1)
            dialog.dismiss()
        }

        private fun onReportConfirmed(`val`: EditText, fragment: SelectPosterFragment, poster: Poster,
                                      dialog: DialogInterface, which: Int) {
            // The send button is enabled only while this field is non-empty, so the comment has at
            // least one character when sent.
            val comment = `val`.text.toString()
            fragment.submitReport(poster.id!!, comment)
        }
        //#endregion
    }
    //#endregion

    //#region Private Methods
    private fun readArguments() {
        // itemId falls back to "" and the contribute flag to false; the three serializable values
        // are cast without fallback, so they must be present.
        val args = arguments
        itemId = args?.getString(ArgumentKey.ItemIdOnServer.name, "") ?: ""
        collectionType = args?.getSerializable(ArgumentKey.ItemCollectionType.name) as ItemType
        showContributeButton = args?.getBoolean(ArgumentKey.ShowContributeButton.name, false) ?: false

        country = args?.getSerializable(ArgumentKey.ItemCountry.name) as Country
        language = args?.getSerializable(ArgumentKey.ItemLanguage.name) as Language
    }

    private fun setupPosterList(parent: View) {
        // setTouchPassThrough is enabled and item clicks go to onPosterClick.
        posterList = parent.findViewById(R.id.posters_list)
        posterList?.setTouchPassThrough(true)
        posterList?.setOnItemClickListener { parent, view, position, id -> onPosterClick(this, parent, view, position, id) }

        // Index 0 is DEFAULT and index 1 is ALL, matching LanguageFilter.ordinal - 1; must exist
        // before the filter popup or language dialog reads it.
        languageNames = arrayOf<CharSequence>(getString(R.string.default_word), getString(R.string.all))
        // The first load is not forced.
        loadPosters(false)
    }

    private fun initFilterMenu() {
        filterMenu = PopupMenuView(activity)
        // Returns early when content inflation yields null, before languageItem and the popup
        // width are set.
        val menuView = filterMenu!!.inflateContent(R.layout.drop_down_menu_posters_list_filter, null) ?: return

        languageItem = menuView.findViewById(R.id.menu_item_languages)

        val clickListener = View.OnClickListener { v -> onFilterMenuClick(this, v) }

        languageItem?.setOnClickListener(clickListener)

        // Must follow the lookup above, since measuring dereferences languageItem.
        measureFilterMenu()
    }

    /**
     * Builds the "?" label with a space of the same margin on each side; a tap anywhere on the row
     * opens the help dialog. Without an activity it returns null.
     */
    private fun createFilterActionView(): LinearLayout? {
        var view: LinearLayout? = null

        if (activity != null) {
            view = LinearLayout(activity)
            view.orientation = LinearLayout.HORIZONTAL
            view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            view.setOnClickListener { v -> showHelpDialog(this, v) }

            val text = TextView(activity)
            text.gravity = Gravity.CENTER
            text.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            text.text = "?"
            text.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))

            val margin =
                    requireActivity().resources.getDimension(R.dimen.collection_item_content_margin).toInt()

            val leftPaddingItem = Space(activity)
            var spaceLayoutParams = LinearLayout.LayoutParams(margin, LinearLayout.LayoutParams.MATCH_PARENT)
            leftPaddingItem.layoutParams = spaceLayoutParams

            // Add padding
            val paddingItem = Space(activity)
            spaceLayoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen.collection_item_content_margin).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
            paddingItem.layoutParams = spaceLayoutParams

            // Add the text between the spaces
            view.addView(leftPaddingItem)
            view.addView(text)
            view.addView(paddingItem)
        }

        return view
    }

    private fun updateFilterIcon() {
        var icon: Drawable

        // The same drawable is used in both cases; any filter other than DEFAULT draws it in its
        // selected state so a non-default filter shows on the button.
        if (languageFilter !== LanguageFilter.DEFAULT)
            icon = ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_filter_unactive, true)
        else
            icon = ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_filter_unactive, false)

        // Requires that onPrepareOptionsMenu has already stored the menu; a missing filter item is
        // skipped.
        val filterItem = menu!!.findItem(R.id.action_bar_btn_filter)
        filterItem?.setIcon(icon)
    }

    private fun measureFilterMenu() {
        // Measure the languages item and use its width for the popup menu
        languageItem!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val languagesItemWidth = languageItem!!.measuredWidth

        val itemWidth = if (languagesItemWidth > 0)
            languagesItemWidth
        else
            0

        filterMenu!!.setAdaptiveWidth(itemWidth)
    }

    private fun updateLanguageItem() {
        var textView = languageItem!!.findViewById<TextView>(R.id.menu_item_languages_value)
        // Example: ALL has ordinal 2, so the row shows languageNames[1], the "all" label.
        textView.text = languageNames!![languageFilter.ordinal - 1]

        // Change languages item settings appearance
        textView = languageItem!!.findViewById(R.id.menu_item_languages_label)
        // The label turns to the selected blue whenever the filter is not DEFAULT.
        textView.setTextColor(ThemeUtils.getThemeColor(activity,
                if (languageFilter === LanguageFilter.DEFAULT)
                    R.attr.text_1Color
                else
                    R.attr.blue_selectedColor))
    }

    private fun showLanguageDialog() {
        // The checked item is ordinal - 1; a choice goes to onLanguageChosen, while Cancel only
        // closes the dialog.
        val languageDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.languages)
                .setSingleChoiceItems(languageNames,
                        languageFilter.ordinal - 1) { dialog, which -> onLanguageChosen(this, dialog, which) }
                .setNegativeButton(R.string.cancel, null)

        languageDialog.create().show()
    }

    private fun sortPosters(posters: ArrayList<Poster>) {
        // Sorts in place; comparePosters reads this fragment's item language, so the order depends
        // on it.
        Collections.sort(posters) {
            lhs, rhs -> comparePosters(this, lhs, rhs)
        }
    }

    private fun refreshPosters(posters: ArrayList<Poster>?) {
        // Unlike showPosters, this neither filters nor sorts nor touches the posters field; the
        // existing adapter receives the list as loaded, and without an adapter nothing happens.
        if (posters == null)
            return

        // Update adapter in the list
        val adapter = posterList?.adapter as? SelectPosterListAdapter
        adapter?.updatePosters(posters)
    }

    private fun showPosters(newPosters: ArrayList<Poster>?) {
        // Cleared first, so an empty or null result also leaves the field empty.
        posters.clear()

        // With nothing to show, the old thumbnails are freed, the adapter is removed and the list
        // is hidden.
        if (newPosters == null || newPosters.size == 0) {
            val adapter = posterList?.adapter
            if (adapter is SelectPosterListAdapter)
                adapter.recycleThumbnails()

            posterList?.setAdapter(null)
            posterList?.visibility = View.GONE
            return
        }

        for (poster in newPosters)
        // Apply filter by poster language
            if (languageFilter === LanguageFilter.DEFAULT) {
                if (poster.language === Language.NEUTRAL || poster.language === language)
                    posters.add(poster)
            } else
                posters.add(poster)

        // Sort posters
        sortPosters(posters)

        // Old thumbnails are freed before the new adapter replaces the old one.
        val adapter = posterList?.adapter
        if (adapter is SelectPosterListAdapter)
            adapter.recycleThumbnails()

        // The adapter gets this fragment as its PosterActionListener, so rating, language, thumb,
        // report and long-click actions return to the methods below.
        posterList?.setAdapter(SelectPosterListAdapter(posters, thumbWidth, thumbHeight, this))
        posterList?.visibility = View.VISIBLE
    }

    private fun resetFilters() {
        // do nothing
    }

    private fun handlePendingMissingData() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            // The pending bundle is taken so it is handled once; its content is not read, and only
            // an unforced reload follows.
            if (activity.hasPendingFragment(Screen.ADD_MISSING_DATA_FIELD)) {
                activity.takePendingBundle()
                // Reload posters
                loadPosters(false)
            }
        }
    }

    private fun changePosterLanguage(posterId: String, language: Language) {
        // Only posters with an UNDEFINED language can be assigned one; for any other the user is
        // told to report the poster instead.
        if (language !== Language.UNDEFINED) {
            // Changing the language is only supported for posters
            // with an undefined language
            AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dialog_message_cannot_change_poster_language_report_incorrect_instead))
                    .setTitle(getString(R.string.language))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), null).create().show()
        } else {
            // The chosen language goes to requestPosterLanguage with this poster's id.
            DialogHelper.showLanguageFilterDropDown(context, Language.UNDEFINED, true) { selectedLanguage -> requestPosterLanguage(this, posterId, selectedLanguage) }
        }
    }

    private fun onCreateViewI(view: View, inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val filters = LanguageFilter.values()
        val appSession = AppSettings.AppSession.getPreferences()
        // The saved value is an ordinal into values(); with no preferences or no stored value the
        // filter falls back to DEFAULT.
        languageFilter = filters[appSession?.getInt(SettingKey.POSTERS_LIST_VISIBLE_LANGUAGES_FILTER.name,
                LanguageFilter.DEFAULT.ordinal) ?: LanguageFilter.DEFAULT.ordinal]

        locale = getString(R.string.locale)

        // getDimension gives pixels as a float, and toInt truncates it.
        val density = resources.getDimension(R.dimen.poster_thumb_image_width)
        thumbWidth = density.toInt()
        thumbHeight = resources.getDimension(R.dimen.poster_thumb_image_height).toInt()

        // Must come after locale and the thumbnail size are set, since it starts the first load
        // and the later adapter uses them.
        setupPosterList(view)

        return view
    }

    // Caller: contribute menu item click
    private fun openMissingDataForm() {
        val bundle = Bundle()

        bundle.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, itemId)

        // Only movies, movie collections and TV series map to a poster contribution field; every
        // other type sends UNDEFINED.
        val posterType = when (collectionType) {
            ItemType.MOVIE -> ContributionField.MOVIEPOSTER
            ItemType.MOVIE_COLLECTION -> ContributionField.MOVIECOLLECTIONPOSTER
            ItemType.TV_SERIES -> ContributionField.TVSERIESPOSTER
            else -> ContributionField.UNDEFINED
        }

        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, posterType)
        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, collectionType)
        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, country)
        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, language)

        val activity = activity as? MainBaseActivity
        // The return from this screen is picked up in handlePendingMissingData on resume.
        activity?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, bundle)
    }

    private fun submitRating(posterId: String, rating: Int) {
        // A rating request made while one is pending is dropped; the result arrives in
        // onRateResult.
        if (ratingTask == null) {
            val activity = activity as? MainBaseActivity
            activity?.showWaitDialog()

            ratingTask = PosterRateTask(collectionType, posterId, rating, WeakReference(this))
            // Execute rating task in thread pool to run simultaneously with others
            ratingTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun submitReport(posterId: String, comment: String) {
        // A report made while one is pending is dropped; the result arrives in onReportResult.
        if (reportTask == null) {
            val activity = activity as? MainBaseActivity
            activity?.showWaitDialog()

            reportTask = PosterReportTask(itemId, collectionType, country, language, posterId, comment, WeakReference(this))
            // Execute report task in thread pool to run simultaneously with others
            reportTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * A request made while a load is running is dropped, not queued. forceLoad is false for the
     * first load and after a contribution, and true after a filter change and after a successful
     * rating or selection.
     */
    private fun loadPosters(forceLoad: Boolean) {
        if (postersTask == null) {
            val activity = activity as? MainBaseActivity
            activity?.showWaitDialog()

            postersTask = PosterLoadTask(itemId, collectionType, locale, forceLoad, WeakReference(this))
            // Execute load task in thread pool to run simultaneously with others
            postersTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
    //#endregion

    //#region PosterActionListener
    override fun onRatingClicked(poster: Poster) {
        val rateDialog: AlertDialog.Builder

        rateDialog = AlertDialog.Builder(activity)

        val view = View.inflate(activity, R.layout.personal_rating_bar, null)
        // The root of personal_rating_bar must itself be a RatingBar for this cast to succeed.
        val ratingBar = view as RatingBar

        // The stored value uses twice the star count, so a userRating of 7 shows as 3.5 stars; an
        // unrated poster starts at the bar's default.
        if (poster.userRating > 0.0)
            ratingBar.rating = poster.userRating / 2f

        val ratingLayout = LinearLayout(activity)
        ratingLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        ratingLayout.gravity = Gravity.CENTER_HORIZONTAL
        ratingLayout.addView(ratingBar)

        rateDialog.setTitle(R.string.your_rating)
        rateDialog.setView(ratingLayout)
        rateDialog.setPositiveButton(R.string.ok) { dialog, which -> onRatingConfirmed(ratingBar, this, poster, dialog, which) }
        // "No rating" submits -1 instead of reading the bar.
        rateDialog.setNegativeButton(R.string.no_rating) { dialogInterface, i -> onRatingCleared(this, poster, dialogInterface, i) }.create().show()
    }

    override fun onLanguageClicked(poster: Poster) {
        // The poster must have an id; its current language decides which dialog follows.
        changePosterLanguage(poster.id!!, poster.language)
    }

    override fun onThumbClicked(poster: Poster) {
        // Marks the result bundle as changed even if the request below is skipped.
        posterChanged = true

        if (wishlistTask == null) {
            val activity = activity as? MainBaseActivity
            activity?.showWaitDialog()

            // Toggles the poster: a selected poster is sent as unselected and the reverse. The
            // result returns through onError, which reloads on success.
            wishlistTask = PosterSelectTask(itemId, collectionType, locale, poster.id!!, !poster.isUserSelected, WeakReference(this))
            // Execute select task in thread pool to run simultaneously with others
            wishlistTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onReportIncorrectClicked(poster: Poster) {
        // Ask user/reason to report incorrect poster form

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.report_incorrect_title))
        builder.setMessage(getString(R.string.report_incorrect_promt))

        val viewInflated = RelativeLayout(context)

        val input = EditText(activity)
        input.hint = getString(R.string.report_incorrect_hint)

        // Stretches the field to full width with the same horizontal margin on both sides.
        val params = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        params.marginEnd = resources.getDimension(R.dimen.content_horizontal_margin).toInt()
        params.marginStart = resources.getDimension(R.dimen.content_horizontal_margin).toInt()

        input.layoutParams = params

        viewInflated.addView(input)
        builder.setView(viewInflated)

        builder.setPositiveButton(getString(R.string.send)) { dialog, which -> onReportConfirmed(input, this, poster, dialog, which) }
        builder.setNegativeButton(getString(R.string.cancel), null)

        // The positive button exists only once the dialog is shown, so it is disabled and watched
        // after show().
        val dialog = builder.show()
        // Disable positive button by default (need comment)
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        input.addTextChangedListener(ReportTextWatcher(positiveButton))
    }

    override fun onPosterLongClicked(poster: Poster) {
        // Downloads the poster's file; onDownloaded opens the cover viewer with the saved path.
        // The poster must have an id and a file.
        if (coverTask == null) {
            val activity = activity as? MainBaseActivity
            activity?.showWaitDialog()

            coverTask = DownloadImageTask(poster.id!!, poster.file!!, WeakReference(this))
            // Execute download task in thread pool to run simultaneously with others
            coverTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
    //#endregion

    //#region RateListener
    override fun onRateResult(error: String?) {
        // Cleared before the availability check so a later rating can start even if this screen is
        // gone.
        ratingTask = null

        if (isUnavailable())
            return

        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()

        // Success reloads with force so the poster's new rating appears.
        if (!TextUtils.isEmpty(error))
            activity?.showErrorMessage(error!!)
        else
        // Reload posters
            loadPosters(true)
    }
    //#endregion

    //#region PostersListener
    override fun onPostersLoaded(error: String?, posters: ArrayList<Poster>?, refreshList: Boolean) {
        // Cleared before the availability check so a later load can start.
        postersTask = null

        if (isUnavailable())
            return

        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()

        // An error is shown, but the list is still updated: a null list hides it in showPosters
        // and is ignored by refreshPosters.
        if (!TextUtils.isEmpty(error))
            activity?.showErrorMessage(error!!)

        // refreshList chooses between updating the current adapter in place and a full filtered
        // and sorted rebuild.
        if (refreshList)
        // Update poster item to reflect changes
            refreshPosters(posters)
        else
        // Display posters
            this.showPosters(posters)
    }

    override fun onError(error: String?) {
        // Ends the select task started in onThumbClicked; success reloads with force to show the
        // new selection.
        wishlistTask = null

        if (isUnavailable())
            return

        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()

        if (!TextUtils.isEmpty(error))
            activity?.showErrorMessage(error!!)
        else
            loadPosters(true)
    }
    //#endregion

    //#region Listener
    override fun onDownloaded(error: String?, filePath: String) {
        coverTask = null

        if (isUnavailable())
            return

        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()

        if (!TextUtils.isEmpty(error))
            // The error text is prefixed with the failed-to-load message.
            activity?.showErrorMessage(getString(R.string.load_zoomable_poster_failed) + ": " + error)
        else {
            val bundle = Bundle()

            // The viewer receives only the local file path, under PelvoRiaFragment's key.
            bundle.putString(PelvoRiaFragment.ArgumentKey.ImageFilePath.name, filePath)
            activity?.openFragmentWithArgs(Screen.COVER_VIEWER, bundle)
        }
    }
    //#endregion

    //#region PosterReportListener
    override fun onReportResult(error: String?) {
        reportTask = null

        if (isUnavailable())
            return

        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()

        if (!TextUtils.isEmpty(error))
            activity?.showErrorMessage(error!!)
        else {
            val builder = AlertDialog.Builder(this.activity)
            builder.setMessage(getString(R.string.thank_for_report_promt))
            builder.setTitle(getString(R.string.thank_for_report_title))
            builder.setCancelable(true)
            builder.setPositiveButton(getString(R.string.ok), null)

            builder.create().show()
        }
    }
    //#endregion

    //#region ContributeLanguageListener
    override fun onContributed(error: String?) {
        languageTask = null

        if (isUnavailable())
            return

        val activity = activity as? MainBaseActivity
        activity?.dismissProgressDialog()

        // Success only closes the wait dialog; the list is not reloaded here.
        if (!TextUtils.isEmpty(error))
            activity?.showErrorMessage(error!!)
    }
    //#endregion
}
