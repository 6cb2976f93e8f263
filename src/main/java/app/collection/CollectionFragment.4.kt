package app.collection

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.covers.CreateListFragment
import app.database.ItemDatabase
import app.database.ListState.CollectionKind
import details.PersonalDataEditorFragment
import app.movies.MediaItem
import app.profile.UserProfileFragment
import app.search3.SearchTask
import app.subscription.SubscriptionManager
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.collection.CollectionAdapter
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import download.DownloadManager
import settings.AppSettings
import dk.alvelor.mymoviesforandroidcore.ui.activities.CreatePDFReportActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R

// Collection screen: menu actions, the confirmation dialogs for deleting and subscribing,
// the PDF report launch, and the relays that pass sync callbacks on to the collection view.
class CollectionFragment : ScreenFragment(), ItemDatabase.ChangeListener, SyncManager.SyncListener, ChoiceDialogFragment.ChoiceListener, DrawerLayout.DrawerListener, FloatingButtonsGroupView.Listener, CollectionPresenter, CollectionAdapter.CollectionItemListener, CollectionMenu.CollectionMenuListener, Selectable, SearchTask.SearchListener {
    private var reloadPending: Boolean = false
    private var searchQuery: String? = null
    private var collectionView: CollectionView? = null
    private var emptyMessageView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var emptyLayout: RelativeLayout? = null
    private var applicationJustLaunched: Boolean = false
    private var isSelectionMode: Boolean = false
    private var itemToShowImmediately: MediaItem? = null
    private var collectionKind: CollectionKind = CollectionKind.REGULAR_COLLECTION

