/*
 * Binds a list of people, grouped under optional section titles, to clickable rows. Each row shows
 * the name with the surname in bold and, in the featured-in sort orders, a count of matching
 * titles. Name order, media filter and sort order are read from settings once, when the adapter is
 * built. Each row view carries its person as a tag and shares the single click listener passed in.
 */
package person.list

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.movies.SearchFilter
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.NameOrder
import settings.SettingKey
import settings.SettingsDefaults

class PersonListAdapter(private val items: ArrayList<SectionItem>, private val itemOnClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is read only at construction, so a later settings change appears only in a newly built
     * adapter.
     */
    private var nameOrder: NameOrder = AppSettings.nameOrder

    /**
     * One list entry: visible marks a row that opens a section and shows sectionTitle, and binding
     * requires person to be non-null.
     */
    class SectionItem (
        var visible: Boolean,
        var sectionTitle: String,
        val person: SearchFilter?
    )

    /**
     * The stored preference is an enum ordinal that indexes values() directly, so it must be in
     * range. The default ordinal is used when preferences are unavailable.
     */
    private val filter: SearchFilter.MediaKind = SearchFilter.MediaKind.values() [ AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.secondSortOrder.ordinal)
            ?: SettingsDefaults.secondSortOrder.ordinal]

    private val displayType : PersonListFragment.SortOrder =  PersonListFragment.SortOrder.values() [ AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.sortOrder.ordinal)
            ?: SettingsDefaults.sortOrder.ordinal]

    /**
     * Looks up the row's subviews once at creation, so rebinding only sets text and visibility.
     */
    class PersonRowViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

        private var separatorView: TextView = rowView.findViewById(R.id.separator)
        private var nameView: TextView = rowView.findViewById(R.id.name_in_person_row)
        private var starsView: TextView = rowView.findViewById(R.id.stars_in)
        private var dividerView: View = rowView.findViewById(R.id.divider)

        fun getRowView(): View {
            return this.rowView
        }

        fun getDivider(): View {
            return this.dividerView
        }

        fun getName(): TextView {
            return this.nameView
        }

        fun getSeparator(): TextView {
            return this.separatorView
        }

        fun getStars(): TextView {
            return this.starsView
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val b_ = holder as PersonRowViewHolder

        // The section header and the divider line are exclusive: a section's first row shows its
        // title instead of the divider.
        b_.getSeparator().visibility = if(items[position].visible) View.VISIBLE else View.GONE
        b_.getDivider().visibility = if(items[position].visible) View.GONE else View.VISIBLE
        b_.getSeparator().text = items[position].sectionTitle
        // The bold span covers just the surname: LAST_FIRST "Smith John" bolds 0..5, and
        // FIRST_LAST "John Smith" bolds 4..10, which is the space plus the surname.
        b_.getName().text = when(nameOrder) {
            NameOrder.LAST_FIRST -> {
                val name = (items[position].person!!.lastName + " " + items[position].person!!.firstName).trim()
                val str = SpannableStringBuilder(name)
                str.setSpan(StyleSpan(Typeface.BOLD), 0, items[position].person!!.lastName!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                str
            }
            NameOrder.FIRST_LAST -> {
                val name = (items[position].person!!.firstName + " " + items[position].person!!.lastName).trim()
                val str = SpannableStringBuilder(name)
                str.setSpan(StyleSpan(Typeface.BOLD), items[position].person!!.firstName!!.length, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                str
            }
        }

        // Any exception while building the count label, such as a null person, hides the count
        // instead of failing the bind.
        try {
            if(displayType == PersonListFragment.SortOrder.FEATURED_IN_ASCENDING || displayType == PersonListFragment.SortOrder.FEATURED_IN_DESCENDING) {

                when(filter) {
                    SearchFilter.MediaKind.ANY -> {
                        // limit is the count shown, and values above 1 take the plural string, so
                        // 3 gets the plural label while 1 or 0 gets the singular one.
                        b_.getStars().text = if(items[position].person!!.limit > 1) {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.items)
                        }
                        else {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.item)
                        }
                    }
                    SearchFilter.MediaKind.DISC -> {
                        b_.getStars().text = if(items[position].person!!.limit > 1) {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.disc_titles)
                        }
                        else {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.disc_title)
                        }
                    }
                    SearchFilter.MediaKind.TV_SERIES -> {
                        b_.getStars().text = if(items[position].person!!.limit > 1) {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.TVSerie)
                        }
                        else {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.tv_serie)
                        }
                    }
                    SearchFilter.MediaKind.MOVIE -> {
                        b_.getStars().text = if(items[position].person!!.limit > 1) {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.movie_titles)
                        }
                        else {
                            items[position].person!!.limit.toString() + ' ' + b_.getRowView().context.getString(R.string.MovieTitle)
                        }
                    }
                }
                // In the featured-in orders this overrides the divider choice above: only the
                // first row lacks a divider, even where a section starts.
                b_.getDivider().visibility = if(position == 0) View.GONE else View.VISIBLE
            }
            else {
                b_.getStars().visibility = View.GONE
            }
        }
        catch (e: Exception) {
            b_.getStars().visibility = View.GONE
        }

        // Stores the person on the row view, since the one shared listener receives only the
        // clicked view.
        b_.getRowView().tag = items[position].person
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.person_row, parent, false)
        // The listener is attached once per created view rather than on each bind, since it is the
        // same for every row.
        rowView.setOnClickListener(itemOnClickListener)
        return PersonRowViewHolder(rowView)
    }

    override fun getItemCount() = items.size

}
