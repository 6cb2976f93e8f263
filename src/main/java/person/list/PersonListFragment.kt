/*
 * Shows a list of persons that can be sorted by name or credits, filtered by credited role and
 * media kind, and searched with text typed in the action bar. Sort order and both filters are
 * stored as enum ordinals in AppSettings.preferences. Each change writes the new ordinal,
 * refreshes the buttons, filter icon or popup texts from preferences, and calls loadPersons.
 * loadPersons starts a PersonListLoadTask with a weak reference to the fragment and the current
 * searchQuery. showPersons, setPersonsTask and the view getters are public for use from outside
 * the fragment. Search text is debounced on a Timer thread and handed back to the UI thread before
 * loading, and onPause with onPrepareOptionsMenu reopens the search field with its query when the
 * menu is rebuilt.
 */
package person.list

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.views.SearchViewWithoutSuggestions
import dk.alvelor.mymoviesforandroidcore.ui.persons.PersonListLayoutManager

import dk.alvelor.mymovies4forandroidfree.R

import app.movies.SearchFilter
import app.person.PersonListLoadTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import settings.AppSettings
import settings.SettingKey
import settings.SettingsDefaults
import ui.dialogs.DialogHelper

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class PersonListFragment : ScreenFragment() {

    /**
     * Holds the load that is running or was last started; loadPersons cancels it before replacing
     * it, and setPersonsTask lets it be cleared from outside.
     */
    private var personsTask: PersonListLoadTask? = null

    private var nameButton: LinearLayout? = null
    private var creditsButton: LinearLayout? = null
    private var nameButtonText: TextView? = null
    private var creditsButtonText: TextView? = null

    private var menu: Menu? = null
    private var filterItem: MenuItem? = null
    /**
     * Created in bindViews; because the property is lateinit, any filter-menu click or
     * updateFilterTexts call before onCreateView throws.
     */
    private lateinit var filterLayout: OverflowMenuLayout
    private lateinit var creditedAsText: TextView
    private lateinit var creditedInText: TextView

    private var searchView: SearchView? = null
    /**
     * The last text typed into search, set by scheduleSearch before the delayed load, passed to
     * each new PersonListLoadTask and replayed into a rebuilt SearchView.
     */
    private var searchQuery: String? = null
    /**
     * The pending debounced search; each keystroke replaces it, so only the newest one reaches
     * loadPersons.
     */
    private var searchTask: TimerTask? = null
    /**
     * Captured in onPause so that onPrepareOptionsMenu can expand the new SearchView again.
     */
    private var searchWasOpen = false

    private var loadingPlaceholder: ProgressBar? = null
    private var emptyPlaceholder: TextView? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Raised just before the saved query is put back into the SearchView, so the text-change
     * callback that follows skips scheduling a second search.
     */
    private var restoringSearch = false

    companion object {
        /**
         * Debounce delay in milliseconds. Typing a, then b 300 ms later, cancels the first task,
         * so the list loads once, 1000 ms after the b.
         */
        private const val SEARCH_DELAY = 1000L
    }

    /**
     * One background thread per fragment, created with the fragment and cancelled in onDestroy;
     * its tasks must move to the UI thread before touching views.
     */
    private val searchTimer: Timer = Timer()


    /**
     * Saved in preferences by ordinal, so reordering or inserting constants changes what saved
     * values mean; each pair belongs to one sort button.
     */
    enum class SortOrder {
        NAME_ASCENDING,
        NAME_DESCENDING,
        FEATURED_IN_ASCENDING,
        FEATURED_IN_DESCENDING
    }


    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.PERSONS
    }

    override fun getTitleResId(): Int {
        return R.string.tab_persons
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called to build the search, settings and filter
        // items.
        setHasOptionsMenu(true)
    }

    /**
     * Views are bound before loadPersons so the placeholders and list exist; the first load uses
     * whatever searchQuery the fragment still holds.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.persons_list, container, false)
        bindViews(view)
        loadPersons()
        return view
    }

    override fun onPause() {
        super.onPause()

        // A collapsed (iconified) or absent SearchView counts as closed.
        searchWasOpen = if (searchView != null) {
            !searchView!!.isIconified
        } else {
            false
        }

        val activity = this.activity as? MainBaseActivity
        activity?.hideKeyboard()
    }

    override fun onDestroy() {
        // Stops the timer thread and drops any pending search, so no delayed loadPersons runs
        // after the fragment is destroyed.
        searchTimer.cancel()
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // requireActivity below would throw while detached, so the menu is left unbuilt.
        if (activity == null) {
            return
        }

        this.menu = menu
        // The menu is rebuilt from scratch on every prepare, with a fresh SearchView each time, so
        // items are never added twice.
        menu.clear()

        searchView = createSearchView(menu)

        // Search.
        menu.add(Menu.NONE, R.id.action_bar_btn_search, Menu.NONE, requireActivity().getString(R.string.menu_Search))
                .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_search))
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Settings.
        menu.add(Menu.NONE, R.id.action_bar_btn_settings, Menu.NONE, requireActivity().getString(R.string.settings))
                ?.setIcon(R.drawable.ic_settings)?.setOnMenuItemClickListener { item -> onSettingsMenuClicked(item) }?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Filter.
        filterItem = menu.add(Menu.NONE, R.id.action_bar_btn_filter, Menu.NONE, requireActivity().getString(R.string.menu_Filter))
                .setIcon(R.drawable.ic_filter_unactive)
                .setOnMenuItemClickListener { item -> onFilterMenuClicked(item) }
        filterItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Needs filterItem assigned just above, because updateFilterIcon dereferences it with !!.
        updateFilterIcon()

        // Reopens search after a pause. The flag is raised before setQuery so the change callback
        // it triggers starts no extra delayed load; submitting also reaches onQueryTextSubmit,
        // which returns false.
        if (searchWasOpen) {
            searchView!!.isIconified = false
            restoringSearch = true
            searchView!!.setQuery(searchQuery, true)
        }
    }

    private fun createSearchView(menu: Menu): SearchViewWithoutSuggestions {
        val searchView = SearchViewWithoutSuggestions(activity, menu)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView; loads come only from the
            // debounced text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Consumes the one change event caused by restoring the query, then clears the
                // flag so later typing schedules normally.
                if (restoringSearch) {
                    restoringSearch = false
                    return true
                }

                scheduleSearch(newText)
                return true
            }
        })

        return searchView
    }

    /**
     * Texts are refreshed before the popup opens so its labels, colours and width match the stored
     * filters.
     */
    private fun onFilterMenuClicked(item: MenuItem): Boolean {
        updateFilterTexts()
        filterLayout.showPopup()
        return true
    }

    private fun onSettingsMenuClicked(item: MenuItem): Boolean {

        val activity = activity as? MainBaseActivity
        // The settings screen is opened without extra arguments.
        activity?.openFragmentWithArgs(NavigationHelper.Screen.INTERFACE_CUSTOMIZATION_SETTINGS, null)
        return true
    }

    /**
     * Results shown without a query use this handler and search results use
     * onPersonSearchItemClicked; both lead to the same details screen.
     */
    private fun onPersonItemClicked(view: View) {
        openPersonDetails(view)
    }

    private fun onPersonSearchItemClicked(view: View) {
        openPersonDetails(view)
    }

    private fun bindViews(view: View) {
        nameButton = view.findViewById(R.id.name_button)
        nameButtonText = view.findViewById(R.id.name_button_text)
        nameButton?.setOnClickListener { v -> onNameSortClicked(v) }

        creditsButton = view.findViewById(R.id.credits_button)
        creditsButtonText = view.findViewById(R.id.credits_button_text)
        creditsButton?.setOnClickListener { v -> onCreditsSortClicked(v) }

        // The sort buttons show the stored order as soon as they are bound.
        updateSortButtons()

        val context = requireContext()
        filterLayout = OverflowMenuLayout(context)
        // The popup content is inflated without a parent; the !! makes a failed inflate throw here
        // instead of later.
        val layout = filterLayout.inflateMenu(R.layout.drop_down_menu_persons_list_filter, null)!!

        // Filter: Credited as...
        creditedAsText = layout.findViewById(R.id.menu_item_credited_as)
        creditedAsText.setOnClickListener { v -> onCreditedAsClicked(v) }
        // Filter: Credited in...
        creditedInText = layout.findViewById(R.id.menu_item_credited_in)
        creditedInText.setOnClickListener { v -> onCreditedInClicked(v) }

        // Sizes the popup once at bind time; this is repeated whenever a filter changes.
        updateFilterTexts()

        // Persons.
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        recyclerView = view.findViewById(R.id.person_list)
    }

    /**
     * The current order comes from preferences; SettingsDefaults.sortOrder is the default when nothing is
     * stored or preferences are unavailable.
     */
    private fun onNameSortClicked(view: View) {
        // If this button is currently used for sorting, switch the order (ascending/descending).
        // Otherwise, restore the order stored in the button's tag, or ascending if there is none.
        val sortOrder = SortOrder.values()[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.sortOrder.ordinal) ?: SettingsDefaults.sortOrder.ordinal]
        // Example: stored NAME_ASCENDING gives NAME_DESCENDING. Stored FEATURED_IN_DESCENDING
        // falls to the tag, which updateSortButtons set the last time name sorting was active, say
        // NAME_DESCENDING, so that direction returns. The stored int must be a valid SortOrder
        // ordinal for values()[...] to index.
        val newOrder: SortOrder
        if (sortOrder == SortOrder.NAME_ASCENDING || sortOrder == SortOrder.NAME_DESCENDING) {
            newOrder =
                    if (sortOrder == SortOrder.NAME_ASCENDING) {
                        SortOrder.NAME_DESCENDING
                    } else {
                        SortOrder.NAME_ASCENDING
                    }
        } else {
            val storedSortOrder = nameButton?.tag
            newOrder = if (storedSortOrder is SortOrder) storedSortOrder else SortOrder.NAME_ASCENDING
        }

        setSortOrder(newOrder)
    }

    private fun onCreditsSortClicked(view: View) {
        // If this button is currently used for sorting, switch the order (ascending/descending).
        // Otherwise, restore the order stored in the button's tag, or ascending if there is none.
        val sortOrder = SortOrder.values()[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.sortOrder.ordinal) ?: SettingsDefaults.sortOrder.ordinal]
        // Mirrors the name handler for the credits pair: FEATURED_IN_DESCENDING becomes
        // FEATURED_IN_ASCENDING, and from a name order the credits button's tag or
        // FEATURED_IN_ASCENDING is used.
        val newOrder: SortOrder
        if (sortOrder == SortOrder.FEATURED_IN_ASCENDING || sortOrder == SortOrder.FEATURED_IN_DESCENDING) {
            newOrder =
                    if (sortOrder == SortOrder.FEATURED_IN_ASCENDING) {
                        SortOrder.FEATURED_IN_DESCENDING
                    } else {
                        SortOrder.FEATURED_IN_ASCENDING
                    }
        } else {
            val storedSortOrder = creditsButton?.tag
            newOrder = if (storedSortOrder is SortOrder) storedSortOrder else SortOrder.FEATURED_IN_ASCENDING
        }

        setSortOrder(newOrder)
    }

    private fun onCreditedAsClicked(view: View) {
        // The dialog is requested first and the popup is then closed, so the popup does not stay
        // open behind the dialog.
        showCreditedAsDialog()
        filterLayout.dismissPopup()
    }

    private fun onCreditedInClicked(view: View) {
        showCreditedInDialog()
        filterLayout.dismissPopup()
    }

    private fun showCreditedAsDialog() {
        val values = SearchFilter.PersonRole.values()
        // Reads the stored role ordinal, falling back to the ordinal of
        // SettingsDefaults.firstSortOrder when nothing is stored or preferences are null.
        val selected = values[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.firstSortOrder.ordinal) ?: SettingsDefaults.firstSortOrder.ordinal]
        DialogHelper.showCreditedAsDialog(activity, arrayListOf<SearchFilter.PersonRole>(
                SearchFilter.PersonRole.ANY,
                SearchFilter.PersonRole.ACTOR,
                SearchFilter.PersonRole.DIRECTOR,
                SearchFilter.PersonRole.SCREEN_WRITER,
                SearchFilter.PersonRole.PRODUCER,
                SearchFilter.PersonRole.CREW
        ), selected, object : DialogHelper.CreditedAsListener {
            override fun onSelected(role: SearchFilter.PersonRole?) {
                val url = AppSettings.preferences?.edit()
                // commit writes synchronously, so the icon and texts refreshed next read the new
                // role before the list reloads.
                url?.putInt(SettingKey.PERSON_LIST_FILTER_CREDITED_AS.name, role!!.ordinal)?.commit()
                updateFilterIcon()
                updateFilterTexts()
                loadPersons()
            }

            // Cancelling leaves the stored filter and the list unchanged.
            override fun onCancel() {
                // Do nothing.
            }
        })
    }

    private fun showCreditedInDialog() {
        val values = SearchFilter.MediaKind.values()
        val selected = values[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.secondSortOrder.ordinal) ?: SettingsDefaults.secondSortOrder.ordinal]
        DialogHelper.showCreditedInDialog(activity, arrayListOf<SearchFilter.MediaKind>(
                SearchFilter.MediaKind.ANY,
                SearchFilter.MediaKind.DISC,
                SearchFilter.MediaKind.TV_SERIES,
                SearchFilter.MediaKind.MOVIE
        ), selected, object : DialogHelper.CreditedInListener {
            override fun onSelected(kind: SearchFilter.MediaKind?) {
                val url = AppSettings.preferences?.edit()
                // Same order as for the role: store the kind, then refresh the icon, the popup
                // texts and the list.
                url?.putInt(SettingKey.PERSON_LIST_FILTER_CREDITED_IN.name, kind!!.ordinal)?.commit()
                updateFilterIcon()
                updateFilterTexts()
                loadPersons()
            }

            override fun onCancel() {
                // Do nothing.
            }
        })
    }

    private fun loadPersons() {
        // Only one load runs at a time; a load still running is cancelled and replaced by a new
        // one. The task gets a weak reference so it does not keep the fragment alive.
        run {
            // cancel(false) does not interrupt a running background step; under AsyncTask rules a
            // cancelled task gets onCancelled instead of onPostExecute.
            personsTask?.cancel(false)
            // The query is captured here, so a later change to searchQuery needs a new load.
            personsTask = PersonListLoadTask(
                    WeakReference(this),
                    searchQuery)
            // The pool executor keeps this load from queuing behind other AsyncTasks on the
            // default serial executor.
            personsTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Precondition: the clicked view's tag must be a SearchFilter carrying id and fullName, or the
     * cast throws ClassCastException.
     */
    private fun openPersonDetails(view: View) {
        // Get the person from the clicked view and open details.
        val person = view.tag as SearchFilter

        val args = Bundle()
        args.putString(PersonDetails.BundleKeys.PersonId.name, person.id)
        args.putString(PersonDetails.BundleKeys.PersonName.name, person.fullName)
        val activity = this.activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.PERSON_DETAILS, args)
    }

    private fun scheduleSearch(newQuery: String) {
        // Cancelling the previous task before the new one is scheduled restarts the delay on each
        // keystroke.
        searchTask?.cancel()
        searchQuery = newQuery

        searchTask = object : TimerTask() {
            override fun run() {
                // Kept so the UI-thread block can tell whether a newer task replaced this one.
                val task = this
                // TimerTask.run executes on the timer thread, so field updates and the AsyncTask
                // start are posted to the UI thread; with no activity attached the load is
                // skipped.
                activity?.runOnUiThread {
                    // Clears the field only if no newer search was scheduled meanwhile; the load
                    // still uses the latest searchQuery.
                    if (searchTask === task) searchTask = null
                    loadPersons()
                }
            }
        }
        searchTimer.schedule(searchTask, SEARCH_DELAY)
    }

    /**
     * Requires onPrepareOptionsMenu to have assigned filterItem, because the !! at the end throws
     * otherwise.
     */
    private fun updateFilterIcon() {
        val values = SearchFilter.PersonRole.values()
        val selectedPerson = values[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.firstSortOrder.ordinal) ?: SettingsDefaults.firstSortOrder.ordinal]
        val mediaValues = SearchFilter.MediaKind.values()
        val selectedMedia = mediaValues[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.secondSortOrder.ordinal) ?: SettingsDefaults.secondSortOrder.ordinal]
        // The icon is shown as selected whenever either filter differs from its default in
        // SettingsDefaults.
        val icon = if (selectedPerson == SettingsDefaults.firstSortOrder && selectedMedia == SettingsDefaults.secondSortOrder)
            // Example: a role other than firstSortOrder gives the selected icon even when the
            // media kind is still secondSortOrder; only both defaults give the plain one.
            ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_filter_unactive, false)
        else
            ThemeUtils.getThemedIconSelectable(context, R.drawable.ic_filter_unactive, true)
        filterItem!!.setIcon(icon)
    }

    private fun updateSortButtons() {
        // One stored order drives both buttons, and since every SortOrder belongs to exactly one
        // pair, exactly one button is active.
        val sortOrder = SortOrder.values()[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.sortOrder.ordinal) ?: SettingsDefaults.sortOrder.ordinal]

        // Name sort.
        if (sortOrder == SortOrder.NAME_ASCENDING || sortOrder == SortOrder.NAME_DESCENDING) {
            nameButtonText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            nameButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
            nameButtonText?.setCompoundDrawablesWithIntrinsicBounds(null, null, if (sortOrder == SortOrder.NAME_ASCENDING)
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_up) else
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_down), null)
            // Only the active button's tag is updated, so each tag keeps the last direction that
            // button used, and the click handlers restore it.
            nameButton?.tag = sortOrder
        } else {
            nameButtonText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            nameButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
            // In this branch sortOrder is a credits order, so the condition is false and the down
            // arrow is drawn.
            nameButtonText?.setCompoundDrawablesWithIntrinsicBounds(null, null, if (sortOrder == SortOrder.NAME_ASCENDING)
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_up) else
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_down), null)
        }

        // Credits sort.
        if (sortOrder == SortOrder.FEATURED_IN_ASCENDING || sortOrder == SortOrder.FEATURED_IN_DESCENDING) {
            creditsButtonText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            creditsButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
            creditsButtonText?.setCompoundDrawablesWithIntrinsicBounds(null, null, if (sortOrder == SortOrder.FEATURED_IN_ASCENDING)
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_up) else
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_down), null)
            creditsButton?.tag = sortOrder
        } else {
            creditsButtonText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            creditsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
            // In this branch sortOrder is a name order, so the condition is false and the down
            // arrow is drawn.
            creditsButtonText?.setCompoundDrawablesWithIntrinsicBounds(null, null, if (sortOrder == SortOrder.FEATURED_IN_ASCENDING)
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_up) else
                ThemeUtils.getThemedIcon(requireContext(), R.drawable.ic_arrow_down), null)
        }
    }

    private fun updateFilterTexts() {
        // Tracks the widest label in pixels for sizing the popup.
        var menuWidth = 0

        val creditedAsRole = SearchFilter.PersonRole.values()[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.firstSortOrder.ordinal) ?: SettingsDefaults.firstSortOrder.ordinal]
        creditedAsText.setText(getString(creditedAsRole.labelRes))
        creditedAsText.setTextColor(ThemeUtils.getThemeColor(activity,
                if (creditedAsRole == SettingsDefaults.firstSortOrder)
                    R.attr.text_1Color
                else
                    R.attr.blue_selectedColor))
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the label's natural width
        // with no parent limit.
        creditedAsText.measure(0, 0)
        val creditedAsWidth = creditedAsText.measuredWidth
        if (creditedAsWidth > menuWidth) {
            menuWidth = creditedAsWidth
        }

        val creditedInRole = SearchFilter.MediaKind.values()[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.secondSortOrder.ordinal) ?: SettingsDefaults.secondSortOrder.ordinal]
        creditedInText.setText(getString(creditedInRole.labelRes))
        creditedInText.setTextColor(ThemeUtils.getThemeColor(activity,
                if (creditedInRole == SettingsDefaults.secondSortOrder)
                    R.attr.text_1Color
                else
                    R.attr.blue_selectedColor))
        creditedInText.measure(0, 0)
        val creditedInWidth = creditedInText.measuredWidth
        if (creditedInWidth > menuWidth) {
            menuWidth = creditedInWidth
        }

        val paddingSum = requireContext().resources.getDimension(R.dimen.content_horizontal_huge_margin)
        // Example: labels of 180 and 240 px with a 48 px margin give 288; toInt truncates the
        // float sum.
        menuWidth = (menuWidth + paddingSum).toInt()

        // Size the popup to the widest entry plus margin.
        filterLayout.updatePopupWidth(menuWidth)
        filterLayout.updatePopupHeight()
    }

    private fun setSortOrder(sortOrder: SortOrder) {
        // Stored by ordinal; commit finishes before updateSortButtons reads the value back.
        AppSettings.preferences?.edit()?.putInt(SettingKey.PERSON_LIST_DISPLAY_TYPE.name, sortOrder.ordinal)?.commit()
        updateSortButtons()
        loadPersons()
    }

    /**
     * Null until bindViews runs in onCreateView; the same holds for the other two getters.
     */
    fun getLoadingPlaceholder(): ProgressBar? {
        return loadingPlaceholder
    }

    fun getEmptyPlaceholder(): TextView? {
        return emptyPlaceholder
    }

    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    /**
     * Lets the load task clear itself when done; while personsTask is set, loadPersons cancels it
     * before starting a new one.
     */
    fun setPersonsTask(task: PersonListLoadTask?) {
        this.personsTask = task
    }

    /**
     * An empty or null query gets the browsing click handler and shows the list. Any other query
     * gets the search handler, keeps the list hidden, shows the empty placeholder and passes the
     * query to showErrorMessage. Both paths hide the loading indicator.
     */
    fun showPersons(persons: ArrayList<PersonListAdapter.SectionItem>, query: String?) {
        if (TextUtils.isEmpty(query)) {
            // A new adapter and layout manager are set for each result, so the fall-down layout
            // animation plays on the fresh list.
            recyclerView?.adapter = PersonListAdapter(persons) { view -> onPersonItemClicked(view) }
            recyclerView?.layoutManager = PersonListLayoutManager(context, RecyclerView.VERTICAL)
            recyclerView?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            recyclerView?.visibility = View.VISIBLE
            emptyPlaceholder?.visibility = View.GONE
            loadingPlaceholder?.visibility = View.GONE
        } else {
            recyclerView?.adapter = PersonListAdapter(persons) { view -> onPersonSearchItemClicked(view) }
            recyclerView?.layoutManager = PersonListLayoutManager(context, RecyclerView.VERTICAL)
            recyclerView?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            recyclerView?.visibility = View.GONE
            emptyPlaceholder?.visibility = View.VISIBLE
            loadingPlaceholder?.visibility = View.GONE

            val activity = activity as? MainBaseActivity
            activity?.showErrorMessage(query)
        }
    }

}
