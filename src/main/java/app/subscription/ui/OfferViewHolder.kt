/*
 * Holds the three text views of a subscription offer row, looked up once from the inflated item
 * view, plus the row view itself, which the adapter uses for clicks and tagging.
 */
package app.subscription.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R

class OfferViewHolder(parentView: View) : RecyclerView.ViewHolder(parentView) {
    val titleView: TextView
    val detailsView: TextView
    val descriptionView: TextView
    val parentView: View

    init {
        titleView = parentView.findViewById(R.id.product_title)
        detailsView = parentView.findViewById(R.id.product_details)
        descriptionView = parentView.findViewById(R.id.product_description)
        this.parentView = parentView
    }
}
