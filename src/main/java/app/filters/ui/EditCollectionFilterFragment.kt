/*
 * Edits a collection filter as a working copy and saves it through FilterManager when Done is
 * tapped. readArguments picks the EditMode and builds the copy: a new quick or user filter, or a
 * copy of a stored filter found by sortKey. setupList binds that copy to a FilterPropertyAdapter,
 * whose onPropertyClick callback opens the property screen with the current values of one field.
 * When this fragment resumes, applyPropertyResult takes the pending result bundle from the
 * activity and writes it back into the copy. The copy is kept across recreation in the saved state
 * under "editedFilter", and must be set before onCreateView runs, since setupList dereferences it.
 */
package app.filters.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.filter.CollectionFilter
import app.filter.FilterField
import app.filter.FilterManager
import app.filter.FilterType2
import app.filter.ui.CollectionFilterPropertyFragment.FilterArgumentKey
import app.filter.ui.CollectionFilterPropertyFragment.FilterResultKey
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

class EditCollectionFilterFragment : ScreenFragment(), FilterPropertyAdapter.FilterChangeListener {

    private var doneMenuItem: MenuItem? = null

    private var filterPropertyList: ListView? = null

    /**
     * Stays null until saveFilter assigns an empty Bundle, so getResultBundle returns non-null
     * only after a save.
     */
    private var resultBundle: Bundle? = null

    /**
     * Working copy being edited; setupList and saveFilter use it with !!, so it has to be assigned
     * by readArguments or restored state first.
     */
    private var filter: CollectionFilter? = null

    /**
     * Defaults to CREATE_FILTER, and readArguments may switch EDIT_FILTER to CREATE_FILTER when
     * the requested filter is not found.
     */
    private var mode: EditMode = EditMode.CREATE_FILTER

    enum class EditMode {
        EDIT_QUICK_FILTER, CREATE_FILTER, EDIT_FILTER
    }

    /**
     * Their names are used as Bundle keys: Mode holds a serialized EditMode and FilterUuid holds
     * the sortKey of the filter to edit.
     */
    enum class ArgumentKey {
        Mode, FilterUuid
    }

    override fun getScreen(): Screen {
        return Screen.EDIT_COLLECTION_FILTER
    }

    override fun getTitleResId(): Int {
        // Only the quick filter gets its own title; creating and editing share the generic filter
        // title.
        return when (mode) {
            EditMode.EDIT_QUICK_FILTER -> R.string.quick_filter
            else -> R.string.menu_Filter
        }
    }

    override fun getResultBundle(): Bundle? {
        return resultBundle
    }

    private fun saveFilter() {
        // New quick and user filters get a random UUID as sortKey, the same key readArguments
        // later matches on; in EDIT_FILTER the sortKey is left as copyFrom set it.
        if (mode == EditMode.EDIT_QUICK_FILTER || mode == EditMode.CREATE_FILTER)
            filter!!.sortKey = UUID.randomUUID().toString()
        // Every save stamps the current epoch milliseconds and clears pinned.
        filter!!.timestamp = Date().time
        filter!!.pinned = false

        // The filter is stored, made current, all filters are persisted, and only then is sync
        // started.
        FilterManager.saveFilter(filter!!)
        FilterManager.setCurrentFilter(filter!!)
        FilterManager.saveFilters()
        FilterManager.startSync()

        resultBundle = Bundle()
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    private fun applyPropertyResult() {
        if (activity == null) return

        // The pending bundle is only taken when the activity reports one for the property screen;
        // if takePendingBundle returns null nothing changes.
        if ((activity as? MainBaseActivity)?.hasPendingFragment(Screen.COLLECTION_FILTER_PROPERTY) == true) {
            (activity as? MainBaseActivity)?.takePendingBundle()?.let { result ->
                val filterProperty = result.getSerializable(FilterResultKey.PropertyType.name) as FilterField
                val selectedValues: ArrayList<Any> = result.getSerializable(FilterResultKey.PropertyValue.name) as ArrayList<Any>
                val selectedOptionIsAny = result.getBoolean(FilterResultKey.PropertyValueIsAny.name)
                val selectedOptionIsNotSpecified = result.getBoolean(FilterResultKey.PropertyValueIsNotSpecified.name)

                filter?.setValues(filterProperty, selectedValues, selectedOptionIsAny, selectedOptionIsNotSpecified)
                // The display value is rebuilt with the flag set only when editing an existing
                // filter.
                filter?.buildDisplayValue(mode == EditMode.EDIT_FILTER)
                (filterPropertyList?.adapter as? FilterPropertyAdapter)?.notifyDataSetChanged()
                refreshMenu()
            }
        }
    }

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Arguments are read first, so a filter restored from saved state below replaces the fresh
        // copy and keeps unsaved edits.
        readArguments()

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("editedFilter")) {
                (savedInstanceState.getSerializable("editedFilter") as CollectionFilter).let { loadedFilter ->
                    filter = loadedFilter
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View
        view = inflater.inflate(R.layout.create_collection_filter, container, false)

        setupList(view)

        return view
    }

    override fun onPause() {
        super.onPause()

        (activity as? MainBaseActivity)?.hideKeyboard()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) return

        // Clearing first keeps repeated prepare calls from adding a second Done item.
        menu.clear()

        doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(this::onDoneMenuItemClick)
        doneMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        refreshMenu()
    }

