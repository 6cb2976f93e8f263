package app.collection

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import app.api.SyncManager
import app.common.Pair
import app.database.CollectionSettings.CollectionKind
import app.database.ItemDatabase
import app.favorites.Favorite
import app.favorites.FavoritesSync
import app.movies.ItemField
import app.movies.PersonalData
import app.movies.CreditEntry
import app.preferences.Preferences
import app.search3.SearchTask
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.collection.CollectionAdapter
import app.util.MediaUtils
import app.calrolia.CalroLiaEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import groups.GroupsFragment
import java.util.TimerTask
import settings.AppSettings
import settings.AppSettings.ListViewMode
import settings.SettingKey

/**
 * Screen that hosts the current collection view and swaps it on refresh. It forwards sync
 * callbacks to the view and rebuilds the filter when a result can change what is listed.
 */
class CollectionFragment : ScreenFragment(),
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

    private var collectionKind: CollectionKind? = null
    private var wasLoaded: Boolean = false
    private var collectionContainer: RelativeLayout? = null
    private var floatingButtons: FloatingButtonsGroupView? = null
    private var collectionView: CollectionView? = null
    private var lastSearchText: String? = null
    private var collectionData: Pair<Preferences.CollectionFilter, CollectionCursorHolder>? = null
    private var collectionView2: CollectionMenu? = null
    private var refreshTask: TimerTask? = null

    enum class ArgumentKey {

        ApplicationJustLaunched,

        CollectionKind,

        ShowItemDetailsImmediately,

        ItemToShowImmediately
    }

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

    /**
     * Nothing is enqueued unless Yes is pressed. Cancel just dismisses the dialog.
     */
    private fun confirmLentReturned() {
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.ask_lent_returned)
            .setCancelable(true)
            .setPositiveButton(R.string.yes) { _, _ ->

                try {

                    // send empty loan info for the selected items
                    val loanInfo = PersonalData()
                    // Clearing loanInfo sends empty loan data. Together with the LENT_TO and
                    // LENT_DUE fields, this marks every selected item as returned.
                    loanInfo.loanInfo.clear()

                    // Only the fields listed here are written by the request, so other personal
                    // data stays as it is.
                    val syncFields = ArrayList<ItemField>()
                    syncFields.add(ItemField.LENT_TO)
                    syncFields.add(ItemField.LENT_DUE)
                    SyncManager.enqueue(
                        SyncManager.PersonalDataRequest(
                            selectedItemIds, loanInfo, syncFields
                        )
                    )

                    // The search is cleared only after the request has been enqueued without
                    // throwing.
                    clearSearch()
                }
                catch (ex: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                }
            }
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()
        dialog.show()
    }

    private fun refreshCollectionView() {
        if (!isUnavailable && collectionContainer != null) {
            try {
                val sources = ItemDatabase.collectionSettings
                val holder = sources?.loadRegularCollection()
                val count = holder?.mainCursor?.count ?: 0
                // The favorites hint is shown at most once, on an empty regular collection in
                // favorites mode. The flag is stored right after showing the hint so later
                // refreshes skip it.
                if (count == 0) {
                    val settings = AppSettings
                    if (settings.isFavoritesMode()) {
                        val prefs = settings.getPreferences()
                        if (prefs != null && !prefs.getBoolean(SettingKey.FavoritesHintWasShown.name, false)) {
                            val activity = (activity as? MainBaseActivity)
                            activity?.showTitledDialog(
                                getString(R.string.favorites),
                                getString(R.string.dialog_favorites_hint_message)
                            )
                            val edit = AppSettings.getPreferences()?.edit()
                            edit?.putBoolean(SettingKey.FavoritesHintWasShown.name, true)?.apply()
                        }
                    }
                }
                // Order matters. The old view is released before its replacement is created. The
                // view gets data and search text before load(), and it enters the container only
                // after loading.
                exitTransition = null
                collectionView?.release()
                collectionView = createCollectionView()
                collectionView?.attach(this)
                collectionView?.setCollectionData(collectionData)
                collectionView?.setSearchText(lastSearchText)
                // The saved search text is used once. Later rebuilds start without it unless it is
                // set again.
                lastSearchText = null
                collectionView?.load()

                collectionContainer?.removeAllViews()
                collectionContainer?.addView(collectionView as? View)
            }
            catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(
                    "Failed to create collection view with error: ${ex.message}. Please report this error to support@app.example. Thank you!"
                )
            }
        }
    }

    private fun openLoanInfoEditor() {
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.LOAN_INFO_EDITOR, Bundle())
    }

    private fun openCalroLiaEditor() {

        if (AppSettings.isCalroLiaEditorEnabled()) {
            try {
                // view watched dates
                val selectedItems = selectedItemIds
                val calroLia: ArrayList<CreditEntry> =
                    if (selectedItems.size == 1) {

                        val d = ItemDatabase
                        val lookupResult = d.lookupItem(selectedItems[0])
                        if (lookupResult.hasError) {
                            (activity as? MainBaseActivity)?.showErrorMessage(lookupResult.error)
                            // On a lookup error the editor is not opened.
                            return
                        }
                        val item = lookupResult.value
                        if (item != null) {
                            // Only ROWID is loaded onto the item before its watched events are
                            // fetched.
                            val fields = arrayListOf(ItemField.ROWID)
                            item.loadFieldValues(fields)
                            d.getCalroLia(item)
                        }
                        else {
                            ArrayList()
                        }
                    }
                    else {
                        ArrayList()
                    }

                val bundle = Bundle()
                bundle.putSerializable(CalroLiaEditorFragment.ArgumentKey.CalroLia.name, calroLia)
                (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.WATCHED_EVENTS_EDITOR, bundle)
            }
            catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }
        else {

            try {
                // This path runs when the editor is disabled. It records a single "watched today"
                // event for every selected item.
                val calroLia = PersonalData()
                calroLia.items.add(
                    CreditEntry(
                        MediaUtils.getTodayStartMillis(),
                        getString(R.string.watched_by_me)
                    )
                )
                val syncFields = ArrayList<ItemField>()
                syncFields.add(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                val request = SyncManager.PersonalDataRequest(
                    selectedItemIds, calroLia, syncFields
                )
                // The request is marked append before it is enqueued.
                request.append = true
                SyncManager.enqueue(request)

                clearSearch()
            }
            catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }
    }

    private fun onCollectionResult(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {

        // Sync callbacks can arrive while the fragment is unavailable. In that case they are
        // dropped.
        if (isUnavailable) return

        val preferences = Preferences.CollectionFilter(this.collectionKind)
        setCollectionFilter(preferences)

        // The view receives sync callbacks only if it implements SyncListener. Otherwise
        // forwarding is skipped.
        val view = collectionView as? SyncManager.SyncListener
        view?.onItemsAdded(result, params)

        refreshNavigationState()
    }

    private fun onProgressUpdate(message: String, itemNo: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onErrorMessage(message, itemNo, total)
    }

    private fun onStageParamsApplied(params: SyncManager.AddItemsRequest) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onAddItemsStarted(params)
        refreshNavigationState()
    }

    private fun onItemsUpdated(params: SyncManager.PersonalDataRequest, result: SyncManager.PersonalDataResult) {

        if (isUnavailable) return

        // Only changes to loan or personal title fields rebuild the filter. Other personal-data
        // results go to the view without re-filtering.
        if (params.dataFields.contains(ItemField.LENT_TO)
            || params.dataFields.contains(ItemField.LENT_DUE)
            || params.dataFields.contains(ItemField.PERSONAL_TITLE)
            || params.dataFields.contains(ItemField.PERSONAL_SORT_TITLE)) {
            val preferences = Preferences.CollectionFilter(this.collectionKind)
            setCollectionFilter(preferences)
        }

        val view = collectionView as? SyncManager.SyncListener
        view?.onPersonalDataResult(result, params)
        refreshNavigationState()
    }

    private fun onViewProgress(current: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onProgress(current, total)
    }

    private fun onItemsChanged(params: SyncManager.PersonalDataRequest) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onPersonalDataStarted(params)
        refreshNavigationState()
    }

    private fun onCollectionChangeResult(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {

        if (isUnavailable) return

        val view = collectionView as? SyncManager.SyncListener
        view?.onSyncFinished(result, params)
        refreshNavigationState()

        when (params.type) {
            SyncManager.Type.CHANGING_COLLECTION -> {

                // A CHANGING_COLLECTION request carrying no message, neither complete nor
                // cancelled, resumes the menu action whose name travels in params.itemId.
                if (TextUtils.isEmpty(result.message) && !result.isComplete && !result.isCancelled) {

                    if (!TextUtils.isEmpty(params.itemId)) {
                        try {
                            val action = params.itemId!!
                            // valueOf throws IllegalArgumentException for a name that matches no
                            // MenuAction. The catch below turns that into an error message instead
                            // of a crash.
                            val menuAction = MenuAction.valueOf(action)
                            handleMenuAction(menuAction)
                        }
                        catch (ex: Exception) {
                            (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                        }
                    }
                }
            }

            else -> {
                // The filter is rebuilt only for a kind that ItemDatabase.collectionKinds still
                // contains.
                if (ItemDatabase.collectionKinds.contains(collectionKind)) {
                    val preferences = Preferences.CollectionFilter(this.collectionKind)
                    setCollectionFilter(preferences)
                }
            }
        }

        // Runs after every sync result, whatever its type.
        postToUi(null)
    }

    private fun onStageProgress(stage: SyncManager.ProfileStage, current: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onProfileStage(stage, current, total)
    }

    private fun onParamsChanged(params: SyncManager.SyncRequest) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onSyncRequested(params)
        refreshNavigationState()
    }

    private fun saveGroupSelection() {
        val groupsSync = FavoritesSync

        val selectedList = groupsSync.defaultList
        // The ids already in the default list are captured once. Selected ids found in that
        // snapshot are skipped.
        val selectedIds = selectedList.favorites.map { it.text }

        this.selectedItemIds.forEach {
            if (!selectedIds.contains(it)) {
                val newGroup = Favorite()
                newGroup.text = it
                selectedList.favorites.add(newGroup)
            }
        }
        // The lists are saved before a sync is started.
        groupsSync.saveLists()
        groupsSync.startSync()

        clearSearch()
        // After the favorites change, the kind is registered and the filter rebuilt. Then the
        // filter and favorites buttons are updated to match.
        AppSettings.setFavoritesChanged(true)

        val kind = this.collectionKind
        ItemDatabase.addCollectionKind(kind)

        val preferences = Preferences.CollectionFilter(this.collectionKind)
        setCollectionFilter(preferences)
        collectionView2?.updateFilterButton()
        collectionView2?.updateFavoritesButton()
    }

    private fun onRefreshResult(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {

        if (isUnavailable) return

        val preferences = Preferences.CollectionFilter(this.collectionKind)
        setCollectionFilter(preferences)

        val view = collectionView as? SyncManager.SyncListener
        view?.onMessage2(result, params)
        refreshNavigationState()
    }

    private fun onListsDataLoaded() {
        val db = ItemDatabase

        // Only acts when there is no data source and collection settings are already loaded.
        if (!db.hasDataSource && db.collectionSettings != null) {
            val appSettings = AppSettings
            val currentViewMode = appSettings.getViewMode(collectionKind)
            // Each call steps one view mode forward. On a tablet this goes WALL -> LIST ->
            // TABLET_BIG_LIST -> TABLET_SPLIT_SCREEN -> WALL. On a phone it toggles WALL <-> LIST.
            // Any other stored mode falls back to WALL.
            val newViewMode =
                    if (resources.getBoolean(R.bool.isTablet)) {
                            if (currentViewMode == ListViewMode.WALL) {
                                ListViewMode.LIST
                            }
                            else if (currentViewMode == ListViewMode.LIST) {
                                ListViewMode.TABLET_BIG_LIST
                            }
                            else if (currentViewMode == ListViewMode.TABLET_BIG_LIST) {
                                ListViewMode.TABLET_SPLIT_SCREEN
                            }
                            else {
                                ListViewMode.WALL
                            }
                    }
                    else {
                            if (currentViewMode == ListViewMode.WALL) {
                                ListViewMode.LIST
                            }
                            else {
                                ListViewMode.WALL
                            }
                    }
            appSettings.setViewMode(collectionKind, newViewMode)
            collectionView2?.updateViewModeIcon(newViewMode)
            // The new mode is saved before the rebuild, so the recreated view picks it up.
            refreshCollectionView()
        }
    }

    private fun onScrollChanged(position: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onDownloadProgress(position, total)
    }

    private fun onNewList() {
        val groups = AppSettings.getSelectedGroups(this.collectionKind)

        val args = Bundle()
        // The groups screen opens with the current selection for this kind, with counters, the
        // all-groups entry and multiple selection enabled.
        args.putSerializable(GroupsFragment.Argument.SelectedGroups.name, groups)
        args.putBoolean(GroupsFragment.Argument.ShowItemsInGroupCounters.name, true)
        args.putBoolean(GroupsFragment.Argument.ShowAllGroupsItem.name, true)
        args.putBoolean(GroupsFragment.Argument.ShowOwnedRentalDigitalGroupItem.name, true)
        args.putBoolean(GroupsFragment.Argument.AllowSelectMultiple.name, true)
        args.putSerializable(GroupsFragment.Argument.CollectionKind.name, this.collectionKind)
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, args)
    }

    private fun onSortChanged(params: SyncManager.DownloadRequest) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onPersonalDataRequested(params)
        refreshNavigationState()
    }
}
