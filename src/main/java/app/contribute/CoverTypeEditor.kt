/*
 * Shows every defined cover type as a single-choice list next to a slip-cover checkbox, and packs
 * the choice into a MissingDataItem. bindViews must run first, because it builds the rows from
 * buildCoverTypeMap and creates the adapter that toData and applyData rely on. Each row keeps the
 * localized text for display and the raw CoverType label as the value that is sent and matched. A
 * row click leaves only that row checked and tints the fragment's menu title through the weak
 * fragment reference.
 */
package app.contribute

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ListView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.CoverType
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class CoverTypeEditor (context: Context, fragment: WeakReference<AddMissingDataFieldFragment>) : app.contribute.ContributeEditor(context, fragment, ContributionField.COVER_TYPE) {
    private var listView: ListView? = null
    private var adapter:CoverTypeAdapter? = null
    private var slipCover: CheckBox? = null

    /**
     * Keys are display strings and values are raw labels, so the TreeMap orders rows
     * alphabetically by what the user sees. Two types with the same display text collapse into one
     * entry, and the later one wins.
     */
    private fun buildCoverTypeMap(): SortedMap<String, String> {
        val coverTypes = TreeMap<String, String>()

        for (coverType in CoverType.values()) {
            if (coverType != CoverType.UNDEFINED) {
                // Removes spaces, commas, hyphens, dots and slashes so the label fits a resource
                // name; a label such as "A-B/C" looks up "cover_type_ABC".
                val str = coverType.label.replace("[ ,\\-./]".toRegex(), "")
                val resId = resources.getIdentifier("cover_type_$str", "string", this.context.packageName)
                try {
                    // getIdentifier yields 0 for an unknown name and getString then throws, so the
                    // catch uses the raw label as the display text.
                    coverTypes[this.context.getString(resId)] = coverType.label
                } catch (
                    ignore: Exception) { coverTypes[coverType.label] = coverType.label
                }
            }
        }
        return coverTypes
    }

    override fun toData(): MissingDataItem {
        val item = MissingDataItem()
        // Needs bindViews to have run, since adapter and slipCover are force-unwrapped. The
        // checked raw labels go into coverPath, and the slip-cover state goes into backCoverPath
        // as the text "True" or "False".
        item.coverPath = joinValues(adapter!!.getCheckedValues())
        item.backCoverPath = if (slipCover!!.isChecked) "True" else "False"
        return item
    }

    override fun getLayoutRes(): Int { return R.layout.contribute_cover_type }

    override fun bindViews(view: View) {
        slipCover  = view.findViewById(R.id.slip_cover)
        listView   = view.findViewById(R.id.cover_types_list)
        val items  = ArrayList<CoverTypeItem>()
        for ((key, value) in buildCoverTypeMap()) {
            val item   = CoverTypeItem()
            item.key   = key
            item.value = value
            item.checked = false
            items.add(item)
        }
        adapter = CoverTypeAdapter(items)
        listView?.adapter = adapter
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        if (data == null) return
        // Only a row whose raw label equals the whole stored string gets checked, so a string that
        // matches no single label checks nothing.
        if (data.coverPath != null) adapter?.selectValue(data.coverPath!!)
        if (data.backCoverPath != null) {
            // Any stored text other than exactly "True" unchecks the box, while a null field
            // leaves the box as it was.
            if (data.backCoverPath!! == "True") slipCover?.isChecked = true
            else slipCover?.isChecked = false
        }
    }

    private class CoverTypeItem {
        var key = ""

        var checked = false
        var value = ""
        val iconResId = -1
    }

    private inner class CoverTypeAdapter(items: ArrayList<CoverTypeItem>) : BaseAdapter() {
        private var items = ArrayList<CoverTypeItem>()
        private val clickListener = View.OnClickListener { view -> onItemClick(this, this@CoverTypeEditor, view) }

        private fun onItemClick(adapter: CoverTypeAdapter, editor: CoverTypeEditor, view: View) {
            val clickedItem = view.tag as CoverTypeItem
            // CoverTypeItem is a plain class, so == compares references and exactly the clicked
            // row stays checked; that is why the title is always tinted with true.
            for (item in adapter.items) item.checked = (item == clickedItem)
            editor.fragmentRef.get()?.tintMenuTitle(true)
            adapter.notifyDataSetChanged()
        }

        init {
            this.items = items
        }

        fun getCheckedValues(): ArrayList<String> {
            val checked = ArrayList<String>()
            for (item in items) if (item.checked) checked.add(item.value)
            return checked
        }

        fun selectValue(value: String) {
            // Matches on the raw label (as toData hands it back) and never clears earlier checks.
            for (item in items) if (item.value == value) item.checked = true
            notifyDataSetChanged()
        }

        override fun getCount(): Int { return items.size }

        override fun getItem(i: Int): Any = items[i]

        override fun getItemId(i: Int): Long = i.toLong()

        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                val inflater = this@CoverTypeEditor.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                view = inflater!!.inflate(R.layout.single_choice_list_item, null)
                // The listener is attached only when a row is first inflated and recycled views
                // keep it. The tag set below tells the listener which item the view currently
                // shows.
                view.setOnClickListener(clickListener)
            }
            val value = view!!.findViewById<CheckedTextView>(R.id.value)
            value.text = items[i].key
            value.isChecked = items[i].checked
            view.tag = items[i]
            return view
        }
    }

}
