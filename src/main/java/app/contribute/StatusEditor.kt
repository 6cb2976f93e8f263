/*
 * Offers a single-choice list of production statuses for a movie contribution. bindViews builds
 * the rows from ProductionStatus without UNDEFINED, each showing localized text and carrying the
 * status label as its value. Clicking a row checks only that row, enables the fragment's menu
 * title and refreshes the list. toData then joins the checked labels into coverPath, which needs
 * bindViews to have created the adapter.
 */
package app.contribute

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.fragments.MissingDataItem
import app.movies.ContributionField
import app.movies.ItemType
import app.movies.ProductionStatus
import dk.alvelor.mymovies4forandroidfree.R
import app.fragments.AddMissingDataFieldFragment
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class StatusEditor(context: Context,
                   private val itemType: ItemType,
                   fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.STATUS) {
    private var listView: ListView? = null
    private var adapter: StatusAdapter? = null

    override fun getLayoutRes(): Int =
        when (itemType) {
            ItemType.MOVIE -> R.layout.contribute_movie_status
            else -> TODO("EditMissingStatusView.layoutResId not implemented for $itemType")
        }

    override fun bindViews(editorView: View) {
        when (itemType) {
            ItemType.MOVIE -> initStatusList(editorView)
            else ->  TODO("EditMissingStatusView.initViews not implemented for $itemType")
        }
    }

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            // At most one value is checked, so before any click the list passed to joinValues is
            // empty.
            coverPath = joinValues(adapter!!.checkedValues)
        }
    }

    private fun initStatusList(view: View) {
        listView = view.findViewById(R.id.movie_status_list)
        // Rows follow the map's sorted order and all start unchecked.
        val checkedList = ArrayList<StatusItem>()
        val statusMap = buildStatusMap()
        for ((key, value) in statusMap) {
            val item = StatusItem()
            item.key = key
            item.value = value
            item.checked = false
            checkedList.add(item)
        }
        adapter = StatusAdapter(checkedList)
        listView!!.adapter = adapter
    }

    /**
     * The TreeMap sorts by displayed text, so order follows the localized strings rather than enum
     * order; two statuses with the same text collapse into one, the later one winning.
     */
    private fun buildStatusMap(): SortedMap<String, String> {
        val list = TreeMap<String, String>()
        for ( status in ProductionStatus.values()) {
            if ( status == ProductionStatus.UNDEFINED) { continue }
            try {
                val key = context.getString(status.stringRes)
                val value = status.label
                list[key] = value
            } catch (e: Exception) {
                // If the string lookup throws, the label serves as both display text and value.
                list[status.label] = status.label
            }
        }
        return list
    }

    private inner class StatusAdapter(values: ArrayList<StatusItem>) : BaseAdapter() {
        private var items: ArrayList<StatusItem> = values

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            @Suppress("NAME_SHADOWING")
            var view = view
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.single_choice_list_item, null)
                // The listener is attached once per inflated row; the tag below is reset on every
                // bind, so a recycled row points to the item it now shows.
                view.setOnClickListener(clickListener)
            }
            val checkedText = view!!.findViewById<View>(R.id.value) as CheckedTextView
            checkedText.text = items[position].key
            checkedText.isChecked = items[position].checked
            view.tag = items[position]
            return view
        }

        /**
         * Initialized when the adapter is constructed, so it exists before the list first calls
         * getView.
         */
        private val clickListener = View.OnClickListener { view: View ->
            val clickedItem = view.tag as StatusItem
            for (item in items) {
                // StatusItem does not override equals, so this compares references and checks
                // exactly the clicked item: clicking the second of three rows gives false, true,
                // false.
                item.checked = item == clickedItem
            }
            // Once any row is picked a selection always exists, since clicking never clears all
            // rows.
            fragmentWeakRef.get()?.tintMenuTitle(true)
            this.notifyDataSetChanged()
        }

        /**
         * Collects the status labels, not the displayed localized text.
         */
        val checkedValues: ArrayList<String>
            get() {
                val selected = ArrayList<String>()
                for (item in items) {
                    if (item.checked) {
                        selected.add(item.value)
                    }
                }
                return selected
            }

    }

    /**
     * key holds the displayed text and value the label that toData sends out.
     */
    private class StatusItem {
        var key = ""
        var value = ""
        var position = -1
        var checked = false
    }
}
