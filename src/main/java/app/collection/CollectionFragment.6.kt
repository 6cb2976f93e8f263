package app.collection

import android.app.AlertDialog
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.database.ListState
import details.CollectionNumberInfo
import app.events.Preferences
import app.filter.FilterManager
import app.filter.FilterType2
import app.crashreport.CrashReportState
import app.loan.LoanInfoEditorFragment
import app.movies.ItemField
import app.movies.ListVisibility
import app.movies.MediaItem
import app.movies.PersonalData
import app.passcode.PasscodeFragment
import app.rateus.RateUsManager
import app.search3.SearchTask
import app.subscription.ui.SubscriptionFragment
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.collection.CollectionAdapter
import app.util.AppUtils
import app.calrolia.CalroLiaEditorFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.collection.search.CollectionSearchListLayoutManager
import app.movies.CreditEntry
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import settings.AppSettings
import settings.SettingKey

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

    enum class LaunchReason {
        ApplicationJustLaunched,
        CollectionKind,
        ShowItemDetailsImmediately,
        ItemToShowImmediately
    }

    /**
     * Constant names travel as strings through the passcode screen's Tag argument and are read
     * back with valueOf, so renaming a constant breaks any result still pending under the old
     * name.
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

    private var loadStarted = false
    private var searchQuery: String? = null
    private var collectionContainer: RelativeLayout? = null
    private var floatingButtons: FloatingButtonsGroupView? = null
    private var collectionView: CollectionView? = null
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var emptyLayout: RelativeLayout? = null
    private var lastSearchText: String? = null
    private var collectionData: Pair<*, *>? = null
    private var collectionView2: CollectionMenu? = null
    private var goToCollectionView = false
    private lateinit var collectionKind: ListState.CollectionKind
    private var awaitingPasscode = false


    private fun applyLoanResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.LOAN_INFO_EDITOR)) {
            // Each handler checks that the pending screen is its own before taking the bundle, so
            // only the matching handler reads a given result.
            val loanArguments = mainActivity.takePendingBundle()
            if (loanArguments != null && !loanArguments.getBoolean(LoanInfoEditorFragment.LoanExtra.Cancelled.name, false)) {
                try {
                    val calendar = GregorianCalendar()
                    // Default due date is two weeks ahead, e.g. a loan saved on the 1st without a
                    // due value falls due on the 15th.
                    calendar.add(Calendar.DAY_OF_MONTH, 2 * 7)
                    val dueDefault = calendar.timeInMillis
                    val newLentTo = loanArguments.getString(LoanInfoEditorFragment.LoanExtra.LentTo.name, "<person>")
                    // The computed default is used only when the editor returned no LentDue; a
                    // returned value always wins.
                    val newLentDue = loanArguments.getLong(LoanInfoEditorFragment.LoanExtra.LentDue.name, dueDefault)
                    val loanData = PersonalData()
                    loanData.getLoanInfo().setLoanTo(newLentTo)
                    loanData.getLoanInfo().setLoanDue(newLentDue)
                    val changedLoanFields = ArrayList<ItemField>()
                    changedLoanFields.add(ItemField.LENT_TO)
                    changedLoanFields.add(ItemField.LENT_DUE)
                    val params = SyncManager.PersonalDataRequest(getSelectedItemIds(), loanData, changedLoanFields)
                    SyncManager.startPersonalDataSync(params)
                    // Search is cleared only after the sync has been started; an exception above
                    // skips it and leaves the search in place.
                    clearSearch()
                } catch (ex: Exception) {
                    val errorActivity = this.activity as? MainBaseActivity
                    errorActivity?.showErrorMessage(ex.message)
                }
            }
        }
    }

    private fun applyParentalControlResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE)) {
            val arguments = mainActivity.takePendingBundle()
            if (arguments != null && arguments.getBoolean(PasscodeFragment.ResultKey.Success.name, false)) {
                // The flag is set as soon as the passcode succeeds, before the tag is parsed, so
                // it stays set even if the action cannot be replayed.
                AppSettings.setParentalControlPassed(true)
                try {
                    val actionId = arguments.getString(PasscodeFragment.Argument.Tag.name, "")!!
                    // A tag that names no MenuAction makes valueOf throw; the catch below turns
                    // that into an error message instead of a crash.
                    val action = MenuAction.valueOf(actionId)
                    trackAction(action)
                } catch (ex: Exception) {
                    val errorActivity = this.activity as? MainBaseActivity
                    errorActivity?.showErrorMessage(ex.message)
                }
            }
        }
    }

    private fun applyPersonalDataResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.PERSONAL_DATA_EDITOR)) {
            val arguments = mainActivity.takePendingBundle()
            if (arguments != null) {
                try {
                    // Nothing is synced when the editor returned no ChangedFieldsString; the
                    // bundle is still taken.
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

    private fun consumeSettingsResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.SETTINGS)) {
            // The settings result carries nothing this fragment uses, so it is taken and ignored.
            mainActivity.takePendingBundle()
        }
    }

    private fun showCantResetInvisibleDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_invisible_items_from_group))
        builder.setCancelable(true).setPositiveButton(R.string.ok, null).create().show()
    }

    private fun applySubscriptionResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.SUBSCRIPTIONS)) {
            val subscriptionArguments = mainActivity.takePendingBundle()
            if (subscriptionArguments != null && subscriptionArguments.getBoolean(SubscriptionFragment.ResultKey.GoToCollectionView.name, false)) {
                // This only records the request; the switch to the collection view happens
                // wherever the flag is read.
                goToCollectionView = true
            }
        }
    }

    private fun confirmResetCollectionNumbers() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(requireActivity().getString(R.string.dialog_sure_reset_collection_number))
                .setPositiveButton(requireActivity().getString(R.string.yes)) { dialogInterface, i ->
                    if (FilterManager.currentFilter.getFilterType() != FilterType2.NO_FILTER) {
                        showCantResetFilteredDialog()
                    } else if (hasCollectionItemsHidden()) {
                        showCantResetInvisibleDialog()
                    } else {
                        val selectedItemIds = ArrayList<String>()
                        val collectionCursor = ItemDatabase.getCollectionSettings()!!.loadRegularCollection()!!.mainCursor!!
                        val count = collectionCursor.count

                        // Ids are gathered by position from 0 to count - 1, so the collection must
                        // not change between reading count and the loop.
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

    private fun applyCalroLiaResult() {
        val activity = activity
        val mainActivity: MainBaseActivity? = (if (activity is MainBaseActivity) activity else null)

        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.WATCHED_EVENTS_EDITOR)) {
            val watchedArguments = mainActivity.takePendingBundle()
            if (watchedArguments != null && !watchedArguments.getBoolean(CalroLiaEditorFragment.ResultKey.Cancelled.name, false)) {
                try {
                    // A missing or differently typed extra makes this cast throw, which the catch
                    // reports as an error.
                    val newCalroLia = watchedArguments.getSerializable(CalroLiaEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<CreditEntry>
                    val newPersonalData = PersonalData()
                    newPersonalData.getItems().addAll(newCalroLia)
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

    private fun postToUi(callback: AppUtils.Callback) {
        val collectionActivity = activity
        // The callback always runs on the main thread; it is skipped when the fragment has no
        // activity.
        collectionActivity?.runOnUiThread { onSubscriptionCheck(this, callback) }
    }

    override fun showOverflowMenu() {
        collectionView2?.updateForCollection(collectionKind)
    }

    override fun startBackgroundLoad() {
        // loadStarted, availability and loaded collection settings must all hold before a load
        // begins.
        if (!loadStarted && !isUnavailable() && ItemDatabase.getCollectionSettings() != null) {
            // The task holds the presenter through a WeakReference, so the running task alone does
            // not keep this fragment reachable.
            val watchedReference = WeakReference<CollectionPresenter>(this)
            val loadTask = CollectionLoadTask(watchedReference)
            // THREAD_POOL_EXECUTOR lets the load run in parallel instead of queuing behind other
            // AsyncTasks on the serial default executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onSearchComplete(query: String?, searchResult: ArrayList<MediaItem>, isCanceled: Boolean) {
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
                // A cancelled search leaves both the list and the empty layout hidden, so no
                // "nothing found" state is shown.
                if (!isCanceled) {
                    emptyLayout?.visibility = View.VISIBLE
                }
            } else {
                val hideKeyboardActivity = activity as? MainBaseActivity
                hideKeyboardActivity?.hideKeyboard()

                // The search layout manager replaces whatever manager the list had, so each
                // successful search rebuilds the list from scratch.
                recyclerView?.layoutManager = CollectionSearchListLayoutManager(requireContext(), RecyclerView.VERTICAL)
                val adapter = CollectionAdapter(searchResult, collectionKind, WeakReference<CollectionAdapter.CollectionItemListener>(this))

                adapter.loadThumbnailSizes(requireContext())
                recyclerView?.adapter = adapter
                recyclerView?.visibility = View.VISIBLE
                emptyLayout?.visibility = View.GONE
            }
        }
    }

    override fun canShowFloatingButtons(): Boolean {
        val appSession = AppSettings

        // Floating buttons need both sync enabled and a logged-in user before the kind-specific
        // checks apply.
        if (!appSession.isSyncEnabled()) {
            return false
        }
        if (!appSession.isUserLoggedIn()) {
            return false
        }
        // Collection types are okay as long as collection is empty
        if (collectionKind !== ListState.CollectionKind.LISTS) {
            // For non-list kinds a collection that is not loaded counts as empty, so the buttons
            // are allowed.
            val collection = ItemDatabase.getCollectionSettings()?.loadRegularCollection()
            if (collection != null && !collection.isEmpty()) {
                return false
            }
        } else {
            // For lists the buttons are offered only while awaitingPasscode is true.
            if (!awaitingPasscode) {
                return false
            }
        }
        return true
    }

    override fun getTabTitleRes(): Int {
        // This when covers every CollectionKind without else, so adding a kind forces a title here
        // at compile time.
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

    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        // Results arriving after the fragment became unavailable are dropped; the others are
        // handled on the main thread.
        if (isUnavailable()) return

        val changeActivity = activity
        // With no attached activity the result is silently lost, because runOnUiThread is never
        // reached.
        changeActivity?.runOnUiThread { onCollectionChangeResult(this, result, params) }
    }

    override fun onProfileUpdate(params: SyncManager.ServerCallParams) {
        val paramsActivity = activity
        paramsActivity?.runOnUiThread { relayParamsUpdate(this, params) }
    }

    override fun showFilters() {
        onCollectionLoaded()
    }

    override fun onPrepareOptions() {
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

    override fun onMessage2(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {
        val downloadActivity = activity
        downloadActivity?.runOnUiThread { onRefreshResult(this, result, params) }
    }

    override fun changeView() {
        onListsDataLoaded()
    }

    override fun onAddClicked() {
        when(collectionKind) {
            // Lists get list actions; every other kind records the click and goes through the same
            // passcode check.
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
        personalActivity?.runOnUiThread { onItemsUpdated(this, params, result) }
    }

    override fun onProfileStage(stage: SyncManager.ProfileStage, current: Int, total: Int) {
        if (isUnavailable()) return

        val stageActivity = activity
        stageActivity?.runOnUiThread { onStageProgress(this, stage, current, total) }
    }

    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
        val errorActivity = activity
        errorActivity?.runOnUiThread { onCollectionResult(this, result, params) }
    }

    override fun onSearchClicked() {
        when(collectionKind) {
            ListState.CollectionKind.LISTS -> launchActionWithPasscodeCheck(MenuAction.LAUNCH_SEARCH_LIST)
            else -> {
                CrashReportState.registerTitleClick()
                launchActionWithPasscodeCheck(MenuAction.LAUNCH_SEARCH_TITLE)
            }
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        val itemDatabase = ItemDatabase
        // The buttons collapse on drawer open only when there is no data source and no sync is
        // running.
        if (!itemDatabase.hasDataSource() && !SyncManager.isBusy()) {
            floatingButtons?.collapse()
        }
    }

    override fun showSelectedOnly() {
        ItemDatabase.getCollectionSettings()?.setModified(true)
        collectionView?.refresh()
    }

    override fun reloadTitles() {
        val preferences = AppSettings.preferences
        // A missing preference or missing preferences object both fall back to DISCOVER_LISTS; an
        // unknown stored name makes valueOf throw.
        val listTypeName = preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name
        val listType = ListVisibility.valueOf(listTypeName)
        if (listType == ListVisibility.DISCOVER_LISTS) {
            // The old view is released before a new one is created, and the container is emptied
            // so only the new view stays attached.
            collectionView?.release()
            collectionView = createCollectionView()
            collectionView?.attachPresenter(this)
            // Cached search text and data are cleared in both branches so the next refresh cannot
            // reuse results from the previous view.
            lastSearchText = null
            collectionData = null
            collectionView?.refresh()
            collectionContainer?.removeAllViews()
            collectionContainer?.addView(collectionView as? View)
            collectionView2?.refreshMenu()
        } else {
            lastSearchText = null
            collectionData = null
            // Outside DISCOVER_LISTS the view is kept and only the kind is re-registered and a
            // kind-changed filter event sent.
            ItemDatabase.addCollectionKind(collectionKind)
            setCollectionFilter(Preferences.CollectionKindChanged(collectionKind))
        }
    }

    override fun getDrawerItemType(): NavigationHelper.Screen {
        return NavigationHelper.Screen.COLLECTION_VIEW
    }
}
