/*
 * Shows the discs from a batch scan as a selectable list and either hands the chosen discs back to
 * the host or starts adding them to the collection. readArguments sets the mode and disc list in
 * onCreate, and bindViews builds a SearchAdapter whose itemStates map is the selection state that
 * the counting, button and submit code all read. Adding runs as a chain: prepareAddingItems, then
 * the duplicate dialog, then checkBoxSetWarnings, then addItemsByCollectionMode, and finally
 * startAddingItems, which enqueues into ItemDatabase and asks SyncManager to sync. When the chain
 * opens the groups screen or the personal data editor, pendingParams holds the items until
 * onResume takes the pending bundle and carries on. Results reach the host through resultBundle
 * and onFragmentShown, and isSelected answers by showing an exit confirmation.
 */
package app.batchscan

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.database.ItemDatabase
import collection.Database
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Disc2
import app.movies.Language
import app.movies.ItemType
import app.movies.PersonalData
import settings.AppSettings
import settings.OneTimeFlag
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import personalization.PersonalizationMode
import details.CollectionNumberInfo
import details.PersonalDataEditorFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.additem.barcodescan.BatchScanListLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import groups.GroupsFragment
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.TreeMap

class BatchScanResultsFragment : ScreenFragment(), SyncManager.SyncListener, SearchAdapter.Listener, Selectable {
	/**
	 * Keys of the result bundle. SelectedDiscs carries the chosen discs in the two list modes, and
	 * AddingStarted is set to true once items were enqueued.
	 */
	enum class ResultKey {
		SelectedDiscs, AddingStarted
	}
	
	/**
	 * Argument keys read by readArguments. When Discs is absent, the list comes from the scanned
	 * items stored in Database.
	 */
	enum class ArgKey {
		Mode, Discs, AlreadyAcceptedDiscItemIds, Barcode, FromMultiscan
	}
	
	/**
	 * SolveAmbiguity and ShowingFromOtherCountries return a selection to the host instead of
	 * adding. Every other mode, Undefined included, takes the adding path.
	 */
	enum class ScanMode {
		Undefined, AddDiscs, SolveAmbiguity, ShowingFromOtherCountries
	}
	
	/**
	 * Carries the selected items and a personal data draft through the adding dialogs into
	 * ItemDatabase.enqueueItems. Nothing in this class changes status or type from UNDEFINED, and
	 * both are passed to enqueueItems as they are.
	 */
	class AddingItemsParams : Serializable {
		val items = ArrayList<MediaItem>()
		val draft = PersonalData()
		var status = Country.UNDEFINED
		var type = Language.UNDEFINED
	}
	
	/**
	 * Returned by getResultBundle. It stays null until adding starts or a selection is submitted.
	 */
	private var resultBundle: Bundle? = null
	private var recyclerView: RecyclerView? = null
	private var selectAllButton: Button? = null
	private var addButton: Button? = null
	private var descriptionView: TextView? = null
	private var personalizationButton: ImageView? = null
	private var bottomPanel: LinearLayout? = null
	private var menuItem: MenuItem? = null
	private var countView: TextView? = null
	/**
	 * Holds the adapter's state map taken in onPause. bindViews puts it into the next adapter so
	 * selections survive a rebuilt view.
	 */
	private var savedSelection: HashMap<String, SearchAdapter.AdapterItem>? = null
	/**
	 * Holds the items while the groups screen or the personal data editor is open.
	 * handleGroupsResult and handlePersonalDataResult continue with it on resume.
	 */
	private var pendingParams: AddingItemsParams? = null
	
	private var barcode: String? = null
	private var mode = ScanMode.Undefined
	/**
	 * Filled by readArguments and handed to the adapter. It is cleared first, so a repeated
	 * onCreate does not add the discs twice.
	 */
	private val discs: ArrayList<Disc2> = ArrayList()
	private val acceptedDiscIds: ArrayList<String> = ArrayList()
	private var fromMultiscan = false
	
	/**
	 * Warns that the items go into the chosen group. The dialog is not cancelable and has only OK,
	 * so closing it always starts adding.
	 */
	private fun showGroupWarningDialog(params: AddingItemsParams, group: MovieGroup) {
		val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val checkBoxDialog = inflater.inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
		val checkBox = checkBoxDialog.findViewById<View>(R.id.dont_show_again_checkbox) as CheckBox
		
		val builder = AlertDialog.Builder(context)
		builder.setView(checkBoxDialog)
				.setTitle(R.string.details_group)
				.setMessage(getString(R.string.add_to_group_warning,
						GroupConfigManager.getDisplayName(context, group)))
				.setPositiveButton(R.string.ok) { dialogInterface, i ->
					onGroupWarningConfirmed(checkBox, params, dialogInterface, i)
				}
				.setCancelable(false)
				.show()
	}
	
	private fun onGroupWarningConfirmed(
		checkBox: CheckBox,
		params: AddingItemsParams,
		@Suppress("unused") dialogInterface: DialogInterface,
		@Suppress("unused") i: Int
	) {
		// Ticking the box turns off the one-time flag, so handleGroupsResult then goes straight to
		// startAddingItems.
		if (checkBox.isChecked) {
			val prefs = AppSettings.preferences
			prefs?.edit()
					?.putBoolean(OneTimeFlag.CanShowGroupWarningDialogWhenAddingItem.name, false)
					?.apply()
		}
		startAddingItems(params)
	}
	
