/*
 * Fills a reviews row with up to three of an item's children, each cast to Review, and offers a
 * show-all button when there are more. bind first hides every part, so a reused holder never shows
 * reviews left over from a previous item, and then reveals one container for each available
 * review. The button's click goes through a weak listener reference that is set on each bind, and
 * it does nothing once the listener is gone.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.movies.MediaItem
import app.util.AppUtils
import reviews.Review

import dk.alvelor.mymovies4forandroidfree.R

import java.lang.ref.WeakReference

/**
 * A row that shows the latest reviews of an item and allows the user to navigate further if more than three reviews are available.
 */
internal class ReviewsHolder(private val view: View) : RecyclerView.ViewHolder(view), RowItem {

    /**
     * Implemented by whoever opens the full list of reviews when the button is tapped.
     */
    interface ReviewsListener {
        fun onShowAllReviews()
    }

    private var listenerRef: WeakReference<ReviewsListener>? = null

    /**
     * Nullable because findViewById returns null when the inflated layout lacks an id; every use
     * goes through safe calls, so a missing view is skipped.
     */
    private val review1Container: LinearLayout? = view.findViewById(R.id.latest_review_1)
    private val review2Container: LinearLayout? = view.findViewById(R.id.latest_review_2)
    private val review3Container: LinearLayout? = view.findViewById(R.id.latest_review_3)
    private val moreReviewsFade: View? = view.findViewById(R.id.more_reviews_fade)
    private val showReviewsButton: TextView? = view.findViewById(R.id.show_reviews_button)

    /**
     * Returns without doing anything when no listener was bound or the listener has been
     * collected.
     */
    private fun onShowReviewsClick(holder: ReviewsHolder, view: View) {
        val listener = holder.listenerRef?.get() ?: return
        listener.onShowAllReviews()
    }

    fun bind(item: MediaItem, listener: WeakReference<ReviewsListener>) {
        listenerRef = listener

        // hide everything by default
        review1Container?.visibility = View.GONE
        review2Container?.visibility = View.GONE
        review3Container?.visibility = View.GONE
        showReviewsButton?.visibility = View.GONE
        moreReviewsFade?.visibility = View.GONE

        // With no reviews, the row stays fully hidden.
        if (item.children.isEmpty()) return

        // Each container holds the same child ids, so the lookups are scoped to that container;
        // the first review fills the first container with its username, formatted timestamp and
        // text.
        if (item.children.size >= 1) {
            review1Container?.visibility = View.VISIBLE
            val ownerAvatar = review1Container?.findViewById<ImageView>(R.id.review_owner_avatar)

            val ownerUsername = review1Container?.findViewById<TextView>(R.id.review_owner_username)
            if (ownerUsername != null) {
                ownerUsername.text = (item.children[0] as Review).username
            }

            val ownerTimestamp = review1Container?.findViewById<TextView>(R.id.review_timestamp)
            if (ownerTimestamp != null) {
                ownerTimestamp.text = AppUtils.formatDate((item.children[0] as Review).timestamp)
            }

            val reviewText = review1Container?.findViewById<TextView>(R.id.review_text)
            if (reviewText != null) {
                reviewText.text = (item.children[0] as Review).text
            }
        }

        if (item.children.size >= 2) {
            review2Container?.visibility = View.VISIBLE
            val ownerAvatar2 = review2Container?.findViewById<ImageView>(R.id.review_owner_avatar)

            val ownerUsername2 = review2Container?.findViewById<TextView>(R.id.review_owner_username)
            if (ownerUsername2 != null) {
                ownerUsername2.text = (item.children[1] as Review).username
            }

            val ownerTimestamp2 = review2Container?.findViewById<TextView>(R.id.review_timestamp)
            if (ownerTimestamp2 != null) {
                ownerTimestamp2.text = AppUtils.formatDate((item.children[1] as Review).timestamp)
            }

            val reviewText2 = review2Container?.findViewById<TextView>(R.id.review_text)
            if (reviewText2 != null) {
                reviewText2.text = (item.children[1] as Review).text
            }
        }

        // With three or more children, the third container is filled the same way from index 2.
        if (item.children.size >= 3) {
            review3Container?.visibility = View.VISIBLE
            val ownerAvatar3 = review3Container?.findViewById<ImageView>(R.id.review_owner_avatar)

            val ownerUsername3 = review3Container?.findViewById<TextView>(R.id.review_owner_username)
            if (ownerUsername3 != null) {
                ownerUsername3.text = (item.children[2] as Review).username
            }

            val ownerTimestamp3 = review3Container?.findViewById<TextView>(R.id.review_timestamp)
            if (ownerTimestamp3 != null) {
                ownerTimestamp3.text = AppUtils.formatDate((item.children[2] as Review).timestamp)
            }

            val reviewText3 = review3Container?.findViewById<TextView>(R.id.review_text)
            if (reviewText3 != null) {
                reviewText3.text = (item.children[2] as Review).text
            }
        }

        // For example, 5 children show three reviews plus the fade and the button, while exactly 3
        // show three reviews and no button.
        if (item.children.size > 3) {
            moreReviewsFade?.visibility = View.VISIBLE
            showReviewsButton?.visibility = View.VISIBLE
            showReviewsButton?.text = view.context?.getString(R.string.show_all_reviews)
            // The listener is set on each bind that shows the button; with three or fewer reviews
            // the button stays GONE, so it cannot be tapped.
            showReviewsButton?.setOnClickListener { onShowReviewsClick(this, it) }
        } else {
            moreReviewsFade?.visibility = View.GONE
            showReviewsButton?.visibility = View.GONE
        }
    }

    override val type = RowViewType.REVIEWS
}
