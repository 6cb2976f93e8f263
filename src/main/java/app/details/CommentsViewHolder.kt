/*
 * Shows up to three comments from a TitleListItem's extras in one details row. When there are more
 * than three, it also shows a button that asks a listener to open the full list. bind hides every
 * slot first, fills one slot per comment in index order, and reveals the fade and button only past
 * three comments. The listener is kept as a weak reference and read only at click time, so a
 * collected listener turns the click into a no-op. Every view field is nullable, so a layout
 * without a given slot just skips it.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R
import app.movies.Comment
import app.movies.MediaItem
import app.movies.TitleListItem
import app.util.AppUtils
import java.lang.ref.WeakReference

class CommentsViewHolder(private val view: View) : RecyclerView.ViewHolder(view), RowItem {

    /**
     * Called only from the show-all button's click handler.
     */
    interface CommentsListener {
        fun onShowAllComments()
    }

    /**
     * Replaced on every bind that passes the TitleListItem check. Older click lambdas still read
     * this field at click time, so the latest bound listener is the one notified.
     */
    private var listener: WeakReference<CommentsListener>? = null

    /**
     * Three fixed slots that map to extras indices 0, 1 and 2.
     */
    private val latestComment1: LinearLayout? = view.findViewById(R.id.latest_comment_1)
    private val latestComment2: LinearLayout? = view.findViewById(R.id.latest_comment_2)
    private val latestComment3: LinearLayout? = view.findViewById(R.id.latest_comment_3)
    private val moreCommentsFade: View? = view.findViewById(R.id.more_comments_fade)
    private val showCommentsButton: TextView? = view.findViewById(R.id.show_comments_button)

    /**
     * Items that are not TitleListItem return before any view is touched. Every element of
     * extras read here is cast to Comment, so other types throw.
     */
    fun bind(item: MediaItem, listener: WeakReference<CommentsListener>) {
        if (item !is TitleListItem) return
        this.listener = listener
        // Holders are recycled, so everything is hidden first. Without this, a row bound earlier
        // with three comments and rebound with one would keep two stale slots visible.
        latestComment1?.visibility = View.GONE
        latestComment2?.visibility = View.GONE
        latestComment3?.visibility = View.GONE
        showCommentsButton?.visibility = View.GONE
        moreCommentsFade?.visibility = View.GONE
        // With no extras, the row keeps every slot, the fade and the button hidden.
        if (item.extras.isEmpty()) return
        // Example: with two extras, slots 1 and 2 are filled, slot 3 stays hidden, and the
        // show-all branch below takes its else path.
        if (item.extras.size >= 1) {
            latestComment1?.visibility = View.VISIBLE
            latestComment1?.findViewById<ImageView>(R.id.comment_owner_avatar)
            latestComment1?.findViewById<TextView>(R.id.comment_owner_username)?.text =
                (item.extras[0] as Comment).username
            // Timestamp text is the comment's timestamp passed through AppUtils.formatDate.
            latestComment1?.findViewById<TextView>(R.id.comment_timestamp)?.text =
                AppUtils.formatDate((item.extras[0] as Comment).timestamp)
            latestComment1?.findViewById<TextView>(R.id.comment_text)?.text =
                (item.extras[0] as Comment).text
        }
        if (item.extras.size >= 2) {
            latestComment2?.visibility = View.VISIBLE
            latestComment2?.findViewById<ImageView>(R.id.comment_owner_avatar)
            latestComment2?.findViewById<TextView>(R.id.comment_owner_username)?.text =
                (item.extras[1] as Comment).username
            latestComment2?.findViewById<TextView>(R.id.comment_timestamp)?.text =
                AppUtils.formatDate((item.extras[1] as Comment).timestamp)
            latestComment2?.findViewById<TextView>(R.id.comment_text)?.text =
                (item.extras[1] as Comment).text
        }
        if (item.extras.size >= 3) {
            latestComment3?.visibility = View.VISIBLE
            latestComment3?.findViewById<ImageView>(R.id.comment_owner_avatar)
            latestComment3?.findViewById<TextView>(R.id.comment_owner_username)?.text =
                (item.extras[2] as Comment).username
            latestComment3?.findViewById<TextView>(R.id.comment_timestamp)?.text =
                AppUtils.formatDate((item.extras[2] as Comment).timestamp)
            latestComment3?.findViewById<TextView>(R.id.comment_text)?.text =
                (item.extras[2] as Comment).text
        }
        // Strictly more than three. With exactly three extras, all slots show and there is no
        // button. With four or more, comments past index 2 never appear in the row and only the
        // button points beyond them.
        if (item.extras.size > 3) {
            moreCommentsFade?.visibility = View.VISIBLE
            showCommentsButton?.visibility = View.VISIBLE
            showCommentsButton?.text =
                view.context?.getString(R.string.show_all_comments)
            // A fresh click listener is set on each bind. It passes this holder, so the listener
            // is looked up when clicked, not captured at bind time.
            showCommentsButton?.setOnClickListener {
                onShowCommentsClicked(this)
            }
        } else {
            moreCommentsFade?.visibility = View.GONE
            showCommentsButton?.visibility = View.GONE
        }
    }

    /**
     * Does nothing if no listener was ever bound or the referenced listener has been
     * garbage-collected.
     */
    private fun onShowCommentsClicked(holder: CommentsViewHolder) {
        holder.listener?.get()?.also {
            it.onShowAllComments()
        }
    }

    /* <RowItem implementation> */

    override val viewType: RowViewType
        get() = RowViewType.COMMENTS

    /* </RowItem implementation> */
}
