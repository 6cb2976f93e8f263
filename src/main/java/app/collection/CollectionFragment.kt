package app.collection

import app.ui.collection.CollectionAdapter
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.common.Pair
import app.database.ItemDatabase
import app.database.ListState
import app.itemdetails.ItemDetailsFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer
import app.collection2.MovieGroup
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Language
import app.movies.Movie
import app.movies.TvSeries
import prefs.Preferences
import app.search3.SearchTask
import settings.AppSettings
import app.subscription.SubscriptionManager
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.util.AppUtils
import app.util.HelpUrls
import java.util.Timer
import java.util.TimerTask

class CollectionFragment : ScreenFragment(), ItemDatabase.ChangeListener, SyncManager.SyncListener,
    ChoiceDialogFragment.ChoiceListener, DrawerLayout.DrawerListener, FloatingButtonsGroupView.Listener,
    CollectionPresenter, CollectionAdapter.CollectionItemListener, CollectionMenu.CollectionMenuListener,
    Selectable, SearchTask.SearchListener {

    companion object {

        /**
         * Runs only in the free version, and only until the flag under this preference key is set.
         * A null preferences object counts as unset, so the check goes ahead. The callback is
         * invoked in every case, including when nothing else happens.
         */
        private fun onSubscriptionCheck(fragment: CollectionFragment, callback: AppUtils.Callback?) {
            if (SubscriptionManager.isFreeVersion()) {
                val preferences = AppSettings.getPreferences()
                if (preferences?.getBoolean("SuStChWHa", false) != true) {
                val currentSubscriptionStatus: SubscriptionManager.SubscriptionStatus =
                    SubscriptionManager.readPreviousSubscriptionStatus()
                val newSubscriptionStatus: SubscriptionManager.SubscriptionStatus =
                    SubscriptionManager.getSubscriptionStatus()
                when (newSubscriptionStatus) {
                    // Clearing the last sync date before starting a user-triggered sync. The flag
                    // is then written with commit(), which is synchronous, so later checks in this
                    // session already see it.
                    SubscriptionManager.SubscriptionStatus.Active, SubscriptionManager.SubscriptionStatus.Cancelled -> {
                        AppSettings.setLastSyncDate("")
                        SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED))
                        AppSettings.getPreferences()?.edit()
                            ?.putBoolean("SuStChWHa", true)?.commit()
                    }
                    // The dialog appears only on a change from Active or Cancelled to Inactive or
                    // Expired. If the stored status was already inactive, nothing happens and the
                    // flag stays unset, so the check repeats next time.
                    SubscriptionManager.SubscriptionStatus.Inactive, SubscriptionManager.SubscriptionStatus.Expired -> {
                        when (currentSubscriptionStatus) {
                            SubscriptionManager.SubscriptionStatus.Active, SubscriptionManager.SubscriptionStatus.Cancelled -> {
                                // the subscription has ended since the last check
                                var message: String =
                                    fragment.getString(R.string.dialog_subscription_has_ended)
                                // The raw string begins with a line break and a blank line, so the
                                // second message shows as its own paragraph under the first.
                                message += """

${fragment.getString(R.string.message_limited_collection_means_just_hide_items_and_not_delete)}"""
                                // The dialog cannot be cancelled, so the user has to choose one of
                                // the three buttons. Only the negative button sets the flag. Renew
                                // and manage leave it unset, so the dialog can come back on a
                                // later check.
                                AlertDialog.Builder(fragment.context)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                        R.string.renew_subscription
                                    ) { dialog, which ->
                                        onRenewSubscriptionClick(
                                            fragment,
                                            dialog,
                                            which
                                        )
                                    }
                                    .setNegativeButton(
                                        R.string.back_to_limited_collection
                                    ) { dialog, which ->
                                        onHideSubscriptionPromptClick(
                                            dialog,
                                            which
                                        )
                                    }
                                    .setNeutralButton(
                                        R.string.manage_subscriptions
                                    ) { dialog, which ->
                                        onManageSubscriptionsClick(
                                            fragment,
                                            dialog,
                                            which
                                        )
                                    }
                                    .create()
                                    .show()
                            }
                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
            }
            // This runs right after the dialog is shown. The callback does not wait for any of its
            // buttons to be pressed.
            callback?.onDone()
        }

        private fun onRenewSubscriptionClick(fragment: CollectionFragment, dialog: DialogInterface, which: Int) {
            // Recorded before navigating, so the fragment knows the subscription screen was opened
            // from here.
            fragment.subscriptionScreenOpened = true
            (fragment.activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.SUBSCRIPTIONS)
        }

        private fun onHideSubscriptionPromptClick(dialog: DialogInterface, which: Int) {
            // Same steps as the Active or Cancelled branch: clear the sync date, start a sync, and
            // mark the check as done.
            AppSettings.setLastSyncDate("")
            SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED))
            AppSettings.getPreferences()?.edit()
                ?.putBoolean("SuStChWHa", true)?.commit()
        }

        private fun onManageSubscriptionsClick(fragment: CollectionFragment, dialog: DialogInterface, which: Int) {
            fragment.subscriptionScreenOpened = true
            fragment.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(HelpUrls.getSubscriptionsUrl(SubscriptionManager.getPurchaseProductId()))
                )
            )
        }
    }

    enum class LaunchReason {
        ApplicationJustLaunched, CollectionKind, ShowItemDetailsImmediately, ItemToShowImmediately
    }

    enum class MenuAction {
        LAUNCH_SEARCH_TITLE, LAUNCH_BARCODE_SCANNER, LAUNCH_PERSONAL_DATA_EDITOR, DELETE_SELECTED_ITEMS,
        RESET_COLLECTION_NUMBERS, CHANGE_LOAN_TO, CHANGE_LENT_RETURN, CHANGE_WATCHED, LAUNCH_SEARCH_LIST,
        LAUNCH_CREATE_LIST
    }

    private var restoring = false
    private var currentSearchText: String? = null
    private var progressBar: ProgressBar? = null
    private var contentLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private val cameraRequestCode = 10
    private var floatingButtons: FloatingButtonsGroupView? = null

    private var collectionContainer: RelativeLayout? = null
    private var searchContainer: RelativeLayout? = null
    private var emptyLayout: RelativeLayout? = null
    private var collectionData: Pair<*, *>? = null
    private var collectionKind: ListState.CollectionKind =
        ListState.CollectionKind.REGULAR_COLLECTION
    private var needsRefresh = false
    private var collectionView: CollectionView? = null
    private var collectionView2: CollectionMenu? = null
    private val refreshTimer: Timer = Timer()
    private var refreshTask: TimerTask? = null
    private var applicationJustLaunched = false
    private var itemSelectionHandler: SearchTask? = null

    private var isSelectionMode = false
    private var itemToShowImmediately: MediaItem? = null
    private var subscriptionScreenOpened = false
    private var awaitingPasscode = true
    private var hasCollectionDataSource = false

    private var searchHint1: TextView? = null

    private var emptyMessageView: TextView? = null

    private var lastSearchText: String? = null

    private fun onCollectionLoaded() {
        (activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.COLLECTION_FILTER_LIST)
    }

    /**
     * The filter-active setting is flipped first, so the filter and favorites buttons updated at
     * the end reflect the new value.
     */
    private fun openSettings() {
        AppSettings.setFiltersActive(!AppSettings.isFiltersActive())
        ItemDatabase.addCollectionKind(collectionKind)
        setCollectionFilter(Preferences.CollectionFilter(collectionKind))
        collectionView2?.updateFilterButton()
        collectionView2?.updateFavoritesButton()
    }

    /**
     * Does nothing when there is no item to show. A status value of true opens the details from
     * the local database by id. Anything else, including null, opens them from the server with
     * type, country and language.
     */
    private fun openItemDetails() {
        val item: MediaItem = itemToShowImmediately ?: return
        val status = ItemDatabase.getItemStatus(item.idOnServer)
        status.state()
        val showCollectionView = status.value() == true
        if (showCollectionView) {
            val args = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        } else {
            // country and language of the item, falling back to the app settings
            var localCountry: Country? = AppSettings.getCountry()
            var localLanguage: Language? = AppSettings.getLanguage()
            // Only Movie and TvSeries replace the settings values. Any other item type is sent
            // with the country and language from the settings.
            if (item is Movie) {
                localCountry = item.getCountry()
                localLanguage = item.getLanguage()
            } else if (item is TvSeries) {
                localCountry = item.getCountry()
                localLanguage = item.getLanguage()
            }
            val args = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, item.type)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, localCountry)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, localLanguage)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        }
    }

    /**
     * The current view is released before the database sync restarts with the new filter.
     * needsRefresh marks the view for a later refresh.
     */
    private fun setCollectionFilter(collectionFilter: Preferences.CollectionFilter) {
        collectionView?.release()
        ItemDatabase.startSync(requireContext(), collectionFilter)
        needsRefresh = true
    }

    /**
     * Returns false at once when DUMMY_ALL is enabled, and returns true at the first counted group
     * with a count above zero. An empty count map gives false. For example, with enabled groups
     * {OWNED_FOR_KEEPS} and counts {OWNED_FOR_KEEPS=5}, the result is false. Adding DIGITAL=2
     * makes it true, because only groups that are not enabled are counted here.
     */
    private fun hasCollectionDataToShow(): Boolean {
        val enabledGroups = AppSettings.getListsForKind(collectionKind)
        if (enabledGroups.contains(MovieGroup.DUMMY_ALL)) {
            return false
        }
        val groupCount = ItemDatabase.countItemsByGroup(collectionKind)
        // With the combined owned/rental/digital group enabled, the owned, digital and rented
        // groups are skipped. Only the remaining groups count.
        if (enabledGroups.contains(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL)) {
            for (entry in groupCount.entries) {
                val movieListGroup: MovieGroup = entry.key
                val count = entry.value.toInt()
                if (movieListGroup == MovieGroup.DUMMY_ALL ||
                    movieListGroup == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL ||
                    movieListGroup == MovieGroup.OWNED_FOR_KEEPS ||
                    movieListGroup == MovieGroup.OWNED_FOR_SALE ||
                    movieListGroup == MovieGroup.OWNED_FOR_TRADE ||
                    movieListGroup == MovieGroup.OWNED_FOR_TRADE_OR_SALE) {
                    continue
                }
                if (movieListGroup == MovieGroup.DIGITAL) {
                    continue
                }
                if (movieListGroup == MovieGroup.RENTED) {
                    continue
                }
                if (count > 0) {
                    return true
                }
            }
        } else {
            for (entry in groupCount.entries) {
                val movieListGroup: MovieGroup = entry.key
                val count = entry.value.toInt()
                if (movieListGroup == MovieGroup.DUMMY_ALL ||
                    movieListGroup == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL ||
                    enabledGroups.contains(movieListGroup)) {
                    continue
                }
                if (count > 0) {
                    return true
                }
            }
        }
        return false
    }

    private fun refreshSelection(item: MediaItem?) {
        // Must run after initViews has assigned searchContainer, or the !! throws.
        if (searchContainer!!.getVisibility() == View.VISIBLE) {
            (activity as? MainBaseActivity)?.hideToolbarIcon()
        } else {
            (activity as? MainBaseActivity)?.restoreNavIcon()
            val count = ItemDatabase.getCollectionSettings()?.count
            // A count of exactly 0 shows the tab title with the hamburger icon. Any other count
            // shows the selected-count title with the back arrow.
            if (count != null && count == 0) {
                (activity as? MainBaseActivity)?.supportActionBar
                    ?.w(getString(getTabTitleRes()))
                (activity as? MainBaseActivity)
                    ?.setToggleIndicator(Drawer.NavigationIcon.HAMBURGER)
            } else {
               (activity as? MainBaseActivity)?.supportActionBar
                    ?.w(count.toString() + " " + getString(R.string.tab_collection_titles_selected))
                (activity as? MainBaseActivity)
                    ?.setToggleIndicator(Drawer.NavigationIcon.BACK_ARROW)
            }
        }
        if (collectionView != null) {
            collectionView!!.refreshItem(item)
        }
        (recyclerView?.getAdapter() as? CollectionAdapter)
            ?.refreshAvatarAnimations(item)
    }

    /**
     * Must run before refreshSelection and refreshNavigationState, which read the views found
     * here.
     */
    private fun initViews(root: View, savedInstanceState: Bundle?) {
        floatingButtons = root.findViewById(R.id.add_item_floating_buttons_group)
        if (floatingButtons != null) {
            floatingButtons!!.setIcons(
                ThemeUtils.getThemedIcon(
                    requireContext(),
                    R.drawable.ic_add_to_collection
                ),
                if (collectionKind === ListState.CollectionKind.LISTS) ThemeUtils.getThemedIcon(
                    requireContext(),
                    R.drawable.ic_add_title
                ) else ThemeUtils.getThemedIcon(
                    requireContext(),
                    R.drawable.ic_add_title
                ),
                if (collectionKind === ListState.CollectionKind.LISTS) ThemeUtils.getThemedIcon(
                    requireContext(),
                    R.drawable.icon_edit_black
                ) else ThemeUtils.getThemedIcon(
                    requireContext(),
                    R.drawable.ic_barcode
                )
            )
        }
        if (floatingButtons != null) {
            floatingButtons!!.setTipTexts(
                if (collectionKind === ListState.CollectionKind.LISTS) getString(
                    R.string.help_tip_message_add_button_lists
                ) else getString(
                    R.string.help_tip_message_add_button
                ), if (collectionKind === ListState.CollectionKind.LISTS) getString(
                    R.string.help_tip_message_search_button_lists
                ) else getString(
                    R.string.help_tip_message_search_button
                ), if (collectionKind === ListState.CollectionKind.LISTS) getString(
                    R.string.help_tip_message_create_button_lists
                ) else getString(R.string.help_tip_message_scan_button)
            )
        }
        floatingButtons?.setListener(this)
        // When the app has just launched and a network connection is available, the buttons are
        // left as the layout defines them.
        if (!applicationJustLaunched) {
            floatingButtons?.setVisibility(View.VISIBLE)
            floatingButtons?.showButtons()
        } else if (!SyncManager.hasNetworkConnection(requireContext())) {
            floatingButtons?.setVisibility(View.VISIBLE)
            floatingButtons?.showButtons()
        }
        // State is restored before the view is added to the container.
        collectionView = createCollectionView()
        collectionView?.attach(this)
        collectionView?.restoreState(savedInstanceState)
        collectionContainer = root.findViewById(R.id.collection_view_container)
        if (collectionContainer != null) {
            collectionContainer!!.addView(collectionView as View)
        }

        // init search view
        searchContainer = root.findViewById(R.id.search_container)
        contentLayout = root.findViewById(R.id.search_hint_container)
        searchHint1 = root.findViewById(R.id.search_hint_1)
        emptyMessageView = root.findViewById(R.id.search_hint_2)
        progressBar = root.findViewById(R.id.search_loading)
        recyclerView = root.findViewById(R.id.search_result_recycler_view)
        emptyLayout = root.findViewById(R.id.search_empty_result_placeholder_container)
        // Created only once per fragment instance, so it survives a re-run of initViews.
        if (collectionView2 == null) {
            collectionView2 = CollectionMenu(
                requireContext(),
                this,
                collectionKind,
                savedInstanceState
            )
        }
    }

    /**
     * Refreshes the collection view, the floating buttons, the selection and the toolbar state.
     */
    private fun refreshNavigationState() {
        // update collection view
        if (collectionView != null) {
            collectionView!!.refreshView()
        }

        // update floating button contents
        if (!ItemDatabase.hasDataSource() && !SyncManager.isBusy()) {
            floatingButtons?.enableButtons()
            floatingButtons?.disableButtons()
        } else {
            floatingButtons?.hideButtons()
            floatingButtons?.showButtons()
        }

        // A null item refreshes only the toolbar and selection state, not a specific row.
        refreshSelection(null)
        // check login state
        if (AppSettings.hasAccount(requireContext())) {
            (activity as? MainBaseActivity)?.lockDrawerClosed()
            (activity as? MainBaseActivity)?.hideToolbar()
        } else {
            (activity as? MainBaseActivity)?.closeDrawer()
            (activity as? MainBaseActivity)?.showToolbarWithLayout()
        }
    }
}
