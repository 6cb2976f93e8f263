/*
 * Lets the user pick digital copy types for a contribution from a checkable list, where a "Not
 * Included" row excludes every other choice. bindViews loads the names from ItemDatabase and
 * builds the rows, applyData ticks rows again from saved data, and toData reads the ticked rows
 * back out. The selection lives only in the isSelected flags of the ListItem objects held by
 * ItemAdapter. bindViews must therefore run before toData, which dereferences the adapter with !!.
 * Each tap also tells the owning fragment, through the weak reference, whether any row is ticked.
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
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class DigitalCopyEditor(context: Context, fragmentWeakRef: WeakReference<*>) :
    ContributeEditor(context, fragmentWeakRef, ContributionField.DIGITAL_COPY) {
    private var typeList: ListView? = null
    private var adapter: ItemAdapter? = null

    override fun getLayoutRes() = R.layout.contribute_digital_copy

    override fun bindViews(editorView: View) {
        typeList = editorView.findViewById(R.id.digital_copy_type_list)

        val list = ArrayList<ListItem>()
        val db = ItemDatabase
        var unspecifiedKey = ""
        // Each key equals its value, so lookups by key and reads by value agree. Duplicate names
        // collapse into one row.
        val types = db.getDigitalCopyNames(context, false).associateWith { it }
        for (key in types.keys) {
            val value = types[key]!!
            // The "Not Included" entry is added separately at the top of the list
            if (value == "Not Included") {
                unspecifiedKey = key
                continue
            }

            val listItem = ListItem()
            listItem.key = key
            listItem.value = value
            listItem.isSelected = false
            list.add(listItem)
        }
        // If the database returns no "Not Included" name, this row is still added, and
        // unspecifiedKey keeps its initial value.
        val item = ListItem()
        item.key = unspecifiedKey
        item.value = "Not Included"
        item.isSelected = false
        // The row must sit at index 0, because the adapter is built with selectedPosition 0 and
        // treats that row as the exclusive one.
        list.add(0, item)

        adapter = ItemAdapter(list, 0)
        typeList!!.adapter = adapter
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)

        if (data == null) return

        val a = adapter
        if (a != null) {
            val values = data.people
            // setSelectedValues matches on key. Key equals value here, so the rows that toData
            // wrote are the rows ticked again.
            a.setSelectedValues(values)
        }
    }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        val a = adapter!!
        // Both fields get the ticked values in list order, with "Not Included" first when it is
        // ticked.
        data.coverPath = joinValues(a.selectedValues)
        data.people.addAll(a.selectedValues)
        return data
    }

    private inner class ItemAdapter(var items: ArrayList<ListItem>, var selectedPosition: Int) :
        BaseAdapter() {
        var externalListener: View.OnClickListener? = null

        /**
         * With selectedPosition 0, tapping any other row clears the "Not Included" tick and
         * toggles the tapped row, so several types can be ticked together. Tapping "Not Included"
         * toggles it and clears every other row. Example with rows Not Included, A and B: tapping
         * A and then B ticks both; tapping Not Included leaves only it ticked; tapping A again
         * leaves only A.
         */
        private val onClickListener: View.OnClickListener = View.OnClickListener { view ->
            val item: ListItem = view.tag as ListItem
            // ListItem does not override equals, so this compares rows by reference.
            if (selectedPosition == -1 || items[selectedPosition] != item) {
                val haveSelectedItem = selectedPosition != -1
                if (haveSelectedItem) {
                    items[selectedPosition].isSelected = false
                }
                item.isSelected = !item.isSelected
            } else {
                for (internalItem in items) {
                    if (internalItem === item) {
                        internalItem.isSelected = !internalItem.isSelected
                    } else {
                        internalItem.isSelected = false
                    }
                }
            }
            var toggle = false
            for (listItem in items) {
                if (listItem.isSelected) {
                    toggle = true
                    break
                }
            }
            // The menu title is tinted while at least one row is ticked. If the fragment has been
            // collected, the call is skipped.
            val fragment = fragmentWeakRef.get() as AddMissingDataFieldFragment?
            fragment?.tintMenuTitle(toggle)

            if (externalListener != null) {
                externalListener!!.onClick(view)
            }
            // Redrawing makes the check marks follow the flags changed above.
            notifyDataSetChanged()
        }

        val selectedValues: ArrayList<String>
            get() {
                val selectedValues = ArrayList<String>()
                for (item in items) {
                    if (item.isSelected) {
                        selectedValues.add(item.value)
                    }
                }
                return selectedValues
            }

        fun setSelectedValues(values: ArrayList<String>) {
            for (item in items) {
                item.isSelected = values.contains(item.key)
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): ListItem {
            return items.get(i)
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(position: Int, view: View?, group: ViewGroup?): View {
            var view: View? = view
            if (view == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.multi_choice_list_item, null)
                // The listener is attached only when a row is first inflated. Recycled rows keep
                // it and find their item through the tag set below.
                view.setOnClickListener(onClickListener)
            }

            val imageView = view!!.findViewById<ImageView>(com.facebook.R.id.icon)
            val valueTextView = view.findViewById<CheckedTextView>(R.id.value)

            valueTextView.text = items.get(position).key
            valueTextView.isChecked = items.get(position).isSelected
            // Rows built in bindViews leave iconRes at -1, so their icon is hidden.
            if (items.get(position).iconRes != -1) {
                imageView.setImageResource(items.get(position).iconRes)
                imageView.setVisibility(View.VISIBLE)
            } else {
                imageView.setVisibility(View.GONE)
            }
            // The tag is reset on every bind; otherwise a recycled view would still point at the
            // row it showed before.
            view.tag = items.get(position)

            return view
        }
    }

    private class ListItem {
        var key: String = ""
        var value: String = ""
        var iconRes: Int = -1
        var isSelected: Boolean = false
    }
}
