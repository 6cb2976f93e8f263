/*
 * Horizontal strip of tags shown in a recycler view that is found in the inflated layout by id.
 * The view owns the tag list, the delete-button flag and the listener. TagsAdapter reads all three
 * straight from it, and TagViewHolder turns row and delete-button clicks into listener calls
 * carrying the tag string. Changing the tags or the flag notifies the adapter, which has nothing
 * to notify until onFinishInflate has attached it.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R

class TagsFlowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    interface TagActionListener {
        fun onTagClicked(tag: String)
        fun onTagDeleted(tag: String)
    }

    /**
     * The listener is captured when the holder is created, so holders made before a later
     * setListener keep the one they were given.
     */
    class TagViewHolder(private val rootView: View, private val listener: TagActionListener?) :
        RecyclerView.ViewHolder(rootView) {
        val tagText: TextView
        val deleteButton: TextView

        init {
            tagText = rootView.findViewById(R.id.text)
            deleteButton = rootView.findViewById(R.id.delete_button)
            rootView.setOnClickListener { view -> onItemClick(this, view) }
            deleteButton.setOnClickListener { view -> onDeleteClick(this, view) }
        }

        companion object {
            private fun onItemClick(holder: TagViewHolder, view: View) {
                if (holder.listener != null) {
                    // Listeners receive "" when the delete button has no String tag. Only the
                    // delete button's tag is set, in onBindViewHolder.
                    val tag = holder.deleteButton.tag as? String
                    holder.listener.onTagClicked(tag ?: "")
                }
            }

            private fun onDeleteClick(holder: TagViewHolder, view: View) {
                if (holder.listener != null) {
                    // view is the delete button, whose tag onBindViewHolder sets to the row's tag
                    // string.
                    val tag = view.tag as? String
                    holder.listener.onTagDeleted(tag ?: "")
                }
            }
        }
    }

    class TagsAdapter(private val flowView: TagsFlowView) :
        RecyclerView.Adapter<TagViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): TagViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            val v = inflater.inflate(R.layout.tags_flow_item_view, viewGroup, false)
            return TagViewHolder(v!!, flowView.getListener())
        }

        override fun getItemCount(): Int {
            return flowView.tags.size
        }

        /**
         * Stores the tag on the delete button so both click handlers can recover it. The button is
         * shown or hidden on every bind, so recycled rows follow the current flag.
         */
        override fun onBindViewHolder(holder: TagViewHolder, i: Int) {
            val tagText = holder.tagText
            tagText.text = flowView.tags[i]
            holder.deleteButton.tag = flowView.tags[i]
            holder.deleteButton.visibility =
                if (flowView.getShowDeleteButtons()) View.VISIBLE else View.GONE
        }
    }

    private var showDeleteButtons = false
    private var listener: TagActionListener? = null
    private val tags =
        ArrayList<String>()
    private var recyclerView: RecyclerView? = null

    fun getShowDeleteButtons(): Boolean {
        return showDeleteButtons
    }

    fun getListener(): TagActionListener? {
        return listener
    }

    /**
     * Returns the backing list itself; changes made through it are not shown until the adapter is
     * notified, for example by setTags or setShowDeleteButtons.
     */
    fun getTags(): ArrayList<String> {
        return tags
    }

    fun setListener(listener: TagActionListener?) {
        this.listener = listener
    }

    /**
     * Copies the given tags into the owned list, so later changes to the argument are not seen.
     * Before inflation the tags are only stored, and they appear once the adapter is attached.
     */
    fun setTags(tags: ArrayList<String>, scroll: Boolean) {
        this.tags.clear()
        this.tags.addAll(tags)
        if (recyclerView != null) {
            recyclerView!!.adapter?.notifyDataSetChanged()
        }
        if (scroll && !this.tags.isEmpty()) {
            if (recyclerView != null) {
                // Posted so the scroll runs after the data change is laid out; the empty check
                // above keeps the target position from being -1.
                recyclerView!!.post(scrollToEnd@ Runnable {
                    scrollToEnd(
                        this
                    )
                })
            }
        }
    }

    fun setShowDeleteButtons(showDeleteButtons: Boolean) {
        this.showDeleteButtons = showDeleteButtons
        if (recyclerView != null) {
            recyclerView!!.adapter?.notifyDataSetChanged()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.recycler_view)
        if (recyclerView != null) {
            recyclerView!!.setLayoutManager(
                LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            )
        }
        if (recyclerView != null) {
            recyclerView!!.setAdapter(TagsAdapter(this))
        }
    }

    companion object {
        private fun scrollToEnd(view: TagsFlowView) {
            if (view.recyclerView != null) {
                view.recyclerView!!.smoothScrollToPosition(view.tags.size - 1)
            }
        }
    }
}
