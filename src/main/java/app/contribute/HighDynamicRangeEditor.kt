/*
 * Lists the high dynamic range formats from ItemDatabase as a multi-choice list with a "Not
 * Included" row pinned at the top, and packs the checked values into a MissingDataItem. bindViews
 * builds the rows and the adapter, and toData reads them, so toData must come after bindViews. The
 * adapter treats the row at selectedIndex, here 0, as exclusive: checking it clears every other
 * row, and checking any other row clears it. After each click the fragment's menu title is tinted
 * by whether anything is still checked.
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

class HighDynamicRangeEditor (context: Context, fragment: WeakReference<AddMissingDataFieldFragment>) : app.contribute.ContributeEditor(context, fragment, ContributionField.HIGH_DYNAMIC_RANGES) {
    private var adapter:HighDynamicRangeAdapter? = null

    override fun toData(): MissingDataItem {
        val item = MissingDataItem()
        // Expects bindViews to have run. The raw values of the checked rows, including the English
        // "Not Included" value, go into coverPath.
        item.coverPath = joinValues(adapter!!.getCheckedValues())
        return item
    }

    override fun getLayoutRes(): Int { return R.layout.contribute_high_dynamic_ranges }

    override fun bindViews(view: View) {
        val listView  = view.findViewById<ListView>(R.id.high_dynamic_ranges_list)
        val items     = ArrayList<HighDynamicRangeItem>()
        var localeValue = ""

        for ((key, value) in ItemDatabase.getHighDynamicRanges(context)) {
            // The database entry whose value is "Not Included" is held back, and only its display
            // key is kept; if no such entry exists, the top row gets an empty label.
            if ("Not Included" == value) { localeValue = key; continue }
            val item   = HighDynamicRangeItem()
            item.key   = key
            item.value = value
            item.checked = false
            items.add(item)
        }
        val notIncluded: HighDynamicRangeItem = HighDynamicRangeItem()
        notIncluded.key = localeValue
        notIncluded.value = "Not Included"
        notIncluded.checked = false
        // Inserting at index 0 is what makes the selectedIndex of 0 passed below point at this
        // row.
        items.add(0, notIncluded)

        adapter = HighDynamicRangeAdapter(items
            , 0
        )
        listView.adapter = adapter
    }


    private class HighDynamicRangeItem {
        var key = ""

        var checked = false
        var value = ""
        val iconResId = -1
    }

    private inner class HighDynamicRangeAdapter(items: ArrayList<HighDynamicRangeItem>, selectedIndex: Int) : BaseAdapter() {
        private var items = ArrayList<HighDynamicRangeItem>()
        private var externalClickListener: View.OnClickListener? = null
        private var selectedIndex = -1
        private val clickListener = View.OnClickListener { view -> onItemClick(this, this@HighDynamicRangeEditor, view) }

        private fun onItemClick(adapter: HighDynamicRangeAdapter, editor: HighDynamicRangeEditor, view: View) {
            val clickedItem = view.tag as HighDynamicRangeItem
            // Example with rows [Not Included, A, B] and selectedIndex 0: clicking A checks A and
            // clears Not Included, and clicking B next gives [off, on, on]. Clicking Not Included
            // then checks it and clears A and B, and clicking it again leaves nothing checked.
            if (adapter.selectedIndex != -1 && adapter.items[adapter.selectedIndex] == clickedItem) {
                for (item in adapter.items) {
                    if (item == clickedItem) item.checked = !item.checked
                    else item.checked = false
                }
            }else {
                if (adapter.selectedIndex != -1) adapter.items[adapter.selectedIndex].checked = false
                clickedItem.checked = !clickedItem.checked
            }
            // anyChecked turns false only after the exclusive row or the last checked row is
            // toggled off, and that untints the menu title.
            var anyChecked = false
            for (item in adapter.items) {
                if (item.checked) {
                    anyChecked = true
                }
            }

            editor.fragmentRef.get()?.tintMenuTitle(anyChecked)
            if (adapter.externalClickListener != null) adapter.externalClickListener!!.onClick(view)
            adapter.notifyDataSetChanged()
        }

        init {
            this.items = items
            this.selectedIndex = selectedIndex
        }

        fun getCheckedValues(): ArrayList<String> {
            val checked = ArrayList<String>()
            for (item in items) if (item.checked) checked.add(item.value)
            return checked
        }

        override fun getCount(): Int { return items.size }

        override fun getItem(i: Int): Any = items[i]

        override fun getItemId(i: Int): Long = i.toLong()

        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
            var view = convertView

            if (view == null) {
                val inflater = this@HighDynamicRangeEditor.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                view = inflater!!.inflate(R.layout.multi_choice_list_item, null)
                view.setOnClickListener(clickListener)
            }
            val icon = view!!.findViewById<ImageView>(com.facebook.R.id.icon)
            val value = view.findViewById<CheckedTextView>(R.id.value)
            value.text = items[i].key
            value.isChecked = items[i].checked
            // iconResId is fixed at -1 on every item, so this branch always hides the icon.
            if (items[i].iconResId != -1) {
                icon.setImageResource(items[i].iconResId)
                icon.visibility = View.VISIBLE
            }else {
                icon.visibility = View.GONE
            }
            view.tag = items[i]
            return view
        }
    }
}
