package app.collection

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.collections.list.CollectionListAdapter.ListMode
import app.covers.CreateListFragment
import app.crashreport.CrashReportState
import app.data.ItemIdsProvider
import app.database.ItemDatabase
import app.database.ListState.CollectionKind
import app.dialogs.DialogHelper
import app.favorites.FavoritesSync
import app.items.ItemActions
import app.movies.Disc
import app.movies.ItemType
import app.movies.Movie
import app.movies.SortOption
import app.movies.SortOrder
import app.preferences.Preferences
import app.search3.SearchTask
import settings.AppSettings
import settings.DefaultSettings
import settings.SettingKey
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.detailedlist.CollectionDetailedListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.collection.flow.CollectionFlowView
import dk.alvelor.mymoviesforandroidcore.ui.collection.list.CollectionListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.split.CollectionSplitView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import java.lang.ref.WeakReference

class CollectionFragment : ScreenFragment(), ItemDatabase.ChangeListener, SyncManager.SyncListener, ChoiceDialogFragment.ChoiceListener, DrawerLayout.DrawerListener, FloatingButtonsGroupView.Callbacks, CollectionPresenter, ItemActions.CollectionItemListener, CollectionMenu.CollectionMenuListener, Selectable, SearchTask.SearchListener {
    var collectionKind: CollectionKind
        private set
    enum class LaunchReason {
        ApplicationJustLaunched,
        CollectionKind,
        ShowItemDetailsImmediately,
        ItemToShowImmediately;
    }
    enum class MenuAction {
        LAUNCH_SEARCH_TITLE, LAUNCH_BARCODE_SCANNER, LAUNCH_PERSONAL_DATA_EDITOR, DELETE_SELECTED_ITEMS, RESET_COLLECTION_NUMBERS, CHANGE_LOAN_TO, CHANGE_LENT_RETURN, CHANGE_WATCHED, LAUNCH_SEARCH_LIST, LAUNCH_CREATE_LIST
    }

    private var reloadPending = false
    private var collectionContainer: RelativeLayout? = null
    private var floatingButtons: FloatingButtonsGroupView? = null
    private var collectionView: CollectionView? = null
    private var recyclerView: RecyclerView? = null
    private var emptyLayout: RelativeLayout? = null
    private var collectionView2: CollectionMenu? = null
    private var applicationJustLaunched = false
    private var isSelectionMode = false
    private var needsRefresh = false
    private var isDrawerOpen = false

