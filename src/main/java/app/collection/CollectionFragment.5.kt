package app.collection

import android.os.AsyncTask
import android.os.Bundle
import androidx.drawerlayout.widget.DrawerLayout
import app.api.SyncManager
import app.database.ItemDatabase
import app.database.ListState
import app.favorites.Favorite
import app.favorites.FavoritesSync
import groups.GroupsFragment
import app.itemdetails.ItemDetailsFragment
import app.movies.Disc
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.passcode.PasscodeFragment
import app.rateus.RateUsManager
import app.search3.SearchTask
import settings.AppSettings
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ChoiceDialogFragment
import app.ui.collection.CollectionAdapter
import dk.alvelor.mymoviesforandroidcore.logic.groups.Group
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import settings.Preferences

class CollectionFragment :
    ScreenFragment(),
    ItemDatabase.ChangeListener,
    SyncManager.SyncListener,
    ChoiceDialogFragment.ChoiceListener,
    DrawerLayout.DrawerListener,
    FloatingButtonsGroupView.Listener,
    CollectionPresenter,
    CollectionAdapter.CollectionItemListener,
    CollectionMenu.CollectionMenuListener,
    Selectable,
    SearchTask.SearchListener {

    private lateinit var collectionKind: ListState.CollectionKind

    /**
     * All TimerTasks scheduled here run one at a time on this Timer's single background thread.
     */
    private val refreshTimer = Timer()

    private var refreshTask: TimerTask? = null
    private var pendingReload = false
    private var awaitingPasscode = false
    private var collectionView: CollectionView? = null
    private var collectionMenu: CollectionMenu? = null
    private var itemSelectionHandler: SearchTask? = null

    private val cameraRequestCode = 0

    enum class MenuAction {
        LAUNCH_SEARCH_TITLE,
        LAUNCH_BARCODE_SCANNER,
        LAUNCH_PERSONAL_DATA_EDITOR,
        DELETE_SELECTED_ITEMS,
        RESET_COLLECTION_NUMBERS,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        CHANGE_WATCHED,
        LAUNCH_SEARCH_LIST,
        LAUNCH_CREATE_LIST,
    }

    enum class LaunchReason { ApplicationJustLaunched, CollectionKind, ShowItemDetailsImmediately, ItemToShowImmediately }

    private fun launchActionWithPasscodeCheck(action: MenuAction) {
        // Editing is gated only when the preference is set and parental control is still locked.
        // Otherwise the action runs at once.
        if (AppSettings.getPreferences()?.getBoolean("key_disallow_collection_editing", false) == true && !AppSettings.isParentalControlUnlocked()) {
            // The when is used as an expression over MenuAction, so it must cover every constant.
            // A new action will not compile until it gets a title here.
            val titleStringResId = when (action) {
                MenuAction.LAUNCH_SEARCH_TITLE -> R.string.adding_titles
                MenuAction.LAUNCH_BARCODE_SCANNER -> R.string.barcode_scanner
                MenuAction.LAUNCH_PERSONAL_DATA_EDITOR -> R.string.personal_data
                MenuAction.DELETE_SELECTED_ITEMS -> R.string.delete
                MenuAction.RESET_COLLECTION_NUMBERS -> R.string.reset_collection_numbers
                MenuAction.CHANGE_LOAN_TO -> R.string.loan_to
                MenuAction.CHANGE_LENT_RETURN -> R.string.lent_returned
                MenuAction.CHANGE_WATCHED -> R.string.watched
                MenuAction.LAUNCH_SEARCH_LIST -> R.string.adding_titles
                MenuAction.LAUNCH_CREATE_LIST -> R.string.create_list
            }

            val args = Bundle()
            args.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CheckPasscode)
            // The action's name is passed as the Tag, so the passcode screen carries which action
            // was requested.
            args.putString(PasscodeFragment.Argument.Tag.name, action.name)
            args.putInt(PasscodeFragment.Argument.TitleStringResId.name, titleStringResId)

            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
        } else {
            trackAction(action)
        }
    }

    private fun handleBarcodeResult() {
        (activity as? MainBaseActivity)?.let { mainActivity ->
            if (mainActivity.hasPendingFragment(NavigationHelper.Screen.BARCODE_SCANNER)) {
                // The rate-us prompt appears only when a pending barcode bundle was actually
                // taken.
                mainActivity.takePendingBundle()?.let {
                    RateUsManager.showRateUsIfNeeded(mainActivity)
                }
            }
        }
    }

    private fun startSearch(searchString: String) {
        // Any running search is cancelled with interruption before a new one starts, so at most
        // one SearchTask is held at a time.
        itemSelectionHandler?.let {
            it.cancel(true)
            itemSelectionHandler = null
        }

        // The task holds the fragment only through a WeakReference, so a pending search does not
        // keep the fragment alive.
        val asyncTask = SearchTask(searchString, WeakReference(this), collectionKind)
        itemSelectionHandler = asyncTask
        // The thread-pool executor lets this task run without queuing behind other AsyncTasks on
        // the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun handleFilterResult() {
        (activity as? MainBaseActivity)?.let {
            if (it.hasPendingFragment(NavigationHelper.Screen.COLLECTION_FILTER_LIST)) {
                // The bundle is taken but its contents are not read. Only its presence triggers
                // the reload.
                it.takePendingBundle()
                ItemDatabase.addCollectionKind(collectionKind)
                setCollectionFilter(Preferences.CollectionFilter(collectionKind))
            }
        }
    }

    // Removes the first favorite matching each selected item id from the default list, then saves and syncs.
    private fun refreshStatus() {
        val favoriteList = FavoritesSync.getDefaultList()
        val includedIdentifiers = favoriteList.getItems().map { it.getText() }

        val favoritesToRemove = ArrayList<Favorite>()
        for (itemId in getSelectedItemIds()) {
            if (itemId in includedIdentifiers) {
                // first cannot throw here, because the membership check above guarantees a match
                // exists.
                favoritesToRemove.add(favoriteList.getItems().first { favorite -> favorite.getText() == itemId })
            }
        }
        favoriteList.getItems().removeAll(favoritesToRemove)

        // The lists are saved before the sync starts.
        FavoritesSync.saveLists()
        FavoritesSync.startSync()

        clearSearch()

        if (AppSettings.shouldReloadOnFavoritesChange()) {
            ItemDatabase.addCollectionKind(collectionKind)
            setCollectionFilter(Preferences.CollectionFilter(collectionKind))
        }
    }

    private fun handleGroupsResult() {
        (activity as? MainBaseActivity)?.let {
            if (it.hasPendingFragment(NavigationHelper.Screen.GROUPS)) {
                it.takePendingBundle()?.let { resultBundle ->
                    if (resultBundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) return

                    try {
                        // A missing or differently typed value throws before any setting is
                        // changed. The error is shown through showErrorMessage, and the selected
                        // groups stay as they were.
                        val selectedGroups = resultBundle.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<Group>
                        AppSettings.setSelectedGroups(collectionKind, selectedGroups)
                        collectionMenu?.bindCollectionKind(collectionKind)
                        ItemDatabase.addCollectionKind(collectionKind)
                        setCollectionFilter(Preferences.CollectionFilter(collectionKind))
                    } catch (e: Exception) {
                        it.showErrorMessage(e.message)
                    }
                }
            }
        }
    }

    // Debounces search input: the pending task is replaced on every call and runs after one second.
    private fun scheduleSearch(searchString: String) {
        refreshTask?.cancel()

        val task = object : TimerTask() {
            override fun run() {
                // run executes on the Timer's background thread. refreshTask is therefore cleared
                // off the main thread, while the title update is posted to the UI thread.
                refreshTask = null

                // If the fragment is detached by the time the delay expires, activity is null and
                // the title is not updated.
                activity?.runOnUiThread {
                    setTitleText(searchString)
                }
            }
        }

        refreshTask = task
        refreshTimer.schedule(task, 1000)
    }

    private fun handleItemDetailsResult() {
        (activity as? MainBaseActivity)?.let {
            if (it.hasPendingFragment(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS)) {
                it.takePendingBundle()?.let { resultBundle ->
                    if (resultBundle.getBoolean(ItemDetailsFragment.StateKey.WasSwiped.name, false)) {
                        val currentItemId = resultBundle.getString(ItemDetailsFragment.StateKey.CurrentItemId.name, null)
                        // Without a cursor position (-1), the view falls back to the item id and
                        // clears its position. Otherwise, the position is used and the id is left
                        // unchanged.
                        val currentItemCursorPosition = resultBundle.getInt(ItemDetailsFragment.StateKey.CurrentItemCursorPosition.name, -1)
                        if (currentItemCursorPosition == -1) {
                            collectionView?.setCurrentItemId(currentItemId)
                            collectionView?.setCurrentItemPosition(null)
                            collectionView?.setPendingSelection(null)
                        } else {
                            collectionView?.setCurrentItemPosition(currentItemCursorPosition)
                            collectionView?.setPendingSelection(null)
                        }

                    }
                    // This runs for every item-details result, whether or not the user swiped.
                    refreshNavigationState()
                    collectionMenu?.requestSearchFocus()
                }
            }
        }
    }

    private fun loadCollectionItems() {
        when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {

                if (ItemDatabase.getCollectionSettings() == null) return

                // Read IDs into selection set
                if (ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!.count == 0) return

                // Both cursors are rewound to before the first row, so the first moveToNext lands
                // on row 0 even if they were read earlier.
                ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!
                    .moveToPosition(-1)
                ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getMainCursor()!!
                    .moveToPosition(-1)

                // Both cursors advance in lockstep, so row i of the id cursor pairs with row i of
                // the main cursor. The loop stops as soon as either cursor runs out, and rows left
                // over in the longer one are ignored.
                while (ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!
                        .moveToNext() && ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getMainCursor()!!
                        .moveToNext()
                ) {
                    val itemId = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
                        .getIdCursor()!!.getString(0)
                    // The stored integer is an ordinal of ItemType, so reordering or inserting
                    // enum constants changes which type old rows map to. A value outside the
                    // enum's range throws.
                    val collectionItemType = ItemType.values()[ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
                        .getMainCursor()!!
                        .getInt(
                            ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
                                .getMainCursor()!!.getColumnIndex("collection_item_type_ordinal")
                        )]
                    val itemRowId = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
                        .getMainCursor()!!
                        .getInt(
                            ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
                                .getMainCursor()!!.getColumnIndex("item_row_id")
                        )

                    // Rows of any other media type are skipped and never added to the selection.
                    val item = when (collectionItemType) {
                        ItemType.MOVIE -> Movie(itemId)
                        ItemType.DISC -> Disc(itemId)
                        ItemType.TV_SERIES -> TvSeries(itemId)
                        else -> null
                    }
                    if (item != null) {
                        item.setItemId(itemRowId)
                        // The local id is the zero-based row index in the id cursor. The first row
                        // gets 0, the third gets 2.
                        item.setLocalId(ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!
                            .position)
                        ItemDatabase.getCollectionSettings()!!.updateSelection(item, true)
                    }
                }
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {

                if (ItemDatabase.getCollectionSettings() == null) return

                // Read IDs into selection set
                if (ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!.getIdCursor()!!.count == 0) return

                ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!.getIdCursor()!!
                    .moveToPosition(-1)
                ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!.getMainCursor()!!
                    .moveToPosition(-1)

                while (ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!.getIdCursor()!!
                        .moveToNext() && ItemDatabase.getCollectionSettings()!!
                        .loadMovieCollections()!!.getMainCursor()!!.moveToNext()
                ) {
                    val itemId = ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!
                        .getIdCursor()!!.getString(0)
                    val itemRowId = ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!
                        .getMainCursor()!!
                        .getInt(
                            ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!
                                .getMainCursor()!!.getColumnIndex("item_row_id")
                        )

                    val item = MovieCollectionItem(itemId)
                    item.setItemId(itemRowId)
                    item.setLocalId(ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!.getIdCursor()!!
                        .position)
                    ItemDatabase.getCollectionSettings()!!.updateSelection(item, true)
                }
            }
            ListState.CollectionKind.LISTS -> {

                if (ItemDatabase.getCollectionSettings() == null) return

                // Read IDs into selection set
                if (ItemDatabase.getCollectionSettings()!!.loadLists()!!.getIdCursor()!!.count == 0) return

                ItemDatabase.getCollectionSettings()!!.loadLists()!!.getIdCursor()!!.moveToPosition(-1)
                ItemDatabase.getCollectionSettings()!!.loadLists()!!.getMainCursor()!!.moveToPosition(-1)

                while (ItemDatabase.getCollectionSettings()!!.loadLists()!!.getIdCursor()!!
                        .moveToNext() && ItemDatabase.getCollectionSettings()!!.loadLists()!!
                        .getMainCursor()!!.moveToNext()
                ) {
                    val itemId =
                        ItemDatabase.getCollectionSettings()!!.loadLists()!!.getIdCursor()!!.getString(0)
                    val itemRowId = ItemDatabase.getCollectionSettings()!!.loadLists()!!
                        .getMainCursor()!!
                        .getInt(
                            ItemDatabase.getCollectionSettings()!!.loadLists()!!.getMainCursor()!!
                                .getColumnIndex("item_row_id")
                        )

                    val item = TitleListItem(itemId)
                    item.setItemId(itemRowId)
                    item.setLocalId(
                        ItemDatabase.getCollectionSettings()!!.loadLists()!!
                            .getIdCursor()!!.position
                    )
                    ItemDatabase.getCollectionSettings()!!.updateSelection(item, true)
                }
            }
            else -> {}
        }

        refreshNavigationState()
    }
}
