/*
 * Holds the views of a button row in a RecyclerView: the label TextView and the root view. It
 * reports the BUTTON row type through RowItem.
 */
package app.details

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R

class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view), RowItem {

    val buttonText: TextView = view.findViewById(R.id.button_text)
    val itemView: View = view

    /* <RowItem implementation> */

    override val viewType: RowViewType
        get() = RowViewType.BUTTON

    /* </RowItem implementation> */
}
