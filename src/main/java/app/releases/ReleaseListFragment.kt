/*
 * Screen fragment that lists disc releases in a RecyclerView, with a week selector, a text search,
 * and country and disc-type filters in an overflow popup. loadReleases starts a ReleasesLoadTask
 * that holds only a weak reference to the fragment. refreshReleaseList and showEmptyMessage switch
 * between the list, the loading spinner and the empty placeholder, and refreshReleaseList rebuilds
 * the adapter over the shared releases list. Filter and list-mode choices live in
 * AppSettings.session preferences and are read back by several methods. The search text, scroll
 * position and week-selector state are kept across pause and recreation. setupViews must run
 * before the menu is prepared, because the overflow item opens the popup built there.
 */
package app.releases

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.itemdetails.ItemDetailsFragment
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemType
import app.releases2.ReleasesLoadTask
import settings.AppSettings
import settings.SettingKey
import settings.SettingsDefaults
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.views.SearchViewWithoutSuggestions
import dk.alvelor.mymoviesforandroidcore.ui.releases.ReleaseListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.releases.WeekSelectorHorizontalListView
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference
import kotlin.math.max

class ReleaseListFragment : ScreenFragment(), Selectable {

    /**
     * These views stay null until onCreateView runs setupViews, and only this class assigns them.
     */
    var releaseList: RecyclerView? = null
        private set
    var loadingPlaceholder: ProgressBar? = null
        private set
    var emptyPlaceholder: TextView? = null
        private set
    var weekSelector: WeekSelectorHorizontalListView? = null
        private set

    private var searchView: SearchViewWithoutSuggestions? = null
    private var searchItem: MenuItem? = null
    private var changeViewItem: MenuItem? = null
    private var overflowMenu: OverflowMenuLayout? = null
    private var countryItem: LinearLayout? = null
    private var discTypeItem: LinearLayout? = null
    private var countryIcon: ImageView? = null
    private var discTypeIcon: ImageView? = null
    private var countryText: TextView? = null
    private var discTypeText: TextView? = null

    /**
     * Current search text, passed to every new ReleaseListAdapter; null or empty means no filter,
     * and it is saved and restored through the instance-state bundle.
     */
    private var filterString: String? = null
    /**
     * Scroll position to restore, or -1 for none; set from saved state or in onPause and consumed
     * once by refreshReleaseList.
     */
    private var firstVisiblePosition: Int = -1
    /**
     * Snapshot of the week selector taken in onPause and reapplied in setupViews when the view is
     * recreated; cleared in onDestroy.
     */
    private var weekSelectorListener: WeekSelectorHorizontalListView.WeekSelectorState? = null

    /**
     * This class never fills the list; each adapter built in refreshReleaseList or
     * toggleListViewType is given this same instance.
     */
    val releases = ArrayList<Disc2>()
    /**
     * Latest load task; loadReleases marks the previous one cancelled before replacing it.
     */
    private var releasesTask: ReleasesLoadTask? = null
    /**
     * Kept so the old listener can be removed before a new one is added for a new adapter;
     * otherwise listeners would pile up, each pointing at a stopped adapter.
     */
    private var scrollStateListener: RecyclerView.OnScrollListener? = null

    /**
     * Stored in preferences by ordinal under ReleasesListViewType and read back with
     * values()[ordinal], so reordering the constants would change what a saved choice means.
     */
    enum class ListViewType {
        SMALL,
        BIG
    }

    override fun getTitleResId() = R.string.tab_releases

    /**
     * The clicked view's tag must hold the Disc2 bound to it, or the cast throws.
     */
    private fun openReleaseDetails(itemView: View) {
        if (activity == null) {
            return
        }
        val release = itemView.tag as Disc2

        // Items already in the collection are opened from the local database
        val isInCollection = ItemDatabase.instance.getItemStatus(release.idOnServer).value
        // The status value is a nullable Boolean, so "== true" treats a null status as not in the
        // collection.
        if (isInCollection == true) {
            val args = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, release.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        } else {
            // Items not in the collection are loaded from the server, and the item type DISC is
            // passed because there is no local record to take it from.
            val args = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, release.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.DISC)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)

