package app.details

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * The ViewHolder for rows of undefined type that have no content of their own.
 */
internal class PlaceholderHolder(private val view: View) : RecyclerView.ViewHolder(view), RowItem {
    /**
     * Reports UNDEFINED as its row type and has no views or bind logic of its own.
     */
    override val type = RowViewType.UNDEFINED
}
