/*
 * Shows the collection filters and the parental-control rating toggles, and switches between a
 * normal list and an editing list. Edit and create actions do not run at once: postAction starts a
 * collection sync tagged with the action name, and onSyncFinished runs the action only when that
 * sync ends with no message, not complete and not cancelled. Results from the filter editor and
 * the passcode screen come back through the host activity's pending bundle, which onResume
 * consumes. Changes to the current filter, the rating filters or the filter set replace
 * resultBundle with an empty Bundle, which getResultBundle hands to the host. mode is saved across
 * recreation and decides both which rows buildItems produces and which menu button appears.
 */
package app.filters

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.api.SyncManager
import app.filter.CollectionFilter
import app.filter.FilterManager
import app.filters.FilterListAdapter.FilterListItem
import app.filters.ui.EditCollectionFilterFragment
import app.passcode.PasscodeFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import java.lang.ref.WeakReference

class CollectionFilterListFragment : ScreenFragment(), Selectable, SyncManager.SyncListener, FilterListAdapter.FilterListListener {
    /**
     * Null until onCreateView runs setupList, so the safe calls on it do nothing before the view
     * exists.
     */
    private var listView: ListView? = null
    /**
     * Replaced with a new adapter on every mode switch; the handlers that use adapter!! assume
     * setupList has already run.
     */
    private var adapter: FilterListAdapter? = null

    override fun getTitleResId(): Int = R.string.filters
    override fun getScreen() = NavigationHelper.Screen.COLLECTION_FILTER_LIST

    /**
     * Captured in onPrepareOptionsMenu; until then updateMenu returns without doing anything.
     */
    private var menu: Menu? = null
    /**
     * Stays null until the first change; after that it is always an empty Bundle, so only its
     * presence carries meaning.
     */
    private var resultBundle: Bundle? = null
    /**
     * The passcode screen receives one of these two tags and returns it, and handlePasscodeResult
     * compares against them to decide which rating filter to turn off.
     */
    private val passcodeTagFilters = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DEACTIVATING_MOVIES_RATING_FILTER"
    private val passcodeTagTvSeries = "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DEACTIVATING_TV_SERIES_RATING_FILTER"

    enum class Mode { NORMAL, EDITING }

    private var items = ArrayList<FilterListItem>()
    private var mode = Mode.NORMAL

    // --- Sync lifecycle ---

    override fun onResume() {
        super.onResume()

        // The listener is registered only while resumed and is removed in onPause, so sync
        // callbacks reach this fragment only between those two calls.
        SyncManager.addListener(this)

        // Both calls below use takePendingBundle, but each one first checks hasPendingFragment for
        // a different screen, so they do not consume each other's result.
        resumePendingFilterDialog()
        handlePasscodeResult()
    }

    override fun onPause() {
        super.onPause()
        SyncManager.removeListener(this)
    }

