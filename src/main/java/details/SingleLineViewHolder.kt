/*
 * Holds the views of a single-line details row: the title, the value text, a single value icon or
 * a container for several, a placeholder text, a disclosure icon, and the drag handle that
 * ItemType requires. Each view is looked up once at construction.
 */
package details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

class SingleLineViewHolder(val view: View) : RecyclerView.ViewHolder(view), RowViewHolder, ItemType {

    override val rowType: RowType get() = RowType.SINGLE_LINE_DETAILS

    val title: TextView = itemView.findViewById(R.id.title)
    val valueText: TextView = itemView.findViewById(R.id.value_text)
    val disclosureIcon: ImageView = itemView.findViewById(R.id.disclosure_icon)
    val valueSingleIcon: ImageView = itemView.findViewById(R.id.value_single_icon)
    val valueIconsContainer: LinearLayout = itemView.findViewById(R.id.value_icons_container)
    val valuePlaceholder: TextView = itemView.findViewById(R.id.value_placeholder)
    override val dragHandle: ImageView = itemView.findViewById(R.id.drag_handle)

}