	/**
	 * Stores params before leaving this screen so that handlePersonalDataResult can pick them up
	 * when it resumes.
	 */
	private fun openPersonalDataEditor(params: AddingItemsParams) {
		pendingParams = params
		val args = Bundle()
		args.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
		args.putSerializable("CollectionItemTypes", arrayListOf(ItemType.DISC))
		
		(activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.PERSONAL_DATA_EDITOR, args)
	}
	
	/**
	 * Merges the editor's changed fields into pendingParams' draft. When called from
	 * handlePersonalDataResult, params is pendingParams, so the draft that is enqueued carries the
	 * changes.
	 */
	private fun applyChangedFields(params: AddingItemsParams, changedFields: HashMap<String, String>) {
		val cni = CollectionNumberInfo.toPersonalData(changedFields)
		pendingParams?.draft?.copyFrom(cni)
		startAddingItems(params)
	}
	
	/**
	 * DISABLED adds at once with the default disc personal data. GROUP_ONLY stores params and
	 * opens the group picker. ENABLED opens the editor. Any other mode does nothing, and the
	 * selection stays on screen.
	 */
	private fun addItemsByCollectionMode(params: AddingItemsParams) {
		val mode = AppSettings.personalizationMode
		when (mode) {
			PersonalizationMode.DISABLED -> {
				params.draft.copyFrom(AppSettings.defaultPersonalData(ItemType.DISC))
				startAddingItems(params)
			}
			PersonalizationMode.GROUP_ONLY -> {
				pendingParams = params
				(activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, null)
			}
			PersonalizationMode.ENABLED -> {
				openPersonalDataEditor(params)
			}
			else -> {
			}
		}
	}
	
	/**
	 * Last step of the adding chain. It enqueues the items locally, requests a sync, reports the
	 * count and marks the result for the host.
	 */
	private fun startAddingItems(params: AddingItemsParams) {
		val localDb = ItemDatabase
		val ex = localDb.enqueueItems(params.items, params.draft, params.status, params.type)
		
		// An enqueue error is reported here and ends the adding. The sync request, the toast, the
		// clearing of scanned discs and the result bundle then do not follow.
		if (ex != null) {
			(activity as? MainBaseActivity)?.showErrorMessage(ex)
			return
		}
		
		// The sync request gets the id of the last item in params.items, which is in list-position
		// order from prepareAddingItems; with one item, that is the only item. The list must not
		// be empty, because last() throws on an empty list.
		val itemId = if (params.items.size == 1) params.items[0].idOnServer else params.items.last().idOnServer
		SyncManager.startAddItems(SyncManager.AddItemsRequest(itemId))
		
		(activity as? MainBaseActivity)?.let { host ->
			val toastText = String.format(getString(R.string.X_items_started_to_be_added), params.items.size)
			host.showToast(toastText)
		}
		
		// Clears the stored scan list that readArguments falls back to when no Discs argument is
		// given.
		Database.clearScannedItems()
		
		// AddingStarted goes into resultBundle before onFragmentShown is called, so
		// getResultBundle already returns it by then.
		val results = Bundle()
		results.putBoolean(ResultKey.AddingStarted.name, true)
		resultBundle = results
		
		(activity as? MainBaseActivity)?.onFragmentShown(this)
	}
	
	/**
	 * Returns the selected count, the excluded count and whether any selected item is
	 * SIMILAR_IN_COLLECTION. Items that are IN_COLLECTION or already synced count only as
	 * excluded, even when isSelected is set. Example: five states, one IN_COLLECTION, one synced
	 * and two of the other three selected gives (2, 2, false).
	 */
	private fun countSelection(): Triple<Int, Int, Boolean> {
		var selectedCount = 0
		var notInCollectionCount = 0
		var containsSimilar = false
		
		// Without a view or an adapter, every count is zero and nothing is similar.
		val states = (recyclerView?.adapter as? SearchAdapter)?.itemStates?.values ?: return Triple(0, 0, false)
		for (state in states) {
			if (state.status == SearchAdapter.CollectionStatus.IN_COLLECTION || SyncManager.isItemSynced(state.item.idOnServer)) {
				notInCollectionCount++
				continue
			}
			
			if (state.isSelected) {
				selectedCount++
				containsSimilar = containsSimilar || state.status == SearchAdapter.CollectionStatus.SIMILAR_IN_COLLECTION
			}
		}
		
		return Triple(selectedCount, notInCollectionCount, containsSimilar)
	}
	
	/**
	 * Builds the toolbar action: a "?" label between two margin spaces, which opens the help
	 * dialog when tapped. Returns null when the fragment is detached, and onPrepareOptionsMenu
	 * then leaves the item without an action view.
	 */
	private fun createHelpActionView(): LinearLayout? {
		val act = activity ?: return null
		val item = LinearLayout(act)
		item.orientation = LinearLayout.HORIZONTAL
		item.layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT
		)
		item.setOnClickListener { onHelpClicked(it) }
		
		val text = TextView(act).also {
			it.gravity = Gravity.CENTER
			it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
			countView = it
		}
		text.text = "?"
		countView?.setTextColor(ThemeUtils.getThemeColor(act, R.attr.text_1Color))
		
		val margin1 = Space(act)
		margin1.layoutParams = LinearLayout.LayoutParams(
				requireActivity().resources.getDimension(R.dimen.collection_item_content_margin).toInt(),
				LinearLayout.LayoutParams.MATCH_PARENT
		)
		val margin2 = Space(act)
		margin2.layoutParams = LinearLayout.LayoutParams(
				requireActivity().resources.getDimension(R.dimen.collection_item_content_margin).toInt(),
				LinearLayout.LayoutParams.MATCH_PARENT
		)
		
