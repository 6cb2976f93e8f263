/*
 * Lists subscription offers in a RecyclerView. Each created row gets one click listener on its row
 * view. bindOffer fills the texts from the plan type parsed out of the offer's basePlanId and then
 * stores the offer in the row's tag. The click handler reads the offer back from that tag, so a
 * row reports whichever offer it was last bound to, including after recycling.
 */
package app.subscription.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.subscription.SubscriptionManager
import app.subscription.SubscriptionManager.PlanType
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import dk.alvelor.mymovies4forandroidfree.R
import java.util.Locale

/**
 * Shows one row per subscription offer. Tapping a row reports that offer's basePlanId and offerId to
 * the listener.
 */
class SubscriptionOffersAdapter(
        subscriptionOffers: ArrayList<SubscriptionOfferDetails>,
        listener: OnOfferSelectedListener?)
    : RecyclerView.Adapter<OfferViewHolder>() {

    /**
     * Keeps the caller's list object itself; getItemCount and bindOffer read it directly.
     */
    private val subscriptionOffers: ArrayList<SubscriptionOfferDetails>
    private val listener: OnOfferSelectedListener?

    interface OnOfferSelectedListener {
        // offerId is nullable because in Play Billing a base plan without a special offer has no
        // offer id.
        fun onOfferSelected(basePlanId: String, offerId: String?)
    }

    init {
        this.subscriptionOffers = subscriptionOffers
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return subscriptionOffers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.subscriptions_product_list_item, parent, false
        )
        val vh = OfferViewHolder(view)
        // The listener is attached once per holder and resolves the offer at click time from the
        // tag.
        vh.parentView.setOnClickListener { v: View -> onItemClick(v) }
        return vh
    }

    private fun onItemClick(view: View) {
        // The tag is the SubscriptionOfferDetails set at the end of bindOffer.
        val soffer = view.tag as SubscriptionOfferDetails
        listener?.onOfferSelected(soffer.basePlanId, soffer.offerId)
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        bindOffer(holder, position)
    }

    private fun bindOffer(holder: OfferViewHolder, position: Int) {
        val offerDetails = subscriptionOffers[position]
        // The plan type decides the title and which unit string, year or month, is passed to
        // SubscriptionManager and the description format.
        val planType = SubscriptionManager.parsePlanType(offerDetails.basePlanId)

        when (planType) {
            PlanType.YEARLY -> {
                holder.titleView.text = holder.parentView.context.getString(R.string.yearly)
                holder.detailsView.text = SubscriptionManager.describeTrialOffer(holder.parentView.context, offerDetails, holder.parentView.context.getString(R.string.year))
                val details = SubscriptionManager.buildOfferDetails(holder.parentView.context, offerDetails, holder.parentView.context.getString(R.string.year))
                // A trial offer formats duration, price and the lowercased unit; otherwise only
                // price and unit are formatted, lowercased with the default locale.
                if (details.trial) {
                    holder.descriptionView.text = String.format(holder.parentView.context.getString(R.string.product_with_trial_description_text), details.duration, details.price, holder.parentView.context.getString(R.string.year).lowercase(Locale.getDefault()))
                } else {
                    holder.descriptionView.text = String.format(holder.parentView.context.getString(R.string.product_description_text), details.price, holder.parentView.context.getString(R.string.year).lowercase(Locale.getDefault()))
                }
            }
            // Same layout as the yearly branch, with the month strings.
            PlanType.MONTHLY -> {
                holder.titleView.text = holder.parentView.context.getString(R.string.monthly)
                holder.detailsView.text = SubscriptionManager.describeTrialOffer(holder.parentView.context, offerDetails, holder.parentView.context.getString(R.string.month))
                val details = SubscriptionManager.buildOfferDetails(holder.parentView.context, offerDetails, holder.parentView.context.getString(R.string.month))
                if (details.trial) {
                    holder.descriptionView.text = String.format(holder.parentView.context.getString(R.string.product_with_trial_description_text), details.duration, details.price, holder.parentView.context.getString(R.string.month).lowercase(Locale.getDefault()))
                } else {
                    holder.descriptionView.text = String.format(holder.parentView.context.getString(R.string.product_description_text), details.price, holder.parentView.context.getString(R.string.month).lowercase(Locale.getDefault()))
                }
            }
            else -> {
                holder.titleView.text = holder.parentView.context.getString(R.string.unknown_error)
                holder.detailsView.text = holder.parentView.context.getString(R.string.unknown_error)
            }
        }

        // Set on every bind, including unknown plans, so a tap on that row still reports the
        // offer's basePlanId and offerId.
        holder.parentView.tag = offerDetails
    }
}
