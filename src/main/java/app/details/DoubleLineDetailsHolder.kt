/*
 * Holds the views of a row that shows a value with a details line, plus a standalone value text
 * and two icons. Each view is looked up once at construction, and the row reports its kind as
 * DOUBLE_LINE_DETAILS through RowItem.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies4forandroidfree.R

/**
 * The ViewHolder for rows that show a value with a details line below it.
 */
internal class DoubleLineDetailsHolder(val view: View) : RecyclerView.ViewHolder(view), RowItem {

    val valueText: TextView = view.findViewById(R.id.value_text)
    val detailsText: TextView = view.findViewById(R.id.details_text)
    val aloneValueText: TextView = view.findViewById(R.id.alone_value_text)
    val valueIcon: ImageView = view.findViewById(R.id.value_icon)
    val disclosureIcon: ImageView = view.findViewById(R.id.disclosure_icon)


    override val type = RowViewType.DOUBLE_LINE_DETAILS
}
