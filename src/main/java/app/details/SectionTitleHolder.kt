/*
 * Holds the views of a section header row: a content container, title and details texts, a text
 * button, an icon button, and separators above and below. All of them are found once at
 * construction; the drag handle is exposed through DragHandleOwner, and the kind is SECTION_TITLE.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

/**
 * The ViewHolder for section header rows.
 */
internal class SectionTitleHolder(val view: View) : RecyclerView.ViewHolder(view), RowItem, DragHandleOwner {

    val contentContainer: LinearLayout = view.findViewById(R.id.content_container)
    val titleText: TextView = view.findViewById(R.id.title)
    val detailsText: TextView = view.findViewById(R.id.details)
    val textButtonText: TextView = view.findViewById(R.id.text_button)
    val iconButton: ImageView = view.findViewById(R.id.icon_button)
    val topSeparator: View = view.findViewById(R.id.top_separator)
    val bottomSeparator: View = view.findViewById(R.id.bottom_separator)


    override val dragHandle: ImageView = view.findViewById(R.id.drag_handle)
    override val type = RowViewType.SECTION_TITLE
}
