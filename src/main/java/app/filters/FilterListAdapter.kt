/*
 * Supplies the rows of a filter list to an AdapterView: each FilterListItem's type picks a bind
 * method that sets up one shared row layout by toggling its subviews, styling the title and
 * attaching click handlers. Rows that show a selection read FilterManager.instance.currentFilter
 * on every getView call and mark the matching row with the selected colour and a check icon. The
 * parental-control rows read AppSettings and LocalizedStrings to show either the chosen rating or
 * a deactivated label. Clicks go to a weakly held FilterListListener, so events are dropped once
 * that listener is gone. The mode passed in switches user filter rows between selecting and
 * editing.
 */
package app.filters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.filter.CollectionFilter
import app.filter.FilterType2
import app.filter.FilterManager
import app.ui.ThemeUtils
import app.util.LocalizedStrings
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import settings.AppSettings

/**
 * Holds the caller's list by reference, so changes to items show up once the owning view asks the
 * adapter to refresh. The mode is fixed for each adapter instance. A null listenerRef, or a
 * cleared reference, makes every click do nothing.
 */
class FilterListAdapter(
    private val items: ArrayList<FilterListItem>,
    private val mode: CollectionFilterListFragment.Mode, private val listenerRef: WeakReference<FilterListListener?>?
) : BaseAdapter() {
    /**
     * Row kinds, one for each bind branch in getView. UNDEFINED is the default for a new
     * FilterListItem and matches no branch, so such a row is returned as inflated or recycled,
     * with no changes.
     */
    enum class ItemType {
        UNDEFINED, SPACE, PARENTAL_CONTROLS_MOVIES, PARENTAL_CONTROLS_TV_SERIES, NO_FILTERS, QUICK_FILTER, CREATE_FILTER, FILTER, BOTTOM_SPACE
    }

    /**
     * Row model: type chooses the binding, and filter is read only by FILTER rows. Both branches
     * of bindFilter dereference filter with !!, so a FILTER row must carry a non-null filter.
     */
    class FilterListItem {
        var type: ItemType

        var filter: CollectionFilter? = null

        init {
            type = ItemType.UNDEFINED
        }
    }

    override fun getCount(): Int {
        return this.items.size
    }

    /**
     * Returns the FilterListItem itself, typed as Any to match the BaseAdapter signature.
     */
    override fun getItem(position: Int): Any {
        return this.items[position]
    }

    /**
     * Uses the position as the id, so an id stays tied to an item only while the list order is
     * unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Reuses convertView when one is given; otherwise it inflates the shared row layout, which
     * needs a non-null parent for its context. A recycled row may come from any item type, so each
     * bind method sets subview visibility explicitly instead of relying on the layout defaults.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView = convertView
        if (rowView == null) {
            val inflater = parent!!.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            rowView = inflater.inflate(R.layout.collection_filter_list_item, null)
        }
        // Read once for each bound row, so the marks on NO_FILTERS, QUICK_FILTER and FILTER rows
        // reflect the filter that is active at bind time. A change in selection shows only after
        // the list rebinds its rows.
        val currentFilter = FilterManager.instance.currentFilter
        val itemData: FilterListItem = items[position]
        when (itemData.type) {
            FilterListAdapter.ItemType.SPACE -> this.bindSpace(rowView!!)
            FilterListAdapter.ItemType.PARENTAL_CONTROLS_MOVIES -> this.bindParentalControlsMovies(
                rowView!!)
            FilterListAdapter.ItemType.PARENTAL_CONTROLS_TV_SERIES -> this.bindParentalControlsTvSeries(
                rowView!!)
            FilterListAdapter.ItemType.NO_FILTERS -> this.bindNoFilters(rowView!!, currentFilter)
            FilterListAdapter.ItemType.QUICK_FILTER -> this.bindQuickFilter(rowView!!, currentFilter)
            FilterListAdapter.ItemType.FILTER -> this.bindFilter(rowView!!, currentFilter, itemData)
            FilterListAdapter.ItemType.CREATE_FILTER -> this.bindCreateFilter(rowView!!)
            FilterListAdapter.ItemType.BOTTOM_SPACE -> this.bindBottomSpace(rowView!!)
            else -> {}
        }
        // Non-null here, because the row was either passed in or just inflated.
        return rowView!!
    }

    /**
     * Blank trailing row: only the spacer stays visible and the borders are hidden. Both click
     * listeners are cleared so that a recycled row keeps no handler from an earlier item type.
     */
    private fun bindBottomSpace(rowView: View) {
        rowView.findViewById<View>(R.id.space).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.info_container).visibility = View.GONE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.GONE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        rowView.setOnClickListener(null)
        rowView.setOnLongClickListener(null)
    }

    /**
     * Action row for starting a new filter. It shows a disclosure icon and a full-width bottom
     * border, and it never shows a check or value.
     */
    private fun bindCreateFilter(rowView: View) {
        rowView.findViewById<View>(R.id.delete_button).visibility = View.GONE
        rowView.findViewById<View>(R.id.space).visibility = View.GONE
        rowView.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.checked_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.GONE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        val titleView: TextView = rowView.findViewById(R.id.title)
        titleView.setTextColor(
            ThemeUtils.getThemeColor(rowView.context, R.attr.text_1Color))
        titleView.setText(R.string.create_filter)
        rowView.setOnClickListener { view: View -> onCreateFilterClick(view) }
        rowView.setOnLongClickListener(null)
    }

    /**
     * Each click handler resolves the weak listener at click time, so a listener collected after
     * binding gets no call.
     */
    private fun onCreateFilterClick(view: View) {
        val listener: FilterListListener? = listenerRef?.get()
        listener?.onCreateFilterSelected()
    }

    /**
     * Binds a saved user filter. In EDITING mode the row shows disclosure and delete controls, and
     * a click opens the editor. In any other mode a click selects the filter, and the row is
     * highlighted when it is the current user filter. The available_in_menu marker appears only
     * when isEnabled is true, so a null filter hides it as well.
     */
    private fun bindFilter(rowView: View, currentFilter: CollectionFilter, itemData: FilterListItem) {
        rowView.findViewById<View>(R.id.space).visibility = View.GONE
        rowView.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.GONE
        rowView.findViewById<View>(R.id.delete_button).visibility = View.GONE
        // Stores the item as the row's tag, so the shared click handlers can tell which filter was
        // tapped without capturing it in a lambda.
        rowView.tag = itemData
        val availableInView = rowView.findViewById<View>(R.id.available_in_menu)
        availableInView.visibility = if (itemData.filter?.isEnabled == true) View.VISIBLE else View.GONE
        if (this.mode == CollectionFilterListFragment.Mode.EDITING) {
            rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.VISIBLE
            rowView.findViewById<View>(R.id.delete_button).visibility = View.VISIBLE
            // The delete button carries its own tag because its click reports the button view, not
            // the row.
            rowView.findViewById<View>(R.id.delete_button).tag = itemData
            rowView.findViewById<View>(R.id.delete_button)
                .setOnClickListener { view: View -> onFilterDeleteClick(view) }
            (rowView.findViewById<View>(R.id.title) as TextView).text = itemData.filter!!.getDisplayName()
            rowView.setOnClickListener { view: View -> onFilterEditClick(view) }
        } else {
            // Both checks are needed. The type check keeps a no-filter or quick-filter selection
            // from highlighting a saved row. The equality check, which in Kotlin uses equals and
            // not identity, then picks the saved row that matches.
            if (currentFilter.type === FilterType2.USER_FILTER && currentFilter == itemData.filter) {
                val titleView: TextView = rowView.findViewById(R.id.title)
                titleView.setTextColor(
                    ThemeUtils.getThemeColor(rowView.context, R.attr.blue_selectedColor))
                rowView.findViewById<View>(R.id.checked_icon).visibility = View.VISIBLE
            } else {
                val titleView: TextView = rowView.findViewById(R.id.title)
                titleView.setTextColor(ThemeUtils.getThemeColor(rowView.context, R.attr.text_1Color))
                rowView.findViewById<View>(R.id.checked_icon).visibility = View.GONE
            }
            val titleView: TextView = rowView.findViewById(R.id.title)
            titleView.text = itemData.filter!!.getDisplayName()
            rowView.setOnClickListener { view: View -> onFilterClick(view) }
        }
    }

    /**
     * Reads the FilterListItem from the delete button's tag. The cast needs that tag to be set,
     * and bindFilter sets it only in EDITING mode.
     */
    private fun onFilterDeleteClick(view: View) {
        val listener = listenerRef?.get()
        val filterListItem = view.tag as FilterListItem
        listener?.onFilterDeleteRequested(filterListItem)
    }

    /**
     * Reached only from rows bound in EDITING mode, whose tag holds the FilterListItem.
     */
    private fun onFilterEditClick(view: View) {
        val listener = listenerRef?.get()
        val filterListItem = view.tag as FilterListItem
        listener?.onFilterEditRequested(filterListItem)
    }

    /**
     * Reached from rows bound outside EDITING mode, which set the same row tag as the edit branch.
     */
    private fun onFilterClick(view: View) {
        val listener = listenerRef?.get()
        val filterListItem = view.tag as FilterListItem
        listener?.onFilterSelected(filterListItem)
    }

    /**
     * Row for clearing filters. It is highlighted with the selected colour and the check icon when
     * the current filter's type is NO_FILTER.
     */
    private fun bindNoFilters(rowView: View, currentFilter: CollectionFilter) {
        rowView.findViewById<View>(R.id.delete_button).visibility = View.GONE
        rowView.findViewById<View>(R.id.space).visibility = View.GONE
        rowView.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.GONE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        val titleView: TextView = rowView.findViewById(R.id.title)
        if (currentFilter.type === FilterType2.NO_FILTER) {
            titleView.setTextColor(
                ThemeUtils.getThemeColor(rowView.context, R.attr.blue_selectedColor))
            rowView.findViewById<View>(R.id.checked_icon).visibility = View.VISIBLE
        } else {
            titleView.setTextColor(ThemeUtils.getThemeColor(rowView.context, R.attr.text_1Color))
            rowView.findViewById<View>(R.id.checked_icon).visibility = View.GONE
        }
        titleView.setText(R.string.no_filter)
        // Tags the row with the current filter as it was at bind time, so a click hands that same
        // object to onNoFilterSelected even if the selection changed before the row was rebound.
        rowView.tag = currentFilter
        rowView.setOnClickListener { view: View -> onNoFilterClick(view) }
        rowView.setOnLongClickListener(null)
    }

    private fun onNoFilterClick(view: View) {
        val listener = listenerRef?.get()
        val filter = view.tag as CollectionFilter
        listener?.onNoFilterSelected(filter)
    }

    /**
     * Shows the movies parental-control setting in value_text: the chosen rating's label when the
     * control is enabled, otherwise a deactivated label. This row uses the short bottom border,
     * while the TV series variant uses the full-width one.
     */
    private fun bindParentalControlsMovies(rowView: View) {
        rowView.findViewById<View>(R.id.delete_button).visibility = View.GONE
        rowView.findViewById<View>(R.id.space).visibility = View.GONE
        rowView.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.checked_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        val titleView: TextView = rowView.findViewById(R.id.title)
        titleView.setText(R.string.parental_controls_movies)
        if (AppSettings.isMoviesParentalEnabled) {
            val selectedCountryCode = AppSettings.getCountryCode()
            // The selected country code must have an entry in the ratings table, because the !!
            // below throws on a missing one.
            val ratingsMap = LocalizedStrings.otherParentalRatingsShared[selectedCountryCode]
            val ratings = ArrayList<String>()
            // Labels are collected in the map's iteration order, so the stored int is an index
            // into that order. Any saved value other than 8 must be a valid index for the selected
            // country.
            for ((_, value) in ratingsMap!!) {
                ratings.add(value)
            }
            val storedSettings = AppSettings.preferences!!
            // preferences must be non-null when this row binds with movie parental controls
            // enabled.
            val savedRating = storedSettings.getInt("key_parental_controls_rating_for_titles", 7)
            // A stored value of 8 means no rating was chosen
            val ratingDisplay: String = if (savedRating == 8) {
                rowView.context.getString(R.string.not_specified)
            } else {
                ratings[savedRating]
            }
            val valueView: TextView = rowView.findViewById(R.id.value_text)
            valueView.text = ratingDisplay
        } else {
            val valueView: TextView = rowView.findViewById(R.id.value_text)
            valueView.setText(R.string.deactivated)
        }
        rowView.setOnClickListener { view: View -> onParentalMoviesClick(view) }
        rowView.setOnLongClickListener(null)
    }

    private fun onParentalMoviesClick(view: View) {
        val listener: FilterListListener? = listenerRef?.get()
        listener?.onParentalMoviesSelected()
    }

    /**
     * Same lookup as the movies row, but against the TV series ratings table and the series
     * preference key. This row ends with the full-width bottom border instead of the short one.
     */
    private fun bindParentalControlsTvSeries(rowView: View) {
        rowView.findViewById<View>(R.id.delete_button).visibility = View.GONE
        rowView.findViewById<View>(R.id.space).visibility = View.GONE
        rowView.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.checked_icon).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        val titleView: TextView = rowView.findViewById(R.id.title)
        titleView.setText(R.string.parental_controls_tv_series)
        if (AppSettings.isTvParentalEnabled) {
            val selectedCountryCode = AppSettings.getCountryCode()
            val ratingsMap = LocalizedStrings.tvSeriesParentalRatingsShared[selectedCountryCode]
            val ratings = ArrayList<String>()
            for ((_, value) in ratingsMap!!) {
                ratings.add(value)
            }
            val storedSettings = AppSettings.preferences!!
            val savedRating = storedSettings.getInt("key_parental_controls_rating_for_series", 7)
            // A stored value of 8 means no rating was chosen
            val ratingDisplay: String = if (savedRating == 8) {
                rowView.context.getString(R.string.not_specified)
            } else {
                ratings[savedRating]
            }
            val valueView: TextView = rowView.findViewById(R.id.value_text)
            valueView.text = ratingDisplay
        } else {
            val valueView: TextView = rowView.findViewById(R.id.value_text)
            valueView.setText(R.string.deactivated)
        }
        rowView.setOnClickListener { view: View -> onParentalTvClick(view) }
        rowView.setOnLongClickListener(null)
    }

    private fun onParentalTvClick(view: View) {
        val listener: FilterListListener? = listenerRef?.get()
        listener?.onParentalTvSelected()
    }

    /**
     * Quick filter row: when the quick filter is active it shows the check icon, otherwise the
     * disclosure icon, so exactly one of the two is visible.
     */
    private fun bindQuickFilter(rowView: View, currentFilter: CollectionFilter) {
        rowView.findViewById<View>(R.id.delete_button).visibility = View.GONE
        rowView.findViewById<View>(R.id.space).visibility = View.GONE
        rowView.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.GONE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        val titleView: TextView = rowView.findViewById(R.id.title)
        if (currentFilter.type === FilterType2.QUICK_FILTER) {
            titleView.setTextColor(
                ThemeUtils.getThemeColor(rowView.context, R.attr.blue_selectedColor))
            rowView.findViewById<View>(R.id.checked_icon).visibility = View.VISIBLE
            rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.GONE
        } else {
            titleView.setTextColor(
                ThemeUtils.getThemeColor(rowView.context, R.attr.text_1Color))
            rowView.findViewById<View>(R.id.checked_icon).visibility = View.GONE
            rowView.findViewById<View>(R.id.disclosure_icon).visibility = View.VISIBLE
        }
        titleView.setText(R.string.quick_filter)
        rowView.setOnClickListener { view: View -> onQuickFilterClick(view) }
        rowView.setOnLongClickListener(null)
    }

    /**
     * Unlike the selection rows, passes no item and no filter; what follows is left to
     * openQuickFilters.
     */
    private fun onQuickFilterClick(view: View) {
        val listener: FilterListListener? = listenerRef?.get()
        listener?.openQuickFilters()
    }

    /**
     * Spacer row like bindBottomSpace, except that the full-width bottom border stays visible. Its
     * click listeners are cleared so that it is inert.
     */
    private fun bindSpace(rowView: View) {
        rowView.findViewById<View>(R.id.space).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.info_container).visibility = View.GONE
        rowView.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        rowView.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        rowView.findViewById<View>(R.id.value_text).visibility = View.GONE
        rowView.findViewById<View>(R.id.available_in_menu).visibility = View.GONE
        rowView.setOnClickListener(null)
        rowView.setOnLongClickListener(null)
    }

    /**
     * Callbacks the adapter raises from row clicks. None of them fires when listenerRef is null or
     * its reference has been cleared.
     */
    interface FilterListListener {
        fun onParentalMoviesSelected()
        fun onParentalTvSelected()
        fun onNoFilterSelected(filter: CollectionFilter)
        /**
         * Selection, edit and delete requests pass the FilterListItem taken from a view tag.
         * onNoFilterSelected instead receives the current filter captured when that row was bound.
         */
        fun onFilterSelected(filter: FilterListItem)
        fun onCreateFilterSelected()
        fun onFilterEditRequested(filter: FilterListItem)
        fun onFilterDeleteRequested(filter: FilterListItem)

        fun openQuickFilters()
    }
}
