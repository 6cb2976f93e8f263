/*
 * Shows a list's movies as cover cells and fills each cell from a background thread that the
 * constructor starts. A bind looks up the item's CoverEntry by idOnServer. If there is none, the
 * cell shows a spinner and the item is queued. The worker then fetches and decodes the front
 * cover, checks the local database for the item and caches the entry. Next it posts
 * notifyItemChanged on the activity's UI thread so the cell rebinds with the result. stop() ends
 * that loop, and the worker then recycles every cached bitmap.
 */
package app.covers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.CoverImage
import app.movies.ItemType
import app.movies.Movie
import app.movies.MediaItem
import app.movies.TitleListItem
import app.util.Gate
import app.util.LocalizedStrings
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList

/**
 * onBindViewHolder casts every entry of movies.childMovies to Movie without a check, so the list
 * must hold only movies.
 */
class MovieCoverAdapter(
    private val movies: TitleListItem,
    listenerWeakRef: WeakReference<OnItemClickListener>,
    activityWeakRef: WeakReference<Activity>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(item: MediaItem)
    }

    /**
     * A click reads the MediaItem that onBindViewHolder stores in the view's tag. It forwards that
     * item only while the listener is still referenced.
     */
    class CoverViewHolder(val view: View, private val listenerWeakRef: WeakReference<OnItemClickListener>) :
        RecyclerView.ViewHolder(view) {
        val thumb: ImageView
        val noCoverPlaceholder: LinearLayout
        val rankedNumber: TextView
        val noCoverTitle: TextView
        val loadingPlaceholder: ProgressBar
        val inCollectionGlow: View

        init {
            thumb = view.findViewById(R.id.thumb)
            noCoverPlaceholder = view.findViewById(R.id.no_cover_placeholder)
            rankedNumber = view.findViewById(R.id.ranked_number)
            noCoverTitle = view.findViewById(R.id.no_cover_placeholder_title)
            loadingPlaceholder = view.findViewById(R.id.loading_cover_placeholder)
            inCollectionGlow = view.findViewById(R.id.in_collection_glow)
            view.setOnClickListener { v -> onViewClicked(v) }
        }

        private fun onViewClicked(view: View) {
            listenerWeakRef.get()?.onItemClick(view.tag as MediaItem)
        }
    }

    /**
     * Starts with isPending true and is marked not pending before the worker puts it into
     * itemCoverMap. A null bitmap means no cover file was found or the item is not a MOVIE, and
     * the cell then shows the title placeholder.
     */
    class CoverEntry(val item: MediaItem) {
        var bitmap: Bitmap? = null
        var isInCollection = false
        var path: String? = null
        var isPending = true
    }

    /**
     * Listener and activity are held weakly so the adapter does not keep them alive. Without an
     * activity, loads are not posted to the UI and titles fall back to LocalizedStrings.
     */
    private val listener: WeakReference<OnItemClickListener>
    private val activity: WeakReference<Activity> = activityWeakRef
    /**
     * Opened under the pendingItems lock whenever a bind queues work, and also by stop(). The
     * worker closes it under the same lock when the queue is empty, so an item added by a bind
     * cannot slip between an empty poll and the close.
     */
    private val wakeSignal: Gate
    /**
     * FIFO of items awaiting a load, guarded by its own monitor. The same item can sit here more
     * than once when its cell is rebound before its entry exists.
     */
    private val pendingItems: LinkedList<MediaItem>
    private var worker: Thread?
    private var stopped = false
    /**
     * Keyed by idOnServer and guarded by synchronizing on the map itself. Entries are only ever
     * added, so a loaded cover stays cached until the worker ends.
     */
    private val itemCoverMap: HashMap<String, CoverEntry>
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.title_list_movies_covers_flow_item, parent, false)
        return CoverViewHolder(view, listener)
    }

    /**
     * Opening the gate wakes a worker blocked in await so it sees the flag. It may first finish
     * the item it holds. It then recycles the bitmaps, and later binds show the title placeholder
     * through the isRecycled check.
     */
    fun stop() {
        worker = null
        stopped = true
        wakeSignal.open()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val movie = movies.childMovies[position] as Movie
        val coverHolder = holder as CoverViewHolder
        coverHolder.view.tag = movies.childMovies[position]
        // Read under the map lock because the worker inserts entries concurrently.
        val entry = synchronized(itemCoverMap) { itemCoverMap.get(movie.idOnServer) }
        if (entry == null) {
            coverHolder.thumb.visibility = View.GONE
            coverHolder.noCoverPlaceholder.visibility = View.GONE
            coverHolder.loadingPlaceholder.visibility = View.VISIBLE
            coverHolder.inCollectionGlow.visibility = View.GONE
            coverHolder.rankedNumber.visibility = View.GONE
            // The add and the gate opening share the pendingItems lock, which pairs with the close
            // in loadCovers.
            synchronized(pendingItems) {
                pendingItems.add(movie)
                wakeSignal.open()
            }
            return
        }
        if (entry.isPending) {
            synchronized(pendingItems) {
                pendingItems.add(movie)
                wakeSignal.open()
            }
        }
        coverHolder.loadingPlaceholder.visibility = View.GONE
        val bitmap = entry.bitmap
        // A recycled bitmap appears only after stop() and is treated the same as a missing cover.
        if (bitmap == null || bitmap.isRecycled) {
            coverHolder.thumb.visibility = View.GONE
            coverHolder.thumb.setImageBitmap(null)
            coverHolder.noCoverPlaceholder.visibility = View.VISIBLE
            val ctx = activity.get()
            // TextUtils.isEmpty treats both null and "" as no title.
            val title = if (TextUtils.isEmpty(entry.item.sortTitle)) {
                ctx?.getString(R.string.unknown_title) ?: LocalizedStrings.unknownTitle
            } else entry.item.sortTitle
            coverHolder.noCoverTitle.text = title
        } else {
            coverHolder.thumb.visibility = View.VISIBLE
            coverHolder.thumb.setImageBitmap(bitmap)
            coverHolder.noCoverPlaceholder.visibility = View.GONE
        }
        coverHolder.inCollectionGlow.visibility = if (entry.isInCollection) View.VISIBLE else View.GONE
        // The rank is 1-based: position 0 shows "1" and position 9 shows "10".
        if (movies.isRanked) {
            coverHolder.rankedNumber.visibility = View.VISIBLE
            coverHolder.rankedNumber.text = (position + 1).toString()
        } else {
            coverHolder.rankedNumber.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return movies.childMovies.size
    }

    /**
     * Runs on the worker thread and handles one queued item per pass. It leaves the loop only
     * through the stopped checks.
     */
    private fun loadCovers() {
        while (true) {
            try {
                // An interrupt is ignored here; the loop goes on to check stopped.
                wakeSignal.await()
            } catch (e: InterruptedException) {
            }
            if (stopped) break
            val nextItem = synchronized(pendingItems) {
                pendingItems.poll().also { if (it == null) wakeSignal.close() }
            }
            if (nextItem == null) {
                // With the queue empty, the gate was closed under the queue lock so the next await
                // blocks until a bind queues more work.
                continue
            }
            // Reuses an existing entry. When an item was queued twice, the second pass finds it
            // with isPending false, skips the disk and database work, and only notifies the cell
            // again.
            var loadStruct = synchronized(itemCoverMap) { itemCoverMap[nextItem.idOnServer] }
            if (loadStruct == null) loadStruct = CoverEntry(nextItem)
            if (loadStruct.isPending) {
                if (loadStruct.bitmap == null) {
                    when (nextItem.itemType) {
                        ItemType.MOVIE -> {
                            val mvitem = nextItem as Movie
                            // Downloads only when no front cover is found locally, then looks the
                            // path up again so a fresh download is picked up. If it is still
                            // missing, the bitmap stays null.
                            if (TextUtils.isEmpty(DataFolders.findCoverPath(mvitem.idOnServer, CoverImage.CoverSide.FRONT))) {
                                SyncManager.downloadMovieCover(mvitem)
                            }
                            val coverPath = DataFolders.findCoverPath(mvitem.idOnServer, CoverImage.CoverSide.FRONT)
                            if (!TextUtils.isEmpty(coverPath)) {
                                loadStruct.bitmap = BitmapFactory.decodeFile(coverPath)
                            }
                        }
                        else -> {}
                    }
                }
                loadStruct.path = nextItem.idOnServer
                when (nextItem.itemType) {
                    // Comparing with true makes any other result count as not in the collection.
                    // Item types other than these three always get false.
                    ItemType.MOVIE -> loadStruct.isInCollection =
                        ItemDatabase.checkMovieExists(nextItem.idOnServer).first == true
                    ItemType.MOVIE_COLLECTION -> loadStruct.isInCollection =
                        ItemDatabase.checkMovieCollectionItemExists(nextItem.idOnServer)
                            .first == true
                    ItemType.TITLE_LIST -> loadStruct.isInCollection =
                        ItemDatabase.checkListItemExists(nextItem.idOnServer).first == true
                    else -> loadStruct.isInCollection = false
                }
            }
            loadStruct.isPending = false
            synchronized(itemCoverMap) {
                // A reused entry is already the mapped object, so this only inserts entries
                // created in this pass.
                if (!itemCoverMap.containsKey(nextItem.idOnServer)) {
                    itemCoverMap.put(nextItem.idOnServer, loadStruct)
                }
            }
            // Checked again after the slow load so that nothing is posted to the UI once stop()
            // has run.
            if (stopped) break
            val act = activity.get()
            // The change must be announced on the UI thread. If the activity is gone, nothing is
            // posted and the cell keeps its spinner until it is rebound.
            act?.runOnUiThread { notifyItemLoaded(nextItem) }
        }
        // Clears the flag once the loop has exited, then recycles the cached bitmaps under the map
        // lock. The entries stay in the map, each holding its recycled bitmap.
        stopped = false
        synchronized(itemCoverMap) {
            for (item in itemCoverMap.values) {
                val b = item.bitmap
                if (b != null && !b.isRecycled) {
                    b.recycle()
                }
            }
        }
    }

    private fun notifyItemLoaded(item: MediaItem?) {
        // indexOf finds the item's position, and the cell at that position is rebound from the
        // now-cached entry.
        if (item != null) notifyItemChanged(movies.childMovies.indexOf(item))
    }

    init {
        this.listener = listenerWeakRef
        itemCoverMap = HashMap()
        pendingItems = LinkedList()
        wakeSignal = Gate(true)
        // The thread starts at construction and waits on the gate until binds queue work.
        worker = Thread { this.loadCovers() }
        worker!!.start()
    }
}
