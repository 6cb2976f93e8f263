/*
 * Binds the row that shows which movie collection a Movie or Disc2 belongs to, and a count of
 * lists. bind keeps a weak reference to the details fragment, shows either the cover or a title
 * placeholder, and stores the collection item and the media item as view tags. The click listeners
 * set in init read those tags back and pass them to the fragment, so bind has to run before any
 * click.
 */
package app.details

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.itemdetails.ItemDetailsFragment

import app.movies.MediaItem
import app.movies.Disc2
import app.movies.Movie
import app.movies.MovieCollectionItem

import dk.alvelor.mymovies4forandroidfree.R

import java.lang.ref.WeakReference

/**
 * Row that shows the movie collection an item is part of and the number of lists the item is in.
 */
internal class PartOfCollectionHolder(private val view: View) : RecyclerView.ViewHolder(view), RowItem {
    
    /**
     * Weak so that a recycled holder does not keep the fragment alive; it is replaced on every
     * bind.
     */
    private var fragmentRef: WeakReference<ItemDetailsFragment>? = null
    
    private val containerLayout: LinearLayout = view.findViewById(R.id.part_of_movie_collection_container)
    private val thumb: ImageView = view.findViewById(R.id.thumb)
    private val noCoverPlaceholder: LinearLayout = view.findViewById(R.id.no_cover_placeholder)
    private val noCoverTitle: TextView = view.findViewById(R.id.no_cover_title)
    private val coverShade: View = view.findViewById(R.id.cover_shade)
    private val listsContainer: LinearLayout = view.findViewById(R.id.part_of_lists_container)
    private val listsButton: RelativeLayout = view.findViewById(R.id.lists_button)
    private val listsCount: TextView = view.findViewById(R.id.lists_count)
    
    /**
     * The listeners are attached once per holder and take their data from view tags set in bind,
     * so a reused holder needs no new listeners.
     */
    init {
        thumb.setOnClickListener { onThumbClick(this, it) }
        // a collection without a cover shows the placeholder in the thumb's place, and it opens the collection as the thumb does
        noCoverPlaceholder.setOnClickListener { onThumbClick(this, thumb) }
        listsButton.setOnClickListener { onListsButtonClick(this, it) }
    }
    
    /**
     * Returns without doing anything once the fragment has been collected; otherwise it passes on
     * the collection item that bind stored in the thumb's tag.
     */
    private fun onThumbClick(holder: PartOfCollectionHolder, view: View) {
        val fragment = holder.fragmentRef?.get() ?: return
        fragment.openCollectionItem(view.tag as MovieCollectionItem)
    }
    
    private fun onListsButtonClick(holder: PartOfCollectionHolder, view: View) {
        val fragment = holder.fragmentRef?.get() ?: return
        fragment.showConnectedLists(view.tag as MediaItem)
    }
    
    fun bind(item: MediaItem, fragmentWeakRef: WeakReference<ItemDetailsFragment>) {
        fragmentRef = fragmentWeakRef
        
        // Only Movie and Disc2 are handled; for any other item the views keep whatever state the
        // previous bind left.
        if (item is Movie) {
            if (item.linkedItems.size > 0) {
                containerLayout.visibility = View.VISIBLE
                // Only the first linked item is used, and it is cast to MovieCollectionItem.
                val parent = item.linkedItems[0] as MovieCollectionItem
                // The picture shown is the movie's own backdrop. INVISIBLE rather than GONE keeps
                // the hidden view's space in the layout, so the thumb and the placeholder swap in
                // place.
                if (item.backdrop != null) {
                    noCoverPlaceholder.visibility = View.INVISIBLE
                    thumb.visibility = View.VISIBLE
                    noCoverTitle.visibility = View.INVISIBLE
                    thumb.setImageBitmap(item.backdrop)
                } else {
                    noCoverPlaceholder.visibility = View.VISIBLE
                    thumb.visibility = View.INVISIBLE
                    noCoverTitle.visibility = View.VISIBLE
                    noCoverTitle.text = parent.sortTitle
                }
                coverShade.visibility = if (parent.isHidden) View.GONE else View.VISIBLE
                thumb.tag = parent
            } else {
                containerLayout.visibility = View.GONE
            }
            // The lists row appears only for a value above zero; for example, 2 is formatted into
            // the in_X_lists string and shown as the count.
            if (item.rating > 0) {
                listsContainer.visibility = View.VISIBLE
                val s = String.format(view.context.getString(R.string.in_X_lists), item.rating)
                listsCount.text = s
                listsButton.tag = item
            } else {
                listsContainer.visibility = View.GONE
            }
        }
        
        else if (item is Disc2) {
            // Same steps as the Movie branch, except that the collection comes from the first
            // child item and the picture from the disc's cover bitmap.
            if (item.childItems.size > 0) {
                containerLayout.visibility = View.VISIBLE
                val parent = item.childItems[0] as MovieCollectionItem
                if (item.coverBitmap != null) {
                    noCoverPlaceholder.visibility = View.INVISIBLE
                    thumb.visibility = View.VISIBLE
                    noCoverTitle.visibility = View.INVISIBLE
                    thumb.setImageBitmap(item.coverBitmap)
                } else {
                    noCoverPlaceholder.visibility = View.VISIBLE
                    thumb.visibility = View.INVISIBLE
                    noCoverTitle.visibility = View.VISIBLE
                    // A null or empty sort title falls back to the unknown_title string here,
                    // unlike in the Movie branch.
                    noCoverTitle.text = if (TextUtils.isEmpty(parent.sortTitle)) view.context.getString(R.string.unknown_title) else parent.sortTitle
                }
                coverShade.visibility = if (parent.isHidden) View.GONE else View.VISIBLE
                thumb.tag = parent
            } else {
                containerLayout.visibility = View.GONE
            }
            if (item.rating > 0) {
                listsContainer.visibility = View.VISIBLE
                val s = String.format(view.context.getString(R.string.in_X_lists), item.rating)
                listsCount.text = s
                listsButton.tag = item
            } else {
                listsContainer.visibility = View.GONE
            }
        }
    }
    
    override val type = RowViewType.PART_OF_CONTAINER
}
