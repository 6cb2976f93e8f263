/*
 * Shows movies as trailer rows in a small or big layout and filters them by title. A background
 * thread started in init loads the thumbnails. Binding a row with no cached thumbnail adds it to
 * pendingItems and opens workSignal. The worker polls that queue, downloads a bitmap, stores it in
 * bitmapCache and posts notifyItemChanged on the UI thread. Both collections are shared between
 * threads under synchronized blocks. release() stops the worker, which then recycles the cached
 * bitmaps.
 */
package trailers

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.image.CoverImages
import app.movies.MediaItem
import app.movies.Movie
import app.util.AppUtils
import app.util.Gate
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Construction starts the worker thread at once, so release() must be called to end it.
 */
class TrailersAdapter(private val fragmentWeakRef: WeakReference<Fragment>,
                      private val listMode: TrailersListFragment.ListViewType,
                      private val items: ArrayList<Movie>,
                      filterText: String?,
                      private val itemOnClickListener: View.OnClickListener,
                      private val playButtonOnClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The rows shown; adapter positions index into this list, not into items.
     */
    private val filteredItems = ArrayList<Movie>()

    /**
     * A movie bound several times before its thumbnail arrives is queued and downloaded several
     * times.
     */
    private val pendingItems: LinkedList<Movie> = LinkedList()
    /**
     * Keyed by idOnServer; once an entry is stored it is never replaced.
     */
    private val bitmapCache = HashMap<String, ThumbnailState>()
    /**
     * The worker awaits it. Binding and release() open it, and the worker closes it when the queue
     * is empty.
     */
    private val workSignal = Gate(true)
    /**
     * Written by release() on the UI thread and read by the worker, which resets it to false after
     * stopping.
     */
    private var stopped = false

    init {
        filteredItems.addAll(items)
        // filter clears and refills filteredItems, so the addAll above only matters until this
        // call.
        filter(filterText)

        startWorker()
    }

    /**
     * The bitmap stays null when the movie has no images or the download returns null.
     */
    class ThumbnailState(private val item: MediaItem) {
        var bitmap: Bitmap? = null
    }

    private fun notifyItemLoaded(item: Movie?) {
        // Looks the movie up by equality; one filtered out since queueing gives -1, and no row is
        // notified.
        val pos = filteredItems.indexOf(item)
        if (pos >= 0) notifyItemChanged(pos)
    }

    private fun startWorker() {
        Thread { runWorker() }.start()
    }

    private fun runWorker() {
        while (true) {
            try {
                // An interrupt is ignored and the loop simply carries on.
                workSignal.await()
            } catch (ex: InterruptedException) {
            }

            if (stopped) break

            var item: Movie? = null
            synchronized(pendingItems, {
                item = pendingItems.poll()
            })

            if (item != null) {
                synchronized(bitmapCache, { bitmapCache[item!!.idOnServer] })
                val newBitmapState = ThumbnailState(item!!)
                if (newBitmapState.bitmap == null) {
                    // A movie with no images still gets a cached state with a null bitmap, so its
                    // row is not queued again and shows no thumbnail.
                    if (item!!.images2.size > 0) {
                        // The big thumbnail is used at hdpi or any denser flag, or in BIG mode;
                        // the small one only in SMALL mode on lower densities.
                        val loadUrl = if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi || listMode == TrailersListFragment.ListViewType.BIG) {
                            item!!.images2[0].bigThumbFile
                        } else {
                            item!!.images2[0].thumbFile
                        }
                        // Blocks only the worker thread; rows keep their null image until
                        // notified.
                        newBitmapState.bitmap = CoverImages.downloadBitmap(loadUrl, false, 0, 0)
                    }
                }
                synchronized(bitmapCache, {
                    // The first state stored for an id wins; a bitmap from a duplicate queue entry
                    // is dropped.
                    if (!bitmapCache.containsKey(item!!.idOnServer)) {
                        bitmapCache.put(item!!.idOnServer, newBitmapState)
                    }
                })

                // Checked again after the download so no row update is posted after release().
                if (stopped) break
                val mainActivity = fragmentWeakRef.get()?.activity
                // If the fragment or activity is gone, the row is not updated, but the bitmap
                // stays cached for the next bind.
                mainActivity?.runOnUiThread({ notifyItemLoaded(item) })
            } else {
                // Closes the gate under the pendingItems lock, the same lock binding holds to add
                // and open. So an item queued just now cannot be missed between the empty check
                // and the close.
                synchronized(pendingItems, { if (pendingItems.isEmpty()) workSignal.close() })
            }
        }

        stopped = false
        // Runs only after the loop ends; views still showing these bitmaps must not draw them
        // afterwards.
        for (entry in bitmapCache) {
            entry.value.bitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }
    }

    /**
     * Case-insensitive substring match on the title; for example "star" keeps "Star Wars". A null
     * or empty filter restores all items. The method does not notify, so the caller must refresh
     * the list.
     */
    fun filter(filter: String?) {
        filteredItems.clear()
        if (TextUtils.isEmpty(filter)) {
            filteredItems.addAll(items)
        } else {
            for (item in items) {
                val title: String? = item.title
                if (title!!.lowercase().contains(filter!!.lowercase()))
                    filteredItems.add(item)

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The when covers both list modes, so every mode has a layout.
        val layoutResId = when (listMode) {
            TrailersListFragment.ListViewType.SMALL -> R.layout.trailers_list_item
            TrailersListFragment.ListViewType.BIG -> R.layout.trailers_big_list_item
        }
        return TrailerViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false), playButtonOnClickListener, itemOnClickListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = (holder as TrailerViewHolder)
        val j = filteredItems[position]
        vh.titleView.text = j.title
        // A valid release date is formatted in UTC for the movie's country. Otherwise a production
        // year above zero is shown, for example "1999". If neither applies, the text is empty.
        vh.dateView.text = if (MediaUtils.isValidTimeMillis(j.countryReleaseDate)) AppUtils.formatDateUtc(j.countryReleaseDate, j.country)
        else if (j.productionYear > 0) j.productionYear.toString()
        else ""
        if (TextUtils.isEmpty(j.youtubeTrailer)) {
            vh.playButton.visibility = View.GONE
        } else {
            vh.playButton.visibility = View.VISIBLE
        }
        // The play button listener reads the trailer from this tag, and the item listener reads
        // the Movie from the itemView tag set below.
        vh.playButton.tag = j.youtubeTrailer

        val bitmapState = synchronized(bitmapCache, { bitmapCache[j.idOnServer] })
        // A missing entry clears the image and queues the movie only when thumbnails are enabled.
        // During a scroll nothing is queued, and the rebind on idle fills the gap.
        if (bitmapState == null) {
            vh.thumb.setImageBitmap(null)
            if (thumbnailsEnabled) {
                synchronized(pendingItems, {
                    pendingItems.add(j)
                    workSignal.open()
                })
            }
        } else {
            vh.thumb.setImageBitmap(bitmapState.bitmap)
        }
        vh.itemView.tag = j
    }

    /**
     * Wakes the worker so it sees stopped, leaves its loop and recycles the cached bitmaps.
     */
    fun release() {
        stopped = true
        workSignal.open()
    }


    /**
     * Switched by AdapterScrollListener while the list scrolls.
     */
    private var thumbnailsEnabled = true

    fun setThumbnailsEnabled(enabled: Boolean) {
        thumbnailsEnabled = enabled
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    /**
     * The listeners are attached once per holder; the clicked row is identified through the tags
     * set in onBindViewHolder.
     */
    class TrailerViewHolder(itemView: View, playButtonOnClickListener: View.OnClickListener, itemOnClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        val thumb: ImageView = itemView.findViewById(R.id.thumb)
        private val emptyThumb: ImageView = itemView.findViewById(R.id.empty_thumb)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val titleView: TextView = itemView.findViewById(R.id.title)

        val playButton: RelativeLayout = itemView.findViewById(R.id.play_button)

        init {
            playButton.setOnClickListener(playButtonOnClickListener)
            itemView.setOnClickListener(itemOnClickListener)
        }
    }
}