    private fun refreshList() {
        val currentSortOrder: SortOrder = when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortDirection()
            CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortDirection()
            CollectionKind.LISTS -> AppSettings.getListsSortDirection()
        }
        DialogHelper.showSortDirectionDialog(activity,  currentSortOrder, object : DialogHelper.SortDirectionListener {
            override fun onSelected(selectedSortDirection: SortOrder) {
                var selectedValue = selectedSortDirection
                // UNDEFINED is never stored as a direction; it is replaced by the default.
                if (selectedValue == SortOrder.UNDEFINED) {
                    selectedValue = DefaultSettings.getDefaultSortDirection()
                }

                // Each collection kind keeps its own sort direction.
                when(collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> AppSettings.setCollectionSortDirection(selectedValue)
                    CollectionKind.MOVIE_COLLECTIONS -> AppSettings.setMovieSortDirection(selectedValue);
                    CollectionKind.LISTS -> AppSettings.setListsSortDirection(selectedValue)
                }

                // Settings are saved and the sidebar updated before the collection is re-filtered
                // with a fresh filter for the same kind.
                AppSettings.saveSettings()
                val sidebar = collectionView2
                if (sidebar != null) {
                    sidebar.setCollectionKind(collectionKind)
                }
                ItemDatabase.addCollectionKind(collectionKind)
                val filter = Preferences.CollectionFilter(collectionKind)

                setCollectionFilter(filter)
            }

            override fun onCancel() {}
        })
    }

    private fun onListsRefreshed() {
        // Regular collections offer every option except UNDEFINED, movie collections only grouped
        // options, and lists only visible options.
        val validSortOrdersToDisplay = ArrayList<SortOption>()

        for (sortOrder in SortOption.values()) {
            if (sortOrder == SortOption.UNDEFINED) {
                continue
            }
            when(collectionKind) {
                CollectionKind.REGULAR_COLLECTION -> validSortOrdersToDisplay.add(sortOrder)
                CollectionKind.MOVIE_COLLECTIONS -> {
                    if (sortOrder.isGrouped()) {
                        validSortOrdersToDisplay.add(sortOrder)
                    }
                }
                CollectionKind.LISTS -> {
                    if (sortOrder.isVisible()) {
                        validSortOrdersToDisplay.add(sortOrder)
                    }
                }
            }
        }

        val currentSort: SortOption = when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortOrder()
            CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortOrder()
            CollectionKind.LISTS -> AppSettings.getListsSortOrder()
        }

        DialogHelper.showSortDialog(
            activity,
            validSortOrdersToDisplay,
            currentSort,
            object : DialogHelper.SortSelectionListener {
                override fun onSelected(selectedSortBy: SortOption) {
                    val selected = selectedSortBy

                    // The current order is read again when the choice is made, not taken from the
                    // value shown in the dialog.
                    val current: SortOption = when (collectionKind) {
                        CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortOrder()
                        CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortOrder()
                        CollectionKind.LISTS -> AppSettings.getListsSortOrder()
                    }
                    // Choosing the current order changes nothing and triggers no reload.
                    if (current == selected) {
                        return
                    }

                    // Choosing a sort order also resets the direction to that option's own
                    // direction, replacing any direction picked earlier.
                    when(collectionKind) {
                        CollectionKind.REGULAR_COLLECTION -> {
                            AppSettings.setCollectionSortOrder(selected)
                            AppSettings.setCollectionSortDirection(selected.direction)
                        }
                        CollectionKind.MOVIE_COLLECTIONS -> {
                            AppSettings.setMovieSortOrder(selected);
                            AppSettings.setMovieSortDirection(selected.direction)
                        }
                        CollectionKind.LISTS -> {
                            AppSettings.setListsSortOrder(selected);
                            AppSettings.setListsSortDirection(selected.direction)
                        }
                    }

                    AppSettings.saveSettings()
                    // The sidebar update and the re-filter both run only when collectionView2
                    // exists.
                    if (collectionView2 != null) {
                        val sidebar = collectionView2
                        sidebar?.setCollectionKind(collectionKind)

                        ItemDatabase.addCollectionKind(collectionKind)
                        val filter = Preferences.CollectionFilter(collectionKind)
                        setCollectionFilter(filter)
                    }
                }

                override fun onCancel() {}
            }

        )
    }

    private fun handleReloadResult(self: CollectionFragment, error: String?) {
        // While the fragment is unavailable, needsRefresh stays set and the result is passed to
        // onFailure 100 ms later through the container's message queue, even when error is empty.
        // Without a container, or with needsRefresh already cleared, the result is dropped.
        if (self.isUnavailable()) {
            if (self.needsRefresh &&
                self.collectionContainer != null) {
                self.collectionContainer!!.postDelayed({ showErrorLater(self, error) }, 100)
            }
            return
        }
        // needsRefresh is cleared only once the fragment is available, so a result that arrives
        // while it is unavailable leaves it set.
        self.needsRefresh = false
        // TextUtils.isEmpty treats null and "" alike, so the collection view is refreshed only
        // when no error text came back. Navigation, menu and search focus are updated in both
        // cases.
        if (!TextUtils.isEmpty(error)) {
            if (self.activity is MainBaseActivity) {
                val activity = self.activity as MainBaseActivity
                activity.showErrorMessage("Error reloading collection data: $error")
            }
        } else {
            self.refreshCollectionView()
        }

        self.refreshNavigationState()
        if (self.collectionView2 != null) {
            self.collectionView2!!.refreshMenu()
        }
        if (self.collectionView2 != null) {
            self.collectionView2!!.requestSearchFocus()
        }
        if (self.applicationJustLaunched) {
            // The flag is cleared before counting, so the counter and the delayed dialog happen
            // once per launch, not once per reload.
            self.applicationJustLaunched = false
            // Counts app launches for the rate-us prompt
            val openTimes = AppSettings.getPreferences()?.getInt(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name, 0) ?: 0
            // A missing key counts as 0, so the first launch stores 1 and a stored 3 becomes 4.
            // commit writes synchronously. If getPreferences returns null, nothing is read or
            // written.
            AppSettings.getPreferences()?.edit()?.putInt(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name, openTimes + 1)?.commit()
            self.collectionContainer?.postDelayed({ showRateDialog(self) }, 100)
        }
    }

    private fun showErrorLater(self: CollectionFragment, error: String?) {
        self.onFailure(error)
    }

    private fun trackAction(action: MenuAction) {
        // The action name travels in the item-id field of a CHANGING_COLLECTION sync request.
        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        request.setItemId(action.name)
        SyncManager.startSync(request)
    }

    private fun showRateDialog(self: CollectionFragment) {
        if (self.activity is MainBaseActivity) {
            val activity = self.activity as MainBaseActivity
            activity.showCrashDetectedDialog()
        }
    }

    private fun clearCollectionCache() {
        // The cache is marked invalid and the default favorites list is emptied and saved before
        // the sync starts, so the sync begins from an empty list.
        AppSettings.setCacheValid(false)
        FavoritesSync.defaultList.content.clear()
        FavoritesSync.saveDefaultList()
        FavoritesSync.startSync()
        ItemDatabase.addCollectionKind(collectionKind)
        val filter = Preferences.CollectionFilter(collectionKind)
        setCollectionFilter(filter)
        // The filter and favorites buttons are updated after the new filter is applied.
        if (collectionView2 != null) {
            collectionView2!!.updateFilterButton()
        }
        if (collectionView2 != null) {
            collectionView2!!.updateFavoritesButton()
        }
    }

    private fun reloadIfVisible(self: CollectionFragment) {
        // Only navigation state is refreshed; no data is reloaded.
        if (self.isUnavailable()) {
            return
        }
        self.refreshNavigationState()
    }

    private fun onOpenViewSettings() {
        val viewMode = AppSettings.getViewMode(collectionKind)
        if (viewMode == AppSettings.ListViewMode.WALL) {
            // This assumes the current view was built for the wall mode. The cast fails if the
            // view mode changed without recreating the view.
            val wall = collectionView as CollectionWallView
            wall.reloadWallAdapter()
        } else if (viewMode == AppSettings.ListViewMode.LIST ||
                viewMode == AppSettings.ListViewMode.TABLET_BIG_LIST) {
            // Both list modes open the customization screen, and only from a MainBaseActivity.
            // Other view modes do nothing.
            if (activity is MainBaseActivity) {
                val activityCast = activity as MainBaseActivity
                activityCast.openFragment(NavigationHelper.Screen.LIST_CUSTOMIZATION_SETTINGS)
            }
        }
    }

    private fun forwardResult(self: CollectionFragment, result: SyncManager.CoverResult, params: SyncManager.ItemIdListRequest) {
        // Results that arrive while the fragment is unavailable are dropped, not queued.
        if (self.isUnavailable()) {
            return
        }
        // The filter is rebuilt before the view sees the cover result.
        self.setCollectionFilter(Preferences.CollectionFilter(self.collectionKind))
        // Only views that implement SyncManager.SyncListener receive sync callbacks; others are
        // skipped.
        if (self.collectionView is SyncManager.SyncListener) {
            (self.collectionView as SyncManager.SyncListener).onCoverResult(result, params)
        }
        self.refreshNavigationState()
    }

    private fun createCollectionView(): CollectionView? {
        val callbacks: FloatingButtonsGroupView.FloatingButtonsListener = object : FloatingButtonsGroupView.FloatingButtonsListener {
            override fun onShow() {
                // While a sync is busy, show requests are ignored, but hide requests always pass
                // through.
                if (SyncManager.isBusy()) {
                    return
                }
                floatingButtons?.show()
            }

            override fun onHide() {
                floatingButtons?.hide()
            }
        }
        val viewMode = AppSettings.getViewMode(collectionKind)
        var collectionView: CollectionView? = null
        // The tablet check wins over any saved view mode. It also rewrites collectionKind for the
        // whole fragment, so later sort and filter calls use the regular collection's settings.
        if (AppSettings.isTablet(requireContext())) {
            // The flow view always shows the regular collection
            collectionKind = CollectionKind.REGULAR_COLLECTION
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.GONE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_flow_view, null) as CollectionFlowView
            collectionView.setFloatingButtonsListener(callbacks)
        } else if (viewMode === AppSettings.ListViewMode.DETAILED_LIST) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_detailed_list_view, null) as CollectionDetailedListView
            collectionView.setFloatingButtons(callbacks)
        } else if (viewMode === AppSettings.ListViewMode.WALL) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_wall_view, null) as CollectionWallView
            collectionView.setFloatingButtons(callbacks)
        } else if (viewMode === AppSettings.ListViewMode.LIST) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_list_view, null) as CollectionListView
            collectionView.setFloatingButtonsListener(callbacks)
            collectionView.setListMode(ListMode.SMALL)
        } else if (viewMode === AppSettings.ListViewMode.TABLET_BIG_LIST) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_list_view, null) as CollectionListView
            collectionView.setFloatingButtonsListener(callbacks)
            collectionView.setListMode(ListMode.BIG)
        } else if (viewMode === AppSettings.ListViewMode.TABLET_SPLIT_SCREEN) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_split_view, null) as CollectionSplitView
            // Held weakly so the split view does not keep this fragment reachable.
            collectionView.setListenerRef(WeakReference(this))
            val dataSource: ItemIdsProvider.ItemIdsSource = when (collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS -> ItemIdsProvider.ItemIdsSource.MovieCollectionsData
                CollectionKind.REGULAR_COLLECTION -> ItemIdsProvider.ItemIdsSource.RegularCollectionData
                CollectionKind.LISTS -> ItemIdsProvider.ItemIdsSource.ListsData
            }
            collectionView.setDataSource(dataSource)
        }
        // Reached when the view mode matches no branch. The user sees the message and null is
        // returned, so callers must accept a missing view.
        if (collectionView == null) {
            var mainBaseActivity: MainBaseActivity? = null
            if (activity is MainBaseActivity) {
                mainBaseActivity = activity as MainBaseActivity
            }
            mainBaseActivity?.showErrorMessage("Failed to create collection view. Please report this error to support@helpdesk.example. Thank you!")
        }
        if (collectionView != null) {
            collectionView.setCollectionType(collectionKind)
        }
        if (collectionView != null) {
            collectionView.refreshView()
        }
        // Records the kind in use, after any tablet override, for crash reports.
        CrashReportState.setCInfo(collectionKind.toString())
        return collectionView
    }

    private fun forwardScroll(self: CollectionFragment, progress: Int, total: Int) {
        // Progress is forwarded only while the fragment is available and only to views that listen
        // for sync events.
        if (self.isUnavailable()) {
            return
        }
        if (self.collectionView is SyncManager.SyncListener) {
            (self.collectionView as SyncManager.SyncListener).onItemProgress(progress, total)
        }
    }

    private fun createListFromSelection() {
        val cursor = ItemDatabase.getCollectionSettings()
        // A null cursor counts as zero rows, and then nothing happens at all.
        if (cursor?.count ?: 0 > 0) {
            val movies = ArrayList<Movie>()
            var onlyMoviesAndDiscs = true
            var unlinkedDiscs = false
            val ids = getSelectedItemIds()
            // A disc adds its linked movie and a movie adds itself. A disc with no linked movie
            // sets unlinkedDiscs. Any other type, including a null type mapped to UNDEFINED, makes
            // the whole selection unusable.
            for (id in ids) {
                val type = ItemDatabase.getItemType(id)
                var mediaType = type.value
                if (mediaType == null) {
                    mediaType = ItemType.UNDEFINED
                }
                if (mediaType == ItemType.DISC || mediaType == ItemType.MOVIE) {
                    if (mediaType == ItemType.DISC) {
                        val disc = Disc(id)
                        ItemDatabase.fillDiscDetails(disc)
                        if (disc.hasConnectedMovie()) {
                            val sql = disc.connectedMovieItemId!!
                            val movie = Movie(sql)
                            ItemDatabase.loadMovie(movie)
                            movies.add(movie)
                        } else {
                            unlinkedDiscs = true
                        }
                    } else if (mediaType == ItemType.MOVIE) {
                        val movie = Movie(id)
                        ItemDatabase.loadMovie(movie)
                        movies.add(movie)
                    }
                } else {
                    onlyMoviesAndDiscs = false
                }
            }
            // Other item types take precedence over unlinked discs. For example, 2 movies plus 1
            // unlinked disc asks whether to create the list with the 2 movies, while only unlinked
            // discs just shows the missing-movies message.
            if (onlyMoviesAndDiscs && !unlinkedDiscs) {
                val extras = Bundle()
                extras.putSerializable(CreateListFragment.Argument.Mode.name, CreateListFragment.Mode.Create)
                extras.putSerializable(CreateListFragment.Argument.Movies.name, movies)
                var mainBaseActivity: MainBaseActivity? = null
                if (activity is MainBaseActivity) {
                    mainBaseActivity = activity as MainBaseActivity
                    mainBaseActivity?.openFragmentWithArgs(NavigationHelper.Screen.CREATE_LIST, extras)
                }
            } else if (!onlyMoviesAndDiscs) {
                AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.create_list_invalid_items))
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show()
            } else if (unlinkedDiscs) {
                if (movies.size > 0) {
                    AlertDialog.Builder(this@CollectionFragment.getContext())
                        .setMessage(R.string.create_list_missing_movies_addanyway)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes) { di, i ->
                            createListFromMovies(
                                movies,
                                this@CollectionFragment,
                                di,
                                i
                            )
                        }
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show()
                } else {
                    AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.create_list_missing_movies))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show()
                }
            }
        }
    }

    private fun forwardParams(self: CollectionFragment, params: SyncManager.ItemIdListRequest) {
        // The request is dropped while the fragment is unavailable. Otherwise the view gets it
        // first and navigation state is refreshed after.
        if (self.isUnavailable()) {
            return
        }
        if (self.collectionView is SyncManager.SyncListener) {
            (self.collectionView as SyncManager.SyncListener).onItemListRequested(params)
        }
        self.refreshNavigationState()
    }
}