    override fun onResume() {
        super.onResume()

        // Values chosen on the property screen are applied when this screen returns to the
        // foreground.
        applyPropertyResult()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read back in onCreate under the same key.
        outState.putSerializable("editedFilter", filter)
    }

    // Events

    private fun onDoneMenuItemClick(item: MenuItem) : Boolean {
        saveFilter()
        return true
    }

    override fun onPropertyClick(filter: CollectionFilter, filterPropertyType: FilterField) {
        val bundle = Bundle()
        // The property screen's title comes from the field's label resource.
        bundle.putInt("FRAGMENT_TITLE_STRING_RES_ID", filterPropertyType.getLabelRes())
        bundle.putSerializable(FilterArgumentKey.PropertyType.name, filterPropertyType)
        val currentValues = filter.getValues(filterPropertyType)
        bundle.putSerializable(FilterArgumentKey.PropertyCurrentValue.name, currentValues)
        bundle.putBoolean(FilterArgumentKey.PropertyHasNotSpecifiedValue.name, filter.isNotSpecified(filterPropertyType))

        (activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.COLLECTION_FILTER_PROPERTY, bundle)
    }

    // Helpers

    private fun setupList(view: View) {
        filterPropertyList = view.findViewById(R.id.filter_property_list)
        // Context and listener are passed as weak references, and the adapter also gets the mode.
        filterPropertyList?.adapter = FilterPropertyAdapter(
            WeakReference(requireContext()),
            filter!!,
            mode,
            WeakReference(this))
    }

    private fun refreshMenu() {

    }

    private fun readArguments() {
        val arguments = arguments
        if (arguments != null) {
            // Mode is required: a missing key makes this cast to the non-null EditMode throw.
            mode = arguments.getSerializable(ArgumentKey.Mode.name) as EditMode
            val filterUuid = if (arguments.containsKey(ArgumentKey.FilterUuid.name))
                arguments.getString(ArgumentKey.FilterUuid.name, null)
            else
                null

            filter = when (mode) {
                EditMode.EDIT_QUICK_FILTER -> {
                    CollectionFilter(FilterType2.QUICK_FILTER)
                }
                EditMode.CREATE_FILTER -> {
                    CollectionFilter(FilterType2.USER_FILTER)
                }
                EditMode.EDIT_FILTER -> {
                    // Looks up the stored filter whose sortKey equals the passed FilterUuid.
                    val existingFilter = FilterManager.getFilters().find { x -> x.sortKey == filterUuid }
                    if (existingFilter == null) {
                        // If requested filter does not exist for some reason
                        // then instead start editing as a new filter.
                        mode = EditMode.CREATE_FILTER
                        CollectionFilter(FilterType2.USER_FILTER)
                    } else {
                        // Edits go to a new CollectionFilter filled by copyFrom, not to the
                        // instance returned by FilterManager.getFilters().
                        CollectionFilter(FilterType2.USER_FILTER).apply {
                            copyFrom(existingFilter)
                        }
                    }
                }
            }
        }
    }

}