    private fun relayParamsChange(fragment: CollectionFragment, params: SyncManager.ExtraRequest) {
        // Every relay drops the callback when the fragment is unavailable, so no view or
        // navigation work runs then.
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
        // The filter is reset to this fragment's collection kind before the view handles the
        // result.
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
        // Progress relays only pass the values on and leave the navigation state alone.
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
        // Same order as the extra-result relay: the filter is reset to this fragment's kind before
        // the view sees the result.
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

    private fun createListFromMovies(
        movies: ArrayList<String>,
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

    private fun showSubscribeDialog(fragment: CollectionFragment, params: SyncManager.ServerCallParams) {
        if (fragment.isUnavailable) return
        try {
            // The retry count and 50 are passed to the format string in that order. The dialog
            // cannot be dismissed without choosing a button.
            AlertDialog.Builder(fragment.context).setTitle(R.string.subscribe_for_unlimited_items_now)
                .setMessage(
                    String.format(
                        fragment.getString(R.string.limit_sync_prompt_subscription),
                        params.getRetryCount(),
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

    private fun openPdfReport() {
        // Temporary accounts get a yes/no prompt instead of the report. Yes opens the user profile
        // set to go straight to user creation.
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
            var selectedItemIdsEncoded = StringBuilder()
            val selectedItemIds = getSelectedItemIds()
            // Selected ids are joined with ';', for example ids 12 and 40 give "12;40;" before the
            // trim below.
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
                            .getIdOnServer()
                    ).append(";")
                }
            }
            // Drops the trailing separator, so ids a and b give "a;b" rather than "a;b;". An empty
            // builder is left empty.
            if (selectedItemIdsEncoded.isNotEmpty()) selectedItemIdsEncoded.deleteCharAt(selectedItemIdsEncoded.length - 1)
            val encodedString = selectedItemIdsEncoded.toString()
            // The sort field and direction both follow the current collection kind. A new
            // CollectionKind needs a branch in both whens.
            val sortOption =
                when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> AppSettings.AppSession.getRegularCollectionSortBy()
                    CollectionKind.SERIES -> AppSettings.AppSession.getSeriesSortBy()
                    CollectionKind.BOOKS -> AppSettings.AppSession.getBooksSortBy()
                }
            val sortOrder =
                when (collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> AppSettings.AppSession.getRegularCollectionSortDirection()
                    CollectionKind.SERIES -> AppSettings.AppSession.getSeriesSortDirection()
                    CollectionKind.BOOKS -> AppSettings.AppSession.getBooksSortDirection()
                }
            val intent = Intent(activity, CreatePDFReportActivity::class.java)
            // The ids travel as one ';'-joined string, and the sort values as their toString
            // forms.
            intent.putExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS", encodedString)
            intent.putExtra("INTENT_EXTRA_KEY_SORT_BY", sortOption.toString())
            intent.putExtra("INTENT_EXTRA_KEY_SORT_DIRECTION", sortOrder.toString())
            requireActivity().startActivity(intent)
        }
    }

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
                        request.getItemIds().addAll(itemIds)
                        request.setReloadCovers(true)
                        SyncManager.startDownloadTask(request)
                        // The search and selection are cleared only after the request has been
                        // started.
                        clearSearch()
                    }.setNegativeButton(getString(R.string.no)) { dialog, which ->
                        val request = SyncManager.DownloadRequest()
                        request.getItemIds().addAll(itemIds)
                        request.setReloadCovers(false)
                        SyncManager.startDownloadTask(request)
                        clearSearch()
                    }.create().show()
            } else {
                val request = SyncManager.DownloadRequest()
                request.getItemIds().addAll(itemIds)
                request.setReloadCovers(false)
                SyncManager.startDownloadTask(request)
                clearSearch()
            }
        }.setNegativeButton(getString(R.string.no), null).create().show()
    }

    private fun performMenuAction(action: MenuAction) {
        when (action) {
            MenuAction.LAUNCH_SEARCH_TITLE -> {
                // Each launch from the menu clears this session flag before navigating.
                AppSettings.AppSession.setOpenedFromCollection(false)
                (activity as? MainBaseActivity)?.openFragment(Screen.SEARCH_ITEM)
            }
            MenuAction.LAUNCH_BARCODE_SCANNER -> {
                AppSettings.AppSession.setOpenedFromCollection(false)
                // The scanner needs the camera; ask for it first when it is not granted yet
                if (ContextCompat.checkSelfPermission(requireActivity(), "android.permission.CAMERA") != 0) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(arrayOf("android.permission.CAMERA"), cameraRequestCode)
                    }
                } else {
                    (activity as? MainBaseActivity)?.openFragment(Screen.BARCODE_SCANNER)
                }
            }
            MenuAction.LAUNCH_PERSONAL_DATA_EDITOR -> {
                val arguments = Bundle()
                // These keys are plain strings, not enum names as in the other bundles built here.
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
            MenuAction.CHANGE_WATCHED -> openCalroLiaEditor()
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

    private fun clearSearch() {
        val collectionSettings = ItemDatabase.getCollectionSettings()
        // The modified flag is reset before the refresh, and the view refreshes only when the
        // settings were modified. The selection is cleared in every case.
        if (collectionSettings!!.isModified()) {
            ItemDatabase.getCollectionSettings()!!.setModified(false)
            collectionView?.refresh()
        }
        ItemDatabase.getCollectionSettings()?.clearSelection()
        refreshNavigationState()
    }

    private fun getSelectedItemIds(): ArrayList<String> {
        val itemIds = ArrayList<String>()
        // In tablet split-screen mode the result holds at most one id, the search query, and only
        // when it is non-empty. Otherwise it copies the selection from the collection settings.
        if (AppSettings.AppSession.getListViewMode(collectionKind) == AppSettings.ListViewMode.TABLET_SPLIT_SCREEN) {
            if (!TextUtils.isEmpty(searchQuery)) {
                itemIds.add(searchQuery!!)
            }
        } else {
            // With no collection settings the result is an empty list.
            val collectionSettings = ItemDatabase.getCollectionSettings() ?: return itemIds
            val durableIds = collectionSettings.getSelectedIds() ?: ArrayList<String>()
            itemIds.addAll(durableIds)
        }
        return itemIds
    }

    private fun readArguments() {
        // Missing arguments fall back to false and to the regular collection.
        applicationJustLaunched =
            arguments?.getBoolean(LaunchReason.ApplicationJustLaunched.name) ?: false
        collectionKind = arguments?.getSerializable(LaunchReason.CollectionKind.name) as? CollectionKind
            ?: CollectionKind.REGULAR_COLLECTION
        isSelectionMode =
            arguments?.getBoolean(LaunchReason.ShowItemDetailsImmediately.name) ?: false
        // Removing the flag makes a later call read false, so the item named in the arguments
        // opens only once, not again each time the arguments are read.
        arguments?.remove(LaunchReason.ShowItemDetailsImmediately.name)
        if (isSelectionMode) {
            // Callers that set ShowItemDetailsImmediately must also put a MediaItem under
            // ItemToShowImmediately, since the cast throws if it is absent.
            itemToShowImmediately =
                arguments?.getSerializable(LaunchReason.ItemToShowImmediately.name) as MediaItem
        }
    }

    /**
     * The entry names are used as Bundle keys for this fragment's arguments.
     */
    enum class LaunchReason {
        ApplicationJustLaunched,
        CollectionKind,
        ShowItemDetailsImmediately,
        ItemToShowImmediately
    }

    /**
     * Every entry is handled in performMenuAction. A new entry needs a branch there, since the
     * when is exhaustive.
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

    private val cameraRequestCode: Int
}
