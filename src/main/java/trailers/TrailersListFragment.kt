/*
 * Shows a list of movie trailers in a RecyclerView and lets the user filter it from an action-bar
 * search field, switch between small and big rows on tablets, pick a country and a current or
 * coming-soon tab, and open item details or play a trailer. Loading goes through a
 * MoviesByPeriodTask, which this fragment starts on the thread-pool executor only when loadTask is
 * null, handing it a weak reference to the fragment. The public getters, showEmptyState,
 * setupTrailerList and setLoadTask are the fragment's surface for callers holding that reference.
 * Settings shared across calls live in AppSettings preferences: the list view type ordinal, the
 * country display name, the selected tab ordinal and whether the missing-trailers dialog was
 * shown. Each adapter swap calls releaseAdapter first and replaceScrollListener after, and
 * bindViews must run before anything that uses the overflow menu buttons through !!.
 */
package trailers

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.itemdetails.ItemDetailsFragment
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.Country
import app.movies.ItemType
import app.movies.Movie
import app.trailers.MoviesByPeriodTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils

import settings.AppSettings
import settings.SettingKey as BundleKeys
import settings.SettingsDefaults

import ui.dialogs.DialogHelper

import dk.alvelor.mymovies4forandroidfree.R

import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.views.SearchViewWithoutSuggestions
import dk.alvelor.mymoviesforandroidcore.ui.trailers.TrailerListLayoutManager

import java.lang.ref.WeakReference

class TrailersListFragment : ScreenFragment() {
    /**
     * Stored in preferences by ordinal under TrailersListViewType and read back through
     * values()[ordinal], so the stored number must be 0 or 1 and reordering these constants
     * changes what saved values mean.
     */
    enum class ListViewType {
        SMALL,
        BIG
    }

    /**
     * Stored by ordinal under the "trailersCheckedButton" preference and read back the same way,
     * so a saved 1 means COMING_SOON.
     */
    enum class TrailersTab {
        CURRENT,
        COMING_SOON
    }

    private var searchView: SearchViewWithoutSuggestions? = null
    private var searchItem: MenuItem? = null
    private var changeViewItem: MenuItem? = null
    /**
     * Null on a fresh start and "" or the saved text after recreation. Both count as empty in
     * onPrepareOptionsMenu. Every new adapter is built with the current value.
     */
    private var filterText: String? = null
    /**
     * While this is non-null, onCreateView, showCountryPicker and selectButton do not start
     * another task. Only setLoadTask can set it back to null.
     */
    private var loadTask: MoviesByPeriodTask? = null
    private var trailerList: RecyclerView? = null
    private var loadingProgress: ProgressBar? = null
    private var emptyPlaceholder: TextView? = null
    /**
     * The same list instance goes to every adapter built here and is returned by getItems, so
     * filling it affects whichever adapter is shown.
     */
    private val items: ArrayList<Movie> = ArrayList<Movie>()

    private var currentButton: TextView? = null
    private var comingSoonButton: TextView? = null
    private var countryButton: TextView? = null
    private var searchInServiceButton: TextView? = null

    private var overflowMenu: OverflowMenuLayout? = null

    /**
     * Kept so the next adapter swap can remove it before adding its replacement.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /** Releases the shown adapter before it is replaced. */
    private fun releaseAdapter() {
        // trailerList is null before bindViews, and an adapter of another type is left untouched.
        val oldAdapter = trailerList?.getAdapter()
        if (oldAdapter is TrailersAdapter) {
            oldAdapter.release()
        }
    }

    /** Swaps the previous adapter's scroll listener for one that follows the shown adapter. */
    private fun replaceScrollListener() {
        // Removing the old listener first keeps exactly one listener per swap. Without it,
        // listeners for released adapters would pile up and keep firing.
        scrollListener?.let { trailerList!!.removeOnScrollListener(it) }
        // The cast requires the adapter just set to be a TrailersAdapter, so this must run after
        // setAdapter. The weak reference does not keep that adapter reachable.
        scrollListener = AdapterScrollListener(
            WeakReference(trailerList!!.getAdapter() as TrailersAdapter)
        )
        trailerList!!.addOnScrollListener(scrollListener!!)
    }

    override fun getTitleResId(): Int {
        return R.string.tab_trailers
    }

    /**
     * Passing null lets the next country pick, tab pick or view creation start a fresh task.
     */
    fun setLoadTask(task: MoviesByPeriodTask?) {
        loadTask = task
    }

