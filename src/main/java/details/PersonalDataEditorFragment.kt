/*
 * Lets the user view and change the personal data of one or more collection items, or set which
 * fields and default values an item type shows, all in one RecyclerView backed by a
 * PersonalDataEditorAdapter. The arguments give the item ids, a starting Mode, the item types and
 * a title. bindViews then fills the adapter from the first type's defaults, or in CHANGING_ITEMS
 * mode starts ValuesLoadTask, which reads the items on a background thread and merges their values
 * into one value per field. currentMode decides the menu, buttons, title and drag state through
 * the update methods, which need the views from bindViews and mostly the adapter from
 * initRecyclerView. Edits survive view and fragment recreation through savedValues, savedItems,
 * cachedValues and the saved state, and saveChanges either stores the configuration or leaves a
 * serialized result for getResultBundle.
 */
package details

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.categories.CategoriesEditorFragment
import app.collection2.MovieGroup
import app.database.ItemDatabase
import app.movies.MediaItem
import app.movies.ItemField
import app.movies.ItemType
import app.sync.SettingsSyncTask.SyncParams
import app.sync.SettingsSyncTask.SyncResult
import app.ui.EditTextFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import app.util.MediaUtils
import details.CollectionNumberInfo.BooleanPersonalDataValue
import details.CollectionNumberInfo.CollectionNumberMode
import details.CollectionNumberInfo.CollectionNumberValue
import details.CollectionNumberInfo.DoublePersonalDataValue
import details.CollectionNumberInfo.FieldCategory
import details.CollectionNumberInfo.GroupPersonalDataValue
import details.CollectionNumberInfo.ListValue
import details.CollectionNumberInfo.LongPersonalDataValue
import details.CollectionNumberInfo.PersonalDataField
import details.CollectionNumberInfo.PersonalDataValue
import details.CollectionNumberInfo.StringPersonalDataValue
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.PersonalDataEditorLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import groups.GroupsFragment
import java.lang.ref.WeakReference
import settings.AppSettings

/**
 * The fragment also listens to SyncManager between onResume and onPause. When a sync starts,
 * coverAllView covers the screen. When the result arrives, the screen is uncovered and the
 * fragment either calls onFragmentShown or leaves configuring.
 */
class PersonalDataEditorFragment : ScreenFragment(), SyncManager.SyncListener {

    companion object {}

    /**
     * CONFIGURING edits the field layout and default values for the item types. CHANGING_ITEMS
     * loads its values from the items in itemIds. Every other mode starts from the first type's
     * defaults. UNDEFINED remains when the arguments carry no Mode. saveChanges handles
     * ADDING_ITEM apart from the rest: it returns every row value rather than only the changed
     * ones.
     */
    enum class Mode {
        UNDEFINED,
        CONFIGURING,
        CHANGING_ITEMS,
        ADDING_ITEM
    }

