/*
 * Holds the single title view of a section heading row; it has no drag handle and is not an
 * ItemType.
 */
package details

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

class SectionTitleViewHolder(private val view: View) : RecyclerView.ViewHolder(view), RowViewHolder {

    override val rowType: RowType get() = RowType.SECTION_TITLE

    val title: TextView = itemView.findViewById<View>(R.id.title) as TextView
}
