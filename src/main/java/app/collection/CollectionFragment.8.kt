package app.collection

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.common.Pair
import app.database.CollectionSelection.CollectionKind
import app.database.ItemDatabase
import app.movies.MediaItem
import app.preferences.Preferences.CollectionFilter
import app.search3.SearchTask
import app.subscription.SubscriptionManager
import app.ui.ChoiceDialogFragment
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.collection.CollectionAdapter
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import settings.AppSettings

class CollectionFragment : ScreenFragment(), ItemDatabase.ChangeListener, SyncManager.SyncListener,
    ChoiceDialogFragment.ChoiceListener, DrawerLayout.DrawerListener,
    FloatingButtonsGroupView.Listener, CollectionPresenter, CollectionAdapter.CollectionItemListener,
    CollectionMenu.CollectionMenuListener, Selectable, SearchTask.SearchListener {

    enum class LaunchReason {
        ApplicationJustLaunched,
        CollectionKind,
        ShowItemDetailsImmediately,
        ItemToShowImmediately
    }

    private var collectionKind: CollectionKind? = null
    private var goToCollectionView = false
    private var collectionView: CollectionView? = null
    private var applicationJustLaunched = false
    private var destroyed = false
    private var awaitingPasscode = false
    private var stateFlag = false
    private var searchQuery: String? = null

    private var searchContainer: RelativeLayout? = null
    private var searchHint1: TextView? = null
    private var contentLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null

    private var flagR: Boolean = false

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // A destroyed fragment returns before registering any listener. The flag survives
        // recreation through onSaveInstanceState.
        if (destroyed) return

        SyncManager.addListener(this)
        val db = ItemDatabase
        db.addListener(this)

        if (AppSettings.isShakeEnabled()) {
            (activity as? MainBaseActivity)?.registerShakeListener(this)
        }

        // On every resume, the active filter and sort are reset to the saved ones, discarding
        // unsaved changes.
        AppSettings.setActiveFilter(AppSettings.getSavedFilter())
        AppSettings.setActiveSort(AppSettings.getSavedSort())

        // Waits for a passcode only while the database holds no items.
        awaitingPasscode = db.hasNoItems()

        handleItemDetailsResult()
        handleFilterResult()
        handleGroupsResult()
        applyPersonalDataResult()
        applyParentalControlResult()
        applyLoanResult()
        applyCalroLiaResult()
        consumeSettingsResult()
        handleBarcodeResult()
        showSearchItem()
        applySubscriptionResult()
        // No saved settings yet: register the default collection kinds
        if (db.collectionSettings == null) {
            db.addCollectionKind(CollectionKind.REGULAR_COLLECTION)
            db.addCollectionKind(CollectionKind.MOVIE_COLLECTIONS)
            db.addCollectionKind(CollectionKind.LISTS)
        }
        // A null or unregistered collectionKind takes the else branch, which redraws from cached
        // data instead of building a new filter.
        if (db.collectionKinds.contains(collectionKind)) {
            val filter = CollectionFilter(collectionKind)
            // This is true only when no collection settings have been saved.
            filter.setDefaultSettings(db.collectionSettings == null)
            setCollectionFilter(filter)
        } else {
            collectionView?.setData(collectionData)
            collectionView?.setSearchText(lastSearchText)
            // Cleared after use so the cached search text is applied on one resume only.
            lastSearchText = null
            collectionView?.refresh()
        }

        refreshNavigationState()

        // TextUtils.isEmpty treats null as empty, so a missing menu or query starts no search.
        if (!TextUtils.isEmpty(collectionView2?.getSearchQuery())) {
            startSearch(collectionView2?.getSearchQuery())
        }

        if (applicationJustLaunched) {
            // These one-shot flags are cleared before acting, so a later resume does not reopen
            // details or re-run billing.
            applicationJustLaunched = false
            openItemDetails()
        }
        if (goToCollectionView) {
            goToCollectionView = false
            // Billing starts only in the free version. The callback ignores the status and error
            // and always reapplies the search state.
            if (SubscriptionManager.isFreeVersion()) {
                SubscriptionManager.initBilling(requireContext(), object : SubscriptionManager.StatusListener {
                    override fun onResult(updateStatus: SubscriptionManager.StatusCode, errorMessage: String?) {
                        applySearchState(this@CollectionFragment, null)
                    }
                })
            }
        }
    }

    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The destroyed flag and both views' state are written before super, so they go into the
        // same bundle.
        outState.putBoolean("destroyed", destroyed)
        collectionView2?.saveState(outState)
        collectionView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onSearchClick() {
        (activity as? MainBaseActivity)?.hideToolbarIcon()

        // The search container shows for every kind. The hint layout shows only for the regular
        // collection and is hidden for lists and movie collections.
        searchContainer?.setVisibility(View.VISIBLE)
        when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> {
                if (AppSettings.isSearchEntireCollection()) {
                    collectionView2?.setSearchHint(
                        requireContext(),
                        getString(R.string.search_entire_collection)
                    )
                    searchHint1?.setText(R.string.you_are_searching_entire_collection)
                    contentLayout?.setVisibility(View.VISIBLE)
                } else {
                    collectionView2?.setSearchHint(
                        requireContext(),
                        getString(R.string.search_filtered_collection)
                    )
                    searchHint1?.setText(R.string.you_are_searching_filtered_collection)
                    contentLayout?.setVisibility(View.VISIBLE)
                }
            }

            CollectionKind.LISTS -> {
                collectionView2?.setSearchHint(requireContext(), getString(R.string.search))
                contentLayout?.setVisibility(View.GONE)
            }

            CollectionKind.MOVIE_COLLECTIONS -> {
                collectionView2?.setSearchHint(requireContext(), getString(R.string.search))
                contentLayout?.setVisibility(View.GONE)
            }

            else -> {}
        }
    }

    override fun onQueryChanged(searchQuery: String) {
        scheduleSearch(searchQuery)
    }

    /**
     * SyncManager callbacks are moved onto the UI thread before touching views. When the fragment
     * has no activity, the update is dropped.
     */
    override fun onProgress(position: Int, total: Int) {
        activity?.runOnUiThread { onScrollChanged(this, position, total) }
    }

    override fun onErrorMessage(errorCode: String?, category: Int, statusCode: Int) {
        activity?.runOnUiThread { onProgressUpdate(this, errorCode, category, statusCode) }
    }

    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) {
        activity?.runOnUiThread { onStageParamsApplied(this, params) }
    }

    override fun onRefresh() {
        activity?.runOnUiThread { reloadIfVisible(this) }
    }

    override fun onExtraRequested(params: SyncManager.ExtraRequest) {
        activity?.runOnUiThread { relayParamsChange(this, params) }
    }

    override fun onPersonalDataRequested(params: SyncManager.DownloadRequest) {
        activity?.runOnUiThread { onSortChanged(this, params) }
    }

    override fun onItemClicked(item: MediaItem) {
        openItemDetails(item)
    }

    // ---------------------------------------------------------------------------------------------
    // POPUP MENU
    // ---------------------------------------------------------------------------------------------

    enum class MenuAction {
        LAUNCH_SEARCH_TITLE, LAUNCH_BARCODE_SCANNER, LAUNCH_PERSONAL_DATA_EDITOR,
        DELETE_SELECTED_ITEMS, RESET_COLLECTION_NUMBERS, CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN, CHANGE_WATCHED, LAUNCH_SEARCH_LIST, LAUNCH_CREATE_LIST
    }

    override fun showSettings() = openViewSettings()

    override fun selectAll() = loadCollectionItems()

    /**
     * Watched and loan changes go through a passcode check, unlike settings and select-all.
     */
    override fun markWatched() = launchActionWithPasscodeCheck(MenuAction.CHANGE_WATCHED)

    override fun returnLoanedItems() = launchActionWithPasscodeCheck(MenuAction.CHANGE_LENT_RETURN)

    override fun loanItems() = launchActionWithPasscodeCheck(MenuAction.CHANGE_LOAN_TO)

    fun setFlagR(flag: Boolean) {
        flagR = flag
    }

    private var collectionView2: CollectionMenu? = null
    private var lastSearchText: String? = null
    private var collectionData: Pair<*, *>? = null

    fun setSearchText(text: String?) { this.searchQuery = text }

}
