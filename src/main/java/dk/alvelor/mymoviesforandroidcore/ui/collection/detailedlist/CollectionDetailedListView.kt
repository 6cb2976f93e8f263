/*
 * Shows the user's lists collection in a RecyclerView with filter tabs, an explanatory placeholder
 * area and a sync progress bar, and serves as the presenter's CollectionView. After inflation
 * binds the child views, load builds a fresh adapter from the ItemDatabase collection settings,
 * restores any saved scroll and then refreshes the placeholder and the fast scroller. The filter
 * tabs write a ListVisibility name into shared preferences under DisplayedTitleListType. Button
 * styling, placeholder text and long-click handling all read that value back, falling back to
 * DISCOVER_LISTS when it is absent. SyncManager callbacks may arrive off the main thread, so each
 * one checks the current Looper and posts to the view before touching the progress bar.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.detailedlist

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.collection.CollectionPresenter
import app.collection.CollectionView
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import app.database.ItemDatabase
import app.database.ListState
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymovies4forandroidfree.R
import listscroll.CollectionListAdapter
import listscroll.CollectionScrollListener
import app.movies.MediaItem
import app.movies.ListVisibility
import app.movies.TitleListItem
import java.lang.ref.WeakReference
import settings.AppSettings
import settings.SettingsDefaults as DefaultSettingsHolder
import settings.OneTimeFlag
import settings.SettingKey
import app.api.SyncManager
import app.ui.ThemeUtils

/**
 * Every child view sits in a nullable field that stays null until onFinishInflate binds it, and
 * views are reached through safe calls. Methods invoked before inflation, or against a layout
 * lacking an id, therefore do nothing instead of throwing. Besides acting as the presenter's view,
 * the class receives fast-scroller handle events, adapter click events and SyncManager progress
 * events.
 */