    /**
     * Hides both the list and the progress bar and shows the message. It needs bindViews to have
     * run, since every view is dereferenced with !!.
     */
    fun showEmptyState(text: String) {
        trailerList!!.visibility = View.GONE
        loadingProgress!!.visibility = View.GONE
        emptyPlaceholder!!.text = text
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    fun getTrailerList(): RecyclerView? {
        return trailerList
    }

    fun getLoadingPlaceholder(): ProgressBar? {
        return loadingProgress
    }

    fun getEmptyPlaceholder(): TextView? {
        return emptyPlaceholder
    }

    fun getItems(): ArrayList<Movie> {
        return items
    }

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.TRAILERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        // Bundle.getString with a default also returns "" when the saved value is null, so a
        // restored filter is never null.
        filterText = if (savedInstanceState != null) savedInstanceState.getString("filterString", "") else null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.trailers_list_fragment, container, false)
        bindViews(view)

        // The field outlives the view, so recreating the view while a task is stored does not
        // start a second load.
        if (loadTask == null) {
            loadTask = MoviesByPeriodTask(WeakReference(this@TrailersListFragment))
            // Running on THREAD_POOL_EXECUTOR keeps the task from queuing behind other AsyncTasks
            // on the default serial executor.
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is released here as well, because the last one set is never released by
        // another swap.
        val adapter = trailerList?.getAdapter()
        if (adapter is TrailersAdapter) {
            adapter.release()
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard of the search field so it does not stay open after the fragment
        // pauses.
        if (searchView != null) {
            (activity as MainBaseActivity?)!!.hideKeyboardFor(searchView!!.queryEditText)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // getString, resources and context all need the fragment to be attached.
        if (activity == null) {
            return
        }

        // The menu is rebuilt on every prepare, so without clearing it each search, view and
        // overflow item would be added again.
        menu.clear()

        // changeViewItem is only created here. toggleListViewType and updateListModeMenu
        // dereference it with !!, and the only way to reach them is this tablet-only item.
        if (resources.getBoolean(R.bool.isTablet)) {
            changeViewItem = menu.add(
                Menu.NONE,
                R.id.action_bar_btn_change_view,
                Menu.NONE,
                getString(R.string.change_view)
            )
                .setIcon(ThemeUtils.getThemedIcon(context, R.drawable.ic_small_list_mode))
                .setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
                    this@TrailersListFragment.toggleListViewType()
                    true
                })
            changeViewItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            updateListModeMenu()
        }

        // A new search view is built on every prepare, and the searchView field always points at
        // the latest one for onPause.
        searchView = createSearchView(menu)
        searchItem = menu.add(Menu.NONE, R.id.action_bar_btn_search, Menu.NONE, getString(R.string.menu_Search))
            .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_search))
            .setActionView(searchView)
        searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Re-expands the search field with its text after recreation or re-preparation, without
        // submitting it.
        if (!TextUtils.isEmpty(filterText)) {
            searchItem!!.expandActionView()
            searchView!!.setQuery(filterText, false)
            searchView!!.setIconified(false)
        }

        menu.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE, getString(R.string.menu))
            .setIcon(ThemeUtils.getThemedIcon(context, R.drawable.ic_overflow_menu))
            .setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
                // overflowMenu is created in bindViews, so the menu is usable only after the view
                // exists.
                overflowMenu!!.showPopup()
                true
            })
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the dialog keeps reappearing until its shown-flag is stored.
        showMissingDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the filter so onCreate can restore it. A null value is read back as "".
        outState.putSerializable("filterString", filterText)
    }

    /**
     * Builds the list from scratch. It reads the stored view type (for example a stored 1 gives
     * BIG), swaps in a new adapter over items with the current filter and both click handlers, and
     * then sets the layout manager and animation. Its last steps show the list and hide the
     * progress bar and the empty message, the reverse of showEmptyState.
     */
    fun setupTrailerList() {
        val listViewTypes = ListViewType.values()

        val listModeIdx = AppSettings.preferences?.getInt(
            BundleKeys.TrailersListViewType.name,
            SettingsDefaults.defaultListViewType.ordinal
        ) ?: SettingsDefaults.defaultListViewType.ordinal
        val defaultListViewType = listViewTypes[listModeIdx]

        // Releases the old adapter before it is replaced, since nothing else would reach it
        // afterwards.
        releaseAdapter()

        trailerList!!.setAdapter(
            TrailersAdapter(
                WeakReference(this@TrailersListFragment),
                defaultListViewType,
                items,
                filterText,
                View.OnClickListener { v ->
                    openMovieDetails(v)
                },
                View.OnClickListener { v ->
                    playTrailer(v)
                }
            )
        )
        if (trailerList != null) {
            // Follows setAdapter because it reads the adapter just set.
            replaceScrollListener()
        }

        // A new layout manager and fall-down layout animation are set on each call, and
        // toggleListViewType does not reset them.
        trailerList!!.setLayoutManager(TrailerListLayoutManager(context, LinearLayoutManager.VERTICAL))
        trailerList!!.setLayoutAnimation(
            AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.layout_animation_fall_down
            )
        )

        trailerList!!.setVisibility(View.VISIBLE)
        loadingProgress!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.GONE
    }

    /**
     * Flips the stored mode, for example SMALL (0) to BIG (1), then rebuilds the adapter in that
     * mode. Layout manager and visibility stay as they were.
     */
    private fun toggleListViewType() {
        val listViewTypes = ListViewType.values()

        val listModeIdx = AppSettings.preferences?.getInt(
            BundleKeys.TrailersListViewType.name,
            SettingsDefaults.defaultListViewType.ordinal
        ) ?: SettingsDefaults.defaultListViewType.ordinal
        val curListViewType = listViewTypes[listModeIdx]

        val newListViewType = when (curListViewType) {
            ListViewType.SMALL -> ListViewType.BIG
            ListViewType.BIG -> ListViewType.SMALL
        }

        // The write must happen before updateListModeMenu because that method reads the mode back
        // from preferences. With no preferences, nothing is written and the menu keeps showing the
        // old mode while the adapter uses the new one.
        AppSettings.preferences?.edit()?.putInt(BundleKeys.TrailersListViewType.name, newListViewType.ordinal)
            ?.commit()

        updateListModeMenu()

        releaseAdapter()

        trailerList!!.setAdapter(
            TrailersAdapter(
                WeakReference(this@TrailersListFragment),
                newListViewType, items, filterText,
                View.OnClickListener { v ->
                    openMovieDetails(v)
                },
                View.OnClickListener { v ->
                    playTrailer(v)
                }
            )
        )
        if (trailerList != null) {
            replaceScrollListener()
        }
    }

    /**
     * Builds the search field whose text changes filter the shown adapter live.
     */
    private fun createSearchView(menu: Menu): SearchViewWithoutSuggestions {
        val view = SearchViewWithoutSuggestions(context, menu)

        view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Stored on each change, so later adapters and saved state use the latest text.
                filterText = newText
                val adapter: TrailersAdapter? = if (trailerList!!.getAdapter() is TrailersAdapter) trailerList!!.getAdapter() as TrailersAdapter else null
                // The adapter filters with the new text and is then told to redraw all rows. Any
                // other adapter type is left alone.
                adapter?.filter(filterText)
                if (trailerList!!.getAdapter() is TrailersAdapter) {
                    (trailerList!!.getAdapter() as TrailersAdapter).notifyDataSetChanged()
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets SearchView run its default submit handling, because
                // filtering already happened while typing.
                return false
            }
        })

        return view
    }

    /**
     * The clicked view's tag must be a Movie. Items whose status lookup gives false or null open
     * details from the server, with the preferred country and its first language. Items whose
     * status is true open from the local database by server id alone.
     */
    private fun openMovieDetails(view: View) {
        if (activity == null) {
            return
        }

        val item = view.tag as Movie

        val countryIdx = AppSettings.preferences?.getString(
            BundleKeys.TrailersCountry.name,
            SettingsDefaults.defaultCountry.displayName
        ) ?: SettingsDefaults.defaultCountry.displayName
        val country = Country.fromName(countryIdx)

        val result = ItemDatabase.getItemStatus(item.idOnServer)
        result.hasError()
        // Null and false both take the server path here.
        if (result.value != true) {
            val detailsSearchInMoviesArgs = Bundle()
            detailsSearchInMoviesArgs.putString(
                ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name,
                item.idOnServer
            )
            detailsSearchInMoviesArgs.putSerializable(
                ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE
            )
            detailsSearchInMoviesArgs.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                ConnectionType.SERVER
            )
            detailsSearchInMoviesArgs.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemCountry.name, country
            )
            detailsSearchInMoviesArgs.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemLanguage.name, country.languages[0]
            )
            (activity as MainBaseActivity?)!!.openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                detailsSearchInMoviesArgs
            )
        } else {
            val detailsSearchInCollectionArgs = Bundle()
            detailsSearchInCollectionArgs.putString(
                ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name,
                item.idOnServer
            )
            detailsSearchInCollectionArgs.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                ConnectionType.DB
            )
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                detailsSearchInCollectionArgs
            )
        }
    }

    /**
     * The clicked view's tag must be a String. An empty value returns without starting anything,
     * and otherwise it is passed as the "YoutubeVideoId" extra.
     */
    private fun playTrailer(view: View) {
        val url = view.tag as String

        if (TextUtils.isEmpty(url)) {
            return
        }

        val intent = Intent(getActivity(), YoutubeTrailerPlayerActivity::class.java)
        intent.putExtra("YoutubeVideoId", url)
        startActivity(intent)
    }

    /**
     * Sets the toggle's title and icon from the stored mode: SMALL gets list_mode with the
     * small-list icon, and BIG gets big_list_mode with the list icon. It needs changeViewItem, so
     * only tablets reach it.
     */
    private fun updateListModeMenu() {
        val listViewTypes = ListViewType.values()

        val listModeIdx = AppSettings.preferences?.getInt(
            BundleKeys.TrailersListViewType.name,
            SettingsDefaults.defaultListViewType.ordinal
        ) ?: SettingsDefaults.defaultListViewType.ordinal
        val defaultListViewType = listViewTypes[listModeIdx]

        when (defaultListViewType) {
            ListViewType.SMALL -> {
                changeViewItem!!.title = getString(R.string.list_mode)
                changeViewItem!!.setIcon(ThemeUtils.getThemedIcon(context, R.drawable.ic_small_list_mode))
            }
            ListViewType.BIG -> {
                changeViewItem!!.title = getString(R.string.big_list_mode)
                changeViewItem!!.setIcon(ThemeUtils.getThemedIcon(context, R.drawable.ic_list_mode))
            }
        }
    }

    /**
     * Opens the country drop-down preselected with the stored country. A pick stores the country's
     * display name, refreshes the overflow label and starts a load only if no task is stored.
     */
    private fun showCountryPicker() {
        val countryIdx = AppSettings.preferences?.getString(
            BundleKeys.TrailersCountry.name,
            SettingsDefaults.defaultCountry.displayName
        ) ?: SettingsDefaults.defaultCountry.displayName
        val country = Country.fromName(countryIdx)

        DialogHelper.showCountryParentalDropDown(
            context, country, false
        ) { selectedCountry ->
            AppSettings.preferences?.edit()
                ?.putString(BundleKeys.TrailersCountry.name, selectedCountry.displayName)?.commit()
            updateCountryLabel()

            if (loadTask == null) {
                loadTask = MoviesByPeriodTask(WeakReference(this@TrailersListFragment))
                loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    private fun openTrailerSearch() {
        (activity as MainBaseActivity?)!!.openFragment(
            NavigationHelper.Screen.TRAILERS_SEARCH_IN_SERVICE
        )
    }

    /**
     * Shows the notice when the flag is unset or preferences are missing. With no preferences, it
     * shows on every resume.
     */
    private fun showMissingDialog() {
        val preferences = AppSettings.preferences
        val notShowingIt = preferences == null ||
                !preferences.getBoolean(
                    BundleKeys.TrailersMissingDialogWasShown.name,
                    false
                )
        // The flag is stored only on cancel or OK, so any other way of closing the dialog leaves
        // it to show again.
        if (notShowingIt) {
            AlertDialog.Builder(context)
                .setMessage(R.string.dialog_trailers_missing_message)
                .setCancelable(true).setOnCancelListener(
                    DialogInterface.OnCancelListener {
                        AppSettings.preferences?.edit()
                            ?.putBoolean(BundleKeys.TrailersMissingDialogWasShown.name, true)?.apply()
                    }
                )
                .setPositiveButton(R.string.ok) { dialog, which ->
                    AppSettings.preferences?.edit()
                        ?.putBoolean(BundleKeys.TrailersMissingDialogWasShown.name, true)?.apply()
                }
                .create()
                .show()
        }
    }

    /**
     * Creates the overflow popup and its two buttons before updateCountryLabel, which measures
     * them through !!. The tab buttons are null-checked, so a layout without them still works.
     */
    private fun bindViews(view: View) {
        val context = this@TrailersListFragment.requireContext()

        overflowMenu = OverflowMenuLayout(context)
        // The inflated menu must be non-null, otherwise !! throws here.
        val dropDownMenu = overflowMenu!!.inflateMenu(R.layout.drop_down_menu_trailers, null)!!
        countryButton = dropDownMenu.findViewById(R.id.menu_item_country)
        countryButton!!.setOnClickListener {
            showCountryPicker()
            overflowMenu!!.dismissPopup()
        }
        searchInServiceButton = dropDownMenu.findViewById(R.id.menu_item_search_in_service)
        searchInServiceButton!!.setOnClickListener {
            openTrailerSearch()
            overflowMenu!!.dismissPopup()
        }

        updateCountryLabel()

        comingSoonButton = view.findViewById(R.id.coming_soon_button)
        if (comingSoonButton != null) {
            comingSoonButton!!.setOnClickListener {
                selectButton(TrailersTab.COMING_SOON)
            }
        }
        currentButton = view.findViewById(R.id.current_button)
        if (currentButton != null) {
            currentButton!!.setOnClickListener {
                selectButton(TrailersTab.CURRENT)
            }
        }
        updateTabButtons()

        trailerList = view.findViewById(R.id.trailer_list)

        loadingProgress = view.findViewById(R.id.loading_placeholder)

        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
    }

    /**
     * Shows the stored country's flag and name, then sizes the popup to the wider of its two
     * buttons plus a margin. For example, widths of 180 and 240 px with a 32.5 px margin give 272
     * after truncation.
     */
    private fun updateCountryLabel() {
        val countryIdx = AppSettings.preferences?.getString(
            BundleKeys.TrailersCountry.name,
            SettingsDefaults.defaultCountry.displayName
        ) ?: SettingsDefaults.defaultCountry.displayName
        val country = Country.fromName(countryIdx)

        countryButton!!.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(country.flagResId),
            null, null, null
        )
        countryButton!!.setText(getString(country.nameResId))

        // A measure spec of 0 is UNSPECIFIED with size 0, so each button reports its natural
        // width.
        countryButton!!.measure(0, 0)
        val countryTextWidth = countryButton!!.measuredWidth
        // Clamps the width to zero or more before comparing it with the search button.
        var maxWidth = if (countryTextWidth > 0) countryTextWidth else 0

        searchInServiceButton!!.measure(0, 0)
        val searchButtonTextWidth = searchInServiceButton!!.measuredWidth
        maxWidth = if (searchButtonTextWidth > maxWidth) searchButtonTextWidth else maxWidth
        overflowMenu!!.updatePopupWidth(
            (maxWidth + requireContext().getResources()
                .getDimension(R.dimen.content_horizontal_huge_margin)).toInt()
        )

        overflowMenu!!.updatePopupHeight()
    }

    /**
     * The tab ordinal is stored first so that updateTabButtons reads the new choice. A load starts
     * only if no task is stored.
     */
    private fun selectButton(button: TrailersTab) {
        AppSettings.preferences?.edit()?.putInt("trailersCheckedButton", button.ordinal)?.commit()
        updateTabButtons()

        if (loadTask == null) {
            loadTask = MoviesByPeriodTask(WeakReference(this@TrailersListFragment))
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun updateTabButtons() {
        val values = TrailersTab.values()

        // Defaults to CURRENT, and any stored number must be 0 or 1.
        val tabIdx = AppSettings.preferences?.getInt("trailersCheckedButton", TrailersTab.CURRENT.ordinal)
            ?: TrailersTab.CURRENT.ordinal
        val currentTag = values[tabIdx]
        // Exactly one tab is highlighted. The selected tab gets toolbarColor text on the selected
        // background, and the other gets detailspage text color on the plain background.
        if (currentTag === TrailersTab.CURRENT) {
            currentButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            currentButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        } else {
            currentButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            currentButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        }

        if (currentTag === TrailersTab.COMING_SOON) {
            comingSoonButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.toolbarColor))
            comingSoonButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        } else {
            comingSoonButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.detailspage_textColor))
            comingSoonButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        }
    }
}
