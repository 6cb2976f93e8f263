/*
 * Lets the user tick any number of spoken languages from a list sorted by display name, and shows
 * the ticked names in a label above it. loadSpokenLanguages supplies display-name-to-locale-id
 * pairs, and bindViews turns them into LanguageItem rows inside LanguageAdapter. Each tap toggles
 * a row, tints the fragment's menu title, and rebuilds the label through the external listener.
 * applyData ticks rows from saved ids and toData returns the ticked ids. The rows' isSelected
 * flags are the only selection state, and every path that reads the adapter needs bindViews to
 * have run first.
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
import app.movies.ContributionField
import app.movies.Language
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class SpokenLanguagesEditor(context: Context, fragmentWeakRef: WeakReference<*>) :
    ContributeEditor(context, fragmentWeakRef, ContributionField.SPOKEN_LANGUAGES) {
    /**
     * key is the display name shown in the row and in the label; value is the locale id or code
     * stored in the data.
     */
    private class LanguageItem {
        var key: String = ""
        var value: String = ""
        var iconRes: Int = -1
        var isSelected: Boolean = false
    }

    private var adapter: LanguageAdapter? = null
    private var selectedLabel: TextView? = null


    /**
     * Keys are localized display names, so the TreeMap orders rows alphabetically by what the user
     * sees. Two languages with the same display name collapse into one row, and the later one
     * wins. Values are locale ids, or the ISO code of a language that has none.
     */
    private fun loadSpokenLanguages(): SortedMap<String?, String?>? {
        val map: SortedMap<String?, String?> = TreeMap<String?, String?>()
        val languages = Language.getSelectableLanguages(context)
        for (language in languages) {
            map.put(context.getString(language.nameResId), language.localeId.ifEmpty { language.code })
        }
        return map
    }

    private fun onLabelClick() {
        updateSelectedLabel()
    }

    override fun getLayoutRes() = R.layout.contribute_spoken_languages

    override fun bindViews(editorView: View) {
        selectedLabel = editorView.findViewById<View>(R.id.selected_languages) as TextView
        // Until a row is ticked or data is applied, the label reads the selected-languages text
        // followed by the none text.
        selectedLabel?.text = context.getString(R.string.selected_languages) + " " + context.getString(R.string.none)

        val languagesListView = editorView.findViewById<View>(R.id.languages_list) as ListView
        val list = ArrayList<LanguageItem>()
        val languages: SortedMap<String?, String?>? = loadSpokenLanguages()
        val entries: MutableSet<MutableMap.MutableEntry<String?, String?>> = languages!!.entries
        for (entry in entries) {
            val item = LanguageItem()
            // Map keys come from getString and values from localeId or code, so the !! assertions
            // hold here.
            item.key = entry.key!!
            item.value = entry.value!!
            item.isSelected = false
            list.add(item)
        }

        // A selectedPosition of -1 sends every tap into the first branch of the click listener.
        // Each tap therefore toggles only the tapped row, and rows stay independent.
        adapter = LanguageAdapter(list, -1)
        // This runs after the tapped row's flag has changed, so the label it rebuilds already
        // includes the tap.
        adapter!!.setOnItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onLabelClick()
            }
        })
        languagesListView.adapter = adapter
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)

        if (data == null) return

        val a = adapter
        if (a != null) {
            // Rows are matched by locale id (or code), the same value toData stores, so saved data restores
            // the same rows.
            a.setSelectedValues(data.people)
        }
        // setSelectedValues only redraws the rows, so the label is rebuilt here to match the
        // restored ticks.
        updateSelectedLabel()
    }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        val a = adapter!!
        // Both fields carry locale ids (or codes) in row order, that is, sorted by display name.
        data.coverPath = joinValues(a.getSelectedValues())
        data.people.addAll(a.getSelectedValues())
        return data
    }

    private inner class LanguageAdapter(var items: ArrayList<LanguageItem>, var selectedPosition: Int) : BaseAdapter() {
        var externalListener: View.OnClickListener? = null

        private val onClickListener: View.OnClickListener = View.OnClickListener { view ->
            val item: LanguageItem = view.tag as LanguageItem
            if (selectedPosition == -1 || items[selectedPosition] != item) {
                if (selectedPosition != -1) {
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

            // The menu title is tinted while at least one language is ticked. If the fragment has
            // been collected, the call is skipped.
            val isTrackSelected = items.any { it.isSelected }
            val fragment = fragmentWeakRef.get() as AddMissingDataFieldFragment?
            fragment?.tintMenuTitle(isTrackSelected)

            // The external listener fires before notifyDataSetChanged, so the label and the rows
            // reflect the same flags.
            if (externalListener != null) {
                externalListener!!.onClick(view)
            }
            notifyDataSetChanged()
        }

        fun getSelectedValues(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in items) {
                if (item.isSelected) {
                    result.add(item.value)
                }
            }
            return result
        }

        fun setSelectedValues(values: ArrayList<String>) {
            for (item in items) {
                // Matching is on value (locale id or code), not on display name, so a change of
                // app language still restores the same rows.
                item.isSelected = values.contains(item.value)
            }
            notifyDataSetChanged()
        }

        fun setOnItemClickListener(listener: View.OnClickListener) {
            externalListener = listener
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): Any? {
            return items[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(position: Int, view: View?, group: ViewGroup?): View {
            var row = view
            if (row == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.multi_choice_list_item, null)
                // The listener is attached only at inflation. Recycled rows reach their item
                // through the tag.
                row.setOnClickListener(onClickListener)
            }

            val icon = row!!.findViewById<ImageView>(com.facebook.R.id.icon)
            val text = row.findViewById<CheckedTextView>(R.id.value)

            val item = items[position]
            text.text = item.key
            text.isChecked = item.isSelected
            // Rows built in bindViews keep iconRes at -1, so their icon stays hidden.
            if (item.iconRes != -1) {
                icon.setImageResource(item.iconRes)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }
            // The tag is reset on every bind so a recycled row never reports the item it showed
            // before.
            row.tag = item

            return row
        }
    }

    /**
     * Builds the label from the ticked display names in row order. Example: with English and
     * French ticked, the text is the prefix and a space, then "English, French, ", and cutting the
     * last two characters drops the trailing comma and space. With nothing ticked, the none text
     * is appended instead. The adapter must exist, so this works only after bindViews.
     */
    private fun updateSelectedLabel() {
        var text = context.getString(R.string.selected_languages) + " "
        var any = false

        for (item in adapter!!.items) {
            if (item.isSelected) {
                any = true
                text += item.key + ", "
            }
        }

        if (!any) {
            text += context.getString(R.string.none)
        } else {
            text = text.substring(0, text.length - 2)
        }

        selectedLabel?.text = text
    }
}