class CollectionDetailedListView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
    CollectionView, SyncManager.SyncListener, RecyclerViewFastScroller.HandleStateListener, CollectionListAdapter.CollectionListListener{
    override var searchText: String? = null


    /**
     * Receives the user intents from this view. While it is null, clicks, filter reloads and
     * placeholder button updates have no effect.
     */
    override var presenter: CollectionPresenter? = null

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var fastScroller : RecyclerViewFastScroller? = null

    private var placeholderText : TextView? = null

    /**
     * Read when load builds a scroll listener and by the fast-scroller handle callbacks. A value
     * assigned after load reaches the scroll listener only on the next load, because the current
     * CollectionScrollListener was constructed with the earlier value.
     */
    var floatingButtons: FloatingButtonsGroupView.FabStateListener? = null

    /**
     * Kept so load can unregister the previous listener before registering a new one. Otherwise
     * repeated loads would stack listeners on the same RecyclerView, and each scroll would notify
     * all of them.
     */
    private var scrollListener : CollectionScrollListener? = null

    /**
     * Chooses the branch taken by updatePlaceholder, buildFilteredEmptyText and onItemLongClick,
     * and is handed to each adapter that load builds. Only LISTS has placeholder logic here.
     */
    override var collectionKind = ListState.CollectionKind.LISTS

    /**
     * Spinner that refreshView shows in place of the list while ItemDatabase reports a data
     * source.
     */
    private var loadingPlaceholder : View? = null

    /**
     * Underlined reset link inside the placeholder. It is made visible only when the filters hide
     * every list.
     */
    private var resetFilterButton : TextView? = null
    private var placeholderContainer : LinearLayout? = null

    /**
     * Puts the bar in determinate mode with max 1 and progress 0, so a new operation starts from
     * an empty, normal-height bar before any stage reports progress. The Started and Requested
     * sync callbacks call it.
     */
    private fun resetProgressBar() {
        progressBar?.isIndeterminate = false
        progressBar?.scaleY = 1f
        progressBar?.max = 1
        progressBar?.progress = 0
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not shift
     * the views around it.
     */
    private fun hideProgressBar() {
        progressBar?.visibility = View.INVISIBLE
    }

    /**
     * Indeterminate mode ignores max and progress and stretches the bar to six times its height.
     * Determinate mode restores normal height and shows progress out of max, so (false, 200, 50)
     * draws a quarter-filled bar. Visibility is set last, so the bar appears already in its new
     * mode.
     */
    private fun setProgressState(indeterminate: Boolean, max: Int, progress: Int) {
        if (indeterminate) {
            progressBar?.isIndeterminate = true
            progressBar?.scaleY = 6f
        } else {
            progressBar?.isIndeterminate = false
            progressBar?.scaleY = 1f
            progressBar?.max = max
            progressBar?.progress = progress
        }
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Used by callbacks that report plain counts and have no indeterminate phase. The argument
     * order is max first, while those callbacks receive current first.
     */
    private fun setDeterminateProgress(max: Int, progress: Int) {
        setProgressState(false, max, progress)
    }

    // ── Saved scroll state ────────────────────────────────────────────────────

    override var currentItemId: String? = null

    private fun resolveScrollPosition(

        savedName: String?
    ): Int {
        return 0

    }

    // Last visible item index and the distance from its bottom to the list's bottom
    override var scrollPosition: Pair<Int, Int>? = null
    override var currentItemPosition: Int? = null

    /** Returns the current scroll position as a Pair(lastVisibleIndex, pixelOffset from bottom),
     * or null when the first visible position is 0. */
    override fun getVisiblePosition(): Pair<Int, Int>? {
        // Any layout manager other than CollectionDetailedListViewLayoutManager leaves both
        // lookups null, so the result is null. Example: a list scrolled away from the top, with
        // last visible index 14, a RecyclerView height of 1800 px and that row's bottom at 1850
        // px, gives (14, -50). The offset is negative because the row is cut off below the list
        // edge.
        val firstVisible = (recyclerView?.layoutManager as? CollectionDetailedListViewLayoutManager)?.findFirstVisibleItemPosition()
        if (firstVisible != null && firstVisible == 0) return null
        val lastVisible = (recyclerView?.layoutManager as? CollectionDetailedListViewLayoutManager)?.findLastVisibleItemPosition()
        if (lastVisible != null) {
            val lastView = recyclerView?.layoutManager?.findViewByPosition(lastVisible)
            if (lastView != null) {
                // distance from bottom of the view to bottom of the list
                val distFromBottom = (recyclerView?.height ?: 0) - lastView.bottom
                return Pair(lastVisible, distFromBottom)
            }
        }
        return null
    }

    /**
     * Marks the lists-collection tab as selected, resets the four other buttons to the plain style
     * and opens the dropdown. The stored filter does not change until All, Personal or Public is
     * picked from that dropdown.
     */
    private fun highlightListsCollectionTab() {
        listsCollectionButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
        listsCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
        discoverListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
        discoverListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        allListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
        allListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        personalListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
        personalListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        publicListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
        publicListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
        dropdownButtonsPanel?.visibility = View.VISIBLE
    }

    /**
     * Opened by highlightListsCollectionTab and hidden again once editPreferenceAndUpdate stores a
     * choice; onFinishInflate starts it hidden.
     */
    private var dropdownButtonsPanel: LinearLayout? = null
    private var allListsButton: TextView? = null

    /**
     * Applies scrollPosition once. The first post scrolls the saved index into view after the
     * pending layout, and the nested post runs after that scroll has been laid out, shifting by
     * the stored pixel count. Clearing scrollPosition inside the inner post stops a later load
     * from repeating the jump. Example: (14, 120) brings item 14 into view, then scrolls 120 px
     * further down.
     */
    private fun scrollToSavedPosition() {
        if (scrollPosition != null) {
            recyclerView?.post { recyclerView?.scrollToPosition(scrollPosition?.first ?: 0)
                recyclerView?.post { recyclerView?.scrollBy(0, scrollPosition?.second ?: 0)
                    scrollPosition = null
                }
            }
        }
    }

    /**
     * Stores DISCOVER_LISTS as the filter through the shared update path.
     */
    private fun applyDiscoverListsFilter() {
        editPreferenceAndUpdate(ListVisibility.DISCOVER_LISTS)
    }

    /**
     * Commits the chosen ListVisibility before anything else, because updateFilterButtonStyles and
     * the presenter's reload both read the filter back from preferences. It then closes the
     * dropdown that highlightListsCollectionTab opened.
     */
    private fun editPreferenceAndUpdate(listVisibility: ListVisibility){
        AppSettings.preferences?.edit()?.putString(SettingKey.DisplayedTitleListType.name, listVisibility.name)?.commit()
        updateFilterButtonStyles()
        dropdownButtonsPanel?.visibility = View.GONE
        presenter?.reloadTitles()
    }

    /**
     * Run by the reset link. It stores ALL rather than the DISCOVER_LISTS default, asks the
     * presenter to switch collections instead of just reloading titles, and leaves the dropdown
     * panel as it is.
     */
    private fun resetListFilter() {
        val appSettings = AppSettings.preferences
        appSettings?.edit()?.putString(SettingKey.DisplayedTitleListType.name, ListVisibility.ALL.name)?.commit()
        updateFilterButtonStyles()
        presenter?.onCollectionSwitched()
    }

    private var personalListsButton: TextView? = null

    private var publicListsButton: TextView? = null

    private var listsCollectionButton: TextView? = null

    private var discoverListsButton: TextView? = null

    /**
     * Hidden by refreshItem and refreshView while any item is selected.
     */
    private var listsButtonsPanel: LinearLayout? = null

    /**
     * Reads the stored filter, using DISCOVER_LISTS when the key or the preferences object is
     * missing; valueOf throws IllegalArgumentException if the stored text is not a ListVisibility
     * name. The three list filters highlight the lists-collection button and relabel it with the
     * active filter, so with PUBLIC stored it shows the public_lists string. DISCOVER_LISTS
     * highlights the discover button and restores the generic label.
     */
    private fun updateFilterButtonStyles() {
        val filter = ListVisibility.valueOf(AppSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
        when (filter) {
            ListVisibility.PERSONAL -> {
                discoverListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                discoverListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
                listsCollectionButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
                listsCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
                listsCollectionButton?.text = context.getString(R.string.personal_lists)
            }
            ListVisibility.PUBLIC -> {
                discoverListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                discoverListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
                listsCollectionButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
                listsCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
                listsCollectionButton?.text = context.getString(R.string.public_lists)
            }
            ListVisibility.ALL -> {
                discoverListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                discoverListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
                listsCollectionButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
                listsCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
                listsCollectionButton?.text = context.getString(R.string.all_lists)
            }
            ListVisibility.DISCOVER_LISTS -> {
                discoverListsButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
                discoverListsButton?.setBackgroundResource(R.drawable.toolbar_text_button_selected_background)
                listsCollectionButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                listsCollectionButton?.setBackgroundResource(R.drawable.toolbar_text_button_background)
                listsCollectionButton?.text = context.getString(R.string.lists_collection)
            }
            else -> Unit
        }
    }

    /**
     * Produces the hint text passed to presenter.setButtonsEnabled when some lists are filtered
     * out. Only PERSONAL and PUBLIC have a message; every other filter yields an empty string.
     */
    private fun getFilterPlaceholderText() : String{
        val appSettings = AppSettings.preferences
        val filter = ListVisibility.valueOf(appSettings?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
        val result : String =
            when (filter){
                ListVisibility.PERSONAL -> resources.getString(R.string.your_are_currently_displaying_only_personal_lists)
                ListVisibility.PUBLIC -> resources.getString(R.string.your_are_currently_displaying_only_public_lists)
                else -> ""
            }
        return result
    }

    /**
     * Collects one "\n- " line per active filter and substitutes the joined lines into the
     * your_collection_is_filtered string through String.format. Example: the favorites filter on
     * with PERSONAL stored gives a favorites line followed by a personal-lists filter line.
     * DISCOVER_LISTS adds no line for the list filter.
     */
    private fun buildFilteredEmptyText(): String {
        val subtitle = StringBuilder()
        when (collectionKind) {
            ListState.CollectionKind.LISTS -> {
                val appSettings = AppSettings
                if (appSettings.isFavoritesFilterOn()) {
                    subtitle.append("\n- ").append(resources.getString(R.string.favorites))
                }
                val listFilter = ListVisibility.valueOf(appSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
                when (listFilter) {
                    ListVisibility.PERSONAL -> subtitle.append("\n- ").append(resources.getString(R.string.personal_lists)).append(" ").append(resources.getString(R.string.menu_Filter))
                    ListVisibility.PUBLIC  -> subtitle.append("\n- ").append(resources.getString(R.string.public_lists)).append(" ").append(resources.getString(R.string.menu_Filter))
                    ListVisibility.ALL     -> subtitle.append("\n- ").append(resources.getString(R.string.all_lists)).append(" ").append(resources.getString(R.string.menu_Filter))
                    else -> { }
                }
                return resources.getString(R.string.your_collection_is_filtered).format(subtitle.toString())
            }
            else -> TODO("Detailed list filter text for empty placeholder is not implemented for collection kind of $collectionKind")
        }
    }

    /**
     * Chooses what the placeholder area shows and whether the presenter's buttons are enabled.
     * DISCOVER_LISTS is decided from the adapter alone and returns early. For the other filters
     * the when branches run in order: a missing collection is caught before later branches
     * dereference it with !!, and an active data source is handled before any list is loaded.
     */
    private fun updatePlaceholder() {
        val appSettings = AppSettings
        // The hint setting falls back to DefaultSettingsHolder.isTitleVisible() both when the key
        // is missing and when preferences are null.
        val showHint = appSettings.preferences?.getBoolean(
            SettingKey.SHOW_ACTIVE_FILTER_HINT.name,
            DefaultSettingsHolder.isTitleVisible()
        ) ?: DefaultSettingsHolder.isTitleVisible()
        when (collectionKind) {
            ListState.CollectionKind.LISTS -> {
                val currentFilter = ListVisibility.valueOf(appSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
                if (currentFilter == ListVisibility.DISCOVER_LISTS) {
                    // Discover mode: an empty adapter means nothing could be loaded from the online services.
                    val adapter = recyclerView?.adapter as? CollectionListAdapter
                    // A missing adapter counts as zero items, so the connection message is shown
                    // whenever load has not installed an adapter.
                    if ((adapter?.itemCount ?: 0) == 0) {
                        placeholderContainer?.visibility = View.VISIBLE
                        loadingPlaceholder?.visibility = View.GONE
                        placeholderText?.text = context?.getString(R.string.cannot_connect_to_online_services)
                        placeholderText?.visibility = View.VISIBLE
                        resetFilterButton?.visibility = View.INVISIBLE
                    } else {
                        placeholderContainer?.visibility = View.GONE
                    }
                    // Discover mode disables the presenter's buttons whether or not items loaded,
                    // and the return skips the collection checks below.
                    presenter?.setButtonsEnabled(false, null)
                    return
                }

                placeholderContainer?.visibility = View.VISIBLE
                placeholderText?.visibility = View.VISIBLE
                when {
                    // Must stay first: the branches below use !! on getCollectionSettings() and
                    // would throw NullPointerException if it returned null.
                    ItemDatabase.getCollectionSettings() == null -> {
                        presenter?.setButtonsEnabled(false, null)
                        // Before the first sync has finished, a running sync gets its own hint.
                        val hasSyncedBefore = appSettings.preferences?.getBoolean(
                            OneTimeFlag.FIRST_SYNC_PERFORMED.name,
                            DefaultSettingsHolder.isLegacyMode()
                        ) ?: DefaultSettingsHolder.isLegacyMode()
                        // The flag is checked before the sync status, so once a first sync is
                        // recorded, the no-lists text wins even while another sync runs. The
                        // first-sync text appears only when the flag is false and SyncManager is
                        // SYNCHRONIZING.
                        when {
                            hasSyncedBefore -> placeholderText?.text = resources.getString(R.string.no_lists_loaded_on_device)
                            SyncManager.status == SyncManager.SyncStatus.SYNCHRONIZING ->
                                placeholderText?.text = resources.getString(R.string.first_sync_placeholder_v2)
                            else -> placeholderText?.text = resources.getString(R.string.no_lists_loaded_on_device)
                        }
                        resetFilterButton?.visibility = View.GONE
                    }
                    // While a data source is active, the placeholder container stays visible but
                    // its text and reset button are hidden; refreshView shows the loading
                    // placeholder in this state.
                    ItemDatabase.hasDataSource() -> {
                        placeholderText?.visibility = View.GONE
                        resetFilterButton?.visibility = View.GONE
                    }
                    // Each branch condition calls loadLists() again instead of reusing one result.
                    // An empty result gets the same sync-dependent text as the missing-collection
                    // case, without the reset link.
                    ItemDatabase.getCollectionSettings()!!.loadLists()!!.isEmpty() -> {
                        val hasSyncedBefore = appSettings.preferences?.getBoolean(
                            OneTimeFlag.FIRST_SYNC_PERFORMED.name,
                            DefaultSettingsHolder.isLegacyMode()
                        ) ?: DefaultSettingsHolder.isLegacyMode()
                        when {
                            hasSyncedBefore -> placeholderText?.text = resources.getString(R.string.no_lists_loaded_on_device)
                            SyncManager.status == SyncManager.SyncStatus.SYNCHRONIZING ->
                                placeholderText?.text = resources.getString(R.string.first_sync_placeholder_v2)
                            else -> placeholderText?.text = resources.getString(R.string.no_lists_loaded_on_device)
                        }
                        resetFilterButton?.visibility = View.GONE
                        presenter?.setButtonsEnabled(false, null)
                    }
                    // Reached when the result is not empty yet its count is zero. The text lists
                    // the active filters, and the reset link is shown so the user can switch back
                    // to ALL.
                    ItemDatabase.getCollectionSettings()!!.loadLists()!!.count == 0 -> {
                        placeholderText?.text = buildFilteredEmptyText()
                        resetFilterButton?.visibility = View.VISIBLE
                        presenter?.setButtonsEnabled(false, null)
                    }
                    // A count below size with the hint enabled switches to the hint buttons. For
                    // example, count 3 and size 10 hide the placeholder text and pass
                    // getFilterPlaceholderText() to the presenter. With the hint off, the same
                    // numbers fall through to the else branch.
                    showHint && (ItemDatabase.getCollectionSettings()!!.loadLists()!!.count < ItemDatabase.getCollectionSettings()!!.loadLists()!!.size) -> {
                        placeholderText?.visibility = View.GONE
                        resetFilterButton?.visibility = View.GONE
                        presenter?.setButtonsEnabled(true, getFilterPlaceholderText())
                        return
                    }
                    else -> {
                        placeholderText?.visibility = View.GONE
                        resetFilterButton?.visibility = View.GONE
                        presenter?.setButtonsEnabled(false, null)
                    }
                }
            }
            else -> TODO("Detailed list assign empty placeholder text is not implemented for collection kind of $collectionKind")
        }
    }




    /**
     * Binds child views by id and wires click handlers. This must happen before load, refreshView
     * or any sync callback can show anything, since those touch only the fields set here. The
     * dropdown starts hidden, and the final updateFilterButtonStyles call makes the tabs match the
     * filter already stored in preferences.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.recycler_view)
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item updates need not relayout the RecyclerView itself.
        recyclerView?.setHasFixedSize(true)
        fastScroller = findViewById(R.id.recycler_view_fast_scroller)
        fastScroller?.setHandleStateListener(this )
        listsButtonsPanel = findViewById(R.id.lists_buttons_panel)
        discoverListsButton = findViewById(R.id.discover_lists_button)
        discoverListsButton?.setOnClickListener { applyDiscoverListsFilter() }
        listsCollectionButton = findViewById(R.id.lists_collection_button)
        listsCollectionButton?.setOnClickListener { highlightListsCollectionTab() }
        dropdownButtonsPanel = findViewById(R.id.dropdown_buttons_panel)
        dropdownButtonsPanel?.visibility = View.GONE
        allListsButton = findViewById(R.id.all_lists_button)
        allListsButton?.setOnClickListener { editPreferenceAndUpdate(ListVisibility.ALL) }
        personalListsButton = findViewById(R.id.personal_lists_button)
        personalListsButton?.setOnClickListener { editPreferenceAndUpdate(ListVisibility.PERSONAL) }
        publicListsButton = findViewById(R.id.public_lists_button)
        publicListsButton?.setOnClickListener { editPreferenceAndUpdate(ListVisibility.PUBLIC) }

        progressBar = findViewById(R.id.progress_bar)
        loadingPlaceholder = findViewById(R.id.loading_placeholder_progress)
        placeholderText = findViewById(R.id.text_placeholder)
        resetFilterButton = findViewById(R.id.reset_filter_button)
        val spannable = SpannableString(resources.getString(R.string.reset))
        // The underline span covers the whole label, from index 0 to its length.
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        resetFilterButton?.text = spannable
        resetFilterButton?.setOnClickListener { resetListFilter() }
        placeholderContainer = findViewById(R.id.placeholder_container)
        updateFilterButtonStyles()
    }

    override fun restoreState(bundle: Bundle?) {
    }

    override fun saveState(outState: Bundle) {
    }

    /**
     * Rebuilds the list from scratch: a new layout manager and adapter are created from the
     * current collection settings and filter, and the old adapter is released before it is
     * replaced. When getCollectionSettings() returns null, the RecyclerView keeps what it had, but
     * scroll restore, placeholder and fast-scroller updates still run.
     */
    override fun load() {
        val collection: ListState? = ItemDatabase.getCollectionSettings()

        if (collection != null) {
            recyclerView?.let {
                val currentFilter = ListVisibility.valueOf(AppSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
                // The adapter gets a weak reference to this view, so holding the adapter does not
                // by itself keep the view reachable.
                val listener = WeakReference(this)
                val adapter = CollectionListAdapter(context, collectionKind, currentFilter, collection, listener)
                it.layoutManager = CollectionDetailedListViewLayoutManager(context, RecyclerView.VERTICAL)
                (it.adapter as? CollectionListAdapter)?.release()
                it.adapter = adapter
                scrollListener?.let { old -> it.removeOnScrollListener(old) }
                scrollListener = CollectionScrollListener(
                    context,
                    resources.getDimensionPixelOffset(R.dimen.fab_scroll_threshold),
                    floatingButtons
                )
                // addOnScrollListener-style registration: each call to load registers
                // the newly built listener on the same RecyclerView.
                it.addOnScrollListener(scrollListener!!)
            }
        }

        // A saved item id takes priority over scrollPosition, which is then left untouched for a
        // later load. The id path is posted so it runs after the new adapter has been laid out.
        if (currentItemId != null) {
            recyclerView?.post { restoreSavedScroll() }
        } else {
            scrollToSavedPosition()
        }
        updatePlaceholder()

        // Posted because computeVerticalScrollRange reflects the new items only after layout.
        recyclerView?.post { updateFastScrollerVisibility() }
    }

    /**
     * Clears currentItemId after one use, so the next load falls back to scrollPosition.
     */
    private fun restoreSavedScroll() {
        recyclerView?.scrollToPosition(resolveScrollPosition(currentItemId))
        currentItemId = null
    }

    private fun updateFastScrollerVisibility() {
        // Fast scrolling only for lists longer than two screen heights
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Example: with heightPixels of 2000, the scroll range must exceed 4000 px; a range of
        // 3900 disables fast scrolling.
        val showScroller = (recyclerView?.computeVerticalScrollRange() ?: 0) > screenHeight * 2
        fastScroller?.isFastScrollEnabled = showScroller
    }

    /**
     * Hides the floating buttons while the fast-scroll handle is held; onReleased shows them
     * again.
     */
    override fun onEngaged() {
        floatingButtons?.onHide()
    }

    override fun onReleased() {
        floatingButtons?.onShow()
    }

    /**
     * A cover click opens the parent list by its server id rather than the tapped media item.
     */
    override fun onCoverClick(item: MediaItem, parentItem: TitleListItem) {
        presenter?.openCollectionItem(parentItem.idOnServer)
    }

    /**
     * Long-pressing a cover toggles selection of the whole parent list.
     */
    override fun onCoverLongClick(item: MediaItem, parentItem: TitleListItem) {
        presenter?.toggleItemSelection(parentItem)
    }

    override fun onItemClick(item: MediaItem) {
        presenter?.openItemDetails(item)
    }

    /**
     * Selection is disabled for the lists collection in discover mode, so such long presses return
     * before reaching the presenter.
     */
    override fun onItemLongClick(item: MediaItem) {
        val currentFilter = ListVisibility.valueOf(AppSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
        if (collectionKind == ListState.CollectionKind.LISTS && currentFilter == ListVisibility.DISCOVER_LISTS) return
        presenter?.toggleItemSelection(item)
    }

    override fun onUserClick(creatorUserId: String) {
        presenter?.openUserProfile(creatorUserId)
    }

    /**
     * Frees adapter resources. load performs the same release on the old adapter before installing
     * a new one.
     */
    override fun release() {
        (recyclerView?.adapter as? CollectionListAdapter)?.release()
    }

    fun onDetach() {
    }

    /** Hides the list type buttons while items are selected and refreshes the given item in the adapter. */
    override fun refreshItem(item: MediaItem?) {
        // The list type buttons are shown only when the selection is empty; missing settings or
        // missing selectedIds count as zero selected.
        listsButtonsPanel?.let { panel -> val selectedCount = ItemDatabase.getCollectionSettings()?.selectedIds?.size ?: 0; panel.visibility = if (selectedCount > 0) View.GONE else View.VISIBLE }
        (recyclerView?.adapter as? CollectionListAdapter)?.updateItem(item)
    }

    /**
     * The progress bar is shown while SyncManager is busy with anything other than uploading
     * shared preferences. The placeholder is refreshed first, then the list and the loading
     * spinner swap: an active data source hides the list behind the spinner.
     */
    override fun refreshView() {
        listsButtonsPanel?.let { panel -> val selectedCount = ItemDatabase.getCollectionSettings()?.selectedIds?.size ?: 0; panel.visibility = if (selectedCount > 0) View.GONE else View.VISIBLE }
        if (SyncManager.isBusyExcept(SyncManager.SyncStatus.UPLOADING_SHARED_PREFERENCES)) {
            progressBar?.setVisibility(View.VISIBLE)
        } else {
            progressBar?.setVisibility(View.INVISIBLE)
        }
        updatePlaceholder()
        if (ItemDatabase.hasDataSource()){
            recyclerView?.visibility = View.GONE
            loadingPlaceholder?.visibility = View.VISIBLE
        } else{
            recyclerView?.visibility = View.VISIBLE
            loadingPlaceholder?.visibility = View.GONE
        }
    }

    fun refreshPlaceholder() {
        // Runs immediately on the main thread. From any other thread it posts to the view's
        // message queue, so views are touched only on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) updatePlaceholder() else post { updatePlaceholder() } }

    // ── SyncListener — progress bar only ─────────────────────────────────────

    override fun onSyncRequested(params: SyncManager.SyncRequest) { if (Looper.myLooper() == Looper.getMainLooper()) { resetProgressBar(); updatePlaceholder() } else post { resetProgressBar(); updatePlaceholder() } }

    /**
     * Progress arrives as a Float and is truncated by toInt, so 42.9 becomes 42. Connecting shows
     * the tall indeterminate bar, the listed collection stages show determinate progress, and any
     * other stage leaves the bar unchanged. Both branches run the same when; only the thread
     * differs.
     */
    override fun onStageProgress(stage: SyncManager.CollectionStage, progress: Float, maxProgress: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                SyncManager.CollectionStage.CONNECTING_TO_SERVER        -> setProgressState(true, maxProgress, progress.toInt())
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION,
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> setProgressState(false, maxProgress, progress.toInt())
                else                                                     -> Unit
            }
        } else post {
            when (stage) {
                SyncManager.CollectionStage.CONNECTING_TO_SERVER        -> setProgressState(true, maxProgress, progress.toInt())
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION,
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> setProgressState(false, maxProgress, progress.toInt())
                else                                                     -> Unit
            }
        }
    }

    /**
     * Hides the progress bar once the collection sync reports a result.
     */
    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) { if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() } }

    /**
     * Starts the profile sync from an empty determinate bar.
     */
    override fun onProfileStarted(params: SyncManager.ServerCallParams) { if (Looper.myLooper() == Looper.getMainLooper()) resetProgressBar() else post { resetProgressBar() } }

    /**
     * Only CHECKING_MISSING_BOX_SET_CHILDREN reports measurable progress. Connecting, comparing
     * and finalizing show the indeterminate bar, and other stages change nothing.
     */
    override fun onProfileStage(stage: SyncManager.ProfileStage, current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                SyncManager.ProfileStage.CONNECTING_TO_SERVER   -> setProgressState(true, max, current)
                SyncManager.ProfileStage.COMPARING_PROFILES     -> setProgressState(true, max, current)
                SyncManager.ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> setProgressState(false, max, current)
                SyncManager.ProfileStage.FINALIZING             -> setProgressState(true, max, current)
                else                                            -> Unit
            }
        } else post {
            when (stage) {
                SyncManager.ProfileStage.CONNECTING_TO_SERVER   -> setProgressState(true, max, current)
                SyncManager.ProfileStage.COMPARING_PROFILES     -> setProgressState(true, max, current)
                SyncManager.ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> setProgressState(false, max, current)
                SyncManager.ProfileStage.FINALIZING             -> setProgressState(true, max, current)
                else                                            -> Unit
            }
        }
    }

    /**
     * Hides the bar once the profile call returns its result.
     */
    override fun onProfileResult(result: SyncManager.ServerCallResult, params: SyncManager.ServerCallParams) { if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() } }

    /**
     * Restarts the bar from empty when a profile update begins.
     */
    override fun onProfileUpdate(params: SyncManager.ServerCallParams) { if (Looper.myLooper() == Looper.getMainLooper()) resetProgressBar() else post { resetProgressBar() } }

    /**
     * Connecting is indeterminate and profile updating is determinate; other update stages leave
     * the bar as it is.
     */
    override fun onUpdateProgress(stage: SyncManager.UpdateStage, current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                SyncManager.UpdateStage.CONNECTING_TO_SERVER -> setProgressState(true, max, current)
                SyncManager.UpdateStage.UPDATING_PROFILES   -> setProgressState(false, max, current)
                else                                        -> Unit
            }
        } else post {
            when (stage) {
                SyncManager.UpdateStage.CONNECTING_TO_SERVER -> setProgressState(true, max, current)
                SyncManager.UpdateStage.UPDATING_PROFILES   -> setProgressState(false, max, current)
                else                                        -> Unit
            }
        }
    }

    /**
     * Not an interface override here; it hides the bar the same way the result callbacks do.
     */
    fun onUpdateProfilesFinished(result: SyncManager.ServerCallResult, params: SyncManager.ServerCallParams) { if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() } }

    /**
     * Restarts the bar from empty when adding items begins.
     */
    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) { if (Looper.myLooper() == Looper.getMainLooper()) resetProgressBar() else post { resetProgressBar() } }

    /**
     * Moves the bar to current out of max through the determinate path.
     */
    override fun onErrorMessage(message: String?, current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) setDeterminateProgress(max, current) else post { setDeterminateProgress(max, current) }
    }

    /**
     * Hides the bar once the add-items request reports its result.
     */
    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) { if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() } }

    /**
     * Restarts the bar from empty for a personal-data request.
     */
    override fun onPersonalDataStarted(params: SyncManager.PersonalDataRequest) { if (Looper.myLooper() == Looper.getMainLooper()) resetProgressBar() else post { resetProgressBar() } }

    /**
     * Count callbacks reuse setDeterminateProgress, so progress 30 of 120 draws a quarter-filled
     * bar.
     */
    override fun onProgressChanged(current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) setDeterminateProgress(max, current) else post { setDeterminateProgress(max, current) }
    }

    /**
     * Hides the bar once personal data has been returned.
     */
    override fun onPersonalDataResult(result: SyncManager.PersonalDataResult, params: SyncManager.PersonalDataRequest) { if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() } }

    /**
     * Restarts the bar from empty for an extra request.
     */
    override fun onExtraRequested(params: SyncManager.ExtraRequest) { if (Looper.myLooper() == Looper.getMainLooper()) resetProgressBar() else post { resetProgressBar() } }

    /**
     * Not an interface override; it is handled the same way as onProgressChanged.
     */
    fun onExtraProgress(current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) setDeterminateProgress(max, current) else post { setDeterminateProgress(max, current) }
    }

    /**
     * Hides the bar once the extra request reports its result.
     */
    override fun onExtraResult(result: SyncManager.ExtraResult, params: SyncManager.ExtraRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() }
    }

    /**
     * Restarts the bar from empty for a download request.
     */
    override fun onPersonalDataRequested(params: SyncManager.DownloadRequest) { if (Looper.myLooper() == Looper.getMainLooper()) resetProgressBar() else post { resetProgressBar() } }

    /**
     * Moves the bar to current out of max for the download.
     */
    override fun onProgress(current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) setDeterminateProgress(max, current) else post { setDeterminateProgress(max, current) }
    }

    /**
     * Hides the bar when the download reports its message result.
     */
    override fun onMessage(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) { if (Looper.myLooper() == Looper.getMainLooper()) hideProgressBar() else post { hideProgressBar() } }
}
