/*
 * Lets the user pick a filter value for one collection property and exposes it as a result Bundle.
 * onCreate reads the property type, current values and not-specified flag from the arguments, and
 * setupViews then shows either a free-text EditText for TEXT types or a ListView backed by
 * CollectionFilterAdapter. applyFilter turns the text or the adapter's selection into resultArgs
 * and notifies the hosting MainBaseActivity. It runs from the Done menu item and from adapter
 * selection callbacks, and getResultBundle hands out whatever the last applyFilter stored.
 */
package app.filter.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MenuItem.OnMenuItemClickListener
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import app.filter.FilterField
import app.filter.FilterType
import app.filter.ui.CollectionFilterAdapter.FilterChangeListener
import app.filter.ui.CollectionFilterAdapter.FilterSelection
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

/**
 * setupViews registers this fragment as the adapter's FilterChangeListener, so list changes reach
 * applyFilter without the Done button.
 */
class CollectionFilterPropertyFragment : ScreenFragment(), FilterChangeListener {
    private var propertiesList: ListView? = null
    private var textInput: EditText? = null
    /**
     * Stays UNDEFINED when the fragment has no arguments; its getType() chooses text or list mode
     * in setupViews, applyFilter and onPrepareOptionsMenu.
     */
    private var propertyType = FilterField.UNDEFINED
    /**
     * Values already selected for the property; in text mode only the first element is used,
     * through its toString().
     */
    private var currentValue: ArrayList<Any>? = null
    private var hasNotSpecifiedValue = false

    /**
     * Null until applyFilter first runs, so getResultBundle returns null if the user never applies
     * a selection.
     */
    private var resultArgs: Bundle? = null

    /**
     * Constant names, not ordinals, are the argument keys, so renaming a constant changes the key
     * that callers must use when building the arguments Bundle.
     */
    enum class FilterArgumentKey {
        PropertyType, PropertyCurrentValue, PropertyHasNotSpecifiedValue
    }

    /**
     * As with FilterArgumentKey, each constant's name is the key under which applyFilter stores a
     * value in resultArgs.
     */
    enum class FilterResultKey {
        PropertyType, PropertyValue, PropertyValueIsAny, PropertyValueIsNotSpecified
    }

    /**
     * Called by CollectionFilterAdapter; applying at once keeps resultArgs in step with the list
     * without waiting for Done.
     */
    override fun onSelectionChanged() {
        applyFilter()
    }

    override fun getTitleResId(): Int {
        return titleRes;
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.COLLECTION_FILTER_PROPERTY
    }

    override fun getResultBundle(): Bundle? {
        return resultArgs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onPrepareOptionsMenu is not called, so the Done item would
        // never appear.
        setHasOptionsMenu(true)
        // Must run before onCreateView, because setupViews picks its layout mode from
        // propertyType.
        readArguments()
    }

    private fun applyFilter() {
        val type = propertyType.getType()
        var selection: FilterSelection
        // Blank input means any value: "" gives anySelected=true with no values, while "war" gives
        // values=["war"] and anySelected=false; notSpecifiedSelected is not set on this path.
        if (type == FilterType.TEXT) {
            selection = FilterSelection()
            val text = textInput?.text?.toString() ?: ""
            if (TextUtils.isEmpty(text)) {
                selection.anySelected = true
            } else {
                selection.values.add(text)
            }
        } else {
            // List filters take the adapter's current FilterSelection as it stands, including its
            // not-specified flag.
            val adapter = propertiesList?.getAdapter() as? CollectionFilterAdapter
            selection = adapter?.getSelection()!!
        }
        // Each apply builds a fresh Bundle, so getResultBundle returns only the latest selection.
        resultArgs = Bundle()
        resultArgs!!.putSerializable(FilterResultKey.PropertyType.name, propertyType)
        resultArgs!!.putSerializable(FilterResultKey.PropertyValue.name, selection.values)
        resultArgs!!.putBoolean(FilterResultKey.PropertyValueIsAny.name, selection.anySelected)
        resultArgs!!.putBoolean(FilterResultKey.PropertyValueIsNotSpecified.name, selection.notSpecifiedSelected)

        (getActivity() as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.collection_filter_property, container, false)
        setupViews(view)
        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Clearing first keeps repeated prepare calls from adding a second Done item.
        menu.clear()
        val item = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
        item.setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(OnMenuItemClickListener { menuItem: MenuItem ->
            applyFilter()
            true
        })
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Single-select filters hide Done, so their result comes only through onSelectionChanged.
        if (propertyType.getType() == FilterType.ANY_AND_SINGLE_SELECT) {
            menu.findItem(R.id.action_bar_btn_done).setVisible(false)
        }
    }

    private fun setupViews(view: View) {
        propertiesList = view.findViewById<ListView>(R.id.filter_properties_list)
        textInput = view.findViewById<EditText>(R.id.edit_text_property)

        if (propertyType.getType() == FilterType.TEXT) {
            propertiesList?.setVisibility(View.GONE)
            textInput?.setVisibility(View.VISIBLE)
            if (propertyType == FilterField.NOTES) {
                textInput?.setHint(R.string.notes)
            } else if (propertyType == FilterField.TAGS) {
                textInput?.setHint(R.string.tags)
            }
            // Prefills from the first current value; a null or empty currentValue leaves the field
            // blank.
            currentValue?.firstOrNull()?.let { textInput?.setText(it.toString()) }
        } else {
            // The adapter gets a weak Context reference, the current values and flag, and this
            // fragment as its change listener.
            propertiesList?.setAdapter(CollectionFilterAdapter(WeakReference(requireContext()), propertyType, currentValue, hasNotSpecifiedValue, this))
        }
    }

    private fun readArguments() {
        val arguments = getArguments()
        if (arguments != null) {
            // A null arguments Bundle leaves every field at its default.
            propertyType = arguments.getSerializable(FilterArgumentKey.PropertyType.name) as FilterField
            currentValue = arguments.getSerializable(FilterArgumentKey.PropertyCurrentValue.name) as ArrayList<Any>
            hasNotSpecifiedValue = arguments.getBoolean(FilterArgumentKey.PropertyHasNotSpecifiedValue.name, false)
        }
    }
}
