/*
 * Shows every country from Country.listSorted as a checkable row with an optional flag, and keeps
 * a one-line summary of the selection. The inner CountryAdapter owns the selection state on its
 * CountryItem objects. Row clicks toggle items, set the fragment's menu tint from whether anything
 * is selected, and call back into the editor to rebuild the summary. toData reads the selected
 * inner names out of the adapter, and applyData writes such a list back in, so bindViews must run
 * before either.
 */
package app.contribute

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.Country
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class ProductionCountriesEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.PRODUCTION_COUNTRIES) {

    /**
     * One row. innerName is the country's displayName and is the value that gets selected and
     * saved; localizedName is the text shown; resId is the flag drawable, or -1 for none.
     */
    private class CountryItem {
        var innerName = ""
        var localizedName = ""
        var resId = -1
        var selected = false
    }

    private inner class CountryAdapter(
        var items: ArrayList<CountryItem>,
        var selectedPosition: Int
    ) : BaseAdapter() {

        /**
         * One listener is shared by every row and attached only when a row is inflated, since
         * recycled rows already carry it.
         */
        private val rowClickListener = View.OnClickListener { view -> onRowClicked(this@CountryAdapter, this@ProductionCountriesEditor, view) }
        private var onItemClickListener: View.OnClickListener? = null

        /**
         * Builds a new list of innerName values for the selected rows, in list order, on each
         * access.
         */
        val selectedCountries: ArrayList<String>
            get() {
                val result = ArrayList<String>()
                for (country in items) {
                    if (country.selected) {
                        result.add(country.innerName)
                    }
                }
                return result
            }

        /**
         * Marks exactly the items whose innerName is in the given list and ignores names that
         * match no row. It refreshes the rows and the summary but does not change the menu tint.
         */
        fun setSelectedNames(selected: ArrayList<String>) {
            for (country in items) {
                country.selected = selected.contains(country.innerName)
            }
            notifyDataSetChanged()
            onSelectionChanged()
        }

        fun setOnItemClickListener(listener: View.OnClickListener?) {
            this.onItemClickListener = listener
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * The row's item is stored as its tag so onRowClicked can find it without a position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val result: View = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val created = inflater.inflate(R.layout.multi_choice_list_item, null)
                created.setOnClickListener(rowClickListener)
                created
            }
            val icon: ImageView = result.findViewById(com.facebook.R.id.icon)
            val value: CheckedTextView = result.findViewById(R.id.value)
            value.text = items[position].localizedName
            value.isChecked = items[position].selected
            // resId -1 means no flag, so the icon is hidden. Both branches set visibility so a
            // recycled row never keeps another country's flag.
            if (items[position].resId != -1) {
                icon.setImageResource(items[position].resId)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }
            result.tag = items[position]
            return result
        }

        private fun onRowClicked(adapter: CountryAdapter, editor: ProductionCountriesEditor, view: View) {
            val clickedItem = view.tag as CountryItem
            // If selectedPosition names the clicked row, that row toggles and every other row
            // clears. With -1, as bindViews creates the adapter, only the clicked row toggles, so
            // several countries can be selected at once.
            val index = adapter.selectedPosition
            if (index != -1 && adapter.items[index] === clickedItem) {
                // Toggle the clicked item and clear every other selection
                for (item in adapter.items) {
                    if (item === clickedItem) {
                        item.selected = !item.selected
                        continue
                    }
                    item.selected = false
                }
            } else {
                if (adapter.selectedPosition != -1) {
                    adapter.items[adapter.selectedPosition].selected = false
                }
                clickedItem.selected = !clickedItem.selected
            }
            // The tint follows whether any country is selected. The item listener then rebuilds
            // the summary text, and notifyDataSetChanged redraws the check marks from the updated
            // items.
            val anySelected = adapter.items.any { it.selected }
            editor.fragmentRef.get()?.tintMenuTitle(anySelected)
            adapter.onItemClickListener?.onClick(view)
            adapter.notifyDataSetChanged()
        }
    }

    private var selectedCountriesView: TextView? = null
    private var adapter: CountryAdapter? = null

    override fun getLayoutRes(): Int =
        R.layout.contribute_production_countries

    override fun toData(): MissingDataItem {
        val result = MissingDataItem()
        // The joined string goes into coverPath and the raw innerName list into people, which
        // applyData reads back through setSelectedNames.
        result.coverPath = joinValues(adapter!!.selectedCountries)
        result.people.addAll(adapter!!.selectedCountries)
        return result
    }

    override fun bindViews(editorView: View) {
        selectedCountriesView = editorView.findViewById(R.id.selected_countries)
        // Starts as the label followed by the none text, because nothing is selected yet.
        selectedCountriesView?.text = String.format("%s %s", context.getString(R.string.selected_countries), context.getString(R.string.none))

        val list: ListView = editorView.findViewById(R.id.countries_list)
        val data = ArrayList<CountryItem>()
        var item: CountryItem
        for (country in Country.listSorted(context)) {
            item = CountryItem()
            item.localizedName = context.getString(country.nameResId)
            item.innerName = country.displayName
            item.selected = false
            item.resId = country.flagResId
            data.add(item)
        }

        // -1 means no row is treated as the single-choice position in onRowClicked.
        adapter = CountryAdapter(data, -1)
        adapter!!.setOnItemClickListener { view -> onSummaryClicked(view) }
        list.adapter = adapter
    }

    /**
     * A null item leaves the current selection unchanged.
     */
    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        if (data == null) {
            return
        }
        adapter?.setSelectedNames(data.people)
    }

    private fun onSelectionChanged() {
        updateSummary()
    }

    private fun onSummaryClicked(view: View) {
        updateSummary()
    }


    /**
     * Appends each selected localizedName followed by ", " and then trims the last two characters.
     * Denmark and Sweden give the label, a space, then "Denmark, Sweden". No selection gives the
     * label followed by the none text.
     */
    private fun updateSummary() {
        var countriesList = context.getString(R.string.selected_countries).plus(" ")
        var any = false
        for (country in adapter!!.items) {
            if (country.selected) {
                countriesList += country.localizedName + ", "
                any = true
            }
        }
        if (!any) {
            countriesList += context.getString(R.string.none)
        } else {
            countriesList = countriesList.substring(0, countriesList.length - 2)
        }
        selectedCountriesView?.text = countriesList
    }
}
