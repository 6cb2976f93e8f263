/*
 * Runs the collection screen. It reads its launch arguments, builds one of several collection
 * views for the chosen kind and layout, and keeps the search panel, the item selection, the
 * floating add buttons and the toolbar title in step with the item database. Edits such as
 * deleting, lending, marking watched or resetting numbers go through
 * launchActionWithPasscodeCheck, which either opens the passcode screen or starts a
 * CHANGING_COLLECTION sync that carries the action's name; when that sync reports back,
 * onCollectionChangeResult turns the name back into a MenuAction and performMenuAction runs it.
 * Screens opened from here return pending bundles, which onResume consumes in a fixed order. Sync
 * callbacks are reposted to the UI thread, checked against isUnavailable and passed on to the
 * current collection view, and most of them are followed by setCollectionFilter, which releases
 * the view and starts a database reload whose outcome comes back through onFailure.
 */
package app.collection

import app.collection.CollectionPresenter.LaunchReason

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.calrolia.CalroLiaEditorFragment
import app.collection2.MovieGroup
import app.collections.list.CollectionListAdapter.ListMode
import app.covers.CreateListFragment
import app.crashreport.CrashReportState
import app.database.ItemDatabase
import app.database.ListState
import app.database.ListState.CollectionKind
import ui.dialogs.DialogHelper
import app.favorites.Favorite
import app.favorites.FavoritesSync
import app.filter.FilterManager
import app.filter.FilterType2
import app.itemdetails.ItemDetailsFragment
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import app.itemdetails.ItemDetailsFragment.ItemIdsSource
import app.loan.LoanInfoEditorFragment
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Disc2 as Disc
import app.movies.ItemField
import app.share.ShareHelper
import app.movies.Language
import app.movies.ListVisibility
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.PersonalData
import app.movies.SortOption
import app.movies.SortOrder
import app.movies.TvSeries
import app.movies.CreditEntry
import app.passcode.PasscodeFragment
import app.preferences.Preferences
import app.profile.UserProfileFragment
import app.rateus.RateUsManager
import app.search.SearchEngine
import app.search3.SearchTask
import settings.DefaultSettings
import app.subscription.SubscriptionManager
import app.subscription.ui.SubscriptionFragment
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.ui.collection.CollectionAdapter
import app.util.AppUtils
import app.util.HelpUrls
import app.util.LocalizedStrings
import app.util.MediaUtils
import details.CollectionNumberInfo
import details.PersonalDataEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.CreatePDFReportActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.detailedlist.CollectionDetailedListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.collection.flow.CollectionFlowView
import dk.alvelor.mymoviesforandroidcore.ui.collection.list.CollectionListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.search.CollectionSearchListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.collection.split.CollectionSplitView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer
import download.DownloadManager
import groups.GroupsFragment
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Timer
import java.util.TimerTask
import settings.AppSettings
import settings.AppSettings.ListViewMode
import settings.SettingKey

/**
 * The fragment adds itself as a SyncManager and ItemDatabase listener in onResume and removes
 * itself in onPause. Most listener methods below do no work themselves: they post a private
 * handler through runOnUiThread on the current activity, and nothing happens when the fragment has
 * no activity.
 */
