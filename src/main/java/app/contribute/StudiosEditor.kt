/*
 * Lets the user check one or more studios from a list and add new names. bindViews builds a
 * StudioAdapter from the studio names in ItemDatabase, sorted and all unchecked, and wires the
 * new-name field and its Add button. Row clicks and additions change the checked rows and tint the
 * hosting fragment's menu title through fragmentRef. applyData re-checks rows from a saved
 * MissingDataItem, and toData reads the checked values back out. bindViews must run before toData
 * or any typing, because both use adapter with !!.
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.Collections

class StudiosEditor(context: Context, fragmentWeakRef: WeakReference<*>) : ContributeEditor(context, fragmentWeakRef, ContributionField.STUDIOS) {

    private var adapter: StudioAdapter? = null

    /**
     * One row of the list. label is what is shown and matched, and value is what toData reports;
     * every row built here holds the same name in both.
     */
    private class StudioItem {
        var selected = false
        var label = ""
        var value = ""
        val iconRes = -1
    }

    // Enables the add button only for a non-empty name that is not in the list yet
    private class StudiosTextWatcher(private val addButton: TextView, private val editor: StudiosEditor) : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        /**
         * Matching against existing rows is exact and case-sensitive, so an existing "Alpha"
         * blocks "Alpha" but not "alpha".
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                addButton.isEnabled = false
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
            } else if (editor.adapter!!.containsValue(s.toString())) {
                addButton.isEnabled = false
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
            } else {
                addButton.isEnabled = true
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_1Color))
            }
        }
    }

    /**
     * people gets the checked values in row order, and coverPath gets them joined by joinValues.
     * With nothing checked, people stays empty.
     */
    override fun toData(): MissingDataItem {
        val item = MissingDataItem()
        item.coverPath = joinValues(adapter!!.selectedValues)
        item.people.addAll(adapter!!.selectedValues)
        return item
    }

    override fun getLayoutRes(): Int {
        return R.layout.contribute_studios
    }

    override fun bindViews(editorView: View) {
        val btnAddNewStudio = editorView.findViewById<View>(R.id.add_new_studio) as TextView
        val edtNewStudio = editorView.findViewById<View>(R.id.new_studio) as EditText
        edtNewStudio.addTextChangedListener(StudiosTextWatcher(btnAddNewStudio, this))
        // The watcher enables this button only for a non-empty name that is not yet listed. So
        // each click adds a new checked row at the top and then clears the field.
        btnAddNewStudio.setOnClickListener { view ->
            val newStudio = edtNewStudio.text.toString()
            val item = StudioItem()
            item.label = newStudio
            item.value = newStudio
            item.selected = true
            val adapter = this.adapter!!
            adapter.addItem(item, 0)
            edtNewStudio.setText("")
            btnAddNewStudio.isEnabled = false
            btnAddNewStudio.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
        }
        val studiosList = editorView.findViewById<View>(R.id.studios_list) as ListView
        val items = ArrayList<StudioItem>()
        val studios = ItemDatabase.instance.studios
        // Rows appear in String natural order, which is case-sensitive, so uppercase initials sort
        // before lowercase ones.
        Collections.sort(studios)
        for (studio in studios) {
            val item = StudioItem()
            item.label = studio
            item.value = studio
            item.selected = false
            items.add(item)
        }
        // -1 means no row is preselected, so every click takes the plain toggle path in
        // itemClickListener.
        val adapter = StudioAdapter(items, -1)
        this.adapter = adapter
        studiosList.adapter = adapter
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        if (data == null) {
            return
        }
        // Does nothing if bindViews has not run yet. Rows whose label is in data.people are
        // checked and all others unchecked; a name not in the list (typed on an earlier visit)
        // goes back on top, checked, as Add puts it.
        adapter?.setCheckedValues(data.people)
    }

    private inner class StudioAdapter(private var items: ArrayList<StudioItem>, private var selectedPosition: Int) : BaseAdapter() {

        private var clickListener: View.OnClickListener? = null
        private val itemClickListener = View.OnClickListener { view ->
            val item = view.tag as StudioItem
            // Clicking the preselected item toggles it and clears all others
            if (selectedPosition != -1 && items[selectedPosition] == item) {
                for (i in items) {
                    if (i == item) i.selected = !i.selected else i.selected = false
                }
            }
            else {
                if (selectedPosition != -1) items[selectedPosition].selected = false
                // A click flips only the clicked row. For example, with A checked and B unchecked,
                // a click on A leaves nothing checked, and the menu title turns inactive.
                item.selected = !item.selected
            }
            val oneOrMoreSelected = items.firstOrNull { it.selected } != null
            val fragment = fragmentRef.get() as AddMissingDataFieldFragment?
            fragment?.tintMenuTitle(oneOrMoreSelected)

            clickListener?.onClick(view)
            notifyDataSetChanged()
        }

        /**
         * pos -1 appends the row, and any other value inserts it at that index. The new row is
         * always checked, so the menu title is tinted active.
         */
        fun addItem(item: StudioItem, pos: Int) {
            item.selected = true
            if (pos == -1) items.add(item) else items.add(pos, item)
            val fragment = fragmentRef.get() as AddMissingDataFieldFragment?
            fragment?.tintMenuTitle(true)
            notifyDataSetChanged()
        }

        val selectedValues: ArrayList<String>
            get() {
                val selectedValues = ArrayList<String>()
                for (item in items) {
                    if (item.selected) {
                        selectedValues.add(item.value)
                    }
                }
                return selectedValues
            }

        fun containsValue(value: String): Boolean {
            for (item in items) {
                if (item.label == value) {
                    return true
                }
            }
            return false
        }

        fun setCheckedValues(values: ArrayList<String>) {
            for (item in items) {
                item.selected = values.contains(item.label)
            }
            // Missing names are inserted at 0 in reverse order so they end up on top in their
            // original order: values [A, B] insert B, then A, giving [A, B, ...]. A name repeated
            // in values is added only once, because the second pass already finds it through
            // containsValue.
            for (name in values.reversed()) if (!containsValue(name)) addItem(StudioItem().apply { label = name; value = name }, 0)
            notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Recycled views keep the click listener set when they were inflated. The tag is rewritten
         * on every bind, so the listener always acts on the row currently shown.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.multi_choice_list_item, null)
                convertView.setOnClickListener(itemClickListener)
            }

            val icon = convertView!!.findViewById<View>(com.facebook.R.id.icon) as ImageView
            val checkText = convertView.findViewById<View>(R.id.value) as CheckedTextView
            checkText.text = items[position].label
            checkText.isChecked = items[position].selected
            if (items[position].iconRes != -1) {
                icon.setImageResource(items[position].iconRes)
                icon.visibility = View.VISIBLE
            } else icon.visibility = View.GONE

            convertView.tag = items[position]
            return convertView
        }
    }
}
