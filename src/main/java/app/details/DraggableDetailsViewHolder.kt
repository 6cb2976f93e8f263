/*
 * Holds the views of a reorderable details row: a drag handle exposed through Draggable, a
 * disclosure icon, a title, and four alternative value displays (icon container, placeholder text,
 * single icon, plain text). It reports SINGLE_LINE_DETAILS as its row type. All fields are looked
 * up once at construction and are non-null, so each id must exist in the inflated layout.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.R

class DraggableDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view), RowItem, Draggable {

    override val dragHandle: ImageView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.drag_handle)

    val disclosureIcon: ImageView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.disclosure_icon)
    /**
     * Unlike every other id in this class, this one resolves through the com.facebook.R import
     * rather than the app's own R.
     */
    val title: TextView = view.findViewById(R.id.title)
    val valueIconsContainer: LinearLayout = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_icons_container)
    val valuePlaceholder: TextView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_placeholder)
    val valueSingleIcon: ImageView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_single_icon)
    val valueText: TextView = view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.value_text)
    val itemView: View = view

    /* <RowItem implementation> */

    override val viewType: RowViewType
        get() = RowViewType.SINGLE_LINE_DETAILS

    /* </RowItem implementation> */
}
