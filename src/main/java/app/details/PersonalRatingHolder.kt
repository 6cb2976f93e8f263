package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

/**
 * The ViewHolder for the personal rating row.
 * @property ratingBar The RatingBar view that shows the user's rating.
 * @property titleText The title/label of the row.
 */
internal class PersonalRatingHolder(val view: View) : RecyclerView.ViewHolder(view), RowItem, Draggable {
    
    val titleText: TextView = view.findViewById(R.id.title)
    val ratingValueText: TextView = view.findViewById(R.id.rating_value)
    val ratingValueContainer: LinearLayout = view.findViewById(R.id.rating_value_container)
    val ratingBar: RatingBar = view.findViewById(R.id.rating_bar)
    val valuePlaceholderText: TextView = view.findViewById(R.id.value_placeholder)
    private val disclosureIcon: ImageView = view.findViewById(R.id.disclosure_icon)
    
    /**
     * Required by Draggable; like the other views, a missing drag_handle id throws when the holder
     * is built.
     */
    override val dragHandle: ImageView = view.findViewById(R.id.drag_handle)
    override val type = RowViewType.PERSONAL_RATING
}
