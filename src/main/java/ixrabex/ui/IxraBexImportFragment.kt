/*
 * Shows a list of box-set entries passed in as arguments and lets the user pick the ones not yet
 * synced, then adds them to the local item database and starts a sync. readArguments fills the two
 * maps in onCreate, and setupViews builds a BoxSetImportAdapter from them, reusing the rows saved
 * in onPause when the view is rebuilt. The Add button runs collectSelectedItems, which may show a
 * duplicate-title dialog, then dispatchAddingByMode. That either calls finishAdding at once or
 * opens the groups or personal-data screen. The result of those screens is picked up in onResume,
 * while addingItemsTaskParams keeps the pending request. While resumed, SyncManager callbacks
 * re-select missing rows and refresh the buttons.
 */
package ixrabex.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.database.ItemDatabase
import details.CollectionNumberInfo
import details.PersonalDataEditorFragment
import groups.GroupsFragment.ResultKey as GroupsResultKey
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Disc2
import app.movies.Language
import app.movies.ItemType
import app.movies.PersonalData
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.ixrabex.BoxSetImportListLayoutManager
import personalization.PersonalizationMode
import settings.AppSettings
import settings.OneTimeFlag
import java.io.Serializable
import java.lang.ref.WeakReference

/**
 * Acts as the adapter's ImportListener for detail and selection events, and as a SyncListener that
 * is registered only between onResume and onPause.
 */
class IxraBexImportFragment() : ScreenFragment(), BoxSetImportAdapter.ImportListener, SyncListener  {
    private var recyclerView : RecyclerView? = null
    private var emptyPlaceholder: TextView? = null
    /**
     * Holds the adapter's rows from onPause until the next setupViews. setupViews moves them into
     * the new adapter and sets this back to null, so null means nothing is waiting.
     */
    private var pendingItems: ArrayList<BoxSetImportAdapter.ListItemData>? = null
    /**
     * The add request that is parked while the user is on the groups or personal-data screen.
     * handleGroupsResult and handlePersonalDataResult read it back, and both expect it to be set
     * when their screen's result arrives.
     */
    private var addingItemsTaskParams: AddingItemsTaskParams? = null
    /**
     * Replaced wholesale by readArguments and handed to each new adapter. Its size is also the
     * first number in the empty-state message.
     */
    private var boxSetItems: HashMap<String, Disc2> = hashMapOf()
    /**
     * Passed unchanged to every adapter that setupViews creates.
     */
    private var missingBoxSetChildren: HashMap<String, ArrayList<String>> = hashMapOf()

    private var checkAllButton: Button? = null
    private var addButton: Button? = null
    private var personalizationButton: ImageView? = null

    /**
     * Each constant's name is the Bundle key for one argument, so the caller must store its maps
     * under exactly "BoxSetItems" and "MissingIxraBexChildren".
     */
    enum class BoxSetArgument {
        BoxSetItems, MissingIxraBexChildren
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Runs before onCreateView, so both maps are ready when setupViews builds the adapter.
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(dk.alvelor.mymovies4forandroidfree.R.layout.box_sets_import, container, false)
        setupViews(fragmentView)
        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        @Suppress("UNCHECKED_CAST")
        pendingItems = (recyclerView?.adapter as? BoxSetImportAdapter)?.getItems()

        // Pairs with addListener in onResume, so sync callbacks never reach a paused fragment.
        SyncManager.removeListener(this)
    }

    /**
     * The last adapter's worker ends here, not with the view: a rebuilt view's adapter takes over
     * the items saved in onPause, thumbnails included, and the worker recycles them as it ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        (recyclerView?.adapter as? BoxSetImportAdapter)?.stop()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        activity ?: return

        // Removes every entry, so this screen shows no options menu items. It is skipped while
        // detached from an activity.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        // Registers before results are handled. Each handler checks for a pending result of its
        // own screen and consumes its bundle, so at most the matching one acts.
        SyncManager.addListener(this)

        handlePersonalDataResult()
        handleGroupsResult()
    }

    /**
     * Sync callbacks only reach the views through this method. runOnUiThread moves the adapter and
     * button updates onto the main thread.
     */
    private fun reloadAdapterOnUiThread() {
        if (isUnavailable())    return

        val activity = this.activity
        activity?.runOnUiThread {
            // Checked again inside the posted block, because the fragment may have become
            // unavailable between posting and running.
            if (isUnavailable()) return@runOnUiThread

            @Suppress("UNCHECKED_CAST")
            val adapter = recyclerView?.adapter as? BoxSetImportAdapter
            // Re-applies the missing-item selection, then refreshes both buttons so their label,
            // count and colour match it.
            adapter?.selectAllMissing()
            updateCheckAllButton()
            updateAddButton()
        }
    }