    // --- UI setup ---

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.collection_filter_list, container, false)
        setupList(view)
        return view
    }

    private enum class Action {
        EDIT_FILTERS, CREATE_FILTER
    }

    // The action runs once the collection sync check has finished (see onSyncFinished).
    private fun postAction(action: Action) {
        // itemId carries the Action name as a string, and onSyncFinished turns it back into an
        // Action with valueOf.
        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        request.itemId = action.name
        SyncManager.startSync(request)
    }

    private fun openCreateFilter() {
        val args = Bundle()
        args.putSerializable(EditCollectionFilterFragment.ArgumentKey.Mode.name,
            EditCollectionFilterFragment.EditMode.CREATE_FILTER)
        (activity as MainBaseActivity).openFragmentWithArgs(
            NavigationHelper.Screen.EDIT_COLLECTION_FILTER, args)
    }

    private fun handleAction(action: Action) {
        when (action) {
            Action.EDIT_FILTERS -> showEditMode()
            Action.CREATE_FILTER -> openCreateFilter()
        }
    }

    /**
     * The list is rebuilt and a new adapter created instead of notifying the old one, because
     * buildItems returns different rows for each mode.
     */
    private fun showNormalMode() {
        mode = Mode.NORMAL
        updateMenu()
        items = buildItems()
        adapter = FilterListAdapter(items, mode, WeakReference(this))
        listView?.adapter = adapter
    }

    /**
     * Returns true only when it has just left editing mode; in normal mode it changes nothing and
     * returns false.
     */
    override fun isSelected(): Boolean {
        if (mode == Mode.EDITING) {
            showNormalMode()
            return true
        }
        return false
    }

    // --- Sync callbacks ---

    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        // The check runs before posting and again inside the block, because the fragment can
        // become unavailable before the UI thread runs it.
        if (isUnavailable()) return

        activity?.runOnUiThread {
            if (isUnavailable()) return@runOnUiThread
            (activity as? MainBaseActivity)?.showToast(getString(R.string.checking_sync_state))
        }
    }

    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        if (isUnavailable()) return

        activity?.runOnUiThread {
            if (isUnavailable()) return@runOnUiThread

            // Example: a CHANGING_COLLECTION sync with itemId "CREATE_FILTER", an empty message,
            // isComplete false and cancelled false opens the create screen; the same sync with
            // isComplete true, a message or a cancel does nothing.
            if (params.type == SyncManager.SyncTrigger.CHANGING_COLLECTION
                && TextUtils.isEmpty(result.message)
                && !result.isComplete
                && !result.cancelled
                && !TextUtils.isEmpty(params.itemId)
            ) {
                try {
                    // valueOf throws for a name that is not an Action; the exception is caught
                    // here and its message is shown as an error.
                    handleAction(Action.valueOf(params.itemId!!))
                } catch (e: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(e.message)
                }
            }
        }
    }

    override fun onProfileResult(result: SyncManager.ServerCallResult, params: SyncManager.ServerCallParams) {
        if (isUnavailable()) return
        activity?.runOnUiThread {
            if (isUnavailable()) return@runOnUiThread
            (activity as? MainBaseActivity)?.showToast(getString(R.string.synchronized_))
        }
    }

    override fun onProfileUpdate(params: SyncManager.ServerCallParams) {
        if (isUnavailable()) return

        activity?.runOnUiThread {
            if (isUnavailable()) return@runOnUiThread
            (activity as? MainBaseActivity)?.showToast(getString(R.string.synchronizing))
        }
    }

    // --- Mode management ---

    private fun onEditMenuClick() {
        // While a sync is running, the user gets a dialog and no new sync is started.
        if (SyncManager.isBusy()) {
            (activity as MainBaseActivity).showOkDialog(
                getString(R.string.cant_do_this_while_synhronizing))
        } else {
            postAction(Action.EDIT_FILTERS)
        }
    }

    private fun openEditFilter(filter: CollectionFilter?) {
        val args = Bundle()
        args.putSerializable(EditCollectionFilterFragment.ArgumentKey.Mode.name,
            EditCollectionFilterFragment.EditMode.EDIT_FILTER)
        // The filter's sortKey is passed under the FilterUuid key; a null filter throws here.
        args.putString(EditCollectionFilterFragment.ArgumentKey.FilterUuid.name, filter!!.sortKey)
        (activity as MainBaseActivity).openFragmentWithArgs(
            NavigationHelper.Screen.EDIT_COLLECTION_FILTER, args)
    }

    private fun showEditMode() {
        mode = Mode.EDITING
        updateMenu()
        items = buildItems()
        adapter = FilterListAdapter(items, mode, WeakReference(this))
        listView?.adapter = adapter
    }

    // --- Result bundle / pending fragments ---

    override fun getResultBundle(): Bundle? = resultBundle

    private fun resumePendingFilterDialog() {
        // In normal mode a pending result from the filter editor is consumed, and an empty result
        // bundle is reported to the host. In editing mode a pending editor result is consumed and
        // the current filter is kept.
        if (mode == Mode.NORMAL) {
            // The cast is forced, so this throws if the host is not a MainBaseActivity.
            val mainActivity = (activity as? MainBaseActivity)!!
            if (mainActivity.hasPendingFragment(NavigationHelper.Screen.EDIT_COLLECTION_FILTER)) {
                // The editor's bundle is taken and discarded; only the fact that the editor
                // returned matters here.
                mainActivity.takePendingBundle()
                resultBundle = Bundle()
                // Only normal mode tells the host through onFragmentShown; editing mode sets the
                // result and stays in place.
                mainActivity.onFragmentShown(this)
            }
        } else {
            val mainActivity = (activity as? MainBaseActivity)!!
            if (mainActivity.hasPendingFragment(NavigationHelper.Screen.EDIT_COLLECTION_FILTER)) {
                mainActivity.takePendingBundle()
                resultBundle = Bundle()
            }
        }
    }

    private fun handlePasscodeResult() {
        val mainActivity = activity as MainBaseActivity
        // Returns early unless the passcode screen left a pending result.
        if (!mainActivity.hasPendingFragment(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE)) return

        // Assumes a bundle exists whenever a passcode fragment is pending; a null bundle throws.
        val passcodeBundle = mainActivity.takePendingBundle()!!
        val success = passcodeBundle.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
        val passcodeTag = passcodeBundle.getString(PasscodeFragment.ResultKey.Tag.name, null)

        // A failed or cancelled passcode leaves both rating settings unchanged, even though its
        // bundle has already been consumed.
        if (!success) return

        // A tag that matches neither constant is ignored.
        if (passcodeTag == passcodeTagFilters) {
            AppSettings.setMoviesRatingFilterEnabled(false)
            resultBundle = Bundle()
            // The rows are unchanged and only the setting they show has changed, so notifying is
            // enough here.
            adapter!!.notifyDataSetChanged()
        } else if (passcodeTag == passcodeTagTvSeries) {
            AppSettings.setTvSeriesRatingFilterEnabled(false)
            resultBundle = Bundle()
            adapter!!.notifyDataSetChanged()
        }
    }

    // --- List and menu ---

    private fun setupList(view: View) {
        items = buildItems()
        adapter = FilterListAdapter(items, mode, WeakReference(this))
        listView = view.findViewById(R.id.filter_list)
        listView?.adapter = adapter
    }

    /**
     * Example: in normal mode with parental control on and two visible filters, the rows are
     * SPACE, PARENTAL_CONTROLS_MOVIES, PARENTAL_CONTROLS_TV_SERIES, SPACE, NO_FILTERS,
     * QUICK_FILTER, SPACE, FILTER, FILTER, CREATE_FILTER, BOTTOM_SPACE (11 rows); in editing mode
     * the rows are SPACE, FILTER, FILTER, BOTTOM_SPACE (4 rows).
     */
    private fun buildItems(): ArrayList<FilterListItem> {
        val result = ArrayList<FilterListItem>()

        if (mode == Mode.EDITING) {
            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.SPACE })

            for (filter in FilterManager.instance.filters) {
                // Hidden filters are skipped in both modes, so they can be neither selected nor
                // edited from this list.
                if (filter.hidden) continue
                result.add(FilterListItem().apply {
                    type = FilterListAdapter.ItemType.FILTER
                    this.filter = filter
                })
            }

            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.BOTTOM_SPACE })
        } else {
            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.SPACE })

            if (AppSettings.isParentalControlEnabled()) {
                result.add(FilterListItem().apply {
                    type = FilterListAdapter.ItemType.PARENTAL_CONTROLS_MOVIES
                })
                result.add(FilterListItem().apply {
                    type = FilterListAdapter.ItemType.PARENTAL_CONTROLS_TV_SERIES
                })
                result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.SPACE })
            }

            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.NO_FILTERS })
            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.QUICK_FILTER })

            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.SPACE })

            for (filter in FilterManager.instance.filters) {
                if (filter.hidden) continue
                result.add(FilterListItem().apply {
                    type = FilterListAdapter.ItemType.FILTER
                    this.filter = filter
                })
            }

            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.CREATE_FILTER })
            result.add(FilterListItem().apply { type = FilterListAdapter.ItemType.BOTTOM_SPACE })
        }

        return result
    }

    override fun onPrepareOptionsMenu(menuItem: Menu) {
        if (activity == null) return

        // The menu is cleared and stored so that updateMenu can add the single button that fits
        // the current mode.
        menuItem.clear()
        menu = menuItem
        updateMenu()
    }

    // --- Click handlers (FilterListListener) ---

    override fun onFilterSelected(clickedItem: FilterListItem) {
        // A filter with nothing in it is not applied; the user sees a warning and the current
        // filter stays as it is.
        if (clickedItem.filter!!.isEmpty()) {
            showEmptyPredicateWarning()
            return
        }

        val fm = FilterManager.instance
        // Tapping the filter that is already current turns it off; tapping any other filter makes
        // that one current. Both paths save the change.
        if (fm.currentFilter == clickedItem.filter) {
            fm.resetCurrentFilter()
            fm.saveFilters()
        } else {
            fm.setCurrentFilter(clickedItem.filter!!)
            fm.saveFilters()
        }

        resultBundle = Bundle()
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onNoFilterSelected(filter: CollectionFilter) {
        val fm = FilterManager.instance
        // Clears the current filter and also turns off the collection-filter flag in AppSettings.
        fm.resetCurrentFilter()
        fm.saveFilters()
        AppSettings.setCollectionFilterActive(false)
        resultBundle = Bundle()
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onFilterEditRequested(clickedItem: FilterListItem) {
        openEditFilter(clickedItem.filter)
    }

    /**
     * Turning the movie rating filter on needs no passcode; turning it off opens the passcode
     * check, and the result is applied in handlePasscodeResult on the next onResume.
     */
    override fun onParentalMoviesSelected() {
        val appSettings = AppSettings
        if (appSettings.isMoviesRatingFilterEnabled()) {
            val args = Bundle()
            args.putSerializable(PasscodeFragment.Argument.Mode.name,
                PasscodeFragment.PasscodeMode.CheckPasscode)
            args.putString(PasscodeFragment.Argument.Tag.name, passcodeTagFilters)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
        } else {
            appSettings.setMoviesRatingFilterEnabled(true)
            resultBundle = Bundle()
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Same flow as the movie rating filter, but it uses the TV series setting and tag.
     */
    override fun onParentalTvSelected() {
        val appSettings = AppSettings
        if (appSettings.isTvSeriesRatingFilterEnabled()) {
            val args = Bundle()
            args.putSerializable(PasscodeFragment.Argument.Mode.name,
                PasscodeFragment.PasscodeMode.CheckPasscode)
            args.putString(PasscodeFragment.Argument.Tag.name, passcodeTagTvSeries)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, args)
        } else {
            appSettings.setTvSeriesRatingFilterEnabled(true)
            resultBundle = Bundle()
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateFilterSelected() {
        if (SyncManager.isBusy()) {
            (activity as? MainBaseActivity)?.showOkDialog(
                getString(R.string.cant_do_this_while_synhronizing))
        } else {
            // Like the edit button, creating a filter waits for a sync to finish; onSyncFinished
            // then opens the editor.
            postAction(Action.CREATE_FILTER)
        }
    }

    override fun onFilterDeleteRequested(clickedItem: FilterListItem) {
        confirmDelete(clickedItem)
    }

    private fun confirmDelete(item: FilterListItem) {
        // The filter must be non-null; items without a filter throw here before any dialog
        // appears.
        val filter = item.filter!!
        AlertDialog.Builder(activity)
            .setTitle(getString(R.string.delete_title))
            .setMessage(filter.getDisplayName() + "?")
            .setPositiveButton(R.string.delete) { _, _ ->
                items.remove(item)

                // The filter is selected and then reset before saving and syncing, and the row is
                // removed from items before the adapter is notified.
                val fm = FilterManager.instance
                fm.selectFilter(item.filter!!)
                fm.resetCurrentFilter()
                fm.saveFilters()
                fm.startSync()

                resultBundle = Bundle()
                adapter!!.notifyDataSetChanged()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showEmptyPredicateWarning() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.dialog_message_empty_watched_filter_predicate_warning)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * NORMAL shows Edit, which goes through the sync check; EDITING shows Done, which switches
     * back at once with no sync.
     */
    private fun updateMenu() {
        val menu = this.menu ?: return

        when (mode) {
            Mode.NORMAL -> {
                menu.clear()
                menu.add(0, R.id.action_bar_btn_edit, 0, getString(R.string.edit))
                    .setOnMenuItemClickListener { onEditMenuClick(); true }
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            Mode.EDITING -> {
                menu.clear()
                menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                    .setOnMenuItemClickListener { showNormalMode(); true }
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    // --- Instance state ---

    override fun onSaveInstanceState(outBundle: Bundle) {
        super.onSaveInstanceState(outBundle)
        // Saved under the key "mode" and read back in onCreate.
        outBundle.putSerializable("mode", mode)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Needed so that the host calls onPrepareOptionsMenu, which gives updateMenu the menu it
        // works on.
        setHasOptionsMenu(true)

        if (b != null && b.containsKey("mode")) {
            // onCreate runs before onCreateView, so setupList builds its rows for the restored
            // mode.
            mode = b.getSerializable("mode") as Mode
        }
    }

    // --- Quick filter navigation ---

    override fun openQuickFilters() {
        // The quick filter is reset before the editor opens in EDIT_QUICK_FILTER mode, so the
        // editor starts from the reset state.
        FilterManager.instance.resetQuickFilter()

        val args = Bundle()
        args.putSerializable(EditCollectionFilterFragment.ArgumentKey.Mode.name,
            EditCollectionFilterFragment.EditMode.EDIT_QUICK_FILTER)
        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.EDIT_COLLECTION_FILTER, args)
    }
}
