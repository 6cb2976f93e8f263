/*
 * Lists a media item's missing contribution fields as clickable rows. Each new row gets the one
 * shared click listener. Binding sets the row's title and stores the field as the row's tag, so
 * the listener can tell from the clicked view which field it was. Movie titles may have the
 * settings country or language appended.
 */
package app.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.movies.ContributionField
import app.movies.Language
import app.movies.MediaItem
import app.movies.Movie
import dk.alvelor.mymovies4forandroidfree.R

class MissingFieldsAdapter(
    private val item: MediaItem,
    private val missingFields: ArrayList<ContributionField>,
    private val itemOnClickListener: View.OnClickListener
) : Adapter<ViewHolder>() {
    
    class MissingFieldViewHolder(val rowView: View) : ViewHolder(rowView) {
        val titleView: TextView = rowView.findViewById(com.facebook.R.id.title)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns MissingFieldViewHolder.
        val viewHolder = holder as MissingFieldViewHolder
        val missingField = missingFields[position]
        val context = viewHolder.rowView.context

        // For movies, country- or language-dependent fields name the setting they apply to
        viewHolder.titleView.text =
            if (item is Movie) {
                // singleValue is checked first, so a field that is both single-valued and textual
                // shows the country, as in "Title (country name)".
                if (missingField.singleValue) {
                    missingField.getTitle(context) +
                            " (" +
                            context.getString(item.settingsCountry.nameResId) +
                            ")"
                } else if (missingField.textual) {
                    missingField.getTitle(context) +
                            " (" +
                            Language.getDisplayName(context, item.settingsLanguage) +
                            ")"
                } else {
                    missingField.getTitle(context)
                }
            } else missingField.getTitle(context)

        // A recycled row gets a new tag when rebound, so a click never reports the field it showed
        // before.
        viewHolder.rowView.tag = missingField
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.contribute_list_item, parent, false
        )
        view.setOnClickListener(itemOnClickListener)
        return MissingFieldViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The row count follows the list directly, so an empty list shows no rows.
        return missingFields.size
    }
}
