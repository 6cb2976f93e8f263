/*
 * Shows a list of movie collections, each with a cover, owned and missing counts, and a select
 * mark. Each row is wrapped in an AdapterItemData that tracks load state, ownership status and
 * selection. Binding an unloaded or refresh-marked row queues it on a DataToViewsLoader.
 * formatData then downloads the cover and asks ItemDatabase whether the collection is owned, and
 * renderView posts back to the main thread to rebind that row. Callers read the selection through
 * getSelectedMovies and the listener.
 */
package app.discover

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.image.CoverImages
import app.image.DataToViewsLoader
import app.image.DataToViewsLoader.ViewsContainer
import app.movies.MovieCollectionItem
import app.util.LocalizedStrings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference

/**
 * The listener is held weakly, so once the object behind it is collected, clicks and selection
 * changes are silently dropped.
 */
class MovieCollectionsListAdapter(
    items: ArrayList<MovieCollectionItem>,
    private val listenerRef: WeakReference<SelectionListener>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataToViewsLoader.ViewBinder {

    interface SelectionListener {
        fun onSelectionChanged(item: MovieCollectionItem)
        fun onItemClicked(item: MovieCollectionItem)
    }

    /**
     * Carries one AdapterItemData through the loader as its value2, where formatData and
     * onDataLoaded read it back.
     */
    class ItemDataContainer : DataToViewsLoader.DataHolder.LoadCallback {
        var item: AdapterItemData? = null
        override fun onLoaded() {}
    }

    /**
     * Per-row state: position is -1 until the row is first bound, loaded and needsRefresh decide
     * whether binding queues a load, and selected starts true for every row.
     */
    class AdapterItemData(val movieCollection: MovieCollectionItem) {
        var position = -1
        var loaded = false
        var needsRefresh = false
        var selected = true
        var status = CollectionStatus.UNDEFINED
        var coverBitmap: Bitmap? = null

        /**
         * The field keeps pointing at the recycled bitmap, and onBindViewHolder checks isRecycled,
         * so such a row falls back to the empty thumbnail.
         */
        fun recycleBitmap() {
            val bmp = coverBitmap
            if (bmp != null && !bmp.isRecycled) {
                coverBitmap?.recycle()
            }
        }
    }

    val items = ArrayList<AdapterItemData>()
    private val loader: DataToViewsLoader = DataToViewsLoader(this)

    enum class CollectionStatus {
        UNDEFINED, NOT_IN_COLLECTION, IN_COLLECTION, ADDING_TO_COLLECTION
    }

    /**
     * The click listeners are set once per holder and read the row from the root view's tag at
     * click time, so a recycled holder acts on whatever row was bound to it last.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView: View = view
        val thumb: ImageView = itemView.findViewById<View>(R.id.thumb) as ImageView
        val emptyThumb: ImageView = itemView.findViewById<View>(R.id.empty_thumb) as ImageView
        val detailsAboveTitle: TextView = itemView.findViewById<View>(R.id.details_above_title) as TextView
        val title: TextView = itemView.findViewById<View>(R.id.title) as TextView
        val detailsBelowTitle: TextView = itemView.findViewById<View>(R.id.details_below_title) as TextView
        val selectButton: RelativeLayout = itemView.findViewById<View>(R.id.select_button) as RelativeLayout
        val selectButtonIcon: ImageView = itemView.findViewById<View>(R.id.select_button_icon) as ImageView
        val loadingPlaceholder: ProgressBar = itemView.findViewById<View>(R.id.status_loading_placeholder) as ProgressBar
        val selectButtonWord: TextView = itemView.findViewById<View>(R.id.select_button_word) as TextView

        init {
            selectButton.setOnClickListener { onSelectButtonClick(it) }
            rootView.setOnClickListener { onItemViewClick(it) }
        }

        private fun onSelectButtonClick(view: View) {
            val d = rootView.tag as AdapterItemData
            onSelectClick(d)
        }

        private fun onItemViewClick(view: View) {
            val d = rootView.tag as AdapterItemData
            onRowClick(d)
        }
    }

    init {
        for (item in items) {
            this.items.add(AdapterItemData(item))
        }
        loader.pauseController()
    }

    /**
     * Keeps only collections whose two optional counts are equal (two nulls count as equal), then
     * drops those judged owned.
     */
    fun getNotInCollection(): List<MovieCollectionItem> {
        val notInCollection = ArrayList<AdapterItemData>()
        for (i in items) {
            if (i.movieCollection.optionalCountA == i.movieCollection.optionalCountB) {
                notInCollection.add(i)
            }
        }
        val notInColl = ArrayList<AdapterItemData>()
        for (i in notInCollection) {
            // A row counts as owned when its status is IN_COLLECTION, or, while the status is
            // still UNDEFINED, when its isHidden flag is set; an ADDING_TO_COLLECTION row is
            // therefore kept.
            val notInCollAndShouldAdd = if (i.status == CollectionStatus.UNDEFINED) i.movieCollection.isHidden else i.status == CollectionStatus.IN_COLLECTION
            if (!notInCollAndShouldAdd) {
                notInColl.add(i)
            }
        }
        val movies = ArrayList<MovieCollectionItem>()
        for (i in notInColl) movies.add(i.movieCollection)
        return movies
    }

    /**
     * Uses the same ownership rule as getNotInCollection but without the count-equality filter.
     */
    fun countNotInCollection(): Int {
        var c = 0
        for (i in items) {
            val notInCollAndShouldAdd = if (i.status == CollectionStatus.UNDEFINED) i.movieCollection.isHidden else i.status == CollectionStatus.IN_COLLECTION
            if (!notInCollAndShouldAdd) c++
        }
        return c
    }

    /**
     * Selection alone is not enough: a selected row judged owned is still left out, since
     * toggleSelection flips the flag whatever the status.
     */
    fun getSelectedMovies(): List<MovieCollectionItem> {
        val notInCollection = ArrayList<AdapterItemData>()
        for (i in items) {
            val notInCollAndShouldAdd = if (i.status == CollectionStatus.UNDEFINED) i.movieCollection.isHidden else i.status == CollectionStatus.IN_COLLECTION
            if (!notInCollAndShouldAdd) {
                notInCollection.add(i)
            }
        }
        val selected = ArrayList<AdapterItemData>()
        for (i in notInCollection) {
            if (i.selected) {
                selected.add(i)
            }
        }
        val movies = ArrayList<MovieCollectionItem>()
        for (i in selected) movies.add(i.movieCollection)
        return movies
    }

    fun recycleBitmaps() {
        for (i in items) {
            i.recycleBitmap()
        }
    }

    /**
     * Only turns selection on; rows judged owned keep whatever selected value they already had.
     */
    fun selectAll() {
        for (i in items) {
            val shouldSelect = if (i.status == CollectionStatus.UNDEFINED) !i.movieCollection.isHidden else i.status != CollectionStatus.IN_COLLECTION
            if (shouldSelect) {
                i.selected = true
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike selectAll, this also clears selection, so a row ends up selected only if it is not
     * owned and its idOnServer is in the list.
     */
    fun selectByIds(list: List<String?>) {
        for (i in items) {
            val shouldSelect = if (i.status == CollectionStatus.UNDEFINED) !i.movieCollection.isHidden else i.status != CollectionStatus.IN_COLLECTION
            i.selected = shouldSelect && list.contains(i.movieCollection.idOnServer)
        }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        for (i in items) i.selected = false
        notifyDataSetChanged()
    }

    /**
     * The next bind of each row queues it for loading again while its current contents stay shown.
     */
    fun markAllForRefresh() {
        for (i in items) i.needsRefresh = true
        notifyDataSetChanged()
    }

    private fun onRowClick(item: AdapterItemData) {
        notifyItemClicked(item)
    }

    private fun onSelectClick(item: AdapterItemData) {
        toggleSelection(item)
    }

    private fun notifyItemClicked(item: AdapterItemData) {
        listenerRef.get()?.onItemClicked(item.movieCollection)
    }

    /**
     * indexOf compares by identity here, because AdapterItemData does not override equals.
     */
    private fun toggleSelection(item: AdapterItemData) {
        item.selected = !item.selected
        notifyItemChanged(items.indexOf(item))
        listenerRef.get()?.onSelectionChanged(item.movieCollection)
    }

    /**
     * Rebinds by the position recorded at the row's last bind, not by looking the item up again.
     */
    private fun onDataLoaded(dataContainer: DataToViewsLoader.DataHolder) {
        val item = (dataContainer.value2 as ItemDataContainer).item
        notifyItemChanged(item!!.position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ItemViewHolder
        // A position at or beyond the list size leaves the holder's views as they were.
        if (items.size <= position) return
        val item = items[position]
        item.position = position
        val s = LocalizedStrings.instance
        vh.detailsAboveTitle.text = String.format(s.titlesInCollectionFormat, item.movieCollection.optionalCountA, item.movieCollection.optionalCountB)
        vh.title.text = item.movieCollection.sortTitle
        // Null counts become 0 for the missing-count text, e.g. 3 of 5 gives 5 - 3 = 2 missing.
        val countA = item.movieCollection.optionalCountA ?: 0
        val countB = item.movieCollection.optionalCountB ?: 0
        vh.detailsBelowTitle.text = String.format(s.titlesMissingInCollectionFormat, countB - countA, item.movieCollection.optionalCountB)
        if (item.loaded) {
            val iconId: Int
            // UNDEFINED and ADDING_TO_COLLECTION both map to -1, which keeps the spinner in place
            // of a mark.
            when (item.status) {
                CollectionStatus.NOT_IN_COLLECTION -> iconId = if (item.selected) R.drawable.mark_selected else R.drawable.mark_not_selected
                CollectionStatus.IN_COLLECTION -> iconId = R.drawable.mark_denied
                else -> iconId = -1
            }
            if (iconId != -1) {
                vh.selectButtonIcon.visibility = View.VISIBLE
                vh.selectButtonIcon.setImageResource(iconId)
                vh.loadingPlaceholder.visibility = View.GONE
            } else {
                vh.selectButtonIcon.visibility = View.GONE
                vh.loadingPlaceholder.visibility = View.VISIBLE
            }
            // The word under the mark says what a finger on it does; an owned collection's mark selects nothing.
            vh.selectButtonWord.visibility = vh.selectButtonIcon.visibility
            vh.selectButtonWord.setText(if (item.status == CollectionStatus.IN_COLLECTION) R.string.Owned else R.string.select)
            if (item.coverBitmap != null && !item.coverBitmap!!.isRecycled) {
                vh.thumb.visibility = View.VISIBLE
                vh.thumb.setImageBitmap(item.coverBitmap)
                vh.emptyThumb.visibility = View.GONE
            } else {
                vh.thumb.visibility = View.GONE
                vh.thumb.setImageBitmap(null)
                vh.emptyThumb.visibility = View.VISIBLE
            }
            // A loaded row marked for refresh keeps showing its current cover and mark while the
            // loader checks ownership again.
            if (item.needsRefresh) {
                val viewsContainer = ViewsContainer()
                viewsContainer.addView(vh.rootView)
                val dataContainer = ItemDataContainer()
                dataContainer.item = item
                loader.enqueueData(dataContainer, viewsContainer)
            }
        } else {
            vh.loadingPlaceholder.visibility = View.VISIBLE
            vh.selectButtonIcon.visibility = View.GONE
            vh.selectButtonWord.visibility = View.GONE
            vh.thumb.visibility = View.GONE
            vh.emptyThumb.visibility = View.VISIBLE
            val viewsContainer = ViewsContainer()
            viewsContainer.addView(vh.rootView)
            val dataContainer = ItemDataContainer()
            dataContainer.item = item
            loader.enqueueData(dataContainer, viewsContainer)
        }
        // Set last, after the row's data is chosen, because the click handlers read the row from
        // this tag.
        vh.rootView.tag = item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * The cover is downloaded only on the first load; a refresh only checks ownership again. It
     * always returns null.
     */
    override fun formatData(dataHolder: DataToViewsLoader.DataHolder, key: String?): String? {
        val dataContainer = dataHolder.value2 as ItemDataContainer?
        val item = dataContainer!!.item

        if (!item!!.loaded) {
            if (item.movieCollection.covers.size > 0) {
                var url: String? = null
                val covers = item.movieCollection.covers
                // High-density screens prefer the big thumbnail and other screens the small one,
                // each falling back to the other. Only the first cover is used.
                if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                    url = covers[0].bigThumbFile
                    if (url == null) url = covers[0].thumbFile
                } else {
                    url = covers[0].thumbFile
                    if (url == null) url = covers[0].bigThumbFile
                }
                item.coverBitmap = CoverImages.downloadBitmap(url, false, 0, 0)
            }
        }
        val res = ItemDatabase.instance.checkMovieCollectionItemExists(item.movieCollection.idOnServer)
        // loaded is still set, so the row stops showing a spinner for the load itself, but it
        // stays deselected and gets no mark.
        if (res.hasError()) {
            // The status stays unknown, so the row is not offered for adding.
            item.status = CollectionStatus.UNDEFINED
            item.selected = false
            item.loaded = true
            item.needsRefresh = false
            return null
        }
        // A null result counts as not owned. Otherwise owned wins, then a synced id gives
        // ADDING_TO_COLLECTION, and anything else is NOT_IN_COLLECTION.
        item.movieCollection.isHidden = res.value == true
        item.status = if (item.movieCollection.isHidden) CollectionStatus.IN_COLLECTION else if (SyncManager.isItemSynced(item.movieCollection.idOnServer)) CollectionStatus.ADDING_TO_COLLECTION else CollectionStatus.NOT_IN_COLLECTION
        item.loaded = true
        item.needsRefresh = false
        return null
    }

    override fun renderView(viewsContainer: ViewsContainer, dataContainer: DataToViewsLoader.DataHolder): String? {
        // RecyclerView expects adapter notifications on the main thread, so the rebind is posted
        // there whichever thread calls this.
        Handler(Looper.getMainLooper()).post(
            Runnable {
                onDataLoaded(dataContainer)
            }
        )
        return null
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