class CollectionFragment : ScreenFragment(), ItemDatabase.ChangeListener, SyncManager.SyncListener,
    ChoiceDialogFragment.ChoiceListener, DrawerLayout.DrawerListener, FloatingButtonsGroupView.HintActions,
    CollectionPresenter, CollectionAdapter.CollectionItemListener, CollectionMenu.CollectionMenuListener,
    Selectable, SearchTask.SearchListener {



    /**
     * These helpers take the fragment as an explicit argument instead of using this, and they
     * write its private subscriptionScreenOpened field directly.
     */
    companion object {

        /**
         * Reached only through postToUi, which runs after every finished sync. Only the free
         * version is checked, and only while the stored preference flag is still false. If a
         * subscription is active now, a sync starts and the flag is set, so later calls skip the
         * whole check. If no subscription is active but the status saved at the previous check was
         * a subscribed one, a dialog that cannot be cancelled is shown. callback.onDone runs at
         * the end in every case, including when nothing was checked.
         */
        private fun onSubscriptionCheck(fragment: CollectionFragment, callback: AppUtils.Callback?) {
            if (SubscriptionManager.isFreeVersion()) {
                val preferences = AppSettings.getPreferences()
                // After this flag is committed as true, every later call goes straight to the
                // callback.
                if (preferences?.getBoolean("SuStChWHa", false) != true) {
                // The status saved from the earlier check is read before the fresh one is fetched;
                // the two are compared below to detect a lapse.
                val currentSubscriptionStatus: SubscriptionManager.SubscriptionStatus =
                    SubscriptionManager.readPreviousSubscriptionStatus()
                val newSubscriptionStatus: SubscriptionManager.SubscriptionStatus =
                    SubscriptionManager.getSubscriptionStatus()
                // Only the fresh status picks the branch. For example, a fresh SUBSCRIBED status
                // takes the first branch whatever the previous status was, and a fresh
                // NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED status only prompts if the previous status
                // was SUBSCRIBED or SUBSCRIBED_AND_ABOUT_TO_EXPIRE.
                when (newSubscriptionStatus) {
                    SubscriptionManager.SubscriptionStatus.SUBSCRIBED, SubscriptionManager.SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE -> {
                        // Does the same three steps as onHideSubscriptionPromptClick: clear the
                        // last sync date, start a sync marked USER_CLICKED, then commit the flag.
                        // commit writes the preference synchronously, before the next check can
                        // read it.
                        AppSettings.setLastSyncDate("")
                        SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED))
                        AppSettings.getPreferences()?.edit()
                            ?.putBoolean("SuStChWHa", true)?.commit()
                    }
                    SubscriptionManager.SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED, SubscriptionManager.SubscriptionStatus.NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED -> {
                        // A previous status with no subscription leaves nothing to report, so the
                        // else branch does nothing. For example, two checks in a row that both
                        // return NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED show no dialog.
                        when (currentSubscriptionStatus) {
                            SubscriptionManager.SubscriptionStatus.SUBSCRIBED, SubscriptionManager.SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE -> {
                                // the subscription has ended since the last check
                                var message: String =
                                    fragment.getString(R.string.dialog_subscription_has_ended)
                                // The raw string opens with two line breaks, so the second message
                                // appears after a blank line under the first.
                                message += """

${fragment.getString(R.string.message_limited_collection_means_just_hide_items_and_not_delete)}"""
                                // The dialog cannot be dismissed without choosing a button. Renew
                                // and manage both set subscriptionScreenOpened and leave this
                                // screen. Back-to-limited commits the flag and starts a sync,
                                // which ends any further prompts.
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
            // Runs whether or not a dialog was shown. Callers do not wait for the user's choice.
            callback?.onDone()
        }

        /**
         * Positive button of the lapse dialog: it marks the subscription screen as opened and
         * navigates to it inside the app.
         */
        private fun onRenewSubscriptionClick(fragment: CollectionFragment, dialog: DialogInterface, which: Int) {
            fragment.subscriptionScreenOpened = true
            (fragment.activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.SUBSCRIPTIONS)
        }

        /**
         * Negative button of the lapse dialog: the user keeps the limited collection. The flag is
         * committed, so onSubscriptionCheck never prompts again, and a sync starts with the last
         * sync date cleared.
         */
        private fun onHideSubscriptionPromptClick(dialog: DialogInterface, which: Int) {
            AppSettings.setLastSyncDate("")
            SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED))
            AppSettings.getPreferences()?.edit()
                ?.putBoolean("SuStChWHa", true)?.commit()
        }

        /**
         * Neutral button of the lapse dialog: it opens the subscriptions help URL for the current
         * purchase product with ACTION_VIEW in whatever app handles it. startActivity throws
         * ActivityNotFoundException when no app can handle the URL.
         */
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

    /**
     * The names of these constants travel as strings. trackAction puts action.name into a sync
     * request's itemId, and launchActionWithPasscodeCheck puts it into the passcode screen's Tag.
     * Both names are turned back with valueOf, and receivers catch the IllegalArgumentException
     * thrown for an unknown name and show it as an error.
     */
    enum class MenuAction {
        LAUNCH_SEARCH_TITLE, LAUNCH_BARCODE_SCANNER, LAUNCH_PERSONAL_DATA_EDITOR, DELETE_SELECTED_ITEMS,
        RESET_COLLECTION_NUMBERS, CHANGE_LOAN_TO, CHANGE_LENT_RETURN, CHANGE_WATCHED, LAUNCH_SEARCH_LIST,
        LAUNCH_CREATE_LIST
    }

    private var restoring = false
    private var currentSearchText: String? = null
    /**
     * The search panel's views, bound in initViews. onSearchStarted and onSearchComplete switch
     * them between loading, results and an empty placeholder.
     */
    private var progressBar: ProgressBar? = null
    private var contentLayout: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Request code for the camera permission. onRequestPermissionsResult matches it, and any other
     * code goes to the superclass.
     */
    private val cameraRequestCode = 10
    private var floatingButtons: FloatingButtonsGroupView? = null
    private var collectionContainer: RelativeLayout? = null
    private var searchContainer: RelativeLayout? = null
    private var emptyLayout: RelativeLayout? = null
    /**
     * Scroll position of the collection view. onPause captures it, the next view built by
     * refreshCollectionView or refreshed in onResume receives it, and reloadTitles resets it to
     * null.
     */
    private var collectionData: Pair<Int, Int>? = null
    /**
     * The collection this screen shows. readArguments sets it from the arguments; on tablets
     * createCollectionView overwrites it with REGULAR_COLLECTION.
     */
    private var collectionKind: CollectionKind = CollectionKind.REGULAR_COLLECTION

    /**
     * Set by setCollectionFilter and cleared by handleReloadResult once the fragment is available.
     * While it stays true and the fragment is unavailable, reload results are delivered again
     * every 100 ms.
     */
    private var needsRefresh = false
    /**
     * The current collection view. It is replaced as a whole (release, create, attach) instead of
     * being reconfigured when the layout or data source changes.
     */
    private var collectionView: CollectionView? = null
    /**
     * The toolbar menu and search controller. initViews creates it once and it survives collection
     * view rebuilds; many handlers null-check it because it is absent before initViews runs.
     */
    private var collectionView2: CollectionMenu? = null
    /**
     * One timer thread for debouncing search input. It is cancelled in onDestroy, and a cancelled
     * java.util.Timer throws IllegalStateException on any later schedule.
     */
    private val refreshTimer: Timer = Timer()
    private var refreshTask: TimerTask? = null
    /**
     * True on the first resume after an app launch. onResume clears it and opens
     * itemToShowImmediately; if handleReloadResult still sees it set, it counts the launch and
     * posts the dialog.
     */
    private var applicationJustLaunched = false
    /**
     * The running SearchTask. startSearch cancels it before starting another, so only one runs at
     * a time.
     */
    private var itemSelectionHandler: SearchTask? = null
    /**
     * Read from the ShowItemDetailsImmediately argument. When it is true, readArguments also reads
     * itemToShowImmediately.
     */
    private var isSelectionMode = false
    private var itemToShowImmediately: MediaItem? = null
    private var subscriptionScreenOpened = false
    /**
     * Set in every onResume from ItemDatabase.hasNoItems(). canShowHints uses it for the Lists
     * kind only.
     */
    private var awaitingPasscode = false
    private var hasCollectionDataSource = false
    private var searchHint1: TextView? = null
    private var emptyMessageView: TextView? = null
    /**
     * Search text given once to the next collection view and then cleared. onPause also clears it.
     */
    private var lastSearchText: String? = null

    /**
     * Backs showFilters: it opens the filter list screen. Its result is picked up in
     * handleFilterResult on the next resume.
     */
    private fun onCollectionLoaded() {
        (activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.COLLECTION_FILTER_LIST)
    }

    /**
     * Backs showFavorites: it flips the filters-active setting, queues this kind and reloads, then
     * updates the menu's filter and favorites buttons to match the new state.
     */
    private fun openSettings() {
        AppSettings.setFiltersActive(!AppSettings.isFiltersActive())
        // The kind is queued in ItemDatabase before the reload starts. onResume and the sync
        // handlers test collectionKinds for this kind to decide whether they must reload.
        ItemDatabase.addCollectionKind(collectionKind)
        setCollectionFilter(Preferences.CollectionFilter(collectionKind))
        collectionView2?.updateFilterButton()
        collectionView2?.updateFavoritesButton()
    }

    /**
     * Opens the details of the item passed in the launch arguments; onResume calls it once, on the
     * first resume after launch. An item whose status value is true opens from the local database.
     * Any other item opens from the server with the movie's or series' own country and language.
     * Returns at once when no item was passed.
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
            // Only Movie and TvSeries carry their own country and language; any other item type
            // keeps the app-wide values.
            if (item is Movie) {
                localCountry = item.country
                localLanguage = item.language
            } else if (item is TvSeries) {
                localCountry = item.country
                localLanguage = item.language
            }
            val args = Bundle()
            args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, item.itemType)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, localCountry)
            args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, localLanguage)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
        }
    }

    /**
     * Starts reloading the collection data with the given filter. The current view is released
     * first, then ItemDatabase.startSync runs, and needsRefresh records that a result is owed. The
     * result comes back through onFailure, and handleReloadResult builds a new view from it. Until
     * then the released view stays attached.
     */
    private fun setCollectionFilter(collectionFilter: Preferences.CollectionFilter) {
        collectionView?.release()
        ItemDatabase.startSync(requireContext(), collectionFilter)
        needsRefresh = true
    }

    /**
     * Tells whether a group hidden by the current group selection still holds items;
     * confirmResetCollectionNumbers refuses to reset when it does. With DUMMY_ALL selected nothing
     * is hidden, so the answer is false. With DUMMY_OWNED_RENTAL_DIGITAL selected, owned, digital
     * and rented groups count as shown, and only another group with a positive count makes it
     * true. Otherwise any unselected group with a positive count makes it true: with
     * [OWNED_FOR_KEEPS] selected and counts {RENTED=2}, the answer is true.
     */
    private fun hasCollectionDataToShow(): Boolean {
        val enabledGroups = AppSettings.getListsForKind(collectionKind)
        if (enabledGroups.contains(MovieGroup.DUMMY_ALL)) {
            return false
        }
        // Per-group item counts for this kind. The dummy groups are skipped below even if they
        // appear among the keys.
        val groupCount = ItemDatabase.countItemsByGroup(collectionKind)
        if (enabledGroups.contains(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL)) {
            for (entry in groupCount.entries) {
                val movieListGroup: MovieGroup = entry.key
                val count = entry.value.toInt()
                // These groups are shown by the combined owned/rental/digital selection, so their
                // items are not hidden.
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
            // Without the combined selection, a group counts as hidden exactly when it is missing
            // from the enabled list.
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
        // No hidden group holds items, including when groupCount is empty.
        return false
    }

    /**
     * While the search panel is open, the toolbar icon is hidden and the title is left as it is.
     * Otherwise the title shows either the screen title with a hamburger icon when the selected
     * count is 0, or the count followed by the selected label with a back arrow. After that, the
     * given item, or null for a general refresh, is redrawn in the collection view and in the
     * search adapter's avatar animations.
     */
    private fun refreshSelection(item: MediaItem?) {
        // Needs initViews to have bound searchContainer; the non-null assertion throws before
        // that.
        if (searchContainer!!.getVisibility() == View.VISIBLE) {
            (activity as? MainBaseActivity)?.hideToolbarIcon()
        } else {
            (activity as? MainBaseActivity)?.restoreNavIcon()
            val count = ItemDatabase.getCollectionSettings()?.getSelectedCount()
            if (count != null && count == 0) {
                (activity as? MainBaseActivity)?.supportActionBar
                    ?.setTitle(getString(getTitleResId()))
                (activity as? MainBaseActivity)
                    ?.setToggleIndicator(Drawer.NavigationIcon.HAMBURGER)
            } else {
               (activity as? MainBaseActivity)?.supportActionBar
                    ?.setTitle(count.toString() + " " + getString(R.string.tab_collection_titles_selected))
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
     * Binds the screen's views and builds the first collection view. Only onCreateView calls it,
     * and only when the fragment is not marked destroyed. On Lists the floating buttons show add,
     * add-title and edit icons with list-specific hints; on other kinds the third button is the
     * barcode scanner.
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
            floatingButtons!!.setHintTexts(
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
        floatingButtons?.setHintActions(this)
        // the word under the top button's icon: on Lists it creates a list
        if (collectionKind === ListState.CollectionKind.LISTS) root.findViewById<View>(R.id.top_floating_button)?.contentDescription = getString(R.string.create)
        // This condition only decides whether the expand listener is attached here.
        // createCollectionView, called next, sets the buttons' visibility again by layout: hidden
        // on tablets, visible otherwise.
        if (!applicationJustLaunched) {
            floatingButtons?.setVisibility(View.VISIBLE)
            floatingButtons?.setMainExpandListener()
        } else if (!SyncManager.hasNetworkConnection(requireContext())) {
            floatingButtons?.setVisibility(View.VISIBLE)
            floatingButtons?.setMainExpandListener()
        }
        // The view gets its presenter before restoreState, so anything it restores can already
        // call back into this fragment.
        collectionView = createCollectionView()
        collectionView?.presenter = this
        collectionView?.restoreState(savedInstanceState)
        collectionContainer = root.findViewById(R.id.collection_view_container)
        if (collectionContainer != null) {
            // The cast to View throws if createCollectionView returned null.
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
        // Built once only. A recreated view hierarchy reuses the existing menu object, which keeps
        // its own state from savedInstanceState.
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
            // With no data source and no sync running, the buttons go back to their initial state
            // and show their hints. Otherwise the hints are hidden and the main button expands
            // when tapped.
            floatingButtons?.resetFabs()
            floatingButtons?.refreshHints()
        } else {
            floatingButtons?.hideHints()
            floatingButtons?.setMainExpandListener()
        }

        // Passing null redraws no single item; it updates the toolbar title and icon for the
        // current selection.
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

    private var wasLoaded: Boolean = false

    /**
     * Asks for confirmation, then syncs an empty loan record to every selected item with only
     * LENT_TO and LENT_DUE marked as changed, and clears the selection through clearSearch. When
     * the sync finishes, onItemsUpdated sees those fields and reloads the collection.
     */
    private fun confirmLentReturned() {
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.ask_lent_returned)
            .setCancelable(true)
            .setPositiveButton(R.string.yes) { _, _ ->

                try {

                    // send empty loan info for the selected items
                    val loanInfo = PersonalData()
                    loanInfo.loanInfo.clear()

                    // Only the fields listed here are marked as changed in the request; the other
                    // fields of the empty PersonalData are not listed.
                    val syncFields = ArrayList<ItemField>()
                    syncFields.add(ItemField.LENT_TO)
                    syncFields.add(ItemField.LENT_DUE)
                    SyncManager.startPersonalDataSync(
                        SyncManager.PersonalDataRequest(
                            getSelectedItemIds(), loanInfo, syncFields
                        )
                    )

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

    /**
     * Rebuilds the collection view from scratch and loads it, passing on the saved scroll position
     * and using up lastSearchText. Runs only while the fragment is available and the container is
     * bound. Any exception is shown to the user as an error message.
     */
    private fun refreshCollectionView() {
        if (!isUnavailable && collectionContainer != null) {
            try {
                val sources = ItemDatabase.collectionSettings
                val holder = sources?.loadRegularCollection()
                val count = holder?.mainCursor?.count ?: 0
                // An empty result in favorites mode shows the favorites hint once. The
                // FavoritesHintWasShown flag stops it from appearing again on later empty loads.
                if (count == 0) {
                    val settings = AppSettings
                    if (settings.isFavoritesMode()) {
                        val prefs = settings.getPreferences()
                        if (prefs != null && !prefs.getBoolean(SettingKey.FavoritesHintWasShown.name, false)) {
                            val activity = (activity as? MainBaseActivity)
                            activity?.showMessageWithTitle(
                                getString(R.string.favorites),
                                getString(R.string.dialog_favorites_hint_message)
                            )
                            val edit = AppSettings.getPreferences()?.edit()
                            edit?.putBoolean(SettingKey.FavoritesHintWasShown.name, true)?.apply()
                        }
                    }
                }
                exitTransition = null
                // The old view is released before the new one is created, and the container is
                // emptied only after load() has started on the new view.
                collectionView?.release()
                collectionView = createCollectionView()
                collectionView?.presenter = this
                collectionView?.scrollPosition = collectionData
                collectionView?.searchText = lastSearchText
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

    /**
     * With the watched-events editor enabled, it opens the editor with the stored events of the
     * single selected item, or with an empty list when no item or several items are selected; the
     * editor's result comes back in applyWatchedEventsResult. With the editor disabled, it records
     * one event dated at the start of today for every selected item and marks the request
     * completed, which lets onItemsUpdated offer to share the viewing when exactly one item was
     * marked.
     */
    private fun openWatchedEventsEditor() {

        if (AppSettings.isWatchedEventsEditorEnabled()) {
            try {
                // view watched dates
                val selectedItems = getSelectedItemIds()
                val watchedEvents: ArrayList<CreditEntry> =
                    if (selectedItems.size == 1) {

                        val d = ItemDatabase
                        val lookupResult = d.lookupItem(selectedItems[0])
                        // A failed lookup shows its error and returns without opening the editor.
                        if (lookupResult.isError) {
                            (activity as? MainBaseActivity)?.showErrorMessage(lookupResult.error)
                            return
                        }
                        val item = lookupResult.value
                        if (item != null) {
                            // Only the ROWID field is loaded into the item before its watched
                            // events are read.
                            val fields = arrayListOf(ItemField.ROWID)
                            item.loadFieldValues(fields)
                            d.getWatchedEvents(item)
                        }
                        else {
                            ArrayList()
                        }
                    }
                    else {
                        ArrayList()
                    }

                val bundle = Bundle()
                bundle.putSerializable(CalroLiaEditorFragment.ArgumentKey.CalroLia.name, watchedEvents)
                (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.WATCHED_EVENTS_EDITOR, bundle)
            }
            catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }
        else {

            try {
                val personalData = PersonalData()
                personalData.calroLia.add(
                    CreditEntry(
                        MediaUtils.getTodayStartMillis(),
                        getString(R.string.watched_by_me)
                    )
                )
                val syncFields = ArrayList<ItemField>()
                syncFields.add(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                val request = SyncManager.PersonalDataRequest(
                    getSelectedItemIds(), personalData, syncFields
                )
                // completed is one of the conditions onItemsUpdated checks, together with
                // DUMMY_FIELD_WATCHED_EVENTS and a null message, before it offers to share.
                // applyWatchedEventsResult leaves it unset, so events saved from the editor are
                // never offered for sharing.
                request.completed = true
                SyncManager.startPersonalDataSync(request)

                clearSearch()
            }
            catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }
    }

    /**
     * Result of adding items: it reloads the collection first, passes the result to the view if
     * the view listens to sync events, then refreshes the navigation state.
     */
    private fun onCollectionResult(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {

        if (isUnavailable) return

        val preferences = Preferences.CollectionFilter(this.collectionKind)
        setCollectionFilter(preferences)

        val view = collectionView as? SyncManager.SyncListener
        view?.onItemsAdded(result, params)

        refreshNavigationState()
    }

    /**
     * Progress messages reach here as onErrorMessage and go straight to the view, with no reload.
     */
    private fun onProgressUpdate(message: String, itemNo: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onErrorMessage(message, itemNo, total)
    }

    /**
     * Start of an add-items task: the view is told, and the navigation state is refreshed so the
     * floating buttons hide their hints while SyncManager is busy.
     */
    private fun onStageParamsApplied(params: SyncManager.AddItemsRequest) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onAddItemsStarted(params)
        refreshNavigationState()
    }

    /**
     * Result of a personal-data sync. It runs on the UI thread after onPersonalDataResult, reloads
     * when the changed fields or the queued kinds require it, and then informs the view.
     */
    private fun onItemsUpdated(params: SyncManager.PersonalDataRequest, result: SyncManager.PersonalDataResult) {

        if (isUnavailable) return

        // Changes to loan or personal title fields rebuild the filter, and so does any change that
        // queued this screen's kind for loading again (the personal-data task queues every kind).
        if (params.dataFields.contains(ItemField.LENT_TO)
            || params.dataFields.contains(ItemField.LENT_DUE)
            || params.dataFields.contains(ItemField.PERSONAL_TITLE)
            || params.dataFields.contains(ItemField.PERSONAL_SORT_TITLE)
            || ItemDatabase.collectionKinds.contains(collectionKind)) {
            val preferences = Preferences.CollectionFilter(this.collectionKind)
            setCollectionFilter(preferences)
        }

        val view = collectionView as? SyncManager.SyncListener
        view?.onPersonalDataResult(result, params)
        refreshNavigationState()
        // a title marked watched (an event appended to it, with no error) may be shared
        if (result.message == null && params.completed && params.dataFields.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)) {
            // singleOrNull returns null for zero ids or for two or more ids, so the share prompt
            // appears only when exactly one item was marked.
            params.itemIds.singleOrNull()?.let { ShareHelper.promptShareViewing(activity as MainBaseActivity, it) }
        }
    }

    /**
     * Plain progress: it is forwarded to the view without a reload or a navigation refresh.
     */
    private fun onViewProgress(current: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onProgressChanged(current, total)
    }

    /**
     * Start of a personal-data sync. The view is told, and the buttons are refreshed while
     * SyncManager reports busy.
     */
    private fun onItemsChanged(params: SyncManager.PersonalDataRequest) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onPersonalDataStarted(params)
        refreshNavigationState()
    }

    /**
     * Handles each finished sync on the UI thread. After the result is passed to the view, a
     * CHANGING_COLLECTION sync either resumes the menu action it carries or reloads. Any other
     * sync reloads only if this kind is queued in ItemDatabase. The method always ends by
     * scheduling the subscription check.
     */
    private fun onCollectionChangeResult(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {

        if (isUnavailable) return

        val view = collectionView as? SyncManager.SyncListener
        view?.onSyncFinished(result, params)
        refreshNavigationState()

        when (params.type) {
            SyncManager.SyncTrigger.CHANGING_COLLECTION -> {

                // A CHANGING_COLLECTION request carrying no message and not cancelled resumes the
                // menu action whose name travels in params.itemId: after a full sync too, which
                // leaves the local copy current.
                if (TextUtils.isEmpty(result.message) && !result.cancelled) {

                    if (!TextUtils.isEmpty(params.itemId)) {
                        try {
                            val action = params.itemId!!
                            // An itemId that names no MenuAction makes valueOf throw; the catch
                            // shows the message and no action runs.
                            val menuAction = MenuAction.valueOf(action)
                            performMenuAction(menuAction)
                        }
                        catch (ex: Exception) {
                            (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                        }
                    }
                } else if (ItemDatabase.collectionKinds.contains(collectionKind)) {
                    // A refused or stopped change shows the stored rows again, as a full sync does.
                    setCollectionFilter(Preferences.CollectionFilter(this.collectionKind))
                }
            }

            else -> {
                if (ItemDatabase.collectionKinds.contains(collectionKind)) {
                    val preferences = Preferences.CollectionFilter(this.collectionKind)
                    setCollectionFilter(preferences)
                }
            }
        }

        // After every sync result that reaches this point, the subscription status is checked on
        // the UI thread, with no callback.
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

    /**
     * Backs addToFavorites: it appends the selected item ids to the default favorites list, saves
     * and syncs that list, clears the selection, flags favorites as changed, and reloads this
     * kind.
     */
    private fun saveGroupSelection() {
        val groupsSync = FavoritesSync

        val selectedList = groupsSync.getDefaultList()
        val selectedIds = selectedList.favorites.map { it.text }

        // Ids already in the list are skipped, so the list gains no duplicates. With favorites [a]
        // and selection [a, b], only b is added.
        this.getSelectedItemIds().forEach {
            if (!selectedIds.contains(it)) {
                val newGroup = Favorite()
                newGroup.text = it
                selectedList.favorites.add(newGroup)
            }
        }
        groupsSync.saveLists()
        groupsSync.startSync()

        clearSearch()
        AppSettings.setFavoritesChanged(true)

        val kind = this.collectionKind
        ItemDatabase.addCollectionKind(kind)

        val preferences = Preferences.CollectionFilter(this.collectionKind)
        setCollectionFilter(preferences)
        collectionView2?.updateFilterButton()
        collectionView2?.updateFavoritesButton()
    }

    /**
     * Result of a download task, which confirmDeleteItems also starts. The collection reloads
     * before the view receives the result.
     */
    private fun onRefreshResult(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {

        if (isUnavailable) return

        val preferences = Preferences.CollectionFilter(this.collectionKind)
        setCollectionFilter(preferences)

        val view = collectionView as? SyncManager.SyncListener
        view?.onMessage(result, params)
        refreshNavigationState()
    }

    /**
     * Backs changeView: it cycles this kind's view mode and rebuilds the view, but only when there
     * is no data source and collection settings exist. On tablets the cycle is WALL to LIST to
     * TABLET_BIG_LIST to TABLET_SPLIT_SCREEN and back to WALL; any other mode, such as
     * DETAILED_LIST, jumps to WALL. On phones WALL becomes LIST and any other mode becomes WALL.
     */
    private fun onListsDataLoaded() {
        val db = ItemDatabase

        if (!db.hasDataSource() && db.collectionSettings != null) {
            val appSettings = AppSettings
            val currentViewMode = appSettings.getViewMode(collectionKind)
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
            // The new mode is saved before refreshCollectionView, because createCollectionView
            // reads the mode from AppSettings.
            appSettings.setViewMode(collectionKind, newViewMode)
            collectionView2?.updateViewModeIcon(newViewMode)
            refreshCollectionView()
        }
    }

    private fun onScrollChanged(position: Int, total: Int) {
        if (isUnavailable) return
        val view = collectionView as? SyncManager.SyncListener
        view?.onProgress(position, total)
    }

    /**
     * Backs editGroups and showGroups: it opens the groups picker with this kind's current
     * selection, per-group counters, the all and owned/rental/digital entries, and multi-select.
     * The choice comes back through handleGroupsResult.
     */
    private fun onNewList() {
        val groups = AppSettings.getSelectedGroups(this.collectionKind)

        val args = Bundle()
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

    private var reloadPending = false
    private var isDrawerOpen = false

    /**
     * Backs toggleSortDirection: it shows the sort direction dialog for this kind's stored
     * direction and saves the choice into the setting for that kind. It then rebinds the menu,
     * queues the kind and reloads. Cancelling changes nothing.
     */
    private fun refreshList() {
        val currentSortOrder: SortOrder = when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortDirection()
            CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortDirection()
            CollectionKind.LISTS -> AppSettings.getListsSortDirection()
        }
        DialogHelper.showSortDirectionDialog(activity,  currentSortOrder, object : DialogHelper.SortDirectionListener {
            override fun onSelected(selectedSortDirection: SortOrder) {
                var selectedValue = selectedSortDirection
                // UNDEFINED is never stored; it is replaced by the app default, so the saved
                // direction always has a concrete value.
                if (selectedValue == SortOrder.UNDEFINED) {
                    selectedValue = DefaultSettings.getDefaultSortDirection()
                }

                when(collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> AppSettings.setCollectionSortDirection(selectedValue)
                    CollectionKind.MOVIE_COLLECTIONS -> AppSettings.setMovieSortDirection(selectedValue);
                    CollectionKind.LISTS -> AppSettings.setListsSortDirection(selectedValue)
                }

                AppSettings.saveSettings()
                val sidebar = collectionView2
                if (sidebar != null) {
                    sidebar.bindCollectionKind(collectionKind)
                }
                ItemDatabase.addCollectionKind(collectionKind)
                val filter = Preferences.CollectionFilter(collectionKind)

                setCollectionFilter(filter)
            }

            override fun onCancel() {}
        })
    }

    /**
     * Backs showSortOptions. Every option except UNDEFINED is offered for the regular collection;
     * only grouped options are offered for movie collections, and only visible ones for lists. The
     * stored option for this kind is preselected.
     */
    private fun onListsRefreshed() {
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

                    val current: SortOption = when (collectionKind) {
                        CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortOrder()
                        CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortOrder()
                        CollectionKind.LISTS -> AppSettings.getListsSortOrder()
                    }
                    // Picking the current option returns early, with no save and no reload.
                    if (current == selected) {
                        return
                    }

                    when(collectionKind) {
                        CollectionKind.REGULAR_COLLECTION -> {
                            AppSettings.setCollectionSortOrder(selected)
                            // Choosing an option also resets the direction to that option's own
                            // direction, replacing any direction picked earlier in refreshList.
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
                    // The queue-and-reload steps run only when the menu exists; otherwise the new
                    // sort is saved but takes effect at the next reload.
                    if (collectionView2 != null) {
                        val sidebar = collectionView2
                        sidebar?.bindCollectionKind(collectionKind)

                        ItemDatabase.addCollectionKind(collectionKind)
                        val filter = Preferences.CollectionFilter(collectionKind)
                        setCollectionFilter(filter)
                    }
                }

                override fun onCancel() {}
            }

        )
    }

    /**
     * Outcome of a reload started by setCollectionFilter, delivered through onFailure. While the
     * fragment is unavailable and a reload is still owed, the same outcome is delivered again
     * through onFailure 100 ms later, and again after that until the fragment is back. If
     * collectionContainer is null, the outcome is dropped. Once the fragment is available, an
     * error is shown; otherwise the view is rebuilt. In both cases the navigation state and the
     * menu are refreshed and search focus is requested.
     */
    private fun handleReloadResult(self: CollectionFragment, error: String?) {
        if (self.isUnavailable()) {
            if (self.needsRefresh &&
                self.collectionContainer != null) {
                self.collectionContainer!!.postDelayed({ showErrorLater(self, error) }, 100)
            }
            return
        }
        // Cleared before the view is rebuilt, so a second outcome for the same reload is not
        // retried.
        self.needsRefresh = false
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
        // Runs once per launch, and only if onResume has not already cleared the flag.
        if (self.applicationJustLaunched) {
            self.applicationJustLaunched = false
            // Counts app launches for the rate-us prompt
            val openTimes = AppSettings.getPreferences()?.getInt(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name, 0) ?: 0
            // The counter defaults to 0, so the first counted launch stores 1 and, for example, a
            // stored 4 becomes 5. The dialog is posted 100 ms later on the container.
            AppSettings.getPreferences()?.edit()?.putInt(SettingKey.RATE_US_TIMES_APP_WAS_OPENED.name, openTimes + 1)?.commit()
            self.collectionContainer?.postDelayed({ showRateDialog(self) }, 100)
        }
    }

    /**
     * Target of the delayed retry: it delivers the same error again through onFailure, which goes
     * back through runOnUiThread into handleReloadResult.
     */
    private fun showErrorLater(self: CollectionFragment, error: String?) {
        self.onFailure(error)
    }

    /**
     * Does not run the action: it starts a CHANGING_COLLECTION sync whose itemId holds the
     * action's name. onCollectionChangeResult runs the action only when that sync ends with no
     * message and is not cancelled; otherwise the name is dropped.
     */
    private fun trackAction(action: MenuAction) {
        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        request.itemId = action.name
        SyncManager.startSync(request)
    }

    /**
     * Posted from handleReloadResult after a counted launch. It calls the activity only when the
     * activity is a MainBaseActivity.
     */
    private fun showRateDialog(self: CollectionFragment) {
        if (self.activity is MainBaseActivity) {
            val activity = self.activity as MainBaseActivity
            activity.showCrashDetectedDialog()
        }
    }

    /**
     * Backs clearFavorites: it marks the cache invalid, empties the default favorites list and
     * saves and syncs it, then queues this kind, reloads and updates the filter and favorites
     * buttons.
     */
    private fun clearCollectionCache() {
        AppSettings.setCacheValid(false)
        FavoritesSync.getDefaultList().favorites.clear()
        FavoritesSync.saveLists()
        FavoritesSync.startSync()
        ItemDatabase.addCollectionKind(collectionKind)
        val filter = Preferences.CollectionFilter(collectionKind)
        setCollectionFilter(filter)
        if (collectionView2 != null) {
            collectionView2!!.updateFilterButton()
        }
        if (collectionView2 != null) {
            collectionView2!!.updateFavoritesButton()
        }
    }

    /**
     * Handles onRefresh: it only refreshes the navigation state, with no data reload, and does
     * nothing while the fragment is unavailable.
     */
    private fun reloadIfVisible(self: CollectionFragment) {
        if (self.isUnavailable()) {
            return
        }
        self.refreshNavigationState()
    }

    /**
     * Backs showSettings: in WALL mode the wall view reloads its adapter; in LIST or
     * TABLET_BIG_LIST mode the list customization screen opens; any other mode does nothing.
     */
    private fun onOpenViewSettings() {
        val viewMode = AppSettings.getViewMode(collectionKind)
        if (viewMode == AppSettings.ListViewMode.WALL) {
            // The cast throws ClassCastException when the current view is not a
            // CollectionWallView.
            val wall = collectionView as CollectionWallView
            wall.reloadWallAdapter()
        } else if (viewMode == AppSettings.ListViewMode.LIST ||
                viewMode == AppSettings.ListViewMode.TABLET_BIG_LIST) {
            if (activity is MainBaseActivity) {
                val activityCast = activity as MainBaseActivity
                activityCast.openFragment(NavigationHelper.Screen.LIST_CUSTOMIZATION_SETTINGS)
            }
        }
    }

    /**
     * Result of a cover task: it reloads first, then gives the result to the view if the view
     * listens to sync events.
     */
    private fun forwardResult(self: CollectionFragment, result: SyncManager.CoverResult, params: SyncManager.ItemIdListRequest) {
        if (self.isUnavailable()) {
            return
        }
        self.setCollectionFilter(Preferences.CollectionFilter(self.collectionKind))
        if (self.collectionView is SyncManager.SyncListener) {
            (self.collectionView as SyncManager.SyncListener).onCoverResult(result, params)
        }
        self.refreshNavigationState()
    }

    /**
     * Builds a new collection view for the current layout without attaching it; callers attach it
     * and set its presenter. On tablets the flow view is always used and the floating buttons are
     * hidden. On phones the view follows this kind's view mode, with LIST and TABLET_BIG_LIST
     * sharing one layout in small and big list modes. The returned view has been given the kind
     * and refreshed once.
     */
    private fun createCollectionView(): CollectionView? {
        // Listener given to the new view. Showing restores the expand behaviour only while no sync
        // is running; hiding always switches to collapse behaviour.
        val callbacks: FloatingButtonsGroupView.FabStateListener = object : FloatingButtonsGroupView.FabStateListener {
            override fun onShow() {
                if (SyncManager.isBusy()) {
                    return
                }
                floatingButtons?.setMainExpandListener()
            }

            override fun onHide() {
                floatingButtons?.setMainCollapseListener()
            }
        }
        val viewMode = AppSettings.getViewMode(collectionKind)
        var collectionView: CollectionView? = null
        if (AppSettings.isTablet(requireContext())) {
            // The flow view always shows the regular collection
            collectionKind = CollectionKind.REGULAR_COLLECTION
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.GONE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_flow_view, null) as CollectionFlowView
            collectionView.floatingButtonsListener = callbacks
        } else if (viewMode === AppSettings.ListViewMode.DETAILED_LIST) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_detailed_list_view, null) as CollectionDetailedListView
            collectionView.floatingButtons = callbacks
        } else if (viewMode === AppSettings.ListViewMode.WALL) {
            if (floatingButtons != null) {
                floatingButtons!!.visibility = View.VISIBLE
            }
            collectionView = layoutInflater.inflate(R.layout.collection_view_fragment_wall_view, null) as CollectionWallView
            collectionView.floatingButtons = callbacks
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
            // The split view is given a weak reference to this fragment and a data source chosen
            // from the kind, instead of the floating-button listener.
            collectionView.setListenerRef(WeakReference(this))
            val dataSource: ItemIdsSource = when (collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS -> ItemIdsSource.MovieCollectionsData
                CollectionKind.REGULAR_COLLECTION -> ItemIdsSource.RegularCollectionData
                CollectionKind.LISTS -> ItemIdsSource.ListsData
            }
            collectionView.setCollectionDataType(dataSource)
        }
        // When the view mode matches none of the branches, no view is built; an error is shown and
        // null is returned.
        if (collectionView == null) {
            var mainBaseActivity: MainBaseActivity? = null
            if (activity is MainBaseActivity) {
                mainBaseActivity = activity as MainBaseActivity
            }
            mainBaseActivity?.showErrorMessage("Failed to create collection view. Please report this error to support@helpdesk.example. Thank you!")
        }
        if (collectionView != null) {
            collectionView.collectionKind = collectionKind
        }
        if (collectionView != null) {
            collectionView.refreshView()
        }
        CrashReportState.cInfo = collectionKind.toString()
        return collectionView
    }

    private fun forwardScroll(self: CollectionFragment, progress: Int, total: Int) {
        if (self.isUnavailable()) {
            return
        }
        if (self.collectionView is SyncManager.SyncListener) {
            (self.collectionView as SyncManager.SyncListener).onItemProgress(progress, total)
        }
    }

    /**
     * Backs createList: it collects the movies behind the selection and opens the create-list
     * screen with them. A selected disc counts through its connected movie. Any selected item that
     * is neither a disc nor a movie blocks the list with a message. Discs with no connected movie
     * either ask whether to continue with the movies found or, when there are none, explain why.
     */
    private fun createListFromSelection() {
        val cursor = ItemDatabase.getCollectionSettings()
        // Nothing happens when the settings are missing or getCount reports 0.
        if (cursor?.getCount() ?: 0 > 0) {
            val movies = ArrayList<Movie>()
            var onlyMoviesAndDiscs = true
            var unlinkedDiscs = false
            val ids = getSelectedItemIds()
            for (id in ids) {
                val type = ItemDatabase.getItemType(id)
                // An id of unknown type becomes UNDEFINED, which falls into the not-movie-or-disc
                // branch below.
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
            // Example: a selection of movie A, a disc linked to movie B and an unlinked disc gives
            // movies [A, B] with unlinkedDiscs true, so the continue-anyway dialog offers a list
            // of A and B.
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

    /**
     * Start of an item-list task, including the one confirmResetCollectionNumbers starts. It is
     * forwarded to the view and the buttons are refreshed while SyncManager is busy.
     */
    private fun forwardParams(self: CollectionFragment, params: SyncManager.ItemIdListRequest) {
        if (self.isUnavailable()) {
            return
        }
        if (self.collectionView is SyncManager.SyncListener) {
            (self.collectionView as SyncManager.SyncListener).onItemListRequested(params)
        }
        self.refreshNavigationState()
    }

    /**
     * Set from outside through setSearchText. In split-screen mode, getSelectedItemIds treats it
     * as the single selected item id.
     */
    private var searchQuery: String? = null

    /**
     * The relays below all follow one pattern on the UI thread. Start notices are forwarded and
     * then the navigation state is refreshed; result relays reload the collection before
     * forwarding; progress relays only forward. Each one returns at once while the fragment is
     * unavailable.
     */
    private fun relayParamsChange(fragment: CollectionFragment, params: SyncManager.ExtraRequest) {
        if (fragment.isUnavailable) return
        val view = fragment.collectionView
        (view as? SyncManager.SyncListener)?.onExtraRequested(params)
        fragment.refreshNavigationState()
    }

    private fun relayResultUpdate(
        fragment: CollectionFragment,
        result: SyncManager.ExtraResult,
        params: SyncManager.ExtraRequest
    ) {
        if (fragment.isUnavailable) return
        // The reload starts before the view sees the result, as in the other result relays.
        fragment.setCollectionFilter(Preferences.CollectionFilter(fragment.collectionKind))
        val view = fragment.collectionView
        (view as? SyncManager.SyncListener)?.onExtraResult(result, params)
        fragment.refreshNavigationState()
    }

    private fun relayStageUpdate(
        fragment: CollectionFragment,
        stage: SyncManager.CollectionStage,
        fraction: Float,
        value: Int
    ) {
        if (fragment.isUnavailable) return
        val view = fragment.collectionView
        (view as? SyncManager.SyncListener)?.onStageProgress(stage, fraction, value)
    }

    private fun relayParamsUpdate(fragment: CollectionFragment, params: SyncManager.ServerCallParams) {
        if (fragment.isUnavailable) return
        val view = fragment.collectionView
        (view as? SyncManager.SyncListener)?.onProfileUpdate(params)
        fragment.refreshNavigationState()
    }

    private fun relayResultAndParams(
        fragment: CollectionFragment,
        result: SyncManager.ServerCallResult,
        params: SyncManager.ServerCallParams
    ) {
        if (fragment.isUnavailable) return
        fragment.setCollectionFilter(Preferences.CollectionFilter(fragment.collectionKind))
        val view = fragment.collectionView
        (view as? SyncManager.SyncListener)?.onProfileResult(result, params)
        fragment.refreshNavigationState()
    }

    private fun relayStageProgress(
        fragment: CollectionFragment,
        stage: SyncManager.UpdateStage,
        current: Int,
        total: Int
    ) {
        if (fragment.isUnavailable) return
        val view = fragment.collectionView
        (view as? SyncManager.SyncListener)?.onUpdateProgress(stage, current, total)
    }

    /**
     * Confirmed from the unlinked-discs dialog: it opens the create-list screen with only the
     * movies that were found, leaving out the discs.
     */
    private fun createListFromMovies(
        movies: ArrayList<Movie>,
        fragment: CollectionFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        val arguments = Bundle()
        arguments.putSerializable(CreateListFragment.Argument.Mode.name, CreateListFragment.Mode.Create)
        arguments.putSerializable(CreateListFragment.Argument.Movies.name, movies)
        (fragment.activity as? MainBaseActivity)?.openFragmentWithArgs(
            Screen.CREATE_LIST,
            arguments
        )
    }

    /**
     * Shown when a server call starts. The plural message is chosen by params.retryCount, which
     * also fills the first placeholder. A temporary account is first asked to create a user, which
     * opens the profile screen with the current user name; other accounts go straight to the
     * subscriptions screen. Cancel just closes the dialog.
     */
    private fun showSubscribeDialog(fragment: CollectionFragment, params: SyncManager.ServerCallParams) {
        if (fragment.isUnavailable) return
        try {
            AlertDialog.Builder(fragment.context).setTitle(R.string.subscribe_for_unlimited_items_now)
                .setMessage(
                    fragment.resources.getQuantityString(
                        R.plurals.limit_sync_prompt_subscription,
                        params.retryCount,
                        params.retryCount,
                        50
                    )
                ).setCancelable(false)
                .setPositiveButton(fragment.getString(R.string.view_trial_plans)) { dialog, which ->
                    if (SubscriptionManager.hasTemporaryAccount()) {
                        (fragment.activity as? MainBaseActivity)?.showYesNoMessage(
                            fragment.getString(R.string.dialog_message_no_newsseller_for_temp_user),
                            { dialog, which ->
                                val arguments = Bundle()
                                arguments.putString(
                                    UserProfileFragment.UserArgument.USER_NAME.name,
                                    AppSettings.AppSession.getUserName()
                                )
                                arguments.putBoolean(
                                    UserProfileFragment.UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name, true
                                )
                                (fragment.activity as? MainBaseActivity)?.openFragmentWithArgs(
                                    Screen.USER_PROFILE,
                                    arguments
                                )
                            })
                    } else {
                        (fragment.activity as? MainBaseActivity)?.openFragment(Screen.SUBSCRIPTIONS)
                    }
                }.setNegativeButton(fragment.getString(R.string.cancel), null).create().show()
        } catch (e1: Exception) {
        }
    }

    /**
     * Backs createPdfReport. A temporary account is asked to create a user instead. Otherwise the
     * report activity receives the chosen item ids as one string, plus this kind's sort option and
     * direction as strings.
     */
    private fun openPdfReport() {
        if (SubscriptionManager.hasTemporaryAccount()) {
            AlertDialog.Builder(activity).setMessage(getString(R.string.dialog_message_no_pdf_for_temp_user))
                .setCancelable(false).setPositiveButton(getString(R.string.yes)) { _, _ ->
                    val arguments = Bundle()
                    arguments.putString(UserProfileFragment.UserArgument.USER_NAME.name, AppSettings.AppSession.getUserName())
                    arguments.putBoolean(UserProfileFragment.UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name, true)
                    (activity as? MainBaseActivity)?.openFragmentWithArgs(
                        Screen.USER_PROFILE,
                        arguments
                    )
                }.setNegativeButton(getString(R.string.no), null).create().show()
        } else {
            // Ids are joined with a trailing ';' after each one, then the last ';' is removed
            // below: ids a and b give "a;b;" and then "a;b".
            var selectedItemIdsEncoded = StringBuilder()
            val selectedItemIds = getSelectedItemIds()
            if (selectedItemIds.size > 0) {
                for (itemId in selectedItemIds) {
                    selectedItemIdsEncoded.append(itemId).append(";")
                }
            } else {
                // Nothing selected: the report covers every item of the collection
                val loadRegularCollection = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!
                val count = loadRegularCollection.getMainCursor()!!.count
                for (i in 0 until count) {
                    selectedItemIdsEncoded.append(
                        ItemDatabase.getCollectionSettings()!!.loadRegularCollection()?.getItem(i)!!
                            .idOnServer
                    ).append(";")
                }
            }
            // An empty builder, possible only when the collection has no rows, stays empty instead
            // of losing a character it does not have.
            if (selectedItemIdsEncoded.isNotEmpty()) selectedItemIdsEncoded.deleteCharAt(selectedItemIdsEncoded.length - 1)
            val encodedString = selectedItemIdsEncoded.toString()
            val sortOption =
                when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortOrder()
                    CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortOrder()
                    CollectionKind.LISTS -> AppSettings.getListsSortOrder()
                }
            val sortOrder =
                when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> AppSettings.getCollectionSortDirection()
                    CollectionKind.MOVIE_COLLECTIONS -> AppSettings.getMovieSortDirection()
                    CollectionKind.LISTS -> AppSettings.getListsSortDirection()
                }
            val intent = Intent(activity, CreatePDFReportActivity::class.java)
            intent.putExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS", encodedString)
            intent.putExtra("INTENT_EXTRA_KEY_SORT_BY", sortOption.toString())
            intent.putExtra("INTENT_EXTRA_KEY_SORT_DIRECTION", sortOrder.toString())
            requireActivity().startActivity(intent)
        }
    }

    /**
     * Asks once, with a singular or counted plural message. If any chosen item has a download, a
     * second question decides the request's reloadCovers flag: true for yes, false for no. Without
     * downloads the flag is false. Every confirmed path starts the download task with all the ids
     * and then clears the selection; answering no to the first question does nothing.
     */
    private fun confirmDeleteItems(itemIds: ArrayList<String>) {
        AlertDialog.Builder(context).setTitle(R.string.delete_title).setMessage(
            if (itemIds.size == 1)
                getString(R.string.delete_promt)
            else
                String.format(getString(R.string.delete_multiple_promt), itemIds.size)
        ).setCancelable(false).setPositiveButton(getString(R.string.yes)) { d, which ->
            if (itemIds.any { DownloadManager.getInstance().hasDownloadFor(it) }) {
                AlertDialog.Builder(context).setTitle(R.string.delete_title)
                    .setMessage(R.string.ask_delete_multiple_download).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes)) { dialog, which ->
                        val request = SyncManager.DownloadRequest()
                        request.itemIds.addAll(itemIds)
                        request.reloadCovers = true
                        SyncManager.startDownloadTask(request)
                        clearSearch()
                    }.setNegativeButton(getString(R.string.no)) { dialog, which ->
                        val request = SyncManager.DownloadRequest()
                        request.itemIds.addAll(itemIds)
                        request.reloadCovers = false
                        SyncManager.startDownloadTask(request)
                        clearSearch()
                    }.create().show()
            } else {
                val request = SyncManager.DownloadRequest()
                request.itemIds.addAll(itemIds)
                request.reloadCovers = false
                SyncManager.startDownloadTask(request)
                clearSearch()
            }
        }.setNegativeButton(getString(R.string.no), null).create().show()
    }

    /**
     * Runs an action once its sync has come back clean or its passcode has passed, always through
     * trackAction first. The launch actions mark the session as not opened from the collection
     * before navigating; the edit actions act on the current selection.
     */
    private fun performMenuAction(action: MenuAction) {
        when (action) {
            MenuAction.LAUNCH_SEARCH_TITLE -> {
                AppSettings.AppSession.setOpenedFromCollection(false)
                (activity as? MainBaseActivity)?.openFragment(Screen.SEARCH_ITEM)
            }
            MenuAction.LAUNCH_BARCODE_SCANNER -> {
                AppSettings.AppSession.setOpenedFromCollection(false)
                // The scanner needs the camera; ask for it first when it is not granted yet
                if (ContextCompat.checkSelfPermission(requireActivity(), "android.permission.CAMERA") != 0) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // The answer arrives in onRequestPermissionsResult with cameraRequestCode,
                        // which opens the scanner only on a grant.
                        requestPermissions(arrayOf("android.permission.CAMERA"), cameraRequestCode)
                    }
                } else {
                    (activity as? MainBaseActivity)?.openFragment(Screen.BARCODE_SCANNER)
                }
            }
            MenuAction.LAUNCH_PERSONAL_DATA_EDITOR -> {
                val arguments = Bundle()
                // Plain string keys "ItemIds" and "Mode" are what this argument bundle uses; the
                // editor's result comes back in applyPersonalDataResult.
                arguments.putSerializable("ItemIds", getSelectedItemIds())
                arguments.putSerializable("Mode", PersonalDataEditorFragment.Mode.CHANGING_ITEMS)
                (activity as? MainBaseActivity)?.openFragmentWithArgs(
                    Screen.PERSONAL_DATA_EDITOR,
                    arguments
                )
            }
            MenuAction.DELETE_SELECTED_ITEMS -> confirmDeleteItems(getSelectedItemIds())
            MenuAction.RESET_COLLECTION_NUMBERS -> confirmResetCollectionNumbers()
            MenuAction.CHANGE_LOAN_TO -> openLoanInfoEditor()
            MenuAction.CHANGE_LENT_RETURN -> confirmLentReturned()
            MenuAction.CHANGE_WATCHED -> openWatchedEventsEditor()
            MenuAction.LAUNCH_SEARCH_LIST -> {
                AppSettings.AppSession.setOpenedFromCollection(false)
                (activity as? MainBaseActivity)?.openFragment(Screen.SEARCH_LIST)
            }
            MenuAction.LAUNCH_CREATE_LIST -> {
                AppSettings.AppSession.setOpenedFromCollection(false)
                (activity as? MainBaseActivity)?.openFragment(Screen.CREATE_LIST)
            }
        }
    }

    /**
     * Called after most edits and by the back handling in isSelected.
     */
    private fun clearSearch() {
        val collectionSettings = ItemDatabase.getCollectionSettings()
        // The modified flag is reset before the reload, and the collection is loaded again only when the
        // settings were modified. The selection is cleared in every case.
        if (collectionSettings!!.modified) {
            ItemDatabase.getCollectionSettings()!!.modified = false
            ItemDatabase.addCollectionKind(collectionKind)
            setCollectionFilter(Preferences.CollectionFilter(collectionKind))
        }
        ItemDatabase.getCollectionSettings()?.clearSelection()
        refreshNavigationState()
    }

    /**
     * Returns a new list each call. In split-screen mode it holds at most the one id set through
     * setSearchText, and nothing when that is empty. In other modes it holds the settings'
     * selected ids, or nothing when there are no settings.
     */
    private fun getSelectedItemIds(): ArrayList<String> {
        val itemIds = ArrayList<String>()
        if (AppSettings.AppSession.getListViewMode(collectionKind) == AppSettings.ListViewMode.TABLET_SPLIT_SCREEN) {
            if (!TextUtils.isEmpty(searchQuery)) {
                itemIds.add(searchQuery!!)
            }
        } else {
            val collectionSettings = ItemDatabase.getCollectionSettings() ?: return itemIds
            val durableIds = collectionSettings.selectedIds
            itemIds.addAll(durableIds)
        }
        return itemIds
    }

    /**
     * Reads the launch arguments in onCreate. A missing or wrong-typed kind falls back to
     * REGULAR_COLLECTION.
     */
    private fun readArguments() {
        applicationJustLaunched =
            arguments?.getBoolean(LaunchReason.ApplicationJustLaunched.name) ?: false
        collectionKind = arguments?.getSerializable(LaunchReason.CollectionKind.name) as? CollectionKind
            ?: CollectionKind.REGULAR_COLLECTION
        isSelectionMode =
            arguments?.getBoolean(LaunchReason.ShowItemDetailsImmediately.name) ?: false
        // Removing the key means a fragment re-created from the same arguments reads false and
        // does not open the item a second time.
        arguments?.remove(LaunchReason.ShowItemDetailsImmediately.name)
        if (isSelectionMode) {
            // Callers that set ShowItemDetailsImmediately must also put a MediaItem under
            // ItemToShowImmediately, since the cast throws if it is absent.
            itemToShowImmediately =
                arguments?.getSerializable(LaunchReason.ItemToShowImmediately.name) as MediaItem
        }
    }

    private var pendingReload = false

    /**
     * Edits are gated when the key_disallow_collection_editing preference is on and parental
     * control is not unlocked. The passcode screen then opens with a title for the action and the
     * action's name as Tag, and applyParentalControlResult resumes it. Otherwise the action goes
     * straight to trackAction.
     */
    private fun launchActionWithPasscodeCheck(action: MenuAction) {
        if (AppSettings.getPreferences()?.getBoolean("key_disallow_collection_editing", false) == true && !AppSettings.isParentalControlUnlocked()) {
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
            args.putString(PasscodeFragment.Argument.Tag.name, action.name)
            args.putInt(PasscodeFragment.Argument.TitleStringResId.name, titleStringResId)

            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
        } else {
            trackAction(action)
        }
    }

    /**
     * After the scanner returns with a bundle, the rate-us prompt may appear; the bundle's
     * contents are not read.
     */
    private fun handleBarcodeResult() {
        (activity as? MainBaseActivity)?.let { mainActivity ->
            if (mainActivity.hasPendingFragment(NavigationHelper.Screen.BARCODE_SCANNER)) {
                mainActivity.takePendingBundle()?.let {
                    RateUsManager.showRateUsIfNeeded(mainActivity)
                }
            }
        }
    }

    /**
     * Runs a search at once, without the debounce. The previous task is cancelled with
     * interruption and replaced, and the new task holds the fragment only through a WeakReference.
     * It runs on the shared thread pool, so it does not wait behind other AsyncTasks.
     */
    private fun startSearch(searchString: String) {
        itemSelectionHandler?.let {
            it.cancel(true)
            itemSelectionHandler = null
        }

        val asyncTask = SearchTask(searchString, WeakReference(this), collectionKind)
        itemSelectionHandler = asyncTask
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Any result from the filter list, whatever it contains, queues this kind and reloads with the
     * current filter.
     */
    private fun handleFilterResult() {
        (activity as? MainBaseActivity)?.let {
            if (it.hasPendingFragment(NavigationHelper.Screen.COLLECTION_FILTER_LIST)) {
                it.takePendingBundle()
                ItemDatabase.addCollectionKind(collectionKind)
                setCollectionFilter(Preferences.CollectionFilter(collectionKind))
            }
        }
    }

    // Removes the first favorite matching each selected item id from the default list, then saves and syncs.
    private fun refreshStatus() {
        val favoriteList = FavoritesSync.getDefaultList()
        val includedIdentifiers = favoriteList.favorites.map { it.text }

        val favoritesToRemove = ArrayList<Favorite>()
        for (itemId in getSelectedItemIds()) {
            if (itemId in includedIdentifiers) {
                // first takes only the earliest matching favorite, so if the list holds the same
                // id twice, the later copy stays.
                favoritesToRemove.add(favoriteList.favorites.first { favorite -> favorite.text == itemId })
            }
        }
        favoriteList.favorites.removeAll(favoritesToRemove)

        FavoritesSync.saveLists()
        FavoritesSync.startSync()

        clearSearch()

        // The selection is cleared first; the extra reload happens only when the setting asks for
        // one.
        if (AppSettings.shouldReloadOnFavoritesChange()) {
            ItemDatabase.addCollectionKind(collectionKind)
            setCollectionFilter(Preferences.CollectionFilter(collectionKind))
        }
    }

    /**
     * A cancelled picker changes nothing. Otherwise the chosen groups are saved for this kind, the
     * menu is rebound and the collection reloads. A missing or wrong-typed result throws inside
     * the try and is shown as an error.
     */
    private fun handleGroupsResult() {
        (activity as? MainBaseActivity)?.let {
            if (it.hasPendingFragment(NavigationHelper.Screen.GROUPS)) {
                it.takePendingBundle()?.let { resultBundle ->
                    if (resultBundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) return

                    try {
                        val selectedGroups = resultBundle.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<MovieGroup>
                        AppSettings.setSelectedGroups(collectionKind, selectedGroups)
                        collectionView2?.bindCollectionKind(collectionKind)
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
        // Example: typing a, then ab, then abc within one second cancels the first two tasks, so
        // only abc is searched, one second after the last change.
        refreshTask?.cancel()

        val task = object : TimerTask() {
            override fun run() {
                // run executes on the Timer's background thread, so refreshTask is cleared on the
                // UI thread, and only while it is still this task.
                // If the fragment is detached by the time the delay expires, activity is null and
                // the title is not updated.
                activity?.runOnUiThread {
                    if (refreshTask === this) refreshTask = null
                    startSearch(searchString)
                }
            }
        }

        refreshTask = task
        refreshTimer.schedule(task, 1000)
    }

    /**
     * When the user swiped to another item in the details screen, the collection view is pointed
     * at that item so it scrolls there on refresh. A cursor position of -1 means the position is
     * unknown, so the item id is used and the position fields are cleared. A known position
     * replaces any saved scroll position.
     */
    private fun handleItemDetailsResult() {
        (activity as? MainBaseActivity)?.let {
            if (it.hasPendingFragment(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS)) {
                it.takePendingBundle()?.let { resultBundle ->
                    if (resultBundle.getBoolean(ItemDetailsFragment.StateKey.WasSwiped.name, false)) {
                        val currentItemId = resultBundle.getString(ItemDetailsFragment.StateKey.CurrentItemId.name, null)
                        val currentItemCursorPosition = resultBundle.getInt(ItemDetailsFragment.StateKey.CurrentItemCursorPosition.name, -1)
                        if (currentItemCursorPosition == -1) {
                            collectionView?.currentItemId = currentItemId
                            collectionView?.currentItemPosition = null
                            collectionView?.scrollPosition = null
                        } else {
                            collectionView?.currentItemPosition = currentItemCursorPosition
                            collectionView?.scrollPosition = null
                        }

                    }
                    refreshNavigationState()
                    collectionView2?.requestSearchFocus()
                }
            }
        }
    }

    /**
     * Backs selectAll: it walks this kind's id cursor and main cursor together and adds every row
     * to the selection, then refreshes the title and buttons. It returns early without a refresh
     * when the settings are missing or the id cursor is empty.
     */
    private fun loadCollectionItems() {
        when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {

                if (ItemDatabase.getCollectionSettings() == null) return

                // Read IDs into selection set
                if (ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!.count == 0) return

                // Both cursors are rewound to before the first row, so moveToNext lands on row 0
                // whatever position a view left them at.
                ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!
                    .moveToPosition(-1)
                ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getMainCursor()!!
                    .moveToPosition(-1)

                // The cursors advance together, and the loop stops as soon as either one runs out,
                // so rows are paired by position.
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

                    // Rows of other types build no item and are left out of the selection.
                    val item = when (collectionItemType) {
                        ItemType.MOVIE -> Movie(itemId)
                        ItemType.DISC -> Disc(itemId)
                        ItemType.TV_SERIES -> TvSeries(itemId)
                        else -> null
                    }
                    if (item != null) {
                        item.itemId = itemRowId
                        // localId is the row's position in the id cursor; openItemDetails later
                        // passes it as the initial cursor position.
                        item.localId = (ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.getIdCursor()!!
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
                    item.itemId = itemRowId
                    item.localId = (ItemDatabase.getCollectionSettings()!!.loadMovieCollections()!!.getIdCursor()!!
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
                    item.itemId = itemRowId
                    item.localId = (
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

    private var loadStarted = false
    private var goToCollectionView = false

    /**
     * Applies the loan editor's result when the editor returns without cancelling. A missing name
     * or due date falls back to defaults; the request marks only LENT_TO and LENT_DUE as changed
     * for every selected item, and then the selection is cleared.
     */
    private fun applyLoanResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.LOAN_INFO_EDITOR)) {
            val loanArguments = mainActivity.takePendingBundle()
            if (loanArguments != null && !loanArguments.getBoolean(LoanInfoEditorFragment.LoanExtra.Cancelled.name, false)) {
                try {
                    val calendar = GregorianCalendar()
                    // The default due date is two weeks from now; opened on the 1st, it falls on
                    // the 15th at the same time of day.
                    calendar.add(Calendar.DAY_OF_MONTH, 2 * 7)
                    val dueDefault = calendar.timeInMillis
                    val newLentTo = loanArguments.getString(LoanInfoEditorFragment.LoanExtra.LentTo.name, "<person>")
                    val newLentDue = loanArguments.getLong(LoanInfoEditorFragment.LoanExtra.LentDue.name, dueDefault)
                    val loanData = PersonalData()
                    loanData.loanInfo.lentTo = newLentTo
                    loanData.loanInfo.lentDue = newLentDue
                    val changedLoanFields = ArrayList<ItemField>()
                    changedLoanFields.add(ItemField.LENT_TO)
                    changedLoanFields.add(ItemField.LENT_DUE)
                    val params = SyncManager.PersonalDataRequest(getSelectedItemIds(), loanData, changedLoanFields)
                    SyncManager.startPersonalDataSync(params)
                    clearSearch()
                } catch (ex: Exception) {
                    val errorActivity = this.activity as? MainBaseActivity
                    errorActivity?.showErrorMessage(ex.message)
                }
            }
        }
    }

    /**
     * A successful passcode marks parental control as passed and resumes the action named in Tag
     * through trackAction, so the action still runs only after its sync returns. A missing or
     * unknown tag makes valueOf throw and shows the error.
     */
    private fun applyParentalControlResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE)) {
            val arguments = mainActivity.takePendingBundle()
            if (arguments != null && arguments.getBoolean(PasscodeFragment.ResultKey.Success.name, false)) {
                AppSettings.setParentalControlPassed(true)
                try {
                    val actionId = arguments.getString(PasscodeFragment.Argument.Tag.name, "")!!
                    val action = MenuAction.valueOf(actionId)
                    trackAction(action)
                } catch (ex: Exception) {
                    val errorActivity = this.activity as? MainBaseActivity
                    errorActivity?.showErrorMessage(ex.message)
                }
            }
        }
    }

    /**
     * Applies the personal-data editor's result. The changed-fields string is parsed into the
     * personal data and the field list for one request covering every selected item. With no
     * string, nothing is synced and the selection stays.
     */
    private fun applyPersonalDataResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.PERSONAL_DATA_EDITOR)) {
            val arguments = mainActivity.takePendingBundle()
            if (arguments != null) {
                try {
                    val changedValues = arguments.getString("ChangedFieldsString")
                    if (changedValues != null) {
                        val fieldsToChange = CollectionNumberInfo.parseChangedValues(changedValues)
                        val personalFields = CollectionNumberInfo.buildPersonalData(fieldsToChange)
                        val changedPersonalFields = CollectionNumberInfo.buildChangedFields(fieldsToChange)
                        val personalParams = SyncManager.PersonalDataRequest(getSelectedItemIds(), personalFields, changedPersonalFields)
                        SyncManager.startPersonalDataSync(personalParams)
                        clearSearch()
                    }
                } catch (ex: Exception) {
                    val errorActivity = this.activity as? MainBaseActivity
                    errorActivity?.showErrorMessage(ex.message)
                }
            }
        }
    }

    /**
     * Coming back from the title search with a bundle may show the rate-us prompt.
     */
    private fun showSearchItem() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.SEARCH_ITEM)) {
            val arguments = mainActivity.takePendingBundle()
            if (arguments != null) {
                val rateUs = RateUsManager
                rateUs.showRateUsIfNeeded(mainActivity)
            }
        }
    }

    private fun showCantResetFilteredDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_filter_active))
        builder.setCancelable(true).setPositiveButton(R.string.ok, null).create().show()
    }

    /**
     * The settings screen's bundle is taken and discarded, so it is not left pending.
     */
    private fun consumeSettingsResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.SETTINGS)) {
            mainActivity.takePendingBundle()
        }
    }

    private fun showCantResetInvisibleDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_invisible_items_from_group))
        builder.setCancelable(true).setPositiveButton(R.string.ok, null).create().show()
    }

    /**
     * Sets goToCollectionView, which onResume reads later in the same call, after all the results
     * have been consumed.
     */
    private fun applySubscriptionResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.SUBSCRIPTIONS)) {
            val subscriptionArguments = mainActivity.takePendingBundle()
            if (subscriptionArguments != null && subscriptionArguments.getBoolean(SubscriptionFragment.ResultKey.GoToCollectionView.name, false)) {
                goToCollectionView = true
            }
        }
    }

    /**
     * Asks first. An active filter, or items in groups the selection hides, blocks the reset with
     * an explanation. Otherwise the server ids of every regular collection row are collected and
     * passed to startLoadItems.
     */
    private fun confirmResetCollectionNumbers() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(requireActivity().getString(R.string.dialog_sure_reset_collection_number))
                .setPositiveButton(requireActivity().getString(R.string.yes)) { dialogInterface, i ->
                    if (FilterManager.currentFilter.type != FilterType2.NO_FILTER) {
                        showCantResetFilteredDialog()
                    } else if (hasCollectionDataToShow()) {
                        showCantResetInvisibleDialog()
                    } else {
                        val selectedItemIds = ArrayList<String>()
                        val collectionCursor = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.mainCursor!!
                        val count = collectionCursor.count

                        for (m in 0 until count) {
                            val item = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()?.getItem(m)!!
                            val itemId = item.idOnServer
                            selectedItemIds.add(itemId)
                        }
                        val params = SyncManager.ItemIdListRequest(selectedItemIds)
                        SyncManager.startLoadItems(params)
                    }
                }.setNegativeButton(requireActivity().getString(R.string.no)) { dialogInterface, i ->
                    dialogInterface.cancel()
                }.show()
    }

    /**
     * Applies events saved in the watched-events editor, unless it was cancelled, to every
     * selected item. The request's completed flag is not set here.
     */
    private fun applyWatchedEventsResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.WATCHED_EVENTS_EDITOR)) {
            val watchedArguments = mainActivity.takePendingBundle()
            if (watchedArguments != null && !watchedArguments.getBoolean(CalroLiaEditorFragment.ResultKey.Cancelled.name, false)) {
                try {
                    val newWatchedEvents = watchedArguments.getSerializable(CalroLiaEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<CreditEntry>
                    val newPersonalData = PersonalData()
                    newPersonalData.calroLia.addAll(newWatchedEvents)
                    val changedWatchedFields = ArrayList<ItemField>()
                    changedWatchedFields.add(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                    val watchedParams = SyncManager.PersonalDataRequest(getSelectedItemIds(), newPersonalData, changedWatchedFields)
                    SyncManager.startPersonalDataSync(watchedParams)
                    clearSearch()
                } catch (ex: Exception) {
                    val errorActivity = this.activity as? MainBaseActivity
                    errorActivity?.showErrorMessage(ex.message)
                }
            }
        }
    }

    /**
     * Posts the subscription check to the UI thread, and does nothing when the fragment has no
     * activity.
     */
    private fun postToUi(callback: AppUtils.Callback?) {
        val collectionActivity = activity
        collectionActivity?.runOnUiThread { onSubscriptionCheck(this, callback) }
    }

    override fun showOverflowMenu() {
        collectionView2?.updateForCollection(collectionKind)
    }

    /**
     * Starts CollectionLoadTask on the shared thread pool while the fragment is available and
     * settings exist. The task holds the presenter only weakly.
     */
    override fun startBackgroundLoad() {
        if (!loadStarted && !isUnavailable() && ItemDatabase.getCollectionSettings() != null) {
            val watchedReference = WeakReference<CollectionPresenter>(this)
            val loadTask = CollectionLoadTask(watchedReference)
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Ignored when the fragment is unavailable or detached. A query handed back non-empty is shown
     * as the failed-to-prepare message naming it, and the list is left as it was. An empty result
     * hides the list and shows the empty placeholder, unless the search was cancelled. Otherwise
     * the results fill a new adapter, and the keyboard is hidden.
     */
    override fun onSearchComplete(query: String?, searchResult: ArrayList<SearchEngine.SearchHit>, isCanceled: Boolean) {
        if (!isUnavailable() && context != null) {
            progressBar?.visibility = View.GONE

            if (!TextUtils.isEmpty(query)) {
                val messageActivity = activity as? MainBaseActivity
                if (messageActivity != null) {
                    val errorMessage = getString(R.string.error_message_failed_to_prepare_collection_for_search)
                    val errorFormatted = String.format(errorMessage, query)
                    messageActivity.showErrorMessage(errorFormatted)
                }
            } else if (searchResult.isEmpty()) {
                progressBar?.visibility = View.GONE
                recyclerView?.visibility = View.GONE
                if (!isCanceled) {
                    emptyLayout?.visibility = View.VISIBLE
                }
            } else {
                val hideKeyboardActivity = activity as? MainBaseActivity
                hideKeyboardActivity?.hideKeyboard()

                recyclerView?.layoutManager = CollectionSearchListLayoutManager(requireContext(), RecyclerView.VERTICAL)
                val adapter = CollectionAdapter(searchResult, collectionKind, WeakReference<CollectionAdapter.CollectionItemListener>(this))

                adapter.loadThumbnailSizes(requireContext())
                recyclerView?.adapter = adapter
                recyclerView?.visibility = View.VISIBLE
                emptyLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Hints need sync enabled and a logged-in user. For collection kinds they also need the
     * regular collection to be empty or not loaded; for Lists they need awaitingPasscode, which
     * onResume sets when the database has no items.
     */
    override fun canShowHints(): Boolean {
        val appSession = AppSettings

        if (!appSession.isSyncEnabled()) {
            return false
        }
        if (!appSession.isUserLoggedIn()) {
            return false
        }
        // Collection types are okay as long as collection is empty
        if (collectionKind !== ListState.CollectionKind.LISTS) {
            val collection = ItemDatabase.getCollectionSettings()?.loadRegularCollection()
            if (collection != null && !collection.isEmpty()) {
                return false
            }
        } else {
            if (!awaitingPasscode) {
                return false
            }
        }
        return true
    }

    override fun getTitleResId(): Int {
        val result = when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> R.string.tab_collection
            ListState.CollectionKind.MOVIE_COLLECTIONS -> R.string.movie_collections
            ListState.CollectionKind.LISTS -> R.string.lists
        }

        return result
    }

    override fun createPdfReport() {
        openPdfReport()
    }

    /**
     * Checked before posting, so a sync that finishes while the fragment is unavailable is not
     * handled here at all.
     */
    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        if (isUnavailable()) return

        val changeActivity = activity
        changeActivity?.runOnUiThread { onCollectionChangeResult(result, params) }
    }

    override fun onProfileUpdate(params: SyncManager.ServerCallParams) {
        val paramsActivity = activity
        paramsActivity?.runOnUiThread { relayParamsUpdate(this, params) }
    }

    override fun showFilters() {
        onCollectionLoaded()
    }

    override fun onMainClick() {
        CrashReportState.registerAddClick()
    }

    override fun onItemProgress(current: Int, total: Int) {
        val progressActivity = activity
        progressActivity?.runOnUiThread { forwardScroll(this, current, total) }
    }

    override fun showSortOptions() {
        onListsRefreshed()
    }

    override fun onPageChanged(position: Int) {
    }

    override fun removeFromFavorites() {
        refreshStatus()
    }

    override fun onMessage(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {
        val downloadActivity = activity
        downloadActivity?.runOnUiThread { onRefreshResult(result, params) }
    }

    override fun changeView() {
        onListsDataLoaded()
    }

    /**
     * Top floating button: create a list on Lists, the barcode scanner elsewhere. Both go through
     * the passcode gate.
     */
    override fun onTopClick() {
        when(collectionKind) {
            ListState.CollectionKind.LISTS -> launchActionWithPasscodeCheck(MenuAction.LAUNCH_CREATE_LIST)
            else -> {
                CrashReportState.registerBarcodeClick()
                launchActionWithPasscodeCheck(MenuAction.LAUNCH_BARCODE_SCANNER)
            }
        }
    }

    override fun onCoverResult(result: SyncManager.CoverResult, params: SyncManager.ItemIdListRequest) {
        val coverActivity = activity
        coverActivity?.runOnUiThread { forwardResult(this, result, params) }
    }

    override fun onPersonalDataResult(result: SyncManager.PersonalDataResult, params: SyncManager.PersonalDataRequest) {
        val personalActivity = activity
        personalActivity?.runOnUiThread { onItemsUpdated(params, result) }
    }

    override fun onProfileStage(stage: SyncManager.ProfileStage, current: Int, total: Int) {
        if (isUnavailable()) return

        val stageActivity = activity
        stageActivity?.runOnUiThread { onStageProgress(stage, current, total) }
    }

    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
        val errorActivity = activity
        errorActivity?.runOnUiThread { onCollectionResult(result, params) }
    }

    /**
     * Left floating button: search lists on Lists, search titles elsewhere. Both go through the
     * passcode gate.
     */
    override fun onLeftClick() {
        when(collectionKind) {
            ListState.CollectionKind.LISTS -> launchActionWithPasscodeCheck(MenuAction.LAUNCH_SEARCH_LIST)
            else -> {
                CrashReportState.registerTitleClick()
                launchActionWithPasscodeCheck(MenuAction.LAUNCH_SEARCH_TITLE)
            }
        }
    }

    /**
     * The main button collapses only when there is no data source and no sync is running;
     * onDrawerClosed collapses it in every case.
     */
    override fun onDrawerOpened(drawerView: View) {
        val itemDatabase = ItemDatabase
        if (!itemDatabase.hasDataSource() && !SyncManager.isBusy()) {
            floatingButtons?.collapseMain()
        }
    }

    /**
     * Setting modified makes the next clearSearch reload the full collection.
     */
    override fun showSelectedOnly() {
        ItemDatabase.getCollectionSettings()?.modified = true
        // the collection is loaded again, with the selected titles only
        ItemDatabase.addCollectionKind(collectionKind)
        setCollectionFilter(Preferences.CollectionFilter(collectionKind))
    }

    /**
     * With discover lists displayed, the view is rebuilt and refreshed without a database reload.
     * Otherwise this kind is queued and reloaded. Both paths drop the saved scroll position and
     * search text.
     */
    override fun reloadTitles() {
        val preferences = AppSettings.preferences
        val listTypeName = preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name
        val listType = ListVisibility.valueOf(listTypeName)
        if (listType == ListVisibility.DISCOVER_LISTS) {
            collectionView?.release()
            collectionView = createCollectionView()
            collectionView?.presenter = this
            lastSearchText = null
            collectionData = null
            collectionView?.refresh()
            collectionContainer?.removeAllViews()
            collectionContainer?.addView(collectionView as? View)
            collectionView2?.refreshMenu()
        } else {
            lastSearchText = null
            collectionData = null
            ItemDatabase.addCollectionKind(collectionKind)
            setCollectionFilter(Preferences.CollectionFilter(collectionKind))
        }
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.COLLECTION_VIEW
    }

    private var destroyed = false

    /**
     * The destroyed flag survives recreation through the saved state. While it is set,
     * onCreateView skips initViews and onResume returns at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()

        if (savedInstanceState != null) {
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
        if (!destroyed) {
            initViews(view, savedInstanceState)
        }
        return view
    }

    override fun onDrawerClosed(drawerView: View) {
        floatingButtons?.collapseMain()
    }

    /**
     * Stops the debounce timer's thread; a search task that is still scheduled will not run.
     */
    override fun onDestroy() {
        refreshTimer.cancel()
        super.onDestroy()
    }

    /**
     * Mirrors onResume: the search collapses, the scroll position is saved for the next view, and
     * the shake, drawer, database and sync listeners are all removed.
     */
    override fun onPause() {
        super.onPause()
        collectionView2?.collapseSearch()
        lastSearchText = null
        collectionData = collectionView?.getVisiblePosition()

        floatingButtons?.collapseMain()

        (getActivity() as? MainBaseActivity)?.unregisterShakeListener(this)
        (getActivity() as? MainBaseActivity)?.removeDrawerListener(this)

        ItemDatabase.removeListener(this)
        SyncManager.removeListener(this)

        if (getActivity() is MainBaseActivity) (getActivity() as? MainBaseActivity)!!.hideKeyboard()
    }

    override fun setButtonsEnabled(enabled: Boolean, source: String?) {
        floatingButtons?.showFilterHint(enabled, source)
    }

    /**
     * LocalizedStrings is initialised again when its context reference has been cleared, before
     * the menu fills its items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (LocalizedStrings.contextRef?.get() == null) {
            LocalizedStrings.initialize(requireContext())
        }
        collectionView2?.populateMenu(menu)
    }

    /**
     * Lists reload as they are. The other kinds first turn off the active filter, reset and save
     * the current filter, and select all groups, so the switched-to collection opens unfiltered.
     */
    override fun onCollectionSwitched() {
        when (collectionKind) {
            CollectionKind.LISTS -> {
                ItemDatabase.addCollectionKind(collectionKind)
                setCollectionFilter(Preferences.CollectionFilter(collectionKind))
            }
            else -> {
                AppSettings.setFilterActive(false)

                val filterManager: FilterManager = FilterManager
                if (filterManager.getCurrentFilter().type != FilterType2.NO_FILTER) {
                    filterManager.resetCurrentFilter()
                    filterManager.saveFilters()
                }

                AppSettings
                    .setSelectedGroups(collectionKind, arrayListOf(MovieGroup.DUMMY_ALL))

                collectionView2?.refreshMenu()
                collectionView2?.bindCollectionKind(collectionKind)

                ItemDatabase.addCollectionKind(collectionKind)
                setCollectionFilter(Preferences.CollectionFilter(collectionKind))
            }
        }
    }

    /**
     * Back handling: an open search panel collapses first; otherwise a non-empty selection is
     * cleared. Each of these counts as handled. It returns false only when there is nothing to
     * undo.
     */
    override fun isSelected(): Boolean {
        if (searchContainer?.visibility == View.VISIBLE) {
            collectionView2?.collapseSearch()
            return true
        } else if (ItemDatabase.getCollectionSettings()
                ?.getSelectedCount() ?: 0 > 0
        ) {
            clearSearch()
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
        getActivity()?.runOnUiThread { onViewProgress(val1, val2) }
    }

    /**
     * Only the camera request code is handled here, and an empty result array counts as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (getActivity() as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.BARCODE_SCANNER)
            } else {
                // permission denied
                (getActivity() as? MainBaseActivity)?.showOkDialog(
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
        (getActivity() as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.COLLECTION_SEARCH_SETTINGS,
            null
        )
    }

    /**
     * Hides the search panel and releases the results adapter, then restores the title for the
     * current selection.
     */
    override fun closeSearch() {
        searchContainer?.visibility = View.GONE
        (recyclerView?.adapter as? CollectionAdapter)?.release()
        refreshSelection(null)
    }

    override fun editGroups() {
        onNewList()
    }

    /**
     * Shows the loading bar and hides both the results list and the empty placeholder until
     * onSearchComplete decides which to show.
     */
    override fun onSearchStarted() {
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
        recyclerView?.visibility = View.GONE
        emptyLayout?.visibility = View.GONE
    }

    override fun onPersonalDataStarted(params: SyncManager.PersonalDataRequest) {
        getActivity()?.runOnUiThread { onItemsChanged(params) }
    }

    override fun openBarcodeScanner() {
        launchActionWithPasscodeCheck(MenuAction.LAUNCH_BARCODE_SCANNER)
    }

    override fun onProfileResult(result: SyncManager.ServerCallResult, params: SyncManager.ServerCallParams) {
        getActivity()?.runOnUiThread { relayResultAndParams(this, result, params) }
    }

    override fun onProfileStarted(params: SyncManager.ServerCallParams) {
        getActivity()?.runOnUiThread { showSubscribeDialog(this, params) }
    }

    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        if (isUnavailable()) return

        getActivity()?.runOnUiThread { onParamsChanged(params) }
    }

    override fun onItemListRequested(params: SyncManager.ItemIdListRequest) {
        getActivity()?.runOnUiThread { forwardParams(this, params) }
    }

    override fun onFailure(error: String?) {
        getActivity()?.runOnUiThread { handleReloadResult(this, error) }
    }

    override fun onStageProgress(kind: SyncManager.CollectionStage, val1: Float, val2: Int) {
        getActivity()?.runOnUiThread { relayStageUpdate(this, kind, val1, val2) }
    }

    override fun onExtraResult(latest: SyncManager.ExtraResult, pending: SyncManager.ExtraRequest) {
        getActivity()?.runOnUiThread { relayResultUpdate(this, latest, pending) }
    }

    /**
     * In the regular collection, only items already in the database can be selected; a search row
     * for any other item shows a toast instead. In other kinds any item toggles.
     */
    override fun onItemLongClicked(item: MediaItem) {
        if (getActivity() == null) return

        when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> {
                if (!ItemDatabase.hasItemWithId(item.idOnServer)) {
                    if (getActivity() is MainBaseActivity) {
                        (getActivity() as? MainBaseActivity)?.showToast(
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

    /**
     * Flips the item's selected state in the collection settings. The collection view is refreshed
     * only while selection mode is on, but the title and the item's row are updated every time.
     * Needs collection settings to exist.
     */
    override fun toggleItemSelection(item: MediaItem) {
        if (getActivity() == null) return

        val database = ItemDatabase
        val selected = database.getCollectionSettings()!!.isSelectedOnServer(item.idOnServer)
        database.getCollectionSettings()!!.updateSelection(item, !selected)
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
        // This leaves selection mode; the whole collection is loaded again, and the title drops
        // the count of the titles that were selected.
        ItemDatabase.getCollectionSettings()?.setSelectionMode(false)
        clearSearch()

        collectionView?.refresh()
    }

    /**
     * An item found in the database opens its details backed by the chosen data source, with an
     * initial cursor position so the details screen can swipe through the collection. Any other
     * item opens alone from the server as a title list, with the app's country and language.
     */
    override fun openItemDetails(item: MediaItem) {
        if (getActivity() == null) return

        collectionView2?.collapseSearch()

        val database = ItemDatabase

        // Only the first part of the status decides between database-backed and server-backed
        // details.
        if (database.getItemStatus(item.idOnServer).first == true) {
            val preferences = AppSettings.getPreferences()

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
            // The item's localId is passed as the initial cursor position; a search row has none
            // (-1), and its row in the collection is looked up.
            val cursorPosition = if (item.localId >= 0) item.localId else when (collectionKind) {
                CollectionKind.REGULAR_COLLECTION -> database.getCollectionSettings()?.loadRegularCollection()
                CollectionKind.MOVIE_COLLECTIONS -> database.getCollectionSettings()?.loadMovieCollections()
                CollectionKind.LISTS -> null
            }?.positionOf(item.idOnServer) ?: -1
            arguments.putInt(
                ArgumentKey.InitialItemCursorPosition.name, cursorPosition
            )
            arguments.putSerializable(
                ArgumentKey.InitialItemCollectionType.name,
                database.getItemType(item.idOnServer).first
            )
            arguments.putSerializable(
                ArgumentKey.ItemsDataSource.name,
                if (collectionKind == CollectionKind.LISTS && displayedTitles == ListVisibility.DISCOVER_LISTS) {
                    if (database.getItemStatus(item.idOnServer).first == true) ConnectionType.DB else ConnectionType.SERVER
                } else ConnectionType.DB
            )
            arguments.putSerializable(
                ArgumentKey.ItemIdListSource.name,
                // a found title that the shown collection leaves out opens alone
                if (cursorPosition < 0 && collectionKind != CollectionKind.LISTS) ItemIdsSource.SingleItemFromArguments
                else when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> ItemIdsSource.RegularCollectionData
                    CollectionKind.MOVIE_COLLECTIONS -> ItemIdsSource.MovieCollectionsData
                    CollectionKind.LISTS -> ItemIdsSource.ListsData
                }
            )
            arguments.putBoolean("AllowShaking", true)
            arguments.putSerializable(ArgumentKey.CollectionKind.name, collectionKind)

            (getActivity() as? MainBaseActivity)?.openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                arguments
            )
        } else {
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

            (getActivity() as MainBaseActivity).openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                arguments
            )
        }
    }

    /**
     * Opens a collection item by server id from the database, with the item list taken from this
     * kind's data.
     */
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

        (getActivity() as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
            arguments
        )
    }

    override fun openUserProfile(userId: String?) {
        val arguments = Bundle()
        arguments.putString(UserProfileFragment.UserArgument.USER_ID.name, userId)

        (getActivity() as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.USER_PROFILE,
            arguments
        )
    }

    override fun openDiscoverCollections() {
        (getActivity() as? MainBaseActivity)?.openFragment(
            NavigationHelper.Screen.DISCOVER_MOVIE_COLLECTIONS
        )
    }

    /**
     * Runs the menu's current query at once, with no debounce; an empty query is used when the
     * menu has not been created yet.
     */
    override fun launchSearch() {
        startSearch(collectionView2?.getSearchQuery() ?: "")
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
        getActivity()?.runOnUiThread { relayStageProgress(this, stage, count, pos) }
    }

    private var stateFlag = false
    private var flagR: Boolean = false

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------------------------

    override fun onResume() {
        // The order here matters. Listeners are registered first, and pending results from other
        // screens are consumed next; some of them start syncs or set goToCollectionView, which is
        // read near the end. Then the kind reloads if it is queued, or otherwise the current view
        // is refreshed with the saved position and search text.
        super.onResume()
        if (destroyed) return

        SyncManager.addListener(this)
        val db = ItemDatabase
        db.addListener(this)
        (activity as? MainBaseActivity)?.addDrawerListener(this)

        if (AppSettings.isShakeEnabled()) {
            (activity as? MainBaseActivity)?.registerShakeListener(this)
        }

        // The saved filter and sort become the active ones again on every resume.
        AppSettings.setActiveFilter(AppSettings.getSavedFilter())
        AppSettings.setActiveSort(AppSettings.getSavedSort())

        awaitingPasscode = db.hasNoItems()

        handleItemDetailsResult()
        handleFilterResult()
        handleGroupsResult()
        applyPersonalDataResult()
        applyParentalControlResult()
        applyLoanResult()
        applyWatchedEventsResult()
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
        if (db.collectionKinds.contains(collectionKind)) {
            val filter = Preferences.CollectionFilter(collectionKind)
            // Default settings are requested only when no settings exist yet.
            filter.setDefaultSettings(db.collectionSettings == null)
            setCollectionFilter(filter)
        } else {
            collectionView?.scrollPosition = collectionData
            collectionView?.searchText = lastSearchText
            lastSearchText = null
            collectionView?.refresh()
        }

        refreshNavigationState()

        // A query left in the search field runs again at once, so the results match the reloaded
        // data.
        if (!TextUtils.isEmpty(collectionView2?.getSearchQuery())) {
            startSearch(collectionView2?.getSearchQuery()!!)
        }

        // Cleared before openItemDetails so the item opens only once.
        if (applicationJustLaunched) {
            applicationJustLaunched = false
            openItemDetails()
        }
        // After the subscription screen asks to return here, the free version sets up billing, and
        // its result, whatever the status, triggers the same path as a clean reload.
        if (goToCollectionView) {
            goToCollectionView = false
            if (SubscriptionManager.isFreeVersion()) {
                SubscriptionManager.initBilling(requireContext(), object : SubscriptionManager.StatusListener {
                    override fun onResult(updateStatus: SubscriptionManager.StatusCode, errorMessage: String?) {
                        handleReloadResult(this@CollectionFragment, null)
                    }
                })
            }
        }
    }

    override fun getCollectionKind(): CollectionKind = collectionKind

    /** Shake to random: opens the details of a random title of the shown collection. */
    override fun onShakeDetected() {
        // Example: with 10 rows, nextInt(10) picks 0 to 9, and the item at that row opens. An
        // empty or missing collection does nothing.
        val collection = ItemDatabase.getCollectionSettings() ?: return
        val holder = when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> collection.loadRegularCollection()
            CollectionKind.MOVIE_COLLECTIONS -> collection.loadMovieCollections()
            CollectionKind.LISTS -> collection.loadLists()
        } ?: return
        if (holder.getCount() == 0) return
        holder.getItem(java.util.Random().nextInt(holder.getCount()))?.let { openItemDetails(it) }
    }

    /**
     * Lets the owner mark the fragment destroyed; the flag is saved with the state and read back
     * in onCreate.
     */
    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    /**
     * The destroyed flag, the menu's state and the collection view's state are written before the
     * superclass saves its own.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("destroyed", destroyed)
        collectionView2?.saveState(outState)
        collectionView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerStateChanged(newState: Int) {}

    override fun showFavorites() = openSettings()

    override fun showGroups() = onNewList()

    /**
     * Opens the search panel. In the regular collection the hint and the banner say whether the
     * whole collection or only the filtered part is searched; for lists and movie collections the
     * banner is hidden.
     */
    override fun onSearchClick() {
        (activity as? MainBaseActivity)?.hideToolbarIcon()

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

    /**
     * Every change is debounced by one second through scheduleSearch; launchSearch runs without
     * the wait.
     */
    override fun onQueryChanged(searchQuery: String) {
        scheduleSearch(searchQuery)
    }

    override fun onProgress(position: Int, total: Int) {
        activity?.runOnUiThread { onScrollChanged(position, total) }
    }

    /**
     * A null error code is passed on as an empty message.
     */
    override fun onErrorMessage(errorCode: String?, category: Int, statusCode: Int) {
        activity?.runOnUiThread { onProgressUpdate(errorCode ?: "", category, statusCode) }
    }

    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) {
        activity?.runOnUiThread { onStageParamsApplied(params) }
    }

    override fun onRefresh() {
        activity?.runOnUiThread { reloadIfVisible(this) }
    }

    override fun onExtraRequested(params: SyncManager.ExtraRequest) {
        activity?.runOnUiThread { relayParamsChange(this, params) }
    }

    override fun onPersonalDataRequested(params: SyncManager.DownloadRequest) {
        activity?.runOnUiThread { onSortChanged(params) }
    }

    override fun onItemClicked(item: MediaItem) {
        openItemDetails(item)
    }

    override fun showSettings() = onOpenViewSettings()

    /**
     * Select-all walks the cursors of this kind, not a search result.
     */
    override fun selectAll() = loadCollectionItems()

    override fun markWatched() = launchActionWithPasscodeCheck(MenuAction.CHANGE_WATCHED)

    override fun returnLoanedItems() = launchActionWithPasscodeCheck(MenuAction.CHANGE_LENT_RETURN)

    override fun loanItems() = launchActionWithPasscodeCheck(MenuAction.CHANGE_LOAN_TO)

    fun setFlagR(flag: Boolean) {
        flagR = flag
    }

    /**
     * Stores the text read by getSelectedItemIds in split-screen mode; it does not start a search.
     */
    fun setSearchText(text: String?) { this.searchQuery = text }
}
