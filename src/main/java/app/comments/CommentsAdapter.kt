/*
 * Shows a list of comment entries in a RecyclerView. Each row is inflated from one layout, and its
 * holder looks up the text views once. Binding fills the label, the code and the formatted
 * creation date from the entry at that position. The owning fragment builds a new adapter for each
 * load and calls release on the old one first.
 */
package app.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.movies.RandomEntry
import app.util.AppUtils
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList

class CommentsAdapter(
    private val listenerRef: WeakReference<CommentsFragment>,
    private val comments: ArrayList<RandomEntry>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewCache = HashMap<Any, Any?>()
    private val pendingQueue = LinkedList<Any>()

    private val selection = Gate(true)

    private var released = false

    /**
     * The row view's tag holds the bound entry, so code that has only the row view can reach the
     * entry.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val comment = comments[position]

        // This cast always holds, because onCreateViewHolder only ever returns CommentViewHolder.
        val commentViewHolder = holder as CommentViewHolder
        commentViewHolder.itemView.tag = comment
        commentViewHolder.text.text = comment.label
        commentViewHolder.username.text = comment.code
        commentViewHolder.timestamp.text = AppUtils.formatDate(comment.createdAt)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches rows itself, while the parent still
        // supplies the layout params.
        val cachedView = inflater.inflate(
            R.layout.item_details_comments_list_list_item,
            parent,
            false
        )

        return CommentViewHolder(cachedView)
    }

    /**
     * Marks this adapter as released and opens selection. The fragment calls this on the adapter
     * it is about to replace.
     */
    fun release() {

        released = true

        selection.open()
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    /**
     * Views are looked up once per holder, so rebinding a recycled row does no further
     * findViewById calls.
     */
    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val avatar: ImageView = itemView.findViewById(R.id.comment_owner_avatar)

        val username: TextView = itemView.findViewById(R.id.comment_owner_username)
        val timestamp: TextView = itemView.findViewById(R.id.comment_timestamp)
        val text: TextView = itemView.findViewById(R.id.comment_text)
    }
}
