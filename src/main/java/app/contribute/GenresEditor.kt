/*
 * Shows the localized genres from ItemDatabase as a checkable list and returns the checked ones as
 * a MissingDataItem. Each Genre holds both parts of a database pair: key, the text shown in rows
 * and in the summary line, and value, the part that is stored and matched. Taps go through
 * GenreAdapter.onItemClicked, which updates the checked flags and tints the fragment's menu title.
 * It then calls back onSelectorClick to rebuild the summary. toData writes the checked values into
 * people and applyData reads them back from there, so a saved item can restore its selection.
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
import app.database.ItemDatabase
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class GenresEditor(
    context: Context,
    fragmentWeakRef: WeakReference<*>,
) : ContributeEditor(
    context,
    fragmentWeakRef,
    ContributionField.GENRES
) {
    private var adapter: GenreAdapter? = null
    private var selectedText: TextView? = null

    override fun getLayoutRes(): Int = R.layout.contribute_genres

    override fun bindViews(editorView: View) {
        selectedText = editorView.findViewById(R.id.selected_genres)
        // Starts with the none text because every genre below is created unchecked.
        selectedText!!.text =
            context.getString(R.string.selected_genres) + " " + context.getString(R.string.none)

        val list = editorView.findViewById<ListView>(R.id.genres_list)
        val genreList = ArrayList<Genre>()
        val genreMap = ItemDatabase.getLocalizedGenres(context)
        for (entry in genreMap) {
            // The pair's second part becomes key, the shown label, and its first part becomes
            // value, the one saved and used for matching.
            val key = entry.second
            val value = entry.first

            val genre = Genre(
                value = value,
                key = key,
                checked = false,
                imageResId = -1
            )
            genreList.add(genre)
        }
        // With selectedPosition at -1 there is no anchored row, so onItemClicked just toggles the
        // tapped genre and several can be checked at once.
        adapter = GenreAdapter(genreList, -1)
        // The adapter invokes this after it has changed the checked flags, so the summary is built
        // from the new state.
        adapter!!.clickListener = View.OnClickListener { onSelectorClick() }
        list.adapter = adapter
    }

    private fun onSelectorClick() {
        // update the selected genre text
        var text = context.getString(R.string.selected_genres) + " "
        var anySelected = false

        for (genre in adapter!!.items) {
            if (genre.checked) {
                text += "${genre.key}, "
                anySelected = true
            }
        }

        if (!anySelected) {
            text += context.getString(R.string.none)
        } else {
            // Drops the trailing ", " left by the loop; with Action and Drama checked the text
            // goes from "<label> Action, Drama, " to "<label> Action, Drama".
            text = text.substring(0, text.length - 2)
        }

        selectedText!!.text = text
    }

    override fun toData(): MissingDataItem {
        val item = MissingDataItem().apply {
            // Both fields get the checked values: coverPath as one joined value, people as the
            // list that applyData later reads back.
            coverPath = joinValues(adapter!!.getSelectedKeys())
            people.addAll(adapter!!.getSelectedKeys())
        }
        return item
    }

    override fun applyData(item: MissingDataItem?) {
        super.applyData(item)
        // A null item leaves the current selection and summary unchanged.
        if (item == null) {
            return
        }
        // Selection is matched on value, so only genres whose value appears in the saved list get
        // checked; saved entries with no matching genre are ignored.
        adapter?.updateSelection(item.people)
        // Rebuilds the summary line, because restoring the selection does not go through a tap.
        onSelectorClick()
    }

    private class Genre(
        var value: String = "",
        var key: String = "",
        var checked: Boolean = false,
        var imageResId: Int = -1
    )

    private inner class GenreAdapter(
        var items: ArrayList<Genre>,
        selectedPosition: Int
    ) : BaseAdapter() {

        /**
         * Stays at the value passed in; with -1 onItemClicked always takes its plain toggle
         * branch.
         */
        var selectedPosition = selectedPosition
        /**
         * Called after each tap, once the checked flags have changed but before the list is
         * redrawn.
         */
        var clickListener: View.OnClickListener? = null

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                // Uses the editor's context, reachable because this is an inner class; the
                // listener is added only on inflation, while the tag below is rebound on every
                // call.
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.multi_choice_list_item, null)
                convertView!!.setOnClickListener(itemClickListener)
            }

            val icon = convertView.findViewById<ImageView>(R.id.icon)
            val value = convertView.findViewById<CheckedTextView>(R.id.value)

            value.text = items[position].key
            value.isChecked = items[position].checked

            if (items[position].imageResId != -1) {
                icon.setImageResource(items[position].imageResId)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }

            convertView.tag = items[position]
            return convertView
        }

        fun updateSelection(values: ArrayList<String>) {
            for (item in items) {
                item.checked = values.contains(item.value)
            }
            notifyDataSetChanged()
        }

        /**
         * Collects the value field of each checked genre, in list order; an empty result means
         * nothing is checked.
         */
        fun getSelectedKeys(): ArrayList<String> {
            val additionalItems = ArrayList<String>()
            for (item in items) {
                if (item.checked) {
                    additionalItems.add(item.value)
                }
            }
            return additionalItems
        }

        private fun onItemClicked(view: View) {
            val tag = view.tag as Genre

            // If an anchored row exists and is tapped, it toggles and every other genre is
            // cleared; a tap elsewhere unchecks the anchored row and toggles the tapped one. == is
            // reference equality, as Genre has no equals.
            if (selectedPosition != -1 && items[selectedPosition] == tag) {
                // unselect all others
                for (item in items) {
                    if (item == tag) {
                        item.checked = !item.checked
                    } else {
                        item.checked = false
                    }
                }
            } else {
                // toggle this one
                if (selectedPosition != -1) {
                    items[selectedPosition].checked = false
                }
                tag.checked = !tag.checked
            }
            // The menu title is tinted active only while at least one genre is checked, so
            // unchecking the last one dims it again.
            val anyChecked = items.any { it.checked }
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(anyChecked)
            clickListener?.onClick(view)
            notifyDataSetChanged()
        }

        private val itemClickListener = View.OnClickListener { v -> onItemClicked(v) }
    }
}
