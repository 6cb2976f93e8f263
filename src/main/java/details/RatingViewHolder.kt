/*
 * Holds the views of a rating row: a title, a rating bar with its numeric value inside a
 * container, a placeholder text for an empty value, and the drag handle that ItemType requires.
 * Each view is looked up once when the holder is created.
 */
package details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

class RatingViewHolder(
        val view: View
    ) : RecyclerView.ViewHolder(view), RowViewHolder, ItemType {

    override val rowType: RowType get() = RowType.RATING

    val title: TextView = itemView.findViewById(R.id.title)
    val ratingValueContainer: LinearLayout = itemView.findViewById(R.id.rating_value_container)
    val ratingBar: RatingBar = itemView.findViewById(R.id.rating_bar)
    val ratingValue: TextView = itemView.findViewById(R.id.rating_value)
    val valuePlaceholder: TextView = itemView.findViewById(R.id.value_placeholder)
    private val disclosureIcon: ImageView = itemView.findViewById(R.id.disclosure_icon)
    override val dragHandle: ImageView = itemView.findViewById(R.id.drag_handle)

}
