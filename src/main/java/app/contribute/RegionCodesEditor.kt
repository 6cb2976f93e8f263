/*
 * Lets a contributor pick a movie's region codes from a checkable list and packs the picks into a
 * MissingDataItem. bindViews builds rows from the database's region names, pins the no-region
 * entry at index 0 and hands them to RegionAdapter. The adapter's click listener keeps that row
 * exclusive of the rest and tints the fragment's menu title. toData and applyData then read or
 * restore the checked labels.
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

class RegionCodesEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>,
) : ContributeEditor(context, fragmentWeakRef, ContributionField.REGION_CODES) {

    /**
     * Null until bindViews runs; applyData silently skips restoring the selection while it is
     * null.
     */
    private var adapter: RegionAdapter? = null


    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        // Requires bindViews to have run first, because adapter is still null before that. Both
        // fields carry the same list of region labels ("1", "A", NoRegionCode).
        data.coverPath = joinValues(adapter!!.selectedCodes)
        // selectedCodes builds a fresh list on each read, so both fields get equal but separate
        // lists, in row order with the no-region row first.
        data.people.addAll(adapter!!.selectedCodes)
        return data
    }

    override fun getLayoutRes(): Int = R.layout.contribute_region_codes

    override fun bindViews(editorView: View) {
        val listView = editorView.findViewById<ListView>(R.id.region_codes_list)

        val items = ArrayList<ListItem>()
        var defaultCode = ""
        for (regEntry in ItemDatabase.getRegionNames(context))
        {
            // That entry is held back so it can sit at index 0; if several match, the last key
            // wins, and if none does, defaultCode stays empty and that row shows no text.
            if (regEntry.value == "NoRegionCode")
            {
                defaultCode = regEntry.key
                continue
            }

            val listItem = ListItem()
            listItem.regionCode = regEntry.key
            listItem.displayName = regEntry.value

            listItem.selected = false
            items.add(listItem)
        }

        // The "no region code" entry always comes first
        val defaultItem = ListItem()
        defaultItem.regionCode = defaultCode
        defaultItem.displayName = "NoRegionCode"
        defaultItem.selected = false

        items.add(0, defaultItem)

        // Index 0 matches where defaultItem was inserted, making it the exclusive row.
        adapter = RegionAdapter(items, 0)


        listView.adapter = adapter
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        if (data == null) return
        adapter?.applySelection(data.people)
    }

    private class ListItem {
        var selected = false
        var regionCode: String = ""
        var displayName: String = ""

        /**
         * -1 means no icon; bindViews never sets one, so getView hides the icon on every row.
         */
        var iconRes = -1
    }

    private inner class RegionAdapter(values: ArrayList<ListItem>, selectedIndex: Int) : BaseAdapter() {
        private var externalClickListener: View.OnClickListener? = null
        private var items = ArrayList<ListItem>()
        /**
         * -1 turns off the exclusive-row handling in the click listener.
         */
        private var selectedIndex = -1

        // Selecting the item at selectedIndex clears all others; selecting any other item clears that one
        private val clickListener = View.OnClickListener { anyView ->
            val item = anyView.tag as ListItem
            // Example with rows [none, A, B] and A checked: tapping none checks none and clears A;
            // tapping B then clears none and checks B.
            if (selectedIndex != -1 && items[selectedIndex] == item) {
                for (item2 in items) {
                    if (item2 == item) item2.selected = !item2.selected
                    else item2.selected = false
                }
            } else {
                if (selectedIndex != -1) items[selectedIndex].selected = false
                item.selected = !item.selected
            }

            // The tint reflects whether any row is checked after the toggle.
            var hasValidSpec = false
            for (item2 in items) {
                if (item2.selected) {
                    hasValidSpec = true
                    break
                }
            }

            // The fragment is held weakly, so if it is gone the tint is skipped but the rows still
            // redraw.
            val fragment = fragmentRef.get()
            fragment?.tintMenuTitle(hasValidSpec)
            externalClickListener?.onClick(anyView)

            // Needed because the exclusive handling may have changed rows other than the tapped
            // one.
            notifyDataSetChanged()
        }


        init {
            this.items = values
            this.selectedIndex = selectedIndex
        }

        val selectedCodes: ArrayList<String>
            get() {
                val result = ArrayList<String>()
                for (item in items) {
                    // displayName holds the label (getRegionNames' value), which is sent, so
                    // applySelection must match on displayName to restore the same rows.
                    if (item.selected) result.add(item.displayName)
                }
                return result
            }

        fun applySelection(values: ArrayList<String>) {
            for (item in items) {
                // Rows not named are unchecked and unmatched labels are ignored, so this replaces
                // the whole selection.
                item.selected = values.contains(item.displayName)
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val layoutInflater : LayoutInflater
            var view = convertView

            if (view == null) {
                layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = layoutInflater.inflate(R.layout.multi_choice_list_item, null)
                // Attached only on inflation; recycled views keep the listener, which learns its
                // row from the tag set below.
                view.setOnClickListener(clickListener)
            }

            val holoImageView: ImageView = view!!.findViewById(com.facebook.R.id.icon)
            val tvStartDate: CheckedTextView = view.findViewById(R.id.value)

            // Rows show regionCode, the shown name, while saved and restored state are keyed by the label.
            tvStartDate.text = items[position].regionCode
            tvStartDate.isChecked = items[position].selected
            if (items[position].iconRes != -1) {
                holoImageView.setImageResource(items[position].iconRes)
                holoImageView.visibility = View.VISIBLE
            } else {
                holoImageView.visibility = View.GONE
            }

            // Reset on every bind, or a recycled view would hand clickListener the item of its
            // previous position.
            view.tag = items[position]
            return view
        }
    }
}
