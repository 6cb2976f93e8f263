package app.details

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

/**
 * A footer row with links to report incorrect data and to add missing data.
 */
internal class FooterHolder(private val view: View) : RecyclerView.ViewHolder(view), RowItem, DragHandleOwner {

    val reportIncorrectDataText: TextView = view.findViewById(R.id.report_incorrect_data)
    val addMissingDataText: TextView = view.findViewById(R.id.add_missing_data)


    /**
     * Satisfies DragHandleOwner; the layout must contain drag_handle, because a missing id throws
     * when the holder is built.
     */
    override val dragHandle: ImageView = view.findViewById(R.id.drag_handle)
    override val type = RowViewType.FOOTER
}