            (activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        }
    }

    /**
     * The title and icon show the current mode: SMALL shows the small-list icon, BIG the regular
     * list icon. Only onPrepareOptionsMenu (tablet branch) and toggleListViewType call this, so
     * changeViewItem is set by then.
     */
    private fun updateChangeViewItem() {
        // A missing preferences object or key falls back to the default posterLayout ordinal.
        val listViewType = ListViewType.values()[AppSettings.session.preferences?.getInt(
            SettingKey.ReleasesListViewType.name, SettingsDefaults.defaultSettings.posterLayout.ordinal) ?: SettingsDefaults.defaultSettings.posterLayout.ordinal]

        when (listViewType) {
            ListViewType.SMALL -> {
                changeViewItem!!.setTitle(getString(R.string.list_mode))
                changeViewItem!!.icon = ThemeUtils.getThemedIcon(context, R.drawable.ic_small_list_mode)
            }
            ListViewType.BIG -> {
                changeViewItem!!.setTitle(getString(R.string.big_list_mode))
                changeViewItem!!.icon = ThemeUtils.getThemedIcon(context, R.drawable.ic_list_mode)
            }
        }
    }

    /**
     * Reads the saved country and disc type, falling back to the defaults, and shows them in the
     * popup rows. It then sizes the popup to the wider row plus a margin. Example: rows 300 px and
     * 220 px wide with a 48 px margin give a popup width of 348.
     */
    private fun updateFilterLabels() {
        val settings = AppSettings.session
        val countryName = settings.preferences?.getString(
            SettingKey.ReleasesCountry.name, SettingsDefaults.defaultSettings.country.displayName)
            ?: SettingsDefaults.defaultSettings.country.displayName
        val country = Country.fromName(countryName)
        countryIcon!!.setImageResource(country.flagResId)
        countryText!!.setText(getString(country.nameResId))

        val discTypeName = settings.preferences?.getString(
            SettingKey.ReleasesDiscType.name, SettingsDefaults.defaultSettings.typeFilter.label)
            ?: SettingsDefaults.defaultSettings.typeFilter.label
        val discType = DiscType.fromLabel(discTypeName)
        discTypeIcon!!.setImageResource(discType.iconResId)
        // DiscType.UNDEFINED means no disc-type filter, so it is shown as "all" rather than its
        // label.
        discTypeText!!.setText(if (discType == DiscType.UNDEFINED) getString(R.string.all) else discType.label)

        // A measure spec of 0 is UNSPECIFIED, so measuredWidth becomes the row's natural content
        // width before it is ever laid out.
        countryItem!!.measure(0, 0)
        val countryWidth = countryItem!!.measuredWidth.takeIf { it > 0 } ?: 0

        discTypeItem!!.measure(0, 0)
        val discTypeWidth = discTypeItem!!.measuredWidth

        val maxWidth = max(discTypeWidth, countryWidth)
        // getDimension returns a float, and toInt truncates the sum.
        overflowMenu!!.updatePopupWidth((maxWidth + requireContext().resources.getDimension(R.dimen.content_horizontal_huge_margin)).toInt())
        overflowMenu!!.updatePopupHeight()
    }

    /**
     * Every keystroke stores the text and re-filters the current adapter. If the list has no
     * adapter yet, only filterString is updated and the next adapter picks it up.
     */
    private fun createSearchView(menu: Menu): SearchViewWithoutSuggestions {
        val searchView = SearchViewWithoutSuggestions(context, menu)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newFilter: String): Boolean {
                filterString = newFilter
                val adapter = releaseList?.adapter as? ReleaseListAdapter
                adapter?.filter(newFilter)
                adapter?.notifyDataSetChanged()
                return true
            }

            // Returning false leaves submit to the SearchView's default handling, since filtering
            // already happens as the user types.
            override fun onQueryTextSubmit(query: String) = false
        })
        return searchView
    }

    /**
     * Builds the overflow popup first, because updateFilterLabels below needs its row views, then
     * looks up the main layout views.
     */
    private fun setupViews(v: View) {
        overflowMenu = OverflowMenuLayout(requireContext())
        val v2 = overflowMenu!!.inflateMenu(R.layout.drop_down_menu_releases, null)!!

        countryItem = v2.findViewById<LinearLayout>(R.id.menu_item_country)
        countryIcon = v2.findViewById<ImageView>(R.id.menu_item_country_icon)
        countryText = v2.findViewById<TextView>(R.id.menu_item_country_text)
        // The picker opens before the popup is dismissed, and the choice comes back through the
        // dialog callback.
        countryItem!!.setOnClickListener {
            showCountryPicker()
            overflowMenu!!.dismissPopup()
        }

        discTypeItem = v2.findViewById<LinearLayout>(R.id.menu_item_select_disc_type)
        discTypeIcon = v2.findViewById<ImageView>(R.id.menu_item_select_disc_type_icon)
        discTypeText = v2.findViewById<TextView>(R.id.menu_item_select_disc_type_text)
        discTypeItem!!.setOnClickListener {
            showDiscTypePicker()
            overflowMenu!!.dismissPopup()
        }

        updateFilterLabels()
        releaseList = v.findViewById<RecyclerView>(R.id.release_list)
        loadingPlaceholder = v.findViewById<ProgressBar>(R.id.loading_placeholder)
        emptyPlaceholder = v.findViewById<TextView>(R.id.empty_placeholder)
        weekSelector = v.findViewById<View>(R.id.week_selector_list) as WeekSelectorHorizontalListView?
        weekSelector?.initialize(this)

        val listener = weekSelectorListener
        if (listener != null) {
            weekSelector?.setState(listener)
        }
    }

    private fun showCountryPicker() {
        val countryName = AppSettings.session.preferences?.getString(
            SettingKey.ReleasesCountry.name, SettingsDefaults.defaultSettings.country.displayName)
            ?: SettingsDefaults.defaultSettings.country.displayName
        val selectedCountry = Country.fromName(countryName)
        DialogHelper.showCountryParentalDropDown(context, selectedCountry, false) {
            country -> onCountrySelected(country)
        }
    }

    /**
     * The choice is stored before updateFilterLabels runs because that method reads the preference
     * back rather than taking the argument; the list is then reloaded for the new filter.
     */
    private fun onCountrySelected(country: Country) {
        AppSettings.session.preferences?.edit()
            ?.putString(SettingKey.ReleasesCountry.name, country.displayName)
            ?.commit()

        updateFilterLabels()
        loadReleases()
    }

    private fun showDiscTypePicker() {
        val discTypeName = AppSettings.session.preferences?.getString(
            SettingKey.ReleasesDiscType.name, SettingsDefaults.defaultSettings.typeFilter.label)
            ?: SettingsDefaults.defaultSettings.typeFilter.label
        val selectedDiscType = DiscType.fromLabel(discTypeName)
        DialogHelper.showCountryFilterDropDown(context, selectedDiscType, true) {
            discType -> onDiscTypeSelected(discType)
        }
    }

    /**
     * Same flow as onCountrySelected: store the label, refresh the popup rows, reload.
     */
    private fun onDiscTypeSelected(discType: DiscType) {
        AppSettings.session.preferences?.edit()
            ?.putString(SettingKey.ReleasesDiscType.name, discType.label)
            ?.commit()

        updateFilterLabels()
        loadReleases()
    }

    /**
     * The old task is only flagged through setCancelled, not AsyncTask.cancel.
     * THREAD_POOL_EXECUTOR lets the new task run alongside it instead of queueing behind it on
     * AsyncTask's default serial executor.
     */
    fun loadReleases() {
        if (releasesTask != null) {
            releasesTask!!.setCancelled(true)
        }
        // The weak reference keeps a running task from holding a destroyed fragment in memory.
        releasesTask = ReleasesLoadTask(WeakReference(this))
        releasesTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
        // Without a saved state this is null; with one, a missing key gives an empty string.
        filterString = savedInstanceState?.getString("filterString", "")
        firstVisiblePosition = if (savedInstanceState != null)
            savedInstanceState.getInt("firstVisibleItemPosition", -1)
            else -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.releases_list, container, false)
        setupViews(v)
        return v
    }

    /**
     * Stops the current adapter and drops the week snapshot, since nothing will restore it after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        weekSelectorListener = null
        val adapter = releaseList?.adapter as? ReleaseListAdapter
        adapter?.stop()
    }

    /**
     * Hides the keyboard for the search field, then copies the week-selector state into a separate
     * object so later changes to the live selector do not alter it. Records the first visible row,
     * or -1 when the layout manager is missing or of another type.
     */
    override fun onPause() {
        super.onPause()

        if (searchView != null) {
            (activity as? MainBaseActivity)?.hideKeyboardFor(searchView!!.queryEditText)
        }

        val selector = weekSelector
        if (selector != null) {
            val listener = WeekSelectorHorizontalListView.WeekSelectorState()
            listener.copyFrom(selector.getState())
            weekSelectorListener = listener
        }

        val layoutManager = releaseList?.layoutManager as? ReleaseListLayoutManager
        firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: -1
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }
        // The menu is rebuilt from scratch on every prepare, so clearing it keeps items from being
        // added twice.
        menu.clear()

        // In tablet mode show the change view button
        val isTablet = resources.getBoolean(R.bool.isTablet)
        if (isTablet) {
            changeViewItem = menu.add(0, R.id.action_bar_btn_change_view, 0, getString(R.string.change_view))
                    .setIcon(ThemeUtils.getThemedIcon(context, R.drawable.ic_small_list_mode))
                    .setOnMenuItemClickListener { item ->
                            toggleListViewType()
                            true
                    }
            changeViewItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            updateChangeViewItem()
        }

        // Setup the search view
        searchView = createSearchView(menu)
        searchItem = menu.add(0, R.id.action_bar_btn_search, 0, getString(R.string.menu_Search))
                .setIcon(ThemeUtils.getThemedIcon(activity, R.drawable.ic_search))
                .setActionView(searchView)
        searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Expand the search view if something has been entered previously
        if (!TextUtils.isEmpty(filterString)) {
            searchItem?.expandActionView()
            searchView?.setQuery(filterString, false)
            searchView?.setIconified(false)
        }

        // Overflow menu
        menu.add(0, R.id.action_bar_btn_overflow_menu, 0, getString(R.string.menu))
                .setIcon(ThemeUtils.getThemedIcon(context, R.drawable.ic_overflow_menu))
                .setOnMenuItemClickListener { item ->
                        overflowMenu!!.showPopup()
                        true
                }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * The scroll position is read from the live layout manager here rather than from
     * firstVisiblePosition, which is only updated in onPause.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("filterString", filterString)

        val layoutManager = releaseList?.layoutManager as? ReleaseListLayoutManager
        val firstVisibleItemPosition = layoutManager?.findFirstVisibleItemPosition() ?: -1
        outState.putInt("firstVisibleItemPosition", firstVisibleItemPosition)
    }

    /**
     * Flips the stored mode between BIG and SMALL and rebuilds the adapter, because the mode is
     * fixed when an adapter is constructed. The old adapter is stopped before it is replaced.
     */
    private fun toggleListViewType() {
        val listViewType = ListViewType.values()[AppSettings.session.preferences?.getInt(
            SettingKey.ReleasesListViewType.name, SettingsDefaults.defaultSettings.posterLayout.ordinal)
            ?: SettingsDefaults.defaultSettings.posterLayout.ordinal]
        val newListViewType: ListViewType = when (listViewType) {
            ListViewType.BIG -> ListViewType.SMALL
            ListViewType.SMALL -> ListViewType.BIG
        }

        AppSettings.session.preferences?.edit()
            ?.putInt(SettingKey.ReleasesListViewType.name, newListViewType.ordinal)
            ?.commit()

        updateChangeViewItem()

        val onItemClickListener = View.OnClickListener { v -> openReleaseDetails(v) }
        (releaseList?.adapter as? ReleaseListAdapter)?.stop()
        releaseList!!.adapter = ReleaseListAdapter(WeakReference(this), newListViewType, releases, filterString, onItemClickListener)
        scrollStateListener?.let { releaseList?.removeOnScrollListener(it) }
        // The scroll listener holds the new adapter only through a weak reference.
        scrollStateListener = ScrollStateListener(WeakReference(releaseList!!.adapter as ReleaseListAdapter))
        releaseList?.addOnScrollListener(scrollStateListener!!)
    }

    /**
     * Rebuilds the adapter from the current releases and filterString in the stored mode, installs
     * a fresh layout manager and the fall-down animation, restores any pending scroll position,
     * then shows the list and hides both placeholders.
     */
    fun refreshReleaseList() {
        val listViewType = ListViewType.values()[AppSettings.session.preferences?.getInt(
                SettingKey.ReleasesListViewType.name, SettingsDefaults.defaultSettings.posterLayout.ordinal)
                ?: SettingsDefaults.defaultSettings.posterLayout.ordinal]
        val adapter = releaseList?.adapter as? ReleaseListAdapter
        adapter?.stop()

        val onItemClickListener = View.OnClickListener { v -> openReleaseDetails(v) }
        releaseList!!.adapter = ReleaseListAdapter(WeakReference(this), listViewType, releases, filterString, onItemClickListener)
        scrollStateListener?.let { releaseList?.removeOnScrollListener(it) }
        scrollStateListener = ScrollStateListener(WeakReference(releaseList!!.adapter as ReleaseListAdapter))
        releaseList?.addOnScrollListener(scrollStateListener!!)

        releaseList?.let { it.layoutManager = ReleaseListLayoutManager(context, RecyclerView.VERTICAL)
        }

        releaseList?.let { it.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        }

        if (firstVisiblePosition != -1) {
            (releaseList?.layoutManager as? ReleaseListLayoutManager)?.scrollToPosition(firstVisiblePosition)
            // Reset so only the first refresh after a restore scrolls; later refreshes use the
            // fresh layout manager's starting position.
            firstVisiblePosition = -1
        }

        releaseList?.visibility = View.VISIBLE
        loadingPlaceholder?.visibility = View.GONE
        emptyPlaceholder?.visibility = View.GONE
    }

    /**
     * Hides the list and spinner and shows the message, or the generic no-results text when the
     * message is null or empty.
     */
    fun showEmptyMessage(message: String?) {
        releaseList?.visibility = View.GONE
        loadingPlaceholder?.visibility = View.GONE
        if (TextUtils.isEmpty(message)) {
            emptyPlaceholder?.setText(R.string.no_results)
        } else {
            emptyPlaceholder?.text = message
        }
        emptyPlaceholder?.visibility = View.VISIBLE
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.RELEASES
    }

    /**
     * When a search filter is active, clears both the stored text and the visible query and
     * returns true. Returns false when there was nothing to clear.
     */
    override fun isSelected(): Boolean {
        if (!TextUtils.isEmpty(filterString)) {
            filterString = null
            searchView?.setQuery(null, false)
            return true
        }
        return false
    }
}
