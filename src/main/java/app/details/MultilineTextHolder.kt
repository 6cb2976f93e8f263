package app.details

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

/**
 * A holder for a multi-line text row with a "show more" button.
 */
internal class MultilineTextHolder(val view: View) : RecyclerView.ViewHolder(view), RowItem {

    val multilineText: TextView = view.findViewById(R.id.multiline_text)
    /**
     * No click listener is set here, so the button does nothing until the binding code attaches
     * one.
     */
    val showMoreButton: TextView = view.findViewById(R.id.show_more_button)


    override val type = RowViewType.MULTILINE_TEXT
}
