/*
 * Holds the views of a single-line details row: a disclosure icon, a title and four alternative
 * value displays. It reports SINGLE_LINE_DETAILS_NOT_CONFIGURABLE. Its fields match
 * DraggableDetailsViewHolder except that there is no drag handle and it does not implement
 * Draggable.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.R

class SingleLineDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view), RowItem {

    val disclosureIcon: ImageView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.disclosure_icon)
    /**
     * As in the draggable row, this id comes from com.facebook.R while the others use the app's R.
     */
    val title: TextView = view.findViewById(R.id.title)
    val valueIconsContainer: LinearLayout = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_icons_container)
    val valuePlaceholder: TextView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_placeholder)
    val valueSingleIcon: ImageView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_single_icon)
    val valueText: TextView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_text)
    val itemView: View = view

    /* <RowItem implementation> */

    override val viewType: RowViewType
        get() = RowViewType.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE

    /* </RowItem implementation> */
}