		item.addView(margin1)
		item.addView(text)
		item.addView(margin2)
		
		return item
	}
	
	/**
	 * Shows the help layout with a single OK button that only dismisses it.
	 */
	private fun onHelpClicked(@Suppress("unused") view: View) {
		val dialog = AlertDialog.Builder(activity)
				.setView(requireActivity().layoutInflater.inflate(R.layout.batch_scan_results_help_dialog, null))
				.create()
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok)) { d, w -> onHelpDismissed(d, w) }
		dialog.show()
	}

	private fun onHelpDismissed(d: DialogInterface, @Suppress("UNUSED_PARAMETER") _w: Int) {
		d.dismiss()
	}

	/**
	 * In the two list modes, the selected discs go into the result bundle in the iteration order
	 * of itemStates, and the host is told through onFragmentShown. In any other mode the adding
	 * chain starts.
	 */
	private fun submitSelectedDiscs() {
		if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
			val discList: ArrayList<Disc2> = ArrayList()
			val searchAdapter = recyclerView?.adapter as SearchAdapter
			for (entry in searchAdapter.itemStates.entries) {
				if (entry.value.isSelected) {
					discList.add(entry.value.item as Disc2)
				}
			}
			val rb = Bundle()
			rb.putSerializable(ResultKey.SelectedDiscs.name, discList)
			resultBundle = rb
			(activity as? MainBaseActivity)?.onFragmentShown(this)
		} else {
			prepareAddingItems()
		}
	}
	
	/**
	 * The button's tag holds the value to apply, as set by updateSelectAllButton: true while some
	 * eligible item is unselected. Items that are in the collection or already synced keep their
	 * state.
	 */
	private fun toggleSelectAll() {
		val currentValue = selectAllButton?.tag as Boolean
		val adapter = recyclerView?.adapter as? SearchAdapter
		adapter?.itemStates?.values?.forEach { item ->
			if (item.status != SearchAdapter.CollectionStatus.IN_COLLECTION && !SyncManager.isItemSynced(item.item.idOnServer)) {
				item.isSelected = currentValue
			}
		}
		updateSelectAllButton()
		updateAddButton()
		(recyclerView?.adapter as? SearchAdapter)?.notifyDataSetChanged()
	}

	/**
	 * Runs on resume and continues only when the groups screen is the pending one and was not
	 * cancelled. A chosen group from the warning list shows showGroupWarningDialog unless the user
	 * turned it off; any other group starts adding at once. A bad cast, an empty group list or a
	 * missing pendingParams is caught and shown as an error message.
	 */
	private fun handleGroupsResult() {
		val host = activity as? MainBaseActivity ?: return
		if (!host.hasPendingFragment(NavigationHelper.Screen.GROUPS)) {
			return
		}
		
		val results = host.takePendingBundle() ?: return
		val cancelled = results.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)
		if (cancelled) {
			return
		}
		
		try {
			@Suppress("UNCHECKED_CAST") val rg = results.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<MovieGroup>
			pendingParams?.let { params ->
				val draft = params.draft
				// Defaults are copied first and the group is set after them, so the first chosen
				// group replaces any group the defaults carry.
				draft.copyFrom(AppSettings.defaultPersonalData(ItemType.DISC))
				draft.group = rg[0]
			}

			val prefs = AppSettings.preferences
			// With no preferences store, this counts as true and the warning can show.
			val canShowDialog = prefs?.getBoolean(OneTimeFlag.CanShowGroupWarningDialogWhenAddingItem.name, true) ?: true
			if (canShowDialog) {
				if (rg[0] == MovieGroup.PREVIOUSLY_OWNED ||
						rg[0] == MovieGroup.SEEN ||
						rg[0] == MovieGroup.ORDERED ||
						rg[0] == MovieGroup.WISHED ||
						rg[0] == MovieGroup.INTERESTED ||
						rg[0] == MovieGroup.PREVIOUSLY_RENTED) {
					showGroupWarningDialog(pendingParams!!, rg[0])
				} else {
					startAddingItems(pendingParams!!)
				}
			} else {
				startAddingItems(pendingParams!!)
			}
		} catch (ex: Exception) {
			host.showErrorMessage(ex.message)
		}
	}
	
	/**
	 * Runs on resume. With no bundle or no ChangedFieldsString, it returns, and pendingParams
	 * stays set without adding anything.
	 */
	private fun handlePersonalDataResult() {
		val fr = activity as? MainBaseActivity ?: return
		if (!fr.hasPendingFragment(NavigationHelper.Screen.PERSONAL_DATA_EDITOR)) {
			return
		}
		
		val data = fr.takePendingBundle()
		val ccf = data?.getString("ChangedFieldsString") ?: return
		val changedFields = CollectionNumberInfo.parseChangedFields(ccf)
		applyChangedFields(pendingParams!!, changedFields)
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		
		// Read here, before onCreateView, because bindViews needs mode, discs and acceptedDiscIds
		// to set up labels and the adapter.
		readArguments()
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.batch_scan_results_list, container, false)
		bindViews(view)
		return view
	}
	
	/**
	 * Sets labels and visibility by mode. The add, select-all and personalization controls are
	 * hidden or relabelled in the two list modes, and the description is hidden only for
	 * ShowingFromOtherCountries.
	 */
	private fun bindViews(view: View) {
		addButton = view.findViewById<Button>(R.id.add).also {
			it?.setOnClickListener { v -> onAddClicked(v) }
		}
		
		if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
			addButton?.text = getString(R.string.add_to_list)
		} else {
			addButton?.text = getString(R.string.add)
		}
		
		descriptionView = view.findViewById<TextView>(R.id.batch_scan_result_description)
		if (mode == ScanMode.ShowingFromOtherCountries) {
			descriptionView?.visibility = View.GONE
		} else {
			descriptionView?.visibility = View.VISIBLE
			updateDescription()
		}

		selectAllButton = view.findViewById<Button>(R.id.select_all).also {
			it?.setOnClickListener { v -> onSelectAllClicked(v) }
		}
		
		if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
			selectAllButton?.visibility = View.GONE
		} else {
			selectAllButton?.visibility = View.VISIBLE
		}
		
		personalizationButton = view.findViewById<ImageView>(R.id.prompt_for_personalization_settings_button).also {
			it?.setOnClickListener { v -> onPersonalizationClicked(v) }
		}
		
		if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
			(personalizationButton?.parent as? View)?.visibility = View.GONE // the button with its word
		} else {
			(personalizationButton?.parent as? View)?.visibility = View.VISIBLE
		}
		
		bottomPanel = view.findViewById<LinearLayout>(R.id.bottom_panel)
		
		recyclerView = view.findViewById<RecyclerView>(R.id.disc_list)
		// A new adapter is built for each view from discs and acceptedDiscIds. Its itemStates map
		// is the selection state that every other method reads.
		recyclerView?.adapter = SearchAdapter(WeakReference(this), discs, acceptedDiscIds, this, mode, fromMultiscan)
		
		// Restore the selection state kept from the previous view
		if (savedSelection != null) {
			// putAll replaces the new adapter's states with the saved ones by key. Clearing
			// savedSelection stops a later view from restoring them again.
			val searchAdapter1 = recyclerView?.adapter as SearchAdapter
			searchAdapter1.itemStates.putAll(savedSelection!!)
			savedSelection = null
		}

		recyclerView?.layoutManager = BatchScanListLayoutManager(context, LinearLayoutManager.VERTICAL)
		recyclerView?.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
		
		// Button labels and colours are computed from the states after any restore.
		updateSelectAllButton()
		updateAddButton()
	}
	
	private fun onAddClicked(@Suppress("UNUSED_PARAMETER") v: View) {
		submitSelectedDiscs()
	}

	private fun onSelectAllClicked(@Suppress("UNUSED_PARAMETER") v: View?) {
		toggleSelectAll()
	}

	private fun onPersonalizationClicked(@Suppress("UNUSED_PARAMETER") v: View?) {
		openPersonalizationSettings()
	}
	
	/**
	 * Skipped when isUnavailable. Unlike refreshOnUiThread, it also rewrites the description and
	 * leaves thumbnails alone.
	 */
	private fun refreshAfterChange() {
		if (isUnavailable) {
			return
		}
		
		updateSelectAllButton()
		updateAddButton()
		updateDescription()
	}
	
	/**
	 * Mode falls back to Undefined when missing or of another type. If the Discs key is present
	 * but not an ArrayList, the list stays empty. Only a missing key falls back to the scanned
	 * items in Database.
	 */
	private fun readArguments() {
		val args = arguments
		val rawMode = args?.getSerializable(ArgKey.Mode.name)
		mode = (rawMode as? ScanMode) ?: ScanMode.Undefined
		barcode = args?.getString(ArgKey.Barcode.name, null)
		fromMultiscan = args?.getBoolean(ArgKey.FromMultiscan.name, false) ?: false
		
		discs.clear()
		if (args != null && args.containsKey(ArgKey.Discs.name)) {
			@Suppress("UNCHECKED_CAST")
			val loaded = args.getSerializable(ArgKey.Discs.name) as? ArrayList<Disc2>
			if (loaded != null) {
				discs.addAll(loaded)
			}
		} else {
			val localDb = ItemDatabase
			val stored: ArrayList<Disc2> = ArrayList(Database.getScannedItems().items)
			discs.clear()
			discs.addAll(stored)
		}
		
		acceptedDiscIds.clear()
		@Suppress("UNCHECKED_CAST")
		val accepted = args?.getSerializable(ArgKey.AlreadyAcceptedDiscItemIds.name) as? ArrayList<String>
		if (accepted != null) {
			acceptedDiscIds.addAll(accepted)
		}
	}
	
	private fun openPersonalizationSettings() {
		(activity as MainBaseActivity).openFragmentWithArgs(
				NavigationHelper.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS,
				null
		)
	}
	
	/**
	 * Returns false, so the exit goes ahead with no dialog, when every item is excluded or the
	 * screen came from multiscan. An empty list also passes, because 0 equals 0. Otherwise it
	 * shows a dialog and returns true, and the chosen button then submits or calls
	 * onFragmentShown. Example: three items, all in the collection, gives 3 == 3, so false.
	 */
	private fun showExitConfirmation(): Boolean {
		val (selectedCount, excludedCount, _) = countSelection()
		val totalCount = (recyclerView?.adapter as? SearchAdapter)?.itemStates?.size ?: 0
		
		if (excludedCount == totalCount) {
			return false
		}
		
		if (fromMultiscan) {
			return false
		}
		
		// In the list modes, the submit button appears only when something is selected. Discard is
		// the negative button and staying is the neutral one.
		if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
			if (selectedCount > 0) {
				val body = String.format(
					getString(R.string.dialog_message_warning_trying_exit_without_solving_ambiguity),
					getString(R.string.add_to_list)
				)
				AlertDialog.Builder(activity)
						.setMessage(body)
						.setPositiveButton(
							"${getString(R.string.add_to_list)} ($selectedCount)"
						) { dialogInterface, i -> onSolveConfirmed(dialogInterface, i) }
						.setNegativeButton(R.string.discard_and_exit) { dialogInterface, i -> onDiscardAmbiguousExit(dialogInterface, i) }
						.setNeutralButton(R.string.do_not_exit, null)
						.create()
						.show()
			} else {
				val body = String.format(
					getString(R.string.dialog_message_warning_trying_exit_without_solving_ambiguity),
					getString(R.string.add_to_list)
				)
				AlertDialog.Builder(activity)
						.setMessage(body)
						.setNegativeButton(R.string.discard_and_exit) { dialogInterface, i -> onDiscardSelectionExit(dialogInterface, i) }
						.setNeutralButton(R.string.do_not_exit, null)
						.create()
						.show()
			}
			
			return true
		}
		
		// In the adding modes, the roles are swapped: discard is the neutral button and staying is
		// the negative one. The positive label carries the count, so two selected items give the
		// add text followed by " (2)".
		if (selectedCount > 0) {
			val body = String.format(
				getString(R.string.dialog_message_warning_trying_exit_without_adding_to_collection),
				getString(R.string.add)
			)
			AlertDialog.Builder(activity)
					.setMessage(body)
					.setPositiveButton(
							"${getString(R.string.add)} ($selectedCount)"
					) { dialogInterface, i -> onAddSelectedConfirmed(dialogInterface, i) }
					.setNeutralButton(R.string.discard_and_exit) { dialogInterface, i -> onDiscardAddedExit(dialogInterface, i) }
					.setNegativeButton(R.string.do_not_exit, null)
					.create()
					.show()
		} else {
			val body = String.format(
				getString(R.string.dialog_message_warning_trying_exit_without_adding_to_collection),
				getString(R.string.add)
			)
			AlertDialog.Builder(activity)
					.setMessage(body)
					.setNeutralButton(R.string.discard_and_exit) { dialogInterface, i -> onDiscardAllExit(dialogInterface, i) }
					.setNegativeButton(R.string.do_not_exit, null)
					.create()
					.show()
		}
		
		return true
	}

	/**
	 * Takes the same path as the add-to-list button.
	 */
	private fun onSolveConfirmed(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface?, @Suppress("UNUSED_PARAMETER") i: Int) {
		submitSelectedDiscs()
	}

	/**
	 * Calls onFragmentShown without touching resultBundle, so no selection is returned.
	 */
	private fun onDiscardAmbiguousExit(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface?, @Suppress("UNUSED_PARAMETER") i: Int) {
		(activity as? MainBaseActivity)?.onFragmentShown(this)
	}

	private fun onDiscardSelectionExit(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface?, @Suppress("UNUSED_PARAMETER") i: Int) {
		(activity as? MainBaseActivity)?.onFragmentShown(this)
	}
	
	/**
	 * Takes the same path as the add button, which starts the duplicate and box set checks.
	 */
	private fun onAddSelectedConfirmed(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface?, @Suppress("UNUSED_PARAMETER") i: Int) {
		submitSelectedDiscs()
	}
	
	/**
	 * Leaves without adding, and the scanned items in Database are not cleared.
	 */
	private fun onDiscardAddedExit(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface?, @Suppress("UNUSED_PARAMETER") i: Int) {
		(activity as? MainBaseActivity)?.onFragmentShown(this)
	}
	
	private fun onDiscardAllExit(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface?, @Suppress("UNUSED_PARAMETER") i: Int) {
		(activity as? MainBaseActivity)?.onFragmentShown(this)
	}
	
	/**
	 * Disabled with the muted colour at zero selection. Otherwise the label shows the count, and
	 * the colour switches to the duplicate colour when any selected item is SIMILAR_IN_COLLECTION.
	 */
	private fun updateAddButton() {
		val act = activity ?: return
		val (selectionCount, _, containsSimilar) = countSelection()
		
		if (selectionCount == 0) {
			if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
				addButton?.text = getString(R.string.add_to_list)
			} else {
				addButton?.text = getString(R.string.add)
			}
			
			addButton?.isEnabled = false
			addButton?.setTextColor(ThemeUtils.getThemeColor(act, R.attr.text_5Color))
		} else {
			if (mode == ScanMode.SolveAmbiguity || mode == ScanMode.ShowingFromOtherCountries) {
				addButton?.text = getString(R.string.add_to_list) + " ($selectionCount)"
			} else {
				addButton?.text = getString(R.string.add) + " ($selectionCount)"
			}
			
			addButton?.isEnabled = true
			
			if (containsSimilar) {
				addButton?.setTextColor(ThemeUtils.getThemeColor(act, R.attr.duplicated_itemColor))
			} else {
				addButton?.setTextColor(ThemeUtils.getThemeColor(act, R.attr.text_1Color))
			}
		}
	}
	
	/**
	 * Looks only at items that are not in the collection and not synced, and stops at the first
	 * unselected one. A tag of true means the next tap selects everything. allDisabled stays true
	 * only when no eligible item exists, which shows the uncheck label in the muted colour.
	 */
	private fun updateSelectAllButton() {
		var hasUnselected = false
		var allDisabled = true
		val states = (recyclerView?.adapter as? SearchAdapter)?.itemStates?.values

		if (states != null) {
			for (state in states) {
				if (state.status == SearchAdapter.CollectionStatus.IN_COLLECTION || SyncManager.isItemSynced(state.item.idOnServer)) {
					continue
				}
				
				if (!state.isSelected) {
					hasUnselected = true
					allDisabled = false
					break
				}
				
				allDisabled = false
			}
		}

		if (hasUnselected) {
			selectAllButton?.setText(R.string.select_all)
			selectAllButton?.tag = true
			selectAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
		} else {
			selectAllButton?.setText(R.string.uncheck_all)
			selectAllButton?.tag = false
			
			if (allDisabled) {
				selectAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_5Color))
			} else {
				selectAllButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
			}
		}
		
	}
	
	/**
	 * ShowingFromOtherCountries gets an empty text. SolveAmbiguity or a non-empty barcode gets the
	 * barcode text, with "" for a null barcode. Otherwise the count is the size of all adapter
	 * states, excluded items included.
	 */
	private fun updateDescription() {
		val desc = descriptionView ?: return
		var text = ""
		if (mode == ScanMode.ShowingFromOtherCountries) {
			text = ""
		} else {
			if (mode == ScanMode.SolveAmbiguity || !TextUtils.isEmpty(barcode)) {
				text = String.format(
					getString(R.string.solve_ambiguous_scanned_items_description),
					barcode ?: "",
					if (mode == ScanMode.SolveAmbiguity)
						getString(R.string.add_to_list) else getString(R.string.add)
				)
			} else {
				text = String.format(
					getString(R.string.add_to_collection_scanned_items_description),
					(recyclerView?.adapter as? SearchAdapter)?.itemStates?.size ?: 0, getString(R.string.add)
				)
			}
		}
		
		desc.text = text
	}
	
	/**
	 * Posts the refresh to the UI thread through runOnUiThread, so sync callbacks can call it from
	 * any thread. isUnavailable is checked again inside, because the fragment can detach before
	 * the post runs.
	 */
	private fun scheduleRefresh() {
		if (isUnavailable) {
			return
		}
		
		val act = activity ?: return
		act.runOnUiThread {
			refreshOnUiThread()
		}
	}
	
	/**
	 * Reloads the adapter's thumbnails as well as both buttons.
	 */
	private fun refreshOnUiThread() {
		if (isUnavailable) {
			return
		}
		
		(recyclerView?.adapter as? SearchAdapter)?.reloadThumbnails()
		updateSelectAllButton()
		updateAddButton()
	}
	
	/**
	 * Called when a single item's selection changes. It recomputes both buttons from the current
	 * states.
	 */
	private fun refreshItemsState() {
		val states = (recyclerView?.adapter as? SearchAdapter)?.itemStates?.values ?: return
		for (state in states) {
			if (state.isSelected) {
			}
		}
		
		updateSelectAllButton()
		updateAddButton()
	}
	
	/**
	 * Each SyncManager callback ignores its arguments and only refreshes, because the synced state
	 * changes which items countSelection treats as excluded.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun onItemsAdded(_result: SyncManager.ErrorResult, _params: SyncManager.AddItemsRequest) {
		scheduleRefresh()
	}
	
	@Suppress("UNCHECKED_CAST")
	override fun onErrorMessage(_message: String?, _id: Int, _id2: Int) {
		scheduleRefresh()
	}
	
	@Suppress("UNCHECKED_CAST")
	override fun onAddItemsStarted(_params: SyncManager.AddItemsRequest) {
		scheduleRefresh()
	}
	
	/**
	 * Runs refreshAfterChange on the UI thread, which also rewrites the description.
	 */
	override fun onQueueEmpty() {
		if (isUnavailable) {
			return
		}
		
		activity?.runOnUiThread {
			refreshAfterChange()
		}
	}
	
	override fun getScreen(): NavigationHelper.Screen {
		return NavigationHelper.Screen.BATCH_SCAN_RESULTS
	}
	
	/**
	 * The menu is cleared each time, so it holds only the help item, which is always shown as an
	 * action.
	 */
	override fun onPrepareOptionsMenu(menu: Menu) {
		if (activity == null) {
			return
		}
		
		menu.clear()
		menuItem = menu.add(
				Menu.NONE,
				R.id.menu_item,
				Menu.NONE,
				""
		)
		
		val item = createHelpActionView()
		if (item != null) {
			menuItem?.setActionView(item)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
			menuItem?.expandActionView()
		}
	}
	
	/**
	 * savedSelection holds the adapter's map itself. Removing the listener here pairs with
	 * addListener in onResume, so no sync callbacks arrive while paused.
	 */
	override fun onPause() {
		super.onPause()
		
		savedSelection = (recyclerView?.adapter as? SearchAdapter)?.itemStates
		
		SyncManager.removeListener(this)
	}
	
	/**
	 * The listener is added first, then the toolbar and title are set, then pending results from
	 * the groups screen or editor are handled, and finally the lists and buttons are refreshed.
	 */
	override fun onResume() {
		super.onResume()
		
		SyncManager.addListener(this)
		
		if ((activity as? MainBaseActivity)?.isToolbarHidden == true) {
			(activity as? MainBaseActivity)?.showToolbarWithLayout()
		}
		
		val actionBar = (activity as? MainBaseActivity)?.supportActionBar
		
		if (actionBar != null) {
			val title = when (mode) {
				ScanMode.SolveAmbiguity -> getString(R.string.scan_results)
				ScanMode.ShowingFromOtherCountries -> ""
				else -> getString(R.string.add_to_collection)
			}
			actionBar.title = title
		}
		
		// Each handler first checks that its own screen is the pending one and returns otherwise.
		handlePersonalDataResult()
		handleGroupsResult()
		
		scheduleRefresh()
	}
	
	@Suppress("UNCHECKED_CAST")
	override fun onItemClicked(item: MediaItem) {
		// Unless the status value is true, the details screen loads the item from the server with
		// the current country and language. A true value opens it from the local database.
		val exists = ItemDatabase.getItemStatus(item.idOnServer)
		exists.hasError()
		if (exists.value != true) {
			val args = Bundle()
			args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
			args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, item.itemType)
			args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
			args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, AppSettings.country)
			args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.language)
			(activity as MainBaseActivity).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
			return
		}
		
		val args = Bundle()
		args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
		args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
		
		(activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
	}
	
	override fun onSelectionChanged(item: MediaItem) {
		refreshItemsState()
	}
	
	/**
	 * Null unless submitSelectedDiscs or startAddingItems has set it.
	 */
	override fun getResultBundle(): Bundle? = resultBundle
	
	/**
	 * True means a confirmation dialog is now showing, and false means the exit can go ahead at
	 * once.
	 */
	override fun isSelected(): Boolean = showExitConfirmation()
	
	/**
	 * Stops the adapter when the fragment is destroyed.
	 */
	override fun onDestroy() {
		super.onDestroy()
		
		(recyclerView?.adapter as? SearchAdapter)?.stop()
	}
	
	/**
	 * One item with one duplicate title counted once gets a short yes/no question. Anything else
	 * gets a scrolling list numbered in map iteration order, such as "1. A (2)". Yes continues to
	 * checkBoxSetWarnings, and No only closes the dialog.
	 */
	private fun showDuplicatesDialog(params: AddingItemsParams, duplicateItems: HashMap<String, Int>) {
		if (params.items.size == 1 && duplicateItems.size == 1) {
			val first = duplicateItems.entries.first()
			val count = first.value
			
			if (count == 1) {
				val builder = AlertDialog.Builder(context)
				builder.setTitle(getString(R.string.adding_titles))
						.setMessage(getString(R.string.imdb_AlreadyExists))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
							onDuplicateYesConfirmed(params, dialogInterface, i)
						}
						.setNegativeButton(getString(R.string.no), null)
						.create()
						.show()
				return
			}
		}
		
		val scrollView = ScrollView(context)
		scrollView.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		)
		
		val content = LinearLayout(context)
		content.layoutParams = ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		)
		content.orientation = LinearLayout.VERTICAL
		
		val padding = resources.getDimension(R.dimen.content_horizontal_huge_margin).toInt()
		val paddingS = resources.getDimension(R.dimen.content_vertical_small_margin).toInt()
		
		content.setPadding(padding, paddingS, padding, paddingS)
		
		val prompt = TextView(context)
		prompt.text = String.format(
			getString(R.string.X_movies_are_already_in_collection_as_other_title) + ":",
			duplicateItems.size.toString()
		)
		prompt.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
		
		content.addView(prompt)
		
		var count = 1
		for ((key, value) in duplicateItems.entries) {
			val line = TextView(context)
			line.text = "$count. $key ($value)"
			line.setPadding(0, resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
			line.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
			
			content.addView(line)
			count++
		}
		
		val question = TextView(context)
		question.text = getString(R.string.add_anyway)
		question.setPadding(0, resources.getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0)
		question.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
		content.addView(question)
		
		scrollView.addView(content)
		
		val builder = AlertDialog.Builder(context)
		builder.setTitle(getString(R.string.adding_titles))
				.setView(scrollView)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
					onDuplicateAddConfirmed(params, dialogInterface, i)
				}
				.setNegativeButton(getString(R.string.no), null)
				.create()
				.show()
	}
	
	/**
	 * Confirming the single duplicate moves on to the box set checks.
	 */
	private fun onDuplicateYesConfirmed(
		params: AddingItemsParams,
		@Suppress("unused") dialogInterface: DialogInterface?,
		@Suppress("unused") i: Int
	) {
		checkBoxSetWarnings(params)
	}
	
	/**
	 * Confirming the duplicate list moves on to the box set checks with all items, duplicates
	 * included.
	 */
	private fun onDuplicateAddConfirmed(
		params: AddingItemsParams,
		@Suppress("unused") dialogInterface: DialogInterface?,
		@Suppress("unused") i: Int
	) {
		checkBoxSetWarnings(params)
	}
	
	/**
	 * Takes every state with isSelected set, without the in-collection filter that countSelection
	 * applies. The TreeMap orders the items by adapter position, and states that share a position
	 * keep only the last one iterated. Duplicate titles are counted by sort title.
	 */
	private fun prepareAddingItems() {
		if (recyclerView?.adapter == null) {
			return
		}
		
		val params = AddingItemsParams()
		val itemsByPosition = TreeMap<Int, MediaItem>()
		val duplicateItems = HashMap<String, Int>()
		val searchAdapter = recyclerView?.adapter as SearchAdapter
		for (entry in searchAdapter.itemStates.entries) {
			if (entry.value.isSelected) {
				val item = entry.value.item
				val disc = item as Disc2
				
				// Counts selected titles that are already in the collection, keyed by sort title
				val alreadyInCollection =
					ItemDatabase.hasDiscItemByImdbId(disc.imdbId) &&
							(item.itemType != ItemType.DISC || !ItemDatabase.hasTvSeriesEpisodes(disc.imdbId))
				
				// A DISC item counts as already in the collection only when a disc with its imdb
				// id exists and that id has no TV series episodes. Other item types count whenever
				// such a disc exists.
				if (alreadyInCollection) {
					val key = item.sortTitle ?: ""
					// Items with a null or empty sort title never reach the duplicate count.
					if (!TextUtils.isEmpty(key)) {
						if (!duplicateItems.containsKey(key)) {
							duplicateItems[key] = 1
						} else {
							duplicateItems[key] = (duplicateItems[key] ?: 1) + 1
						}
					}
				}
				itemsByPosition[entry.value.position] = item
			}
		}

		for (entry in itemsByPosition.entries) {
			params.items.add(entry.value)
		}

		if (duplicateItems.size > 0) {
			showDuplicatesDialog(params, duplicateItems)
		} else {
			checkBoxSetWarnings(params)
		}
	}
	
	/**
	 * Warns only when some Disc2 is a box set or has box set entries. If box sets already exist,
	 * it shows the collection-number dialog unless that was turned off or the database is not
	 * ready for sync. Otherwise it shows the first-time info once. Every branch ends in
	 * addItemsByCollectionMode.
	 */
	private fun checkBoxSetWarnings(params: AddingItemsParams) {
		val hasWarnings = params.items.filterIsInstance<Disc2>().any { item ->
			val info = item.boxSetInfo
			info.isBoxSet || info.hasEntries()
		}
		
		if (hasWarnings) {
			val localDb = ItemDatabase
			if (localDb.hasBoxSets()) {
				val prefs = AppSettings.preferences
				val canShow = prefs?.getBoolean(
					OneTimeFlag.CanShowBoxSetChildrenInconsistentCollectionNumbersDialogWhenAddingItem.name,
					true
				) ?: true
				
				if (!canShow || !localDb.isReadyForSync()) {
					addItemsByCollectionMode(params)
					return
				}
				
				val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
				val dialog = inflater.inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
				val checkBox = dialog.findViewById<View>(R.id.dont_show_again_checkbox) as CheckBox
				
				val builder = AlertDialog.Builder(context)
				builder.setView(dialog)
						.setTitle(R.string.adding_titles)
						.setMessage(getString(R.string.dialog_message_adding_box_set_having_inconsistent_col_num_for_children))
						.setCancelable(false)
						.setPositiveButton(R.string.ok) { dialogInterface, i ->
							onBoxSetWarningConfirmed(checkBox, params, dialogInterface, i)
						}
						.show()
			} else {
				val prefs = AppSettings.preferences
				val canShow = prefs?.getBoolean(
					OneTimeFlag.CanShowFirstTimeAddingBoxSetInfoDialog.name,
					true
				) ?: true
				if (!canShow) {
					addItemsByCollectionMode(params)
					return
				}
				
				// The flag is cleared before the dialog shows, so the dialog is not offered again
				// even if the app closes before it is answered.
				AppSettings.preferences?.edit()
						?.putBoolean(OneTimeFlag.CanShowFirstTimeAddingBoxSetInfoDialog.name, false)
						?.apply()
				
				val builder = AlertDialog.Builder(context)
				builder.setTitle(getString(R.string.adding_titles))
						.setMessage(getString(R.string.dialog_message_first_time_adding_box_set))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
							onFirstBoxSetAccepted(params, dialogInterface, i)
						}
						.setNegativeButton(getString(R.string.no)) { dialogInterface, i ->
							onFirstBoxSetDeclined(params, dialogInterface, i)
						}
						.create()
						.show()
			}
		} else {
			addItemsByCollectionMode(params)
		}
	}
	
	/**
	 * Ticking the box turns off the collection-number warning for later adds.
	 */
	private fun onBoxSetWarningConfirmed(
		checkBox: CheckBox,
		params: AddingItemsParams,
		@Suppress("unused") dialogInterface: DialogInterface?,
		@Suppress("unused") i: Int
	) {
		if (checkBox.isChecked) {
			val prefs = AppSettings.preferences
			prefs?.edit()
					?.putBoolean(OneTimeFlag.CanShowBoxSetChildrenInconsistentCollectionNumbersDialogWhenAddingItem.name, false)
					?.apply()
		}
		addItemsByCollectionMode(params)
	}
	
	/**
	 * Yes turns box set grouping on before adding continues.
	 */
	private fun onFirstBoxSetAccepted(
		params: AddingItemsParams,
		@Suppress("unused") dialogInterface: DialogInterface?,
		@Suppress("unused") i: Int
	) {
		AppSettings.setGroupBoxSets(true)
		addItemsByCollectionMode(params)
	}
	
	/**
	 * No turns box set grouping off before adding continues.
	 */
	private fun onFirstBoxSetDeclined(
		params: AddingItemsParams,
		@Suppress("unused") dialogInterface: DialogInterface?,
		@Suppress("unused") i: Int
	) {
		AppSettings.setGroupBoxSets(false)
		addItemsByCollectionMode(params)
	}
	/**
	 * The resource is empty, and onResume sets the visible title on the action bar by mode.
	 */
	override fun getTitleResId(): Int {
		return R.string.empty_string
	}


}
