/*
 * Lets the user pick one aspect ratio from the AspectRatio labels, or type a new one, and hands
 * the choice back as a MissingDataItem. bindViews must run before toData, because bindViews
 * creates the adapter that toData dereferences with !!. The adapter owns the item list and keeps
 * at most one item selected. A tap selects only the tapped row, and a typed value is inserted at
 * the top already selected while all others are cleared. Each selection change asks the owning
 * fragment, reached through the weak reference, to tint its menu title as active.
 */
package app.contribute

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.AspectRatio
import app.movies.ContributionField
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class AspectRatioEditor(
    context: Context,
    fragmentWeakRef: WeakReference<*>,
) : ContributeEditor(
    context,
    fragmentWeakRef,
    ContributionField.ASPECT_RATIO
) {
    /**
     * Created in bindViews; the text watcher checks it for null and onAddClicked uses a safe call,
     * so neither touches the list before it exists.
     */
    private var adapter: AspectRatioAdapter? = null
    private var inputField: EditText? = null
    private var addButton: TextView? = null

    override fun getLayoutRes(): Int = R.layout.contribute_aspect_ratio

    override fun bindViews(editorView: View) {
        inputField = editorView.findViewById(R.id.new_aspect_ratio)
        // Keeps the add button in step with the text: it is enabled, in the primary text colour,
        // only for a non-empty value that no list item already has.
        inputField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    addButton?.isEnabled = false
                    addButton?.setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.text_2Color
                        )
                    )
                } else {
                    // The duplicate check is an exact, case-sensitive match against every item's
                    // value, so retyping a listed label disables the button while a differently
                    // cased spelling does not.
                    if (adapter != null && adapter!!.containsValue(s.toString())) {
                        addButton?.isEnabled = false
                        addButton?.setTextColor(
                            ThemeUtils.getThemeColor(
                                context,
                                R.attr.text_2Color
                            )
                        )
                    } else {
                        addButton?.isEnabled = true
                        addButton?.setTextColor(
                            ThemeUtils.getThemeColor(
                                context,
                                R.attr.text_1Color
                            )
                        )
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        addButton = editorView.findViewById(R.id.add_new_aspect_ratio)
        addButton?.setOnClickListener { onAddClicked(it) }

        val list = editorView.findViewById<ListView>(R.id.aspect_ratios_list)
        val aspectRatios = ArrayList<AspectRatioItem>()
        // UNDEFINED is left out, so the list offers only the other ratios, each shown by its label
        // and initially unselected.
        for (aspectRatio in AspectRatio.values()) {
            if (aspectRatio != AspectRatio.UNDEFINED) {
                val aspectRatioItem = AspectRatioItem(value = aspectRatio.label, selected = false)
                aspectRatios.add(aspectRatioItem)
            }
        }
        adapter = AspectRatioAdapter(aspectRatios)
        list.adapter = adapter
    }

    override fun toData(): MissingDataItem {
        val item = MissingDataItem().apply {
            // Since at most one item is selected, the list given to joinValues holds zero or one
            // label, and it is empty when nothing was chosen.
            coverPath = joinValues(adapter!!.getSelectedValues())
        }
        return item
    }

    private fun onAddClicked(view: View) {
        // The button is enabled only after a text change to a non-empty value not already in the
        // list, so the value taken here meets both conditions.
        val value = inputField?.text.toString()
        val item = AspectRatioItem(value = value, selected = true)
        // Position 0 puts the typed ratio at the top of the list, where the user sees it checked.
        adapter?.addItem(item, 0)
        // Clearing the field lets the user type another value; the button goes back to its
        // disabled, secondary-coloured state until new text arrives.
        inputField?.setText("")
        addButton?.isEnabled = false
        addButton?.setTextColor(
            ThemeUtils.getThemeColor(
                context,
                R.attr.text_2Color
            )
        )
    }

    /**
     * A plain class without equals, so == in the adapter matches a specific instance rather than a
     * label, and two items with the same value stay distinct.
     */
    private class AspectRatioItem(
        val value: String,
        var selected: Boolean = false
    )

    private inner class AspectRatioAdapter(
        private val items: ArrayList<AspectRatioItem>,
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled: the click listener is attached only when a row is first inflated, and
         * the tag is rebound on every call so a click on a reused row resolves to the item it
         * currently shows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = parent!!.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater
                convertView = inflater.inflate(R.layout.single_choice_list_item, null)
                convertView.setOnClickListener(itemClickListener)
            }
            val value = convertView!!.findViewById<CheckedTextView>(R.id.value)
            value.text = items[position].value
            value.isChecked = items[position].selected
            convertView.tag = items[position]
            return convertView
        }

        fun addItem(item: AspectRatioItem, position: Int) {
            // The new item is flagged before the loop and added after it, so the loop clears only
            // the existing items and the new one ends up as the sole selection.
            item.selected = true

            // Unselect all others
            for (i in items) {
                i.selected = false
            }

            // -1 appends at the end; any other position inserts there and must lie between 0 and
            // the current size, or ArrayList.add throws.
            if (position == -1) {
                items.add(item)
            } else {
                items.add(position, item)
            }
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
            notifyDataSetChanged()
        }

        fun getSelectedValues(): ArrayList<String> {
            val selected = ArrayList<String>()
            for (item in items) {
                if (item.selected) {
                    selected.add(item.value)
                }
            }
            return selected
        }

        fun containsValue(s: String): Boolean {
            return items.any { it.value == s }
        }

        private val itemClickListener = View.OnClickListener { view: View ->
            onItemClicked(view)
        }

        private fun onItemClicked(view: View) {
            val tag = view.tag as AspectRatioItem
            for (item in items) {
                // Compares against the clicked row's tag by reference, so exactly one item ends up
                // selected, and tapping the already selected row keeps it selected instead of
                // toggling it off.
                item.selected = (item == tag)
            }
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
            notifyDataSetChanged()
        }
    }
}
