/*
 * Row holder for the undefined row type; it looks up no child views.
 */
package details

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(
    private val view: View
) : RecyclerView.ViewHolder(view), RowViewHolder {

    override val rowType: RowType
        get() = RowType.UNDEFINED
}
