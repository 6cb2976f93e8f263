package app.collection

import app.ui.collection.CollectionAdapter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import database.CollectionSettings.CollectionKind
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import app.itemdetails.ItemDetailsFragment.ItemIdsSource
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import app.filter.FilterManager
import filter.FilterType
import app.collection2.MovieGroup
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.ListVisibility
import app.movies.ItemType
import preferences.Preferences
import app.profile.UserProfileFragment
import search.SearchBar
import settings.AppSettings
import settings.SettingKey
import app.api.SyncManager
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.util.LocalizedStrings
import java.util.TimerTask

class CollectionFragment : ScreenFragment(), ItemDatabase.ChangeListener, SyncManager.SyncListener,
    ChoiceDialogFragment.ChoiceListener, DrawerLayout.DrawerListener, FloatingButtonsGroupView.Listener,
    CollectionPresenter, CollectionAdapter.CollectionItemListener, CollectionMenu.CollectionMenuListener,
    Selectable, SearchBar.SearchListener {

    private var floatingButtons: FloatingButtonsGroupView? = null
    private var collectionView: CollectionView? = null
    private var searchContainer: RelativeLayout? = null
    private var emptyMessageView: TextView? = null
    private var contentLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var emptyLayout: RelativeLayout? = null

    private var lastSearchText: String? = null
    private var collectionData: Pair<*, *>? = null
    private var collectionView2: CollectionMenu? = null
    private var refreshTask: TimerTask? = null
    private var destroyed = false

    /**
     * Must match the request code checked in onRequestPermissionsResult.
     */
    private val cameraRequestCode = 0

    /**
     * Only this class can change it. The value decides the filter handling, selection rules and
     * item-id source used throughout the fragment.
     */
    var collectionKind: CollectionKind = CollectionKind.REGULAR_COLLECTION
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()

        if (savedInstanceState != null) {
            // The flag comes back from the saved state under the key "destroyed". When it is true,
            // onCreateView skips initViews, every view field stays null, and the null-safe view
            // calls in this class do nothing.
            destroyed = savedInstanceState.getBoolean("destroyed")
        }
    }

    override fun canGoBack(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.collection_view_fragment, container, false)
        // Only a fragment that was not flagged as destroyed wires up its views. Otherwise the bare
        // inflated layout is returned.
        if (!destroyed) {
            initViews(view, savedInstanceState)
        }
        return view
    }

    override fun V1(drawerView: View) {
        floatingButtons?.collapse()
    }

    override fun onPause() {
        super.onPause()
        collectionView2?.collapseSearch()
        lastSearchText = null
        // The scroll position is saved before the listeners are removed. The search text is
        // dropped so a collapsed search does not come back with stale text.
        collectionData = collectionView?.getVisiblePosition()

        floatingButtons?.collapse()

        (getActivity() as? MainBaseActivity)?.removeSearchListener(this)

        // From here until the listeners are registered again, database changes and sync callbacks
        // no longer reach this fragment.
        ItemDatabase.removeListener(this)
        SyncManager.removeListener(this)

        if (getActivity() is MainBaseActivity) (getActivity() as? MainBaseActivity)!!.hideKeyboard()
    }

    override fun setButtonsEnabled(enabled: Boolean, source: String?) {
        floatingButtons?.setButtonsEnabled(enabled, source)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The localized strings need a live context before the menu is prepared. They are
        // initialised again when the stored reference is empty or has been cleared.
        if (LocalizedStrings.getContextReference()?.get() == null) {
            LocalizedStrings.init(requireContext())
        }
        collectionView2?.prepareMenu(menu)
    }

    override fun onCollectionSwitched() {
        // LISTS keeps its current filters and menu. Every other kind first resets an active filter
        // and puts the collection filter back to the single DUMMY_ALL group. It then refreshes the
        // menu before the new kind and filter are applied.
        when (collectionKind) {
            CollectionKind.LISTS -> {
                ItemDatabase.addCollectionKind(collectionKind)
                setCollectionFilter(Preferences.CollectionFilter(collectionKind))
            }
            else -> {
                AppSettings.setFilterActive(false)

                val filterManager: FilterManager = FilterManager
                // Filters are saved only when a reset actually changed something.
                if (filterManager.getCurrentFilter().getFilterType() != FilterType.NO_FILTER) {
                    filterManager.resetCurrentFilter()
                    filterManager.saveFilters()
                }

                AppSettings
                    .setCollectionFilters(collectionKind, rc.l_2.c(arrayOf(MovieGroup.DUMMY_ALL)))

                collectionView2?.refreshMenu()
                collectionView2?.setCollectionKind(collectionKind)

                ItemDatabase.addCollectionKind(collectionKind)
                setCollectionFilter(Preferences.CollectionFilter(collectionKind))
            }
        }
    }

    override fun isSelected(): Boolean {
        // Returns true when the call was consumed. An open search bar is closed first and any
        // selection is kept. The selection is cleared only when no search is showing.
        if (searchContainer?.visibility == View.VISIBLE) {
            collectionView2?.closeSearchBar()
            return true
        } else if (ItemDatabase.getCollectionSettings()
                ?.getSelectedCount() ?: 0 > 0
        ) {
            clearSelectedItems()
            return true
        } else return false
    }

    override fun toggleSortDirection() {
        refreshList()
    }

    override fun createList() {
        createListFromSelection()
    }

    override fun onProgressChanged(val1: Int, val2: Int) {
        // Sync callbacks touch views, so they are posted to the UI thread. When the fragment has
        // no activity, the update is silently dropped.
        getActivity()?.runOnUiThread { onViewProgress(val1, val2) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only request code 0 is handled here. Other codes go to the base class. An empty result
        // array, as when the request is interrupted, is treated as a denial.
        if (requestCode == cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (getActivity() as? MainBaseActivity)?.showScreen(NavigationHelper.Screen.BARCODE_SCANNER)
            } else {
                // permission denied
                (getActivity() as? MainBaseActivity)?.showAlert(
                    getString(R.string.dialog_camera_permission_denied)
                )
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun editPersonalData() {
        launchActionWithPasscodeCheck(MenuAction.LAUNCH_PERSONAL_DATA_EDITOR)
    }

    override fun openSearch() {
        (getActivity() as? MainBaseActivity)?.openScreen(
            NavigationHelper.Screen.COLLECTION_SEARCH_SETTINGS,
            null
        )
    }

    override fun closeSearch() {
        searchContainer?.visibility = View.GONE
        (recyclerView?.adapter as? CollectionAdapter)?.release()
        // Passing null refreshes the selection state without naming a particular item.
        refreshSelection(null)
    }

    override fun editGroups() {
        onNewList()
    }

    override fun onSearchStarted() {
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
        // The list and the empty message stay hidden while a search runs. Only the progress bar is
        // shown.
        recyclerView?.visibility = View.GONE
        emptyLayout?.visibility = View.GONE
    }

    override fun onPersonalDataStarted(params: SyncManager.PersonalDataRequest) {
        getActivity()?.runOnUiThread { showPersonalDataRequest(params) }
    }

    override fun openBarcodeScanner() {
        launchActionWithPasscodeCheck(MenuAction.LAUNCH_BARCODE_SCANNER)
    }

    override fun onProfileResult(result: SyncManager.ServerCallResult, params: SyncManager.ServerCallParams) {
        getActivity()?.runOnUiThread { relayResultAndParams(result, params) }
    }

    override fun onProfileStarted(params: SyncManager.ServerCallParams) {
        getActivity()?.runOnUiThread { showSubscribeDialog(params) }
    }

    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        // Unlike the other sync callbacks, this one is ignored outright while the fragment is
        // unavailable. Nothing is posted.
        if (isUnavailable()) return

        getActivity()?.runOnUiThread { onParamsChanged(params) }
    }

    override fun onRefreshStarted(params: SyncManager.RefreshParams) {
        getActivity()?.runOnUiThread { showRefreshRequest(params) }
    }

    override fun onFailure(error: String?) {
        getActivity()?.runOnUiThread { handleReloadResult(error) }
    }

    override fun onStageProgress(kind: SyncManager.CollectionStage, val1: Float, val2: Int) {
        getActivity()?.runOnUiThread { relayStageUpdate(kind, val1, val2) }
    }

    override fun onExtraResult(latest: SyncManager.ExtraResult, pending: SyncManager.ExtraRequest) {
        getActivity()?.runOnUiThread { relayResultUpdate(latest, pending) }
    }

    override fun onItemLongClicked(item: MediaItem) {
        if (getActivity() == null) return

        when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> {
                // Only the regular collection limits selection to items already in the personal
                // database. Other kinds can select any item.
                if (!ItemDatabase.hasItemWithId(item.idOnServer)) {
                    if (getActivity() is MainBaseActivity) {
                        (getActivity() as? MainBaseActivity)?.showMessage(
                            getString(R.string.message_can_not_select_item_in_search)
                        )
                    }

                    return  // We can not select items which are not added to personal collection.
                }
            }
            else -> {}
        }

        toggleItemSelection(item)
    }

    override fun toggleItemSelection(item: MediaItem) {
        if (getActivity() == null) return

        val database = ItemDatabase
        val selected = database.getCollectionSettings()!!.isItemSelected(item.idOnServer)
        database.getCollectionSettings()!!.setItemSelected(item, !selected)
        // The whole list is redrawn only while selection mode is on. The single item is always
        // refreshed below.
        if (database.getCollectionSettings()!!.isSelectionMode()) {
            // Leave selection mode once the last item is deselected.
            if (database.getCollectionSettings()!!.getSelectedCount() == 0) {
                database.getCollectionSettings()!!.setSelectionMode(false)
            }
            collectionView?.refresh()
        }
        refreshSelection(item)
    }

    override fun showCollection() {
        // This leaves selection mode but does not clear which items are selected.
        ItemDatabase.getCollectionSettings()?.setSelectionMode(false)

        collectionView?.refresh()
    }

    override fun openItemDetails(item: MediaItem) {
        if (getActivity() == null) return

        collectionView2?.collapseSearch()

        val database = ItemDatabase

        // A status of false or null takes the server path below, which opens the item as a title
        // list.
        if (database.getItemStatus(item.idOnServer).first == true) {
            val preferences = AppSettings.getPreferences()

            // When no preference is stored, this falls back to DISCOVER_LISTS.
            val displayedTitles = ListVisibility.valueOf(
                preferences?.getString(
                    SettingKey.DisplayedTitleListType.name,
                    ListVisibility.DISCOVER_LISTS.name
                ) ?: ListVisibility.DISCOVER_LISTS.name
            )

            val arguments = Bundle()
            arguments.putString(
                ArgumentKey.InitialItemIdOnServer.name, item.idOnServer
            )
            // The item's localId is passed as the initial cursor position.
            arguments.putInt(
                ArgumentKey.InitialItemCursorPosition.name, item.localId
            )
            if (database.getItemType(item.idOnServer).first == ItemType.TITLE_LIST) {
                arguments.putSerializable(
                    ArgumentKey.InitialItemCollectionType.name,
                    ItemType.TITLE_LIST
                )
            }
            arguments.putSerializable(
                ArgumentKey.ItemsDataSource.name,
                if (collectionKind == CollectionKind.LISTS && displayedTitles == ListVisibility.DISCOVER_LISTS) {
                    if (database.getItemStatus(item.idOnServer).first == true) ConnectionType.DB else ConnectionType.SERVER
                } else ConnectionType.DB
            )
            // This "when" is exhaustive over CollectionKind. A new kind must be mapped here and in
            // openCollectionItem, or the code will not compile.
            arguments.putSerializable(
                ArgumentKey.ItemIdListSource.name,
                when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> ItemIdsSource.RegularCollectionData
                    CollectionKind.MOVIE_COLLECTIONS -> ItemIdsSource.MovieCollectionsData
                    CollectionKind.LISTS -> ItemIdsSource.ListsData
                }
            )
            arguments.putBoolean("AllowShaking", true)
            arguments.putSerializable(ArgumentKey.CollectionKind.name, collectionKind)

            (getActivity() as? MainBaseActivity)?.openScreen(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                arguments
            )
        } else {
            // The item is not in the local database. Details are loaded from the server as a title
            // list, using the current country and language settings.
            val arguments = Bundle()
            arguments.putString(
                ArgumentKey.InitialItemIdOnServer.name, item.idOnServer
            )
            arguments.putSerializable(
                ArgumentKey.InitialItemCollectionType.name,
                ItemType.TITLE_LIST
            )
            arguments.putSerializable(
                ArgumentKey.ItemsDataSource.name,
                ConnectionType.SERVER
            )
            arguments.putSerializable(
                ArgumentKey.ItemCountry.name,
                AppSettings.country
            )
            arguments.putSerializable(
                ArgumentKey.ItemLanguage.name,
                AppSettings.language
            )

            (getActivity() as MainBaseActivity).openScreen(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                arguments
            )
        }
    }

    override fun openCollectionItem(itemId: String?) {
        if (getActivity() == null) return

        collectionView2?.collapseSearch()

        val arguments = Bundle()
        arguments.putString(ArgumentKey.InitialItemIdOnServer.name, itemId)
        arguments.putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        arguments.putSerializable(
            ArgumentKey.ItemIdListSource.name,
            when (collectionKind) {
                CollectionKind.REGULAR_COLLECTION -> ItemIdsSource.RegularCollectionData
                CollectionKind.MOVIE_COLLECTIONS -> ItemIdsSource.MovieCollectionsData
                CollectionKind.LISTS -> ItemIdsSource.ListsData
            }
        )
        arguments.putBoolean("AllowShaking", true)
        arguments.putSerializable(ArgumentKey.CollectionKind.name, collectionKind)

        (getActivity() as? MainBaseActivity)?.openScreen(
            NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
            arguments
        )
    }

    override fun openUserProfile(userId: String?) {
        val arguments = Bundle()
        arguments.putString(UserProfileFragment.Argument.USER_ID.name, userId)

        (getActivity() as? MainBaseActivity)?.openScreen(
            NavigationHelper.Screen.USER_PROFILE,
            arguments
        )
    }

    override fun openDiscoverCollections() {
        (getActivity() as? MainBaseActivity)?.showScreen(
            NavigationHelper.Screen.DISCOVER_MOVIE_COLLECTIONS
        )
    }

    override fun launchSearch() {
        startSearch()
    }

    override fun deleteSelected() {
        launchActionWithPasscodeCheck(MenuAction.DELETE_SELECTED_ITEMS)
    }

    override fun addToFavorites() {
        saveGroupSelection()
    }

    override fun clearFavorites() {
        clearCollectionCache()
    }

    override fun resetCollectionNumbers() {
        launchActionWithPasscodeCheck(MenuAction.RESET_COLLECTION_NUMBERS)
    }

    override fun onUpdateProgress(stage: SyncManager.UpdateStage, count: Int, pos: Int) {
        getActivity()?.runOnUiThread { relayStageProgress(stage, count, pos) }
    }

    enum class LaunchArgument {
        ApplicationJustLaunched,
        CollectionKind,
        ShowItemDetailsImmediately,
        ItemToShowImmediately
    }

    /**
     * Destructive or sensitive actions, such as deleting items, resetting numbers, editing
     * personal data or scanning, are routed through the passcode check using these values.
     */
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
        LAUNCH_CREATE_LIST
    }
}
