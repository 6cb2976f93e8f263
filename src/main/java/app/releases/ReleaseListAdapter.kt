/*
 * Shows a title-filterable list of Disc2 releases in a RecyclerView and fetches their cover
 * thumbnails on one background thread. onBindViewHolder queues each item whose idOnServer has no
 * bitmapCache entry and opens the gate. The worker waits on the gate, polls the queue, downloads a
 * bitmap and caches it. It then posts notifyItemChanged through the fragment's activity so the row
 * is bound again and finds the cached bitmap. stop() sets the stop flag and opens the gate, so the
 * worker leaves its loop and recycles the cached bitmaps.
 */
package app.releases

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.image.CoverImages
import app.movies.MediaItem
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.util.AppUtils
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale

class ReleaseListAdapter(
    private val fragmentWeakRef: WeakReference<Fragment>,
    private val listMode: ReleaseListFragment.ListViewType,
    private val items: ArrayList<Disc2>,
    filter: String?,
    private val itemOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows currently shown, rebuilt from items by filter(); adapter positions index into this
     * list, not into items.
     */
    private val filteredItems = ArrayList<Disc2>()
    /**
     * Items waiting for a download, shared by the UI thread and the worker and always touched
     * under its own lock. An item bound twice before its download ends is queued twice.
     */
    private val pendingQueue = LinkedList<Disc2>()
    /**
     * Finished thumbnails keyed by idOnServer; its reads and writes in the loop and in binding
     * lock on the map itself.
     */
    private val bitmapCache = HashMap<String, ThumbnailEntry>()
    /**
     * The worker blocks in await() until open() is called; close() makes it block again once the
     * queue is empty.
     */
    private val loader = Gate(true)
    /**
     * Set from stop() and read by the worker thread after each wait and after each download.
     */
    private var stopped = false
    /**
     * While false, binding rows queues no downloads; ScrollStateListener sets it from the scroll
     * state.
     */
    var loadingAllowed = true

    class ReleaseViewHolder(view: View, itemOnClickListener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        val emptyThumbView: ImageView = itemView.findViewById(R.id.empty_thumb)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val detailsView: TextView = itemView.findViewById(R.id.details)
        val discTypeView: ImageView = itemView.findViewById(R.id.disc_type)

        init {
            view.setOnClickListener(itemOnClickListener)
        }
    }

    /**
     * Holds the thumbnail bitmap for the given item. The bitmaps are recycled when the adapter
     * is stopped.
     */
    class ThumbnailEntry(private val item: MediaItem) {
        var bitmap: Bitmap? = null
    }

    /**
     * The worker thread starts here and keeps running until stop() is called.
     */
    init {
        filteredItems.addAll(items)
        filter(filter)
        startWorker()
    }

    private fun updateThumbnailOnUi(item: Disc2) {
        // Looks the item up by value, because the filter may have moved its position since it was
        // queued.
        notifyItemChanged(filteredItems.indexOf(item))
    }

    private fun workerLoop() {
        while (true) {
            // Wait 100ms before waiting on the gate
            Thread.sleep(100)
            try {
                loader.await()
            } catch (ex: InterruptedException) {
                // Ignored
            }

            // Stop the loop if requested
            if (stopped) {
                break
            }

            var item = synchronized(pendingQueue) {
                // Close the gate if no more items are left to be processed
                pendingQueue.poll() ?: run {
                    loader.close()
                    null
                }
            }
            if (item == null) {
                continue
            }

            // The result is not used; the entry is only stored below if still missing
            synchronized(bitmapCache) {
                bitmapCache[item.idOnServer]
            }

            val thumbnailEntry = ThumbnailEntry(item)
            // The entry is new, so its bitmap is null and the download branch runs for each polled
            // item.
            if (thumbnailEntry.bitmap == null) {
                // Download thumbnail
                val coverImage: CoverImage = (if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi
                    && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi
                    && listMode != ReleaseListFragment.ListViewType.BIG
                ) {
                    item.cover.coversByType[CoverImage.CoverSize.THUMB]
                } else {
                    item.cover.coversByType[CoverImage.CoverSize.BIG_THUMB]
                })!!
                // The flag passed is true only when both stored dimensions are positive; width and
                // height are passed through either way.
                thumbnailEntry.bitmap = if (coverImage.width > 0 && coverImage.height > 0) {
                    CoverImages.downloadBitmap(
                        coverImage.sourceUrl,
                        true,
                        coverImage.width,
                        coverImage.height
                    )
                } else {
                    CoverImages.downloadBitmap(
                        coverImage.sourceUrl,
                        false,
                        coverImage.width,
                        coverImage.height
                    )
                }
            }

            synchronized(bitmapCache) {
                // Only add thumbnail to cache if not already there
                if (!bitmapCache.containsKey(item.idOnServer)) {
                    bitmapCache[item.idOnServer] = thumbnailEntry
                }
            }

            // Stop the loop if requested
            if (stopped) {
                break
            }

            // Switch over to the UI thread and update the thumbnail
            val frag = fragmentWeakRef.get()
            // If the fragment is gone or detached, no update is posted. The cached bitmap then
            // shows the next time the row is bound.
            if (frag != null) {
                val activity = frag.activity
                if (activity != null) {
                    // Hand over to GUI thread
                    val finalItem = item
                    activity.runOnUiThread { updateThumbnailOnUi(finalItem) }
                }
            }
        }

        // Loop has ended. Recycle the bitmaps

        // Reset the stop flag
        stopped = false;

        // Finally recycle all bitmaps in the cache
        for ((_, value) in bitmapCache) {
            // Skips entries whose download produced no bitmap and bitmaps already recycled.
            if (value.bitmap != null && !value.bitmap!!.isRecycled) {
                value.bitmap!!.recycle()
            }
        }
    }

    private fun startWorker() {
        Thread { workerLoop() }.start()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ReleaseViewHolder
        val item = filteredItems[position]

        vh.titleView.text = item.sortTitle
        vh.dateView.text = AppUtils.formatDateUtc(item.releaseDate, item.releaseCountry)
        // No country with year 1999 gives "1999". A country and 1999 give "<country name>, 1999".
        // A country without a valid year gives the name only, and neither gives "".
        vh.detailsView.text = if (item.releaseCountry == Country.UNDEFINED && item.hasValidProductionYear()) {
            item.productionYear.toString()
        } else if (item.releaseCountry != Country.UNDEFINED && !item.hasValidProductionYear()) {
            vh.rootView.resources.getString(item.releaseCountry.nameResId)
        } else if (item.releaseCountry != Country.UNDEFINED && item.hasValidProductionYear()) {
            vh.rootView.resources.getString(item.releaseCountry.nameResId) + ", " + item.productionYear
        } else {
            ""
        }
        // A non-positive icon id means the disc type has no icon to set.
        if (item.getMainDiscType().iconResId > 0) {
            vh.discTypeView.setImageResource(item.getMainDiscType().iconResId)
        }

        val thumbnailEntry = synchronized(bitmapCache) { bitmapCache[item.idOnServer] }
        if (thumbnailEntry == null) {
            // Clears the image so a reused holder doesn't keep showing the previous row's
            // thumbnail.
            vh.thumbView.setImageBitmap(null)

            // Only add the image to the queue if loading is allowed (scroll is complete)
            if (loadingAllowed) {
                // Download the thumbnail in the background
                synchronized(pendingQueue) {
                    // Add and open share the lock the worker uses to poll and close.
                    pendingQueue.add(item)

                    // Let the worker thread fire up
                    loader.open()
                }
            }
        } else {
            vh.thumbView.setImageBitmap(thumbnailEntry.bitmap)
        }

        // The tag lets the shared click listener find which item was tapped.
        vh.rootView.tag = item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemLayoutId = when (listMode) {
            ReleaseListFragment.ListViewType.BIG -> R.layout.releases_big_list_item
            ReleaseListFragment.ListViewType.SMALL -> R.layout.releases_list_item
        }
        val view = LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
        return ReleaseViewHolder(view, itemOnClickListener)
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    /**
     * Matches sortTitle by case-insensitive substring in the default locale; "war" matches "Star
     * Wars". A null or empty filter restores all items. It calls no notify method, so a caller
     * must refresh the list.
     */
    fun filter(filter: String?) {
        filteredItems.clear()
        if (TextUtils.isEmpty(filter)) {
            filteredItems.addAll(items)
        } else {
            for (item in items) {
                if (item.sortTitle!!.lowercase(Locale.getDefault()).contains(filter!!.lowercase(Locale.getDefault()))) {
                    filteredItems.add(item)
                }
            }
        }
    }

    /**
     * Stops the adapter by stopping the run loop
     */
    fun stop() {
        // The worker reads this flag when it returns from await() and after each download.
        stopped = true

        // If the loader is closed, the worker thread can stay locked forever, so we open it first
        loader.open()
    }
}