    /**
     * Wires the three buttons, then installs a new adapter that holds this fragment both weakly
     * and as its listener.
     */
    private fun setupViews(rootView: View) {
        addButton = rootView.findViewById<Button>(dk.alvelor.mymovies4forandroidfree.R.id.add)
        addButton?.setOnClickListener {
            onAddClicked()
        }

        checkAllButton = rootView.findViewById<Button>(dk.alvelor.mymovies4forandroidfree.R.id.check_all)
        checkAllButton?.setOnClickListener {
            onCheckAllClicked()
        }

        personalizationButton = rootView.findViewById<ImageView>(dk.alvelor.mymovies4forandroidfree.R.id.prompt_for_personalization_settings_button)
        personalizationButton?.setOnClickListener {
            openPersonalizationSettings()
        }

        emptyPlaceholder = rootView.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.empty_placeholder)
        // The previous view's adapter, whose items pendingItems holds
        val previousAdapter = recyclerView?.adapter as? BoxSetImportAdapter
        // This must come after previousAdapter is read, because from here the field points to the
        // new view's list.
        recyclerView = rootView.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.item_list)
        recyclerView?.adapter = BoxSetImportAdapter(WeakReference(this), this, boxSetItems, missingBoxSetChildren)
        // The saved rows replace whatever the new adapter starts with. Clearing first means only
        // the saved rows remain, without doubling them.
        pendingItems?.let { items ->
            (recyclerView?.adapter as BoxSetImportAdapter).getItems().clear()

            (recyclerView?.adapter as BoxSetImportAdapter).getItems().addAll(items)

            // Cleared so that a later setupViews without an onPause in between does not install
            // the same rows a second time.
            pendingItems = null
        }
        // The previous adapter's worker ends without the items handed on, so their thumbnails stay.
        previousAdapter?.run { getItems().clear(); stop() }

        recyclerView?.layoutManager = BoxSetImportListLayoutManager(context, 1)
        recyclerView?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, dk.alvelor.mymovies4forandroidfree.R.anim.layout_animation_fall_down)

        // All three refreshes read the rows that were just installed.
        updateEmptyState()
        updateCheckAllButton()
        updateAddButton()
    }

    private fun readArguments() {
        // A missing or differently typed argument falls back to an empty map through as? and ?:.
        // The cast is unchecked, so the element types are not verified here.
        boxSetItems = arguments?.getSerializable(BoxSetArgument.BoxSetItems.name) as? HashMap<String, Disc2> ?: hashMapOf()
        missingBoxSetChildren = arguments?.getSerializable(BoxSetArgument.MissingIxraBexChildren.name) as? HashMap<String, ArrayList<String>> ?: hashMapOf()
    }

    /**
     * Identifies this fragment to the navigation code as the box-sets import screen.
     */
    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.BOX_SETS_IMPORT
    }

    private fun openPersonalizationSettings() {
        val activity = activity as? MainBaseActivity
        // Opens the personalization prompt screen without arguments. Nothing happens if the host
        // is not a MainBaseActivity.
        activity?.openFragmentWithArgs(NavigationHelper.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, null)
    }

    private fun onAddClicked() {
        collectSelectedItems()
    }

    /**
     * Serializable bundle of one add request. collectSelectedItems fills items, and a
     * personalization path fills changedFields. collectionState and ownership stay UNDEFINED and
     * go to enqueueItems as they are.
     */
    class AddingItemsTaskParams : Serializable {
        val items = ArrayList<MediaItem>()
        val changedFields = PersonalData()
        val collectionState = Country.UNDEFINED
        val ownership = Language.UNDEFINED
    }

    private fun onCheckAllClicked() {
        // Relies on updateCheckAllButton having stored a Boolean tag, which setupViews does before
        // any click can happen. A true tag means "check all".
        val shouldCheckAll = checkAllButton?.tag as Boolean
        if (shouldCheckAll) {
            @Suppress("UNCHECKED_CAST")
            (recyclerView?.adapter as? BoxSetImportAdapter)?.getItems()?.filter {
                !SyncManager.isItemSynced(it.item.idOnServer)
            }?.forEach {
                it.selected = true
            }
        }
        else {
            @Suppress("UNCHECKED_CAST")
            (recyclerView?.adapter as? BoxSetImportAdapter)?.getItems()?.filter {
                !SyncManager.isItemSynced(it.item.idOnServer)
            }?.forEach {
                it.selected = false
            }
        }

        updateCheckAllButton()
        updateAddButton()

        @Suppress("UNCHECKED_CAST")
        (recyclerView?.adapter as? BoxSetImportAdapter)?.notifyDataSetChanged()
    }

    /**
     * isEmpty is true only when an adapter exists and has zero rows. A null adapter compares null
     * with 0, which is false, so the list stays visible.
     */
    private fun updateEmptyState() {
        @Suppress("UNCHECKED_CAST")
        val adapter = recyclerView?.adapter as? BoxSetImportAdapter
        val isEmpty = adapter?.getItems()?.count() == 0

        if (isEmpty) {
            emptyPlaceholder?.visibility = View.VISIBLE
            // Formats the message with the box-set count and a fixed 0. With 5 box sets and no
            // rows, that is format(message, 5, 0). The "%d %d" fallback is only used when there is
            // no context.
            emptyPlaceholder?.text = String.format(context?.getString(dk.alvelor.mymovies4forandroidfree.R.string.box_sets_import_empty_message) ?: "%d %d",
                                            boxSetItems.count(), 0)
            recyclerView?.visibility = View.GONE
        }
        else {
            emptyPlaceholder?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
    }

    /**
     * Only unsynced rows count. Any unselected row makes the button "check all" with tag true.
     * Otherwise it becomes "uncheck all" with tag false.
     */
    private fun updateCheckAllButton() {
        @Suppress("UNCHECKED_CAST")
        val adapter = recyclerView?.adapter as? BoxSetImportAdapter
        var hasUnselected = false
        var hasSelected = false

        adapter?.getItems()?.filter {
            !SyncManager.isItemSynced(it.item.idOnServer)
        }?.forEach {
            val selected = it.selected
            if (!selected) {
                hasUnselected = true
            }
            if (selected) {
                hasSelected = true
            }
        }

        if (hasUnselected)
        {
            checkAllButton?.setText(dk.alvelor.mymovies4forandroidfree.R.string.check_all)
            checkAllButton?.tag = true
            checkAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, dk.alvelor.mymovies4forandroidfree.R.attr.text_1Color))
        }
        else {
            checkAllButton?.setText(dk.alvelor.mymovies4forandroidfree.R.string.uncheck_all)
            checkAllButton?.tag = false

            // The button is dimmed only when no unsynced row exists at all. For example, 3
            // unsynced rows that are all selected give normal colour, while 0 unsynced rows give
            // text_5Color.
            if (!hasSelected) {
                checkAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, dk.alvelor.mymovies4forandroidfree.R.attr.text_5Color))
            }
            else{
                checkAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, dk.alvelor.mymovies4forandroidfree.R.attr.text_1Color))
            }
        }
    }

    /**
     * Returns early without an activity, since getString and the theme colours below need one.
     */
    private fun updateAddButton() {
        activity ?: return

        @Suppress("UNCHECKED_CAST")
        val adapter = recyclerView?.adapter as? BoxSetImportAdapter
        var selectedItems = 0
        var hasDuplicate = false

        // Counts the selected unsynced rows and notes whether any of them is
        // SIMILAR_IN_COLLECTION. For example, 2 such rows with one similar give the label suffix "
        // (2)" and the duplicate colour.
        adapter?.getItems()?.filter {
            !SyncManager.isItemSynced(it.item.idOnServer)
        }?.forEach {
            if (it.selected)
            {
                selectedItems++
                if (it.status == BoxSetImportAdapter.CollectionStatus.SIMILAR_IN_COLLECTION) {
                    hasDuplicate = true
                }
            }
        }

        // With nothing selected, the button shows the plain label and is disabled and dimmed.
        if (selectedItems == 0) {
            addButton?.text = getString(dk.alvelor.mymovies4forandroidfree.R.string.add)
            addButton?.isEnabled = false
            addButton?.setTextColor(ThemeUtils.getThemeColor(activity, dk.alvelor.mymovies4forandroidfree.R.attr.text_5Color))
        }
        else
        {
            addButton?.text = getString(dk.alvelor.mymovies4forandroidfree.R.string.add) + " (" + selectedItems +")"
            addButton?.isEnabled = true

            if (hasDuplicate) {
                addButton?.setTextColor(ThemeUtils.getThemeColor(activity, dk.alvelor.mymovies4forandroidfree.R.attr.duplicated_itemColor))
            }
            else
            {
                addButton?.setTextColor(ThemeUtils.getThemeColor(activity, dk.alvelor.mymovies4forandroidfree.R.attr.text_1Color))
            }
        }
    }

    /**
     * Returns early when there is no list or adapter. Otherwise it brings both buttons in line
     * with the current selection.
     */
    private fun refreshAfterItemAdded() {
        @Suppress("UNCHECKED_CAST")
        val adapter = recyclerView?.adapter as BoxSetImportAdapter?
        recyclerView ?: return
        adapter ?: return

        val items = adapter.getItems()
        var selectedItems = 0

        for (item in items) {
            if (item.selected) {
                selectedItems++
            }
        }

        updateCheckAllButton()
        updateAddButton()
    }

    /**
     * All three sync callbacks ignore their arguments and do the same UI refresh.
     */
    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
        reloadAdapterOnUiThread()
    }

    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) {
        reloadAdapterOnUiThread()
    }

    override fun onErrorMessage(message: String?, progress: Int, total: Int) {
        reloadAdapterOnUiThread()
    }

    /**
     * If the database status value is true, details open from the local database. Otherwise the
     * item is shown from the server as a disc, with the country and language from settings and
     * collection changes forbidden.
     */
    override fun onDetailsRequested(itemId: String) {
        val status = ItemDatabase.getItemStatus(itemId)
        status.hasError()
        val statusValue = status.value
        if (statusValue == true) {
            val bundle = Bundle()
            bundle.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, itemId)
            bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)

            val activity = activity as? MainBaseActivity
            activity?.openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS,
                bundle
            )
        }
        else {
            val bundle = Bundle()
            bundle.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, itemId)
            bundle.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.DISC)
            bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
            bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, AppSettings.getCountry())
            bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.getLanguage())
            bundle.putBoolean(ItemDetailsFragment.ArgumentKey.ForbidCollectionModifications.name, true)

            (activity as MainBaseActivity).openFragmentWithArgs(
                NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, bundle
            )
        }
    }

    /**
     * Called by the adapter when a row's selection changes, so the button counts and colours
     * follow each tap.
     */
    override fun onSelectionChanged(itemId: String) {
        refreshAfterItemAdded()
    }

    /**
     * When exactly one item is being added and exactly one title matched once, a short yes/no
     * message is shown. Every other case gets a scrollable list of titles.
     */
    private fun showExistingItemsDialog(addingItemsTaskParams: AddingItemsTaskParams, itemsWithExistedImdbTitles: HashMap<String, Int>) {
        if (addingItemsTaskParams.items.size == 1 && itemsWithExistedImdbTitles.size == 1)
        {
            val entry = itemsWithExistedImdbTitles.entries.first()
            if (entry.value == 1) {
                val dialog =
                    AlertDialog.Builder(context)
                        .setTitle(getString(dk.alvelor.mymovies4forandroidfree.R.string.adding_titles))
                        .setMessage(getString(dk.alvelor.mymovies4forandroidfree.R.string.imdb_AlreadyExists))
                        .setCancelable(false)
                        .setPositiveButton(getString(dk.alvelor.mymovies4forandroidfree.R.string.yes))
                        { dialog, which ->
                            dispatchAddingByMode(addingItemsTaskParams)
                        }
                        .setNegativeButton(
                            getString(dk.alvelor.mymovies4forandroidfree.R.string.no),
                            null
                        )
                        .create()

                dialog.show()
                return
            }
        }

        // The ScrollView keeps a long list of titles reachable inside the dialog.
        val mainLayout = ScrollView(context)
        mainLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val messageLayout = LinearLayout(context)
        messageLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        messageLayout.orientation = LinearLayout.VERTICAL
        messageLayout.setPadding(resources.getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_horizontal_huge_margin).toInt(),
            resources.getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_vertical_small_margin).toInt(),
            resources.getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_horizontal_huge_margin).toInt(),
            resources.getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_vertical_small_margin).toInt())

        val countTextView = TextView(context)
        // The header's number is the count of distinct sort titles, not the count of matching
        // items.
        countTextView.text = String.format(getString(dk.alvelor.mymovies4forandroidfree.R.string.X_movies_are_already_in_collection_as_other_title) + ":", itemsWithExistedImdbTitles.size.toString())
        countTextView.setTextColor(ThemeUtils.getThemeColor(context, dk.alvelor.mymovies4forandroidfree.R.attr.text_1Color))
        messageLayout.addView(countTextView)

        var i = 1
        // Each line reads "i. title (count)". For example, {"A": 2, "B": 1} gives "1. A (2)" and
        // "2. B (1)", in HashMap iteration order.
        itemsWithExistedImdbTitles.forEach { item ->
            val itemTextView = TextView(context)
            itemTextView.text = i.toString() + ". " + item.key + " (" + item.value + ")"
            itemTextView.setPadding(0, resources.getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_vertical_small_margin).toInt(), 0, 0)
            itemTextView.setTextColor(ThemeUtils.getThemeColor(context, dk.alvelor.mymovies4forandroidfree.R.attr.text_1Color))

            messageLayout.addView(itemTextView)
            i++
        }

        val addAnywayTextView = TextView(context)
        addAnywayTextView.text = getString(dk.alvelor.mymovies4forandroidfree.R.string.add_anyway)
        addAnywayTextView.setPadding(0, resources.getDimension(dk.alvelor.mymovies4forandroidfree.R.dimen.content_vertical_small_margin).toInt(), 0, 0)
        addAnywayTextView.setTextColor(ThemeUtils.getThemeColor(context, dk.alvelor.mymovies4forandroidfree.R.attr.text_1Color))
        messageLayout.addView(addAnywayTextView)

        mainLayout.addView(messageLayout)

        // The dialog is not cancelable, so the user must answer. Yes continues with
        // dispatchAddingByMode, and No leaves the selection as it was.
        val dialog =
            AlertDialog.Builder(context)
                .setTitle(getString(dk.alvelor.mymovies4forandroidfree.R.string.adding_titles))
                .setView(mainLayout)
                .setCancelable(false)
                .setPositiveButton(getString(dk.alvelor.mymovies4forandroidfree.R.string.yes))
                { dialog, which ->
                    dispatchAddingByMode(addingItemsTaskParams)
                }
                .setNegativeButton(getString(dk.alvelor.mymovies4forandroidfree.R.string.no), null)
                .create()

        dialog.show()
    }

    /**
     * Builds one request from every selected row, while counting sort titles of items already held
     * as discs so that the user can be warned first.
     */
    private fun collectSelectedItems() {
        @Suppress("UNCHECKED_CAST")
        val adapter = recyclerView?.adapter as BoxSetImportAdapter?
        recyclerView ?: return
        adapter ?: return

        val addingItemsTaskParams = AddingItemsTaskParams()
        val duplicates = hashMapOf<String, Int>()
        adapter.getItems().filter { it.selected }.forEach { item ->
            val boxSetImportListItem = item.item

            val imdbId = boxSetImportListItem.imdbId
            // The database lookup is by IMDb id. A DISC-type item that also has TV series episodes
            // stored is not counted as a duplicate.
            val hasItem = ItemDatabase.hasDiscItemByImdbId(imdbId)

            var hasSynchronizedItem = false
            if (hasItem && boxSetImportListItem.itemType == ItemType.DISC) {
                hasSynchronizedItem = ItemDatabase.hasTvSeriesEpisodes(imdbId)
            }

            // Count how many selected items share a sort title with an existing collection item
            if (hasItem && !hasSynchronizedItem) {
                var boxSetItemSortTitle = boxSetImportListItem.sortTitle
                boxSetItemSortTitle = boxSetItemSortTitle ?: ""
                // Items with a null or empty sort title are never counted.
                if (!TextUtils.isEmpty(boxSetItemSortTitle)) {
                    if (!duplicates.containsKey(boxSetItemSortTitle)) {
                        // The first hit sets the count to 1 and each further hit adds 1, so two
                        // selected items sharing title "X" end at duplicates["X"] = 2.
                        duplicates[boxSetItemSortTitle] = 1
                    } else {
                        var value: Int? = duplicates[boxSetItemSortTitle]
                        value = value ?: 1
                        duplicates[boxSetItemSortTitle] = value + 1
                    }
                }
            }

            // Every selected item goes into the request, whether or not it was counted as a
            // duplicate.
            addingItemsTaskParams.items.add(boxSetImportListItem)
        }

        // The dialog appears only when at least one title was counted. Otherwise adding proceeds
        // straight away.
        if (duplicates.size > 0) {
            showExistingItemsDialog(addingItemsTaskParams, duplicates)
        }
        else {
            dispatchAddingByMode(addingItemsTaskParams)
        }
    }

    /**
     * Converts the editor's field map into PersonalData and copies it into the parked request. The
     * only caller passes that same parked object as params, so the copy and finishAdding act on
     * one request.
     */
    private fun applyChangedFields(params: AddingItemsTaskParams, changedFields: HashMap<String, String>) {
        val changedFieldsData = CollectionNumberInfo.toPersonalData(changedFields)
        addingItemsTaskParams?.changedFields?.copyFrom(changedFieldsData)
        finishAdding(params)
    }

    private fun dispatchAddingByMode(params: AddingItemsTaskParams) {
        // DISABLED copies the disc defaults and finishes at once. GROUP_ONLY parks the request and
        // opens the groups screen, which resumes in handleGroupsResult. ENABLED opens the
        // personal-data editor, which resumes in handlePersonalDataResult.
        when (AppSettings.personalizationMode()) {
            PersonalizationMode.DISABLED -> {
                params.changedFields.copyFrom(AppSettings.defaultPersonalData(ItemType.DISC))
                finishAdding(params)
            }
            PersonalizationMode.GROUP_ONLY -> {
                addingItemsTaskParams = params
                val activity = activity as? MainBaseActivity
                activity?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, null)
            }
            PersonalizationMode.ENABLED -> {
                openPersonalDataEditor(params)
            }
        }
    }

    private fun handlePersonalDataResult() {
        val activity = activity as? MainBaseActivity ?: return
        // Acts only when the activity holds a pending result from the editor screen.
        // takePendingBundle consumes it, so it is applied once.
        if (!activity.hasPendingFragment(NavigationHelper.Screen.PERSONAL_DATA_EDITOR)) return

        val bundle = activity.takePendingBundle() ?: return
        // Without the "ChangedFieldsString" entry nothing is applied, and the request stays
        // parked.
        val changedValuesString = bundle.getString("ChangedFieldsString") ?: return
        val changedFields = CollectionNumberInfo.parseChangedFields(changedValuesString)
        applyChangedFields(addingItemsTaskParams!!, changedFields)
    }

    private fun openPersonalDataEditor(params: AddingItemsTaskParams) {
        // The request is parked before navigating away, because handlePersonalDataResult reads it
        // back after the editor returns.
        addingItemsTaskParams = params
        val bundle = Bundle().apply {
            putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
            putSerializable("CollectionItemTypes", arrayListOf(ItemType.DISC))
        }
        val activity = activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.PERSONAL_DATA_EDITOR, bundle)
    }

    private fun handleGroupsResult() {
        val activity = activity as? MainBaseActivity ?: return
        // A cancelled groups screen returns without adding, and the parked request is left as it
        // was.
        if (!activity.hasPendingFragment(NavigationHelper.Screen.GROUPS)) return

        val bundle = activity.takePendingBundle() ?: return
        if (bundle.getBoolean(GroupsResultKey.Cancelled.name, false)) {
            return
        }

        try {
            @Suppress("UNCHECKED_CAST")
            val selectedGroups = bundle.getSerializable(GroupsResultKey.ResultGroups.name) as ArrayList<MovieGroup>
            // The disc defaults are applied first, and then the first selected group overrides
            // their group.
            addingItemsTaskParams?.let {
                it.changedFields.copyFrom(AppSettings.defaultPersonalData(ItemType.DISC))
                it.changedFields.group = selectedGroups[0]
            }

            // The warning shows unless the one-time flag was stored as false. When preferences or
            // the key are missing, the default is to show it.
            val shouldShowDialog = AppSettings.getPreferences()?.getBoolean(OneTimeFlag.CanShowGroupWarningDialogWhenAddingItem.name, true) ?: true
            if (shouldShowDialog) {
                // Only these six groups trigger the warning. Any other group goes straight to
                // finishAdding.
                if (selectedGroups[0] == MovieGroup.PREVIOUSLY_OWNED || selectedGroups[0] == MovieGroup.SEEN || selectedGroups[0] == MovieGroup.ORDERED
                    || selectedGroups[0] == MovieGroup.WISHED || selectedGroups[0] == MovieGroup.INTERESTED || selectedGroups[0] == MovieGroup.PREVIOUSLY_RENTED) {
                    showGroupWarningDialog(addingItemsTaskParams!!, selectedGroups[0])
                }
                else {
                    finishAdding(addingItemsTaskParams!!)
                }
            }
            else {
                finishAdding(addingItemsTaskParams!!)
            }
        } catch (ex: Exception) {
            // Any exception here, such as an empty group list at index 0 or a failed cast, is
            // shown as an error message instead of adding.
            activity.showErrorMessage(ex.message)
        }
    }

    /**
     * Offers a "don't show again" checkbox. The dialog has only OK and is not cancelable, so
     * adding always continues once it is dismissed.
     */
    private fun showGroupWarningDialog(addingItemsTaskParams: AddingItemsTaskParams, group: MovieGroup) {
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(dk.alvelor.mymovies4forandroidfree.R.layout.do_not_show_again_check_box_view_for_dialog, null)

        var checkBox = view.findViewById<CheckBox>(dk.alvelor.mymovies4forandroidfree.R.id.dont_show_again_checkbox)
        AlertDialog.Builder(context)
            .setView(view)
            .setTitle(dk.alvelor.mymovies4forandroidfree.R.string.details_group)
            .setMessage(getString(dk.alvelor.mymovies4forandroidfree.R.string.add_to_group_warning, GroupConfigManager.getDisplayName(context, group)))
            .setPositiveButton(dk.alvelor.mymovies4forandroidfree.R.string.ok)
            { dialog, which ->
                if (checkBox.isChecked) {
                    // Storing false here makes handleGroupsResult skip this dialog on later adds.
                    AppSettings.getPreferences()?.edit()?.putBoolean(OneTimeFlag.CanShowGroupWarningDialogWhenAddingItem.name, false)?.apply()
                }

                finishAdding(addingItemsTaskParams)
            }
            .setCancelable(false)
            .show()
    }

    private fun finishAdding(params: AddingItemsTaskParams) {
        // A non-null result from enqueueItems is treated as an error message. It is shown and the
        // method returns before any sync starts.
        ItemDatabase.enqueueItems(params.items, params.changedFields, params.collectionState, params.ownership)?.let { (activity as? MainBaseActivity)?.showErrorMessage(it); return }
        // Both branches pick the last item's idOnServer, since for one item index 0 is also the
        // last. That id becomes the AddItemsRequest key.
        val uuid = if (params.items.size == 1) params.items[0].idOnServer else params.items.last().idOnServer

        SyncManager.startAddItems(SyncManager.AddItemsRequest(uuid))

        val activity = activity as? MainBaseActivity
        if (activity != null) {
            // The toast reports how many items were handed to the sync, for example 3 for a
            // three-item request.
            activity.showToast(String.format(getString(dk.alvelor.mymovies4forandroidfree.R.string.X_items_started_to_be_added), params.items.size))
        }
    }

    /**
     * Title resource shown for this screen.
     */
    override fun getTitleResId(): Int {
        return dk.alvelor.mymovies4forandroidfree.R.string.settings_ixrabex_import
    }

}