    /**
     * Item types the editor works on. Entry 0 chooses the defaults that are shown, the configuring
     * title and the defaults used by Reset, so every such path needs at least one entry. The list
     * is filled from the arguments and from the saved state, skipping duplicates. In
     * CHANGING_ITEMS mode it is also cleared and refilled by ValuesLoadTask, because the task gets
     * this same list object.
     */
    private val collectionItemTypes = ArrayList<ItemType>()
    private var title: String = ""
    /**
     * Ids of the items being edited. Their count goes to the adapter. In CHANGING_ITEMS mode each
     * id is looked up by ValuesLoadTask.
     */
    private val itemIds = ArrayList<String>()
    private var configuringHint: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var configuringAddButton: Button? = null
    private var configuringClearButton: Button? = null
    private var configuringResetButton: Button? = null
    private var clearButton: Button? = null
    private var resetButton: Button? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var dragCallback: SwipeDeleteCallback? = null
    private var buttonsPanel: LinearLayout? = null
    private var configuringButtonsPanel: LinearLayout? = null
    private var menu: Menu? = null
    private var loadingPlaceholder: ProgressBar? = null
    private var doneMenuItem: MenuItem? = null
    /**
     * Stays null until saveChanges runs outside configuring mode. It then holds the serialized
     * values under "ChangedFieldsString", and getResultBundle returns it.
     */
    private var changedFieldsBundle: Bundle? = null
    /**
     * The adapter's values as they were when configuring mode was entered. restoreInitialMode and
     * onServerTaskResult put them back with !!, so both need enterConfiguringMode to have run
     * first. They survive recreation under the "CachedValues" state key.
     */
    private var cachedValues: HashMap<PersonalDataField, PersonalDataValue>? = null
    /**
     * Values to show again in a recreated view, captured in onPause or read back in onCreate. It
     * is null when there is nothing to restore, and bindViews then loads values afresh.
     */
    private var savedValues: HashMap<PersonalDataField, PersonalDataValue>? = null
    /**
     * Fields the user had changed before recreation. bindViews hands them back to the adapter with
     * setChangedFields, so the adapter can tell them apart from loaded values again.
     */
    private var savedItems: ArrayList<PersonalDataField>? = null
    /**
     * True until the adapter has been filled for the first time, and false from the start when
     * onCreate read values back from the saved state. It decides whether bindViews loads values
     * or restores them from savedValues.
     */
    private var loadPending = false
    private var coverAllView: View? = null
    /**
     * Set only in readArguments, so it keeps the Mode the screen was opened with. Leaving
     * configuring returns to this mode.
     */
    private var initialMode = Mode.UNDEFINED
    /**
     * The Mode shown now. Once enterConfiguringMode runs it can differ from initialMode, and
     * onCreate may restore it from the saved state.
     */
    private var currentMode = Mode.UNDEFINED


    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.PERSONAL_DATA_EDITOR
    }

    override fun getTitleResId(): Int {
        return R.string.personal_data
    }

    /**
     * Null unless saveChanges has run outside configuring mode.
     */
    override fun getResultBundle(): Bundle? {
        return changedFieldsBundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is never called, so updateMenu has no menu to build.
        setHasOptionsMenu(true)
        // The arguments are read first, so types from the saved state are merged into the argument
        // types and not the other way round.
        readArguments()
        // A type already read from the arguments is skipped. For example, arguments holding MOVIE
        // and a saved list of MOVIE and DISC end as MOVIE, DISC.
        if (savedInstanceState != null && savedInstanceState.containsKey("collectionItemTypes")) {
            val restoredTypes = savedInstanceState.getSerializable("collectionItemTypes") as ArrayList<ItemType>
            for (type in restoredTypes) {
                if (!collectionItemTypes.contains(type)) collectionItemTypes.add(type)
            }
        }
        // Edits saved before the fragment was recreated are shown again instead of being loaded
        // anew, together with their changed fields and the mode they were made in.
        savedInstanceState?.getString("CurrentValues")?.let {
            savedValues = CollectionNumberInfo.parseChangedValues(it)
            savedItems = savedInstanceState.getSerializable("ChangedFields") as ArrayList<PersonalDataField>
            currentMode = savedInstanceState.getSerializable("CurrentMode") as Mode
        }
        // Cached values are read apart from the adapter values, because they exist only once
        // configuring mode was entered. onSaveInstanceState writes them on their own condition.
        savedInstanceState?.getString("CachedValues")?.let { cachedValues = CollectionNumberInfo.parseChangedValues(it) }

        loadPending = savedValues == null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.personal_data_editor_fragment, container, false)
        // bindViews needs the inflated view for its lookups. It either builds the adapter at once
        // or leaves it to ValuesLoadTask.
        bindViews(view, savedInstanceState)
        return view
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            (activity as? MainBaseActivity)?.hideKeyboard()
        }
        // The adapter's values and its changed-field list are kept on the fragment here. This lets
        // a recreated view restore the edits without reloading from the database. Before the first
        // load has ended there is no adapter yet, and nothing to keep.
        val adapter = recyclerView!!.adapter as? PersonalDataEditorAdapter
        savedValues = adapter?.getAllValues()
        savedItems = adapter?.getChangedFieldList()
        // Added again in onResume, so sync callbacks arrive only while the fragment is resumed and
        // its view is in use.
        SyncManager.removeListener(this)
    }

    override fun onPrepareOptionsMenu(menuInstance: Menu) {
        // Kept so that updateMenu can rebuild the items on every mode change. Until this runs,
        // updateMenu returns at once.
        this.menu = menuInstance
        updateMenu()
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            (activity as? MainBaseActivity)?.hideKeyboardFocused()
            if ((activity as? MainBaseActivity)?.isToolbarHidden == true) {
                (activity as? MainBaseActivity)?.showToolbarWithLayout()
            }
            (activity as? MainBaseActivity)?.dismissProgressDialog()
        }
        // A title set here can be replaced later by updateTitle calls from the mode changes.
        updateTitle()
        // Results from the categories, groups and edit-text screens arrive as the activity's
        // pending bundle once this screen shows again. Each handler first checks
        // hasPendingFragment for its own screen, so only the matching handler takes the bundle.
        handleCategoriesResult()
        handleGroupsResult()
        handleEditTextResult()
        // Paired with removeListener in onPause.
        SyncManager.addListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // While ValuesLoadTask has not yet built the adapter, the safe cast gives null and no
        // "CurrentValues" is written. onCreate then leaves savedValues null, and the values are
        // loaded again.
        val changedValues = (recyclerView!!.adapter as? PersonalDataEditorAdapter)?.getAllValues()
        if (changedValues != null) {
            outState.putString("CurrentValues", PersonalDataEditorCustomizationManager.serialize(changedValues))
            outState.putSerializable("ChangedFields", (recyclerView!!.adapter as PersonalDataEditorAdapter).getChangedFieldList())
            outState.putSerializable("CurrentMode", currentMode)
        }
        // Written on its own condition, since cachedValues can exist whether or not the adapter
        // values were saved.
        if (cachedValues != null) outState.putString(
            "CachedValues",
            PersonalDataEditorCustomizationManager.serialize(cachedValues!!)
        )
        // An empty list is not written, and onCreate then keeps only the types from the arguments.
        if (collectionItemTypes.size > 0) outState.putSerializable("collectionItemTypes", collectionItemTypes)
    }

    // True while configuring if the editor was opened in another mode.
    fun isModeChanged(): Boolean {
        return currentMode == Mode.CONFIGURING && initialMode != Mode.CONFIGURING
    }

    /**
     * Leaves configuring without saving. The rows return to the types' saved field order and the
     * values to those cached by enterConfiguringMode, and then drag, menu, buttons and title
     * follow the restored mode. cachedValues!! needs enterConfiguringMode to have run.
     * onServerTaskResult repeats these steps after a sync.
     */
    fun restoreInitialMode() {
        currentMode = initialMode
        (recyclerView!!.adapter as PersonalDataEditorAdapter).setFieldsOrder(
            PersonalDataEditorCustomizationManager.getOrderedFields(
                collectionItemTypes
            )
        )
        (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValues(cachedValues!!)
        (recyclerView!!.adapter as PersonalDataEditorAdapter).notifyDataSetChanged()
        updateDragMode()
        updateMenu()
        updateButtonsVisibility()
        updateTitle()
    }

    /**
     * Every key is optional. A missing key keeps the field's starting value: an empty id list,
     * Mode.UNDEFINED, no types or an empty title.
     */
    private fun readArguments() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("ItemIds")) {
                itemIds.clear()
                // Replaces the list, so calling this again for the same arguments leaves no
                // duplicate ids.
                itemIds.addAll(args.getSerializable("ItemIds") as ArrayList<String>)
            }
            if (args.containsKey("Mode")) {
                currentMode = args.getSerializable("Mode") as Mode
                // The only place initialMode is set, so later mode changes never alter it.
                initialMode = currentMode
            }
            if (args.containsKey("CollectionItemTypes")) {
                // No duplicate check here. onCreate runs this before merging the saved types, and
                // the merge does skip duplicates.
                collectionItemTypes.addAll(args.getSerializable("CollectionItemTypes") as ArrayList<ItemType>)
            }
            if (args.containsKey("Title")) {
                // A stored null title falls back to the personal data label. A missing key keeps
                // the empty title, and updateTitle maps that to the same label.
                title = args.getString("Title") ?: getString(R.string.personal_data)
            }
        }
    }

    /**
     * Reset button outside configuring. It replaces the shown values with the saved defaults of
     * the first item type only, even when items of several types are edited. It expects
     * getGroupDefaults to hold an entry for that type.
     */
    private fun showFirstTypeDefaults() {
        val allDefaults = PersonalDataEditorCustomizationManager.getGroupDefaults()
        val fieldValues = allDefaults[collectionItemTypes[0]]
        (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValues(fieldValues!!)
        (recyclerView!!.adapter as PersonalDataEditorAdapter).notifyDataSetChanged()
    }

    /**
     * Configuring shows the configuring panel and hint and refreshes the Add button and Done item.
     * Every other mode shows the clear and reset panel instead. Callers run this after each change
     * to the rows, so the Add button keeps up with the row count.
     */
    private fun updateButtonsVisibility() {
        when (currentMode) {
            Mode.CONFIGURING -> {
                buttonsPanel!!.visibility = View.GONE
                configuringButtonsPanel!!.visibility = View.VISIBLE
                configuringHint!!.visibility = View.VISIBLE
                updateAddButtonState()
            }

            else -> {
                buttonsPanel!!.visibility = View.VISIBLE
                configuringButtonsPanel!!.visibility = View.GONE
                configuringHint!!.visibility = View.GONE
            }
        }
    }

    /**
     * In configuring mode the title names the configuration of the first item type. Types outside
     * the five listed show the plain screen title. Outside configuring, the title from the
     * arguments is used unless it is empty.
     */
    private fun updateTitle() {
        when (currentMode) {
            Mode.CONFIGURING -> {
                val type = collectionItemTypes[0]
                when (type) {
                    ItemType.DISC -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(
                        getString(R.string.disc_titles_configuration)
                    )

                    ItemType.MOVIE -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(
                        getString(R.string.movie_titles_configuration)
                    )

                    ItemType.TV_SERIES -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(
                        getString(R.string.tv_series_configuration)
                    )

                    ItemType.MOVIE_COLLECTION -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(
                        getString(
                            R.string.movie_collections_configuration
                        )
                    )

                    ItemType.TITLE_LIST -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(
                        getString(R.string.lists_configuration)
                    )

                    else -> (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(
                        getString(
                            getTitleResId()
                        )
                    )
                }
            }

            else -> if (TextUtils.isEmpty(title)) {
                (activity as? MainBaseActivity)?.supportActionBar!!.setTitle(getString(getTitleResId()))
            } else {
                (activity as? MainBaseActivity)?.supportActionBar!!.title = title
            }
        }
    }

    /**
     * The ItemTouchHelper gives rows drag and swipe only while it is attached. Attaching null
     * detaches it from the RecyclerView. The adapter's edit mode and the callback's swipe flag are
     * switched together with it, so rows and gestures agree. This uses itemTouchHelper and
     * dragCallback from initRecyclerView, so it only works once the adapter exists.
     */
    private fun updateDragMode() {
        when (currentMode) {
            Mode.CONFIGURING -> {
                itemTouchHelper!!.attachToRecyclerView(recyclerView)
                val recyclerViewAdapter = recyclerView!!.adapter as PersonalDataEditorAdapter
                recyclerViewAdapter.enterEditMode()
                dragCallback!!.setSwipeEnabled(true)
            }

            else -> {
                itemTouchHelper!!.attachToRecyclerView(null)
                val adapter = recyclerView!!.adapter as PersonalDataEditorAdapter
                adapter.exitEditMode()
                dragCallback!!.setSwipeEnabled(false)
            }
        }
    }

    /**
     * The menu is cleared and rebuilt each time, so items never pile up across mode changes.
     * Configuring shows only Done. Every other mode adds an always-shown Configure action, which
     * enters configuring mode, before Done.
     */
    private fun updateMenu() {
        if (menu == null) return
        when (currentMode) {
            Mode.CONFIGURING -> menu!!.clear()
            else -> {
                menu!!.clear()
                menu!!.add(0, R.id.action_bar_btn_configure, 0, getString(R.string.configure))
                    .setIcon(R.drawable.ic_settings).setOnMenuItemClickListener { item ->
                        enterConfiguringMode()
                        true
                    }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        // A new Done item replaces the old reference on each rebuild. updateAddButtonState later
        // sets whether it is enabled, and clicking it runs saveChanges.
        doneMenuItem = menu!!.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
            .setOnMenuItemClickListener { item ->
                saveChanges()
                true
            }
        doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * In configuring mode the row count decides. With no rows, Add is on and Done is off, so an
     * empty layout cannot be saved from the menu. With fewer rows than available fields, both are
     * on. Once every available field is shown, Add is off and greyed. For example, 4 available
     * fields and 4 rows take the last branch, and 3 rows take the middle one. Outside configuring,
     * Done follows the adapter's hasChanges.
     */
    fun updateAddButtonState() {
        if (currentMode == Mode.CONFIGURING) {
            val adapter = recyclerView!!.adapter as PersonalDataEditorAdapter
            val currentFields = adapter.getRowFields().size
            when {
                currentFields == 0 -> {
                    configuringAddButton!!.isEnabled = true
                    configuringAddButton!!.setTextColor(
                        ThemeUtils.getThemeColor(
                            requireContext(), R.attr.text_1Color
                        )
                    )
                    // doneMenuItem stays null until onPrepareOptionsMenu has built the menu, so
                    // the button state can be set before the menu exists.
                    if (doneMenuItem != null) doneMenuItem!!.isEnabled = false
                }
                currentFields < PersonalDataEditorCustomizationManager.getAvailableFields(collectionItemTypes).size -> {
                    configuringAddButton!!.isEnabled = true
                    configuringAddButton!!.setTextColor(
                        ThemeUtils.getThemeColor(
                            requireContext(), R.attr.text_1Color
                        )
                    )
                    if (doneMenuItem != null) doneMenuItem!!.isEnabled = true
                }
                else -> {
                    configuringAddButton!!.isEnabled = false
                    configuringAddButton!!.setTextColor(
                        requireContext().resources.getColor(
                            R.color.text_disabled
                        )
                    )
                    if (doneMenuItem != null) doneMenuItem!!.isEnabled = true
                }
            }
        } else {
            // A null doneMenuItem skips this. The adapter must exist here, because the cast is not
            // a safe one.
            doneMenuItem?.isEnabled = (recyclerView!!.adapter as PersonalDataEditorAdapter).hasChanges()
        }
    }

    /**
     * Clear button outside configuring. Every field gets the manager's defaultValues, and the rows
     * stay as they are. The whole list is then redrawn.
     */
    private fun clearAllValues() {
        (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValues(
            PersonalDataEditorCustomizationManager.defaultValues
        )
        (recyclerView!!.adapter as PersonalDataEditorAdapter).notifyDataSetChanged()
    }

    /**
     * The order matters. The adapter's current values are cached before the defaults overwrite
     * them, and leaving configuring through restoreInitialMode or a sync result reads that cache
     * back.
     */
    private fun enterConfiguringMode() {
        currentMode = Mode.CONFIGURING
        val adapter = recyclerView!!.adapter as PersonalDataEditorAdapter
        cachedValues = adapter.getAllValues()
        // The rows switch to the saved field order for the types, and the values to the first
        // type's saved defaults. This is the configuration being edited.
        adapter.setFieldsOrder(PersonalDataEditorCustomizationManager.getOrderedFields(collectionItemTypes))
        val allDefaults = PersonalDataEditorCustomizationManager.getGroupDefaults()
        val fieldValues = allDefaults[collectionItemTypes[0]]
        adapter.updateFieldValues(fieldValues!!)
        (recyclerView!!.adapter as PersonalDataEditorAdapter).notifyDataSetChanged()
        updateDragMode()
        updateMenu()
        updateButtonsVisibility()
        updateTitle()
    }

    /**
     * Offers only the fields not shown yet: the available fields for the types minus the adapter's
     * current rows. A click closes the dialog and adds the chosen field as a new row. The field
     * comes back through the button's tag, which FieldListAdapter.getView sets for each position.
     */
    private fun showAddFieldDialog() {
        val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_add_configuring_list_item, null)
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogLayout)
        builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
        builder.setTitle(R.string.select_field_to_add)
        val dialog = builder.create()
        val availableFields = PersonalDataEditorCustomizationManager.getAvailableFields(collectionItemTypes)
        availableFields.removeAll(
            (recyclerView!!.adapter as PersonalDataEditorAdapter).getRowFields()
        )
        val selectionAdapter = FieldListAdapter(
            availableFields
        ) {
            dialog.dismiss()
            val field = it.tag as PersonalDataField
            (recyclerView!!.adapter as PersonalDataEditorAdapter).addFieldRow(
                field
            )
            // The whole list is redrawn. updateButtonsVisibility then re-runs
            // updateAddButtonState, so Add turns off once the last available field has been added.
            recyclerView!!.adapter!!.notifyDataSetChanged()
            updateButtonsVisibility()
        }
        (dialogLayout as ListView).adapter = selectionAdapter
        dialog.show()
    }

    /**
     * Configuring counterpart of clearAllValues. The rows stay and only their values go back to
     * defaultValues.
     */
    private fun clearConfiguringValues() {
        (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValues(
            PersonalDataEditorCustomizationManager.defaultValues
        )
        (recyclerView!!.adapter as PersonalDataEditorAdapter).notifyDataSetChanged()
    }

    /**
     * Shows every available field for the types as rows and leaves the values as they are. The
     * button state is then refreshed, so Add turns off because no field is left to add.
     */
    private fun resetConfiguringValues() {
        (recyclerView!!.adapter as PersonalDataEditorAdapter).setFieldsOrder(
            PersonalDataEditorCustomizationManager.getAvailableFields(collectionItemTypes)
        )
        recyclerView!!.adapter!!.notifyDataSetChanged()
        updateButtonsVisibility()
    }

    /**
     * Configuring saves the shown rows as the visible fields and the values as the defaults for
     * the item types, tells AppSettings about it, and does not call onFragmentShown here. Other
     * modes build the result bundle and then call onFragmentShown on the activity with this
     * fragment.
     */
    private fun saveChanges() {
        if (currentMode == Mode.CONFIGURING) {
            PersonalDataEditorCustomizationManager.saveVisibleFields(
                collectionItemTypes,
                (recyclerView!!.adapter as PersonalDataEditorAdapter).getRowFields()
            )
            PersonalDataEditorCustomizationManager.saveFieldValues(
                collectionItemTypes,
                (recyclerView!!.adapter as PersonalDataEditorAdapter).getAllValues()
            )
            AppSettings.onPersonalDataSaved()
        } else {
            changedFieldsBundle = Bundle()
            // ADDING_ITEM sends the value of every shown row. CHANGING_ITEMS and the other modes
            // send only the values the user changed, so unchanged fields of the edited items are
            // left out of the result.
            if (currentMode == Mode.ADDING_ITEM) {
                changedFieldsBundle!!.putString(
                    "ChangedFieldsString",
                    PersonalDataEditorCustomizationManager.serialize(
                        (recyclerView!!.adapter as PersonalDataEditorAdapter).getRowValues()
                    )
                )
            } else {
                changedFieldsBundle!!.putString(
                    "ChangedFieldsString",
                    PersonalDataEditorCustomizationManager.serialize(
                        (recyclerView!!.adapter as PersonalDataEditorAdapter).getChangedValues()
                    )
                )
            }
            (activity as? MainBaseActivity)?.onFragmentShown(this)
        }
    }

    /**
     * A cancelled result leaves the current value untouched. An empty category list becomes
     * NOT_SET with a null list, not SET with an empty one.
     */
    private fun handleCategoriesResult() {
        if (activity != null && (activity as? MainBaseActivity)?.hasPendingFragment(NavigationHelper.Screen.CATEGORIES_EDITOR) == true) {
            val b = (activity as? MainBaseActivity)?.takePendingBundle()
            if (b != null) {
                val cancelled = b.getBoolean(CategoriesEditorFragment.ResultKey.Cancelled.name)
                if (cancelled) return
                val result =
                    b.getSerializable(CategoriesEditorFragment.ResultKey.ResultCategories.name) as ArrayList<String>
                val value = if (result.size > 0) {
                    ListValue(CollectionNumberMode.SET, result)
                } else {
                    ListValue(
                        CollectionNumberMode.NOT_SET,
                        null
                    )
                }
                (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValue(
                    PersonalDataField.CATEGORIES,
                    value
                )
            }
        }
    }

    /**
     * The edited field comes back in the bundle under the Tag key, so one handler serves every
     * text field. Text that is empty or null becomes NOT_SET. Any other text becomes SET with that
     * text.
     */
    private fun handleEditTextResult() {
        if (activity == null) return
        if ((activity as? MainBaseActivity)?.hasPendingFragment(NavigationHelper.Screen.EDIT_TEXT) == true) {
            // With no pending bundle there is nothing to apply.
            val b = (activity as? MainBaseActivity)?.takePendingBundle() ?: return
            val cancelled =
                b.getBoolean(EditTextFragment.EditTextResult.Cancelled.name)
            if (cancelled) return
            val text =
                b.getString(EditTextFragment.EditTextResult.ResultText.name)
            val value = if (TextUtils.isEmpty(text)) {
                StringPersonalDataValue(
                    CollectionNumberMode.NOT_SET,
                    null
                )
            } else {
                StringPersonalDataValue(
                    CollectionNumberMode.SET,
                    text
                )
            }
            val field =
                b.getSerializable(EditTextFragment.EditTextResult.Tag.name) as PersonalDataField
            (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValue(
                field,
                value
            )
        }
    }

    /**
     * Only the first selected group is kept. A failing cast, a missing list or an empty list at
     * index 0 is caught, and the exception message is shown through the activity.
     */
    private fun handleGroupsResult() {
        if (activity != null && (activity as? MainBaseActivity)?.hasPendingFragment(NavigationHelper.Screen.GROUPS) == true) {
            val b = (activity as? MainBaseActivity)?.takePendingBundle()
            if (b != null) {
                val cancelled =
                    b.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)
                if (!cancelled) {
                    try {
                        val result =
                            b.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<MovieGroup>
                        val value = GroupPersonalDataValue(result[0])
                        (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValue(
                            PersonalDataField.GROUP,
                            value
                        )
                    } catch (ex: Exception) {
                        (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter from the given values and the types' saved field order. It also builds
     * the swipe callback and touch helper tied to that adapter. Every method that casts
     * recyclerView's adapter to PersonalDataEditorAdapter needs this to have run. ValuesLoadTask
     * calls it from onPostExecute; bindViews calls it directly.
     */
    private fun initRecyclerView(fieldValues: HashMap<PersonalDataField, PersonalDataValue>) {
        // The adapter gets only a weak reference to the fragment, so holding the adapter does not
        // keep the fragment alive.
        val editor = WeakReference<Fragment>(this)
        val adapter = PersonalDataEditorAdapter(
            editor,
            itemIds.size,
            PersonalDataEditorCustomizationManager.getOrderedFields(
                collectionItemTypes
            ),
            fieldValues
        )
        recyclerView!!.adapter = adapter
        recyclerView!!.layoutManager = PersonalDataEditorLayoutManager(
            context, adapter, RecyclerView.VERTICAL
        )
        val animation =
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recyclerView!!.layoutAnimation = animation
        dragCallback = SwipeDeleteCallback(adapter)
        // Built here but attached only by updateDragMode, and only while configuring.
        itemTouchHelper = ItemTouchHelper(dragCallback!!)
        // The list replaces the loading placeholder once it has an adapter.
        recyclerView!!.visibility = View.VISIBLE
        loadingPlaceholder!!.visibility = View.GONE
        updateDragMode()
        // Sets Add and Done for the newly filled adapter. In non-configuring modes this means Done
        // starts from hasChanges.
        updateAddButtonState()
    }

    private fun bindViews(view: View, savedInstanceState: Bundle?) {
        coverAllView = view.findViewById(R.id.cover_all_view)
        configuringHint = view.findViewById(R.id.configuring_hint)
        buttonsPanel = view.findViewById(R.id.buttons_panel)
        clearButton = view.findViewById(R.id.clear)
        clearButton!!.setOnClickListener { clearAllValues() }
        resetButton = view.findViewById(R.id.reset_to_defaults)
        resetButton!!.setOnClickListener { showFirstTypeDefaults() }
        configuringButtonsPanel = view.findViewById(R.id.configuring_buttons_panel)
        configuringAddButton = view.findViewById(R.id.configuring_add)
        configuringAddButton!!.setOnClickListener { showAddFieldDialog() }
        configuringClearButton = view.findViewById(R.id.configuring_clear)
        configuringClearButton!!.setOnClickListener { clearConfiguringValues() }
        configuringResetButton = view.findViewById(R.id.configuring_reset_to_defaults)
        configuringResetButton!!.setOnClickListener { resetConfiguringValues() }
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        recyclerView = view.findViewById(R.id.personal_data_recycler_view)
        // Values are loaded when nothing was kept for this view. CHANGING_ITEMS reads the items on
        // a background thread, so the adapter appears only in onPostExecute. Every other mode uses
        // the first type's defaults at once.
        if (loadPending || savedValues == null) {
            when (currentMode) {
                Mode.CHANGING_ITEMS -> {
                    // executeOnExecutor with the thread pool lets this load run beside other
                    // AsyncTasks instead of waiting in the default serial queue.
                    ValuesLoadTask(WeakReference(this), collectionItemTypes, itemIds)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                else -> {
                    val groupsDefaults = PersonalDataEditorCustomizationManager.getGroupDefaults()
                    val fieldValues = groupsDefaults[collectionItemTypes[0]]
                    initRecyclerView(fieldValues!!)
                    // The adapter has been filled synchronously, so the load has ended here.
                    loadPending = false
                }
            }
        } else {
            // Reached when the view is recreated after the first load. savedValues and savedItems
            // were captured in onPause, which always runs before the old view goes away, or read
            // back in onCreate from the saved state; when the load ended only after that pause,
            // the values are loaded again above.
            initRecyclerView(savedValues!!)
            (recyclerView!!.adapter as PersonalDataEditorAdapter).setChangedFields(savedItems!!)
        }
        // These run whether or not the adapter exists yet. In CHANGING_ITEMS mode, with the load
        // still running, updateButtonsVisibility takes its non-configuring branch, and neither
        // call touches the adapter.
        updateMenu()
        updateButtonsVisibility()
    }

    /**
     * Loads the items in itemIds off the main thread and merges their personal data.
     * collectionItemTypes is the fragment's own list, so doInBackground clears it and refills it
     * with the distinct types of the items found. The result reaches the fragment only if the
     * fragment and its view still exist.
     */
    class ValuesLoadTask(
        private val fragmentRef: WeakReference<PersonalDataEditorFragment>,
        private val collectionItemTypes: ArrayList<ItemType>,
        private val itemIds: ArrayList<String>
    ) :
        AsyncTask<Void, Void, HashMap<PersonalDataField, PersonalDataValue>>() {
        /**
         * Cleared at the start of each run. An id whose lookup gives no item adds nothing.
         */
        private val items = ArrayList<MediaItem?>()
        override fun doInBackground(vararg params: Void): HashMap<PersonalDataField, PersonalDataValue> {
            items.clear()
            collectionItemTypes.clear()
            // The fields handed to loadFieldValues for every item before computeValues reads their
            // data.
            val fieldsToLoad = arrayListOf(
                ItemField.GROUP,
                ItemField.COLLECTION_NUMBER,
                ItemField.PERSONAL_RATING,
                ItemField.LOCATION,
                ItemField.PERSONAL_TYPE,
                ItemField.DUMMY_FIELD_CATEGORIES,
                ItemField.PERSONAL_TAGS,
                ItemField.NOTES,
                ItemField.INVISIBLE_TO_FRIENDS,
                ItemField.EXCLUDE_FROM_ONLINE_COLLECTION,
                ItemField.PURCHASE_DATE,
                ItemField.PURCHASE_PRICE,
                ItemField.PURCHASE_CURRENCY,
                ItemField.PURCHASE_PLACE,
                ItemField.VALUE_DATE,
                ItemField.VALUE_PRICE,
                ItemField.VALUE_CURRENCY,
                ItemField.CONDITION
            )
            // Ids that resolve to no item are skipped. This leaves items shorter than itemIds, and
            // their types are not added.
            for (id in itemIds) {
                val res = ItemDatabase.lookupItem(id)
                res.hasError()
                val item = res.value as MediaItem?
                if (item != null) {
                    item.loadFieldValues(fieldsToLoad)
                    items.add(item)
                    // Each type is listed once, in the order its first item was found.
                    if (!collectionItemTypes.contains(item.itemType)) {
                        collectionItemTypes.add(item.itemType)
                    }
                }
            }
            return computeValues(items)
        }

        override fun onPostExecute(itemsValues: HashMap<PersonalDataField, PersonalDataValue>) {
            super.onPostExecute(itemsValues)
            // The fragment may already be gone when the load finishes. The weak reference lets the
            // result be dropped instead of touching a dead view, as is a fragment whose view is gone.
            val fragment: PersonalDataEditorFragment? = fragmentRef.get()?.takeIf { it.view != null }
            if (fragment != null) {
                fragment.initRecyclerView(itemsValues)
            }
            // loadPending is cleared whenever the fragment object still exists, even when the
            // result was dropped because the view was gone.
            val f = fragmentRef.get()
            if (f != null) f.loadPending = false
        }

        /**
         * Merges the personal data of all items into one value per field; a field whose
         * items disagree is marked VARIES.
         * @param items the loaded collection items
         */
        private fun computeValues(items: ArrayList<MediaItem?>): HashMap<PersonalDataField, PersonalDataValue> {
            // Each field starts from the first item and is compared with the items after it. A
            // field's loop stops at the first difference, because nothing moves a value out of
            // VARIES. With no items, no field gets an entry.
            val fieldValues = HashMap<PersonalDataField, PersonalDataValue>()
            for (f in PersonalDataField.values()) {
                when (f) {
                    // Groups are compared with !=. The first differing item marks the field
                    // VARIES.
                    PersonalDataField.GROUP -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                fieldValues[f] =
                                    GroupPersonalDataValue(items[i]!!.crew.group)
                            } else {
                                val value =
                                    fieldValues[f] as GroupPersonalDataValue?
                                if (value!!.value != items[i]!!.crew.group) {
                                    value.state = CollectionNumberMode.VARIES
                                    break
                                }
                            }
                        }
                    }

                    // The stored number carries the mode: Int.MIN_VALUE means NEXT_NUMBER, -1
                    // means NOT_SET, Int.MAX_VALUE means VARIES, and anything else means SET. For
                    // example, numbers 5, 5, 7 stay SET 5 after two items and turn VARIES at the
                    // third.
                    PersonalDataField.COLLECTION_NUMBER -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                var collectionNumberMode: CollectionNumberMode?
                                collectionNumberMode = when (items[i]!!.crew.collectionNumber) {
                                    Int.MIN_VALUE -> CollectionNumberMode.NEXT_NUMBER
                                    -1 -> CollectionNumberMode.NOT_SET
                                    Int.MAX_VALUE -> CollectionNumberMode.VARIES
                                    else -> CollectionNumberMode.SET
                                }
                                fieldValues[f] = CollectionNumberValue(
                                    collectionNumberMode,
                                    items[i]!!.crew.collectionNumber
                                )
                            } else {
                                val value =
                                    fieldValues[f] as CollectionNumberValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.collectionNumber
                                        if (before == null || before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    // NEXT_NUMBER holds only while every item stores
                                    // Int.MIN_VALUE.
                                    CollectionNumberMode.NEXT_NUMBER -> {
                                        val addition2 = items[i]!!.crew.collectionNumber
                                        if (addition2 != Int.MIN_VALUE) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    // NOT_SET holds only while every item stores -1. Any real
                                    // number or NEXT_NUMBER marker gives VARIES.
                                    CollectionNumberMode.NOT_SET -> {
                                        val addition3 = items[i]!!.crew.collectionNumber
                                        if (addition3 != -1) value.state = CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // The mode comes from hasPersonalRating and not from the rating number. For
                    // example, one item rated 4 and one unrated give VARIES at the second item.
                    PersonalDataField.RATING -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val ratingMode = if (items[i]!!.crew.hasPersonalRating) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = CollectionNumberValue(
                                    ratingMode, items[i]!!.crew
                                        .personalRating
                                )
                            } else {
                                val value =
                                    fieldValues[f] as CollectionNumberValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.personalRating
                                        // SET compares the rating values, so two rated items with
                                        // different ratings give VARIES.
                                        if (before == null || before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        if (items[i]!!.crew.hasPersonalRating) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // SET compares the strings exactly, so a later empty location after a
                    // non-empty one gives VARIES. NOT_SET changes only when a later item has text.
                    // For example, null followed by an empty string stays NOT_SET, because isEmpty
                    // treats both alike.
                    PersonalDataField.LOCATION -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val locationMode = if (!TextUtils.isEmpty(items[i]!!.crew.location)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    locationMode, items[i]!!.crew
                                        .location
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.location
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        if (!TextUtils.isEmpty(items[i]!!.crew.location)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Same rules as for location, applied to the type text.
                    PersonalDataField.TYPE -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val typeMode = if (!TextUtils.isEmpty(items[i]!!.crew.type)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    typeMode, items[i]!!.crew
                                        .type
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.type
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        if (!TextUtils.isEmpty(items[i]!!.crew.type)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Two category lists match when they have the same size and every category of
                    // the first item occurs in the other item's list. Order is ignored. For
                    // example, [A, B] and [B, A] match, while [A] and [A, B] differ by size. An
                    // empty first list is kept as NOT_SET, and later empty lists keep it so.
                    PersonalDataField.CATEGORIES -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val categoriesMode = if (items[i]!!.crew
                                        .categories.size > 0
                                ) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] =
                                    ListValue(
                                        categoriesMode,
                                        items[i]!!.crew.categories
                                    )
                            } else {
                                val value = fieldValues[f] as ListValue?
                                if (value!!.value!!.size != items[i]!!
                                        .crew.categories.size
                                ) {
                                    value.state = CollectionNumberMode.VARIES
                                    break
                                }
                                for (j in value.value!!.indices) {
                                    if (!items[i]!!.crew.categories.contains(
                                            value.value!![j]
                                        )
                                    ) {
                                        value.state = CollectionNumberMode.VARIES
                                        break
                                    }
                                }
                                // The inner break leaves only the category loop, and this check
                                // ends the item loop as well.
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Tags are compared as whole strings, so the same tags in a different order or
                    // with different spacing give VARIES.
                    PersonalDataField.TAGS -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val tagsMode = if (!TextUtils.isEmpty(items[i]!!.crew.personalTags)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    tagsMode, items[i]!!.crew
                                        .personalTags
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.personalTags
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        if (!TextUtils.isEmpty(items[i]!!.crew.personalTags)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Same rules as for location, applied to the notes text.
                    PersonalDataField.NOTES -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val notesMode = if (!TextUtils.isEmpty(items[i]!!.crew.notes)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    notesMode, items[i]!!.crew
                                        .notes
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.notes
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        if (!TextUtils.isEmpty(items[i]!!.crew.notes)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Booleans always start as SET, because false and true are both real values.
                    // Any item that differs from the first gives VARIES.
                    PersonalDataField.INVISIBLE_TO_FRIENDS -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                fieldValues[f] = BooleanPersonalDataValue(
                                    CollectionNumberMode.SET,
                                    items[i]!!.crew.invisibleToFriends
                                )
                            } else {
                                val value =
                                    fieldValues[f] as BooleanPersonalDataValue?
                                val before = value!!.value
                                val addition = items[i]!!.crew.invisibleToFriends
                                if (before != addition) value.state =
                                    CollectionNumberMode.VARIES
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Same rule as invisibleToFriends, applied to excludeFromZalviMex.
                    PersonalDataField.EXCLUDE_FROM_ONLINE_COLLECTION -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                fieldValues[f] = BooleanPersonalDataValue(
                                    CollectionNumberMode.SET,
                                    items[i]!!.crew.excludeFromZalviMex
                                )
                            } else {
                                val value =
                                    fieldValues[f] as BooleanPersonalDataValue?
                                val before = value!!.value
                                val addition = items[i]!!.crew.excludeFromZalviMex
                                if (before != addition) value.state =
                                    CollectionNumberMode.VARIES
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // A date counts as set only when MediaUtils.isValidTimeMillis accepts it. SET
                    // compares the raw millisecond values, so two dates on the same day but at
                    // different times give VARIES.
                    PersonalDataField.PURCHASE_DATE -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val purchaseDateMode = if (MediaUtils.isValidTimeMillis(items[i]!!.crew.purchaseDate)
                                ) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = LongPersonalDataValue(
                                    purchaseDateMode, items[i]!!.crew
                                        .purchaseDate
                                )
                            } else {
                                val value =
                                    fieldValues[f] as LongPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.purchaseDate
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    // For a NOT_SET start, later invalid values of any kind keep
                                    // NOT_SET, and only a later valid date gives VARIES.
                                    CollectionNumberMode.NOT_SET -> {
                                        if (MediaUtils.isValidTimeMillis(items[i]!!.crew.purchaseDate)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // -1.0 marks a missing price. SET compares the doubles with !=, so any numeric
                    // difference gives VARIES. For example, 9.99 followed by -1.0 gives VARIES,
                    // and -1.0 twice stays NOT_SET.
                    PersonalDataField.PURCHASE_PRICE -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val purchasePriceMode = if (items[i]!!.crew.purchasePrice != -1.0) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = DoublePersonalDataValue(
                                    purchasePriceMode, items[i]!!
                                        .crew.purchasePrice
                                )
                            } else {
                                val value =
                                    fieldValues[f] as DoublePersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.purchasePrice
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        val purchasePrice2 = items[i]!!.crew.purchasePrice
                                        if (purchasePrice2 != -1.0) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Currency text follows the same empty-or-equal rules as location.
                    PersonalDataField.PURCHASE_CURRENCY -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val purchaseCurrencyMode = if (!TextUtils.isEmpty(items[i]!!.crew.purchaseCurrency)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    purchaseCurrencyMode,
                                    items[i]!!.crew.purchaseCurrency
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.purchaseCurrency
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        val purchaseCurrency2 = items[i]!!.crew.purchaseCurrency
                                        if (!TextUtils.isEmpty(purchaseCurrency2)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Purchase place text follows the same empty-or-equal rules as location.
                    PersonalDataField.PURCHASE_PLACE -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val purchasePlaceMode = if (!TextUtils.isEmpty(items[i]!!.crew.purchasePlace)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    purchasePlaceMode, items[i]!!
                                        .crew.purchasePlace
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.purchasePlace
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        val purchasePlace2 = items[i]!!.crew.purchasePlace
                                        if (!TextUtils.isEmpty(purchasePlace2)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Same rules as the purchase date, applied to valueDate.
                    PersonalDataField.VALUE_DATE -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val valueDateMode = if (MediaUtils.isValidTimeMillis(items[i]!!.crew.valueDate)
                                ) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = LongPersonalDataValue(
                                    valueDateMode, items[i]!!.crew
                                        .valueDate
                                )
                            } else {
                                val value =
                                    fieldValues[f] as LongPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.valueDate
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        if (MediaUtils.isValidTimeMillis(items[i]!!.crew.valueDate)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Same rules as the purchase price, with -1.0 again marking a missing value.
                    PersonalDataField.VALUE_PRICE -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val valuePriceMode = if (items[i]!!.crew.valuePrice != -1.0) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = DoublePersonalDataValue(
                                    valuePriceMode, items[i]!!
                                        .crew.valuePrice
                                )
                            } else {
                                val value =
                                    fieldValues[f] as DoublePersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.valuePrice
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        val valuePrice = items[i]!!.crew.valuePrice
                                        if (valuePrice != -1.0) value.state = CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Value currency text follows the same empty-or-equal rules as location.
                    PersonalDataField.VALUE_CURRENCY -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val valueCurrencyMode = if (!TextUtils.isEmpty(items[i]!!.crew.valueCurrency)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    valueCurrencyMode,
                                    items[i]!!.crew.valueCurrency
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.valueCurrency
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        val valueCurrency = items[i]!!.crew.valueCurrency
                                        if (!TextUtils.isEmpty(valueCurrency)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    // Condition text follows the same empty-or-equal rules as location.
                    PersonalDataField.CONDITION -> {
                        for (i in items.indices) {
                            if (!fieldValues.containsKey(f)) {
                                val conditionMode = if (!TextUtils.isEmpty(items[i]!!.crew.condition)) CollectionNumberMode.SET else CollectionNumberMode.NOT_SET
                                fieldValues[f] = StringPersonalDataValue(
                                    conditionMode, items[i]!!.crew
                                        .condition
                                )
                            } else {
                                val value =
                                    fieldValues[f] as StringPersonalDataValue?
                                when (value!!.state) {
                                    CollectionNumberMode.SET -> {
                                        val before = value.value
                                        val addition = items[i]!!.crew.condition
                                        if (before != addition) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    CollectionNumberMode.NOT_SET -> {
                                        val condition = items[i]!!.crew.condition
                                        if (!TextUtils.isEmpty(condition)) value.state =
                                            CollectionNumberMode.VARIES
                                    }

                                    else -> {}
                                }
                                if (value.state == CollectionNumberMode.VARIES) break
                            }
                        }
                    }

                    else -> {}
                }
            }
            // Fields that none of the branches handle have no entry in the map.
            return fieldValues
        }
    }

    /**
     * The view work is posted with runOnUiThread. isUnavailable is checked before posting and
     * again inside, because the posted block runs later and the fragment may have become
     * unavailable in between.
     */
    override fun onServerTaskStarted(params: SyncParams) {
        super<SyncManager.SyncListener>.onServerTaskStarted(params)
        if (isUnavailable()) return
        if (activity != null) {
            activity!!.runOnUiThread {
                if (isUnavailable()) return@runOnUiThread
                (activity as? MainBaseActivity)?.showToast(getString(R.string.synchronizing_preferences))
                // The cover stays up until onServerTaskResult hides it.
                coverAllView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Uses the same posting and double isUnavailable check as onServerTaskStarted. It then removes
     * the toast and the cover before deciding what the screen does next.
     */
    override fun onServerTaskResult(result: SyncResult, params: SyncParams) {
        super<SyncManager.SyncListener>.onServerTaskResult(result, params)
        if (isUnavailable()) return
        if (activity != null) {
            activity!!.runOnUiThread {
                if (isUnavailable()) return@runOnUiThread
                (activity as? MainBaseActivity)?.cancelToast()
                coverAllView?.visibility = View.GONE
                // A sync finishing after a save closes the screen when it was opened for
                // configuring. Otherwise, if configuring was entered from another mode, the screen
                // returns to the initial mode with the values cached before configuring began.
                if (initialMode == Mode.CONFIGURING) {
                    (activity as? MainBaseActivity)?.onFragmentShown(this@PersonalDataEditorFragment)
                } else if (isModeChanged()) {
                    // These steps are the same as in restoreInitialMode and, like it, they need
                    // cachedValues from enterConfiguringMode. isModeChanged being true means
                    // currentMode is CONFIGURING, which that method sets.
                    currentMode = initialMode
                    (recyclerView!!.adapter as PersonalDataEditorAdapter).setFieldsOrder(
                        PersonalDataEditorCustomizationManager.getOrderedFields(collectionItemTypes)
                    )
                    (recyclerView!!.adapter as PersonalDataEditorAdapter).updateFieldValues(cachedValues!!)
                    (recyclerView!!.adapter as PersonalDataEditorAdapter).notifyDataSetChanged()
                    updateDragMode()
                    updateMenu()
                    updateButtonsVisibility()
                    updateTitle()
                }
            }
        }
    }

    /**
     * Backs the add-field dialog's ListView. Each row is a button labelled with its field and
     * tagged with that PersonalDataField, and every button shares the one click listener passed
     * in. The list comes from showAddFieldDialog, already without the fields that are shown.
     */
    class FieldListAdapter(
        private val fields: ArrayList<PersonalDataField>,
        private val onFieldClickListener: View.OnClickListener
    ) :
        BaseAdapter() {
        override fun getCount(): Int {
            return fields.size
        }

        override fun getItem(i: Int): Any {
            return fields[i]
        }

        /**
         * The position serves as the id, because the fields carry no id of their own.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * A recycled view keeps the listener it got when it was inflated. Only the text and the
         * tag are set again for each position, so a reused button reports its new field when
         * clicked.
         */
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var view: View? = view
            if (view == null) {
                val layoutInflater =
                    parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = layoutInflater.inflate(R.layout.dialog_add_missing_row_list_item, null)!!
                val label = view.findViewById<Button>(R.id.title)
                label.setOnClickListener(onFieldClickListener)
            }
            // Fields outside the GENERAL category get their category label in front, as two labels
            // joined by a single space. General fields show their own label only.
            if (fields[i].group !== FieldCategory.GENERAL) {
                (view.findViewById<View>(R.id.title) as Button).text = String.format(
                    "%s %s",
                    parent.context.getString(fields[i].group.label()),
                    parent.context.getString(fields[i].labelResId)
                )
            } else {
                (view.findViewById<View>(R.id.title) as Button)
                    .text = parent.context.getString(fields[i].labelResId)
            }
            // showAddFieldDialog's click handler reads this tag back as the chosen field.
            view.findViewById<Button>(R.id.title).tag = fields[i]
            return view
        }
    }
}
