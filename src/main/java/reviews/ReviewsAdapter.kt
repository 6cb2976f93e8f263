/*
 * Shows a list of Review objects as RecyclerView rows, inflating one item layout per row and
 * filling only its text view. A ReviewViewHolder looks up each row's views once, and binding reads
 * from it. release() sets the released flag and opens avatarGate.
 */
package reviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * The reviews list is kept by reference, so the row count and the bound text follow whatever list
 * the caller passed in.
 */
class ReviewsAdapter(private val listenerRef: WeakReference<ReviewsFragment>, private val reviews: ArrayList<Review>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val avatarCache = HashMap<Any, Any>()
    private val avatarQueue = LinkedList<Any>()
    private val avatarGate = Gate(true)
    private var released = false

    override fun onCreateViewHolder(parent: ViewGroup, defaultItemId: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val listItemView = inflater.inflate(R.layout.item_details_reviews_list_list_item, parent, false)
        return ReviewViewHolder(listItemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = reviews[position]
        val vh = holder as ReviewViewHolder
        // Clears the tag so a recycled row keeps no value from an earlier binding.
        vh.itemView.tag = null
        vh.getTextView().text = item.text
    }

    /**
     * ReviewsFragment.showReviews calls this on the old adapter before replacing it.
     */
    fun release() {
        released = true
        avatarGate.open()
    }

    override fun getItemCount(): Int {
        return reviews.size
    }

    /**
     * Inner so it can reach adapter members; findViewById runs once per created row, not on every
     * bind.
     */
    private inner class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var avatar: ImageView = itemView.findViewById(R.id.review_owner_avatar)
        private var username: TextView = itemView.findViewById(R.id.review_owner_username)
        private var timestamp: TextView = itemView.findViewById(R.id.review_timestamp)
        private var text: TextView = itemView.findViewById(R.id.review_text)

        fun getTextView(): TextView {
            return text
        }
    }
}
