/*
 * Binds the adding-queue items from ItemDatabase to list rows and fetches each row's thumbnail on
 * one background thread. onBindViewHolder fills the text fields from the item, then looks up the
 * item's ItemState in bitmapCache by idOnServer. When no state exists, it appends the item to
 * pendingItems and opens loadSignal. The loader thread polls that queue, downloads one thumbnail
 * per item, stores the state in the cache and posts notifyItemChanged, so the row is bound again
 * from the cache. The loader and onBindViewHolder reach both collections inside synchronized
 * blocks on the collection itself, and stop() ends the thread.
 */
package app.ui.addingqueue

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.image.downloadBitmap
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.Movie
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * The fragment is held weakly, so the loader thread can only post row updates while that fragment
 * and its activity still exist.
 */
class SearchResultsAdapter(private val fragmentWeakRef: WeakReference<Fragment>, private val listener: ItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var stopped = false
    /**
     * Keyed by idOnServer and shared with the loader thread, which adds an entry once an item's
     * thumbnail pass is done, so a state found here has pending set to false.
     */
    private val bitmapCache = HashMap<String, ItemState>()
    /**
     * A FIFO of items waiting for the loader. The same item can be queued more than once, because
     * every bind that finds no cached state appends it again.
     */
    private val pendingItems = LinkedList<MediaItem>()
    /**
     * The loader calls await() on it before each pass. Queuing an item and stop() call open(), and
     * the loader calls close() when it finds the queue empty.
     */
    private val loadSignal = Gate(true)
    private var items: ArrayList<MediaItem>? = null

    inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var aboveTitle: TextView = view.findViewById<View>(R.id.details_above_title) as TextView
        var thumb: ImageView = view.findViewById<View>(R.id.thumb) as ImageView
        var emptyThumb: ImageView = view.findViewById<View>(R.id.empty_thumb) as ImageView
        var title: TextView = view.findViewById<View>(R.id.title) as TextView
        var belowTitle: TextView = view.findViewById<View>(R.id.details_below_title) as TextView
        var selectButton: RelativeLayout = view.findViewById<View>(R.id.select_button) as RelativeLayout
        var selectButtonIcon: ImageView = view.findViewById<View>(R.id.select_button_icon) as ImageView
        var loadingPlaceholder: ProgressBar = view.findViewById<View>(R.id.status_loading_placeholder) as ProgressBar

        init {
            // The tag is set to the row's MediaItem in onBindViewHolder, so a click always reports
            // the item the row currently shows.
            view.setOnClickListener { notifyListener(view.tag as MediaItem) }
            // A queued title is not selected here: the row draws no mark, so no Select word either.
            view.findViewById<View>(R.id.select_button_word).visibility = View.GONE
        }
    }

    /**
     * One item's thumbnail result: pending stays true until the loader has handled the item, and
     * bitmap stays null when no image path or download result was found.
     */
    class ItemState(val item: MediaItem) : Serializable {
        var pending = true
        var bitmap: Bitmap? = null
        var dirty = false
    }

    interface ItemListener {
        fun onItemSelected(result: MediaItem)
    }

    /**
     * The loader thread starts inside the constructor and keeps running until stop() is called.
     */
    init {
        val database = ItemDatabase.instance
        items = database.addingQueueItems
        startLoaderThread()
    }

    private fun bindItemState(holder: ItemViewHolder, itemState: ItemState) {
        holder.selectButtonIcon.visibility = View.GONE

        // The spinner is visible whenever SyncManager reports ADDING_ITEMS, even if the thumbnail
        // is already loaded.
        val showLoadingPlaceholder = if (SyncManager.status == SyncManager.SyncStatus.ADDING_ITEMS) true else false
        if (showLoadingPlaceholder) {
            holder.loadingPlaceholder.visibility = View.VISIBLE
        } else {
            holder.loadingPlaceholder.visibility = View.GONE
        }

        var bitmap: Bitmap? = null
        // A loaded bitmap replaces the empty placeholder. Otherwise the image is cleared, so a
        // recycled row does not keep the previous item's picture.
        if (itemState.bitmap != null) {
            bitmap = itemState.bitmap

            holder.thumb.visibility = View.VISIBLE
            holder.thumb.setImageBitmap(bitmap)
            holder.emptyThumb.visibility = View.GONE
        } else {
            holder.thumb.visibility = View.GONE
            holder.thumb.setImageBitmap(null)
            holder.emptyThumb.visibility = View.VISIBLE
        }
    }

    private fun notifyListener(item: MediaItem) {
        listener.onItemSelected(item)
    }

    // Loads the thumbnails of queued items in the background.
    private fun startLoaderThread() {
        val t = Thread {
            while (true) {
                try {
                    // An interrupt is ignored, and the loop goes on to the stopped check.
                    loadSignal.await()
                } catch (e: InterruptedException) {
                }

                if (stopped) {
                    break
                }

                var item: MediaItem? = null
                // Polling and closing happen under the same lock that onBindViewHolder holds while
                // adding and opening. An item queued at the same moment therefore cannot be lost
                // between an empty poll and close().
                synchronized(pendingItems) {
                    item = pendingItems.poll()
                    if (item == null) {
                        loadSignal.close()
                    }
                }

                if (item == null) {
                    continue
                }

                var itemState: ItemState?
                synchronized(bitmapCache) {
                    itemState = bitmapCache[item!!.idOnServer]
                }

                // A state found in the cache is reused. Otherwise a new, still pending state is
                // built and only added to the cache after loading.
                if (itemState == null) {
                    itemState = ItemState(item!!)
                }

                // Only pending states are loaded, so a duplicate queue entry for an already
                // finished item skips the download and just triggers another row refresh.
                if (itemState!!.pending == true) {
                    if (itemState!!.bitmap == null) {
                        when (item!!.itemType) {
                            ItemType.MOVIE -> {
                                val itemAsMovie = item as Movie
                                // Only the first image is used. Screens below hdpi prefer
                                // thumbFile and fall back to bigThumbFile, and denser screens do
                                // the reverse. The second variable holds the chosen path.
                                if (itemAsMovie.images2.size > 0) {
                                    val bitmapImage: String?
                                    val bigThumbFile: String?
                                    if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                                        bitmapImage = itemAsMovie.images2.get(0).thumbFile
                                        bigThumbFile = if (bitmapImage != null) bitmapImage else itemAsMovie.images2.get(0).bigThumbFile
                                    } else {
                                        bitmapImage = itemAsMovie.images2.get(0).bigThumbFile
                                        bigThumbFile = if (bitmapImage != null) bitmapImage else itemAsMovie.images2.get(0).thumbFile
                                    }

                                    itemState!!.bitmap = bigThumbFile?.downloadBitmap(false, 0, 0)
                                }
                            }
                            ItemType.DISC -> {
                                val itemAsDisc = item as Disc2
                                // The !! means the cover map must contain the size chosen for this
                                // density, or the loader thread throws.
                                var bitmapImage = if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) itemAsDisc.cover.coversByType.get(CoverImage.CoverSize.THUMB)!! else itemAsDisc.cover.coversByType.get(CoverImage.CoverSize.BIG_THUMB)!!
                                // true and the cover's size are passed only when both width and
                                // height are positive. For example, 120 by 0 takes the false
                                // branch.
                                if (bitmapImage.width > 0 && bitmapImage.height > 0) {
                                    itemState!!.bitmap = bitmapImage.sourceUrl?.downloadBitmap(true, bitmapImage.width, bitmapImage.height)
                                } else {
                                    itemState!!.bitmap = bitmapImage.sourceUrl?.downloadBitmap(false, bitmapImage.width, bitmapImage.height)
                                }
                            }
                            ItemType.TV_SERIES -> {
                                val itemAsTvSeries = item as TvSeries
                                // Same density rule as for movies, applied to the first season's
                                // thumbnail paths.
                                if (itemAsTvSeries.seasons.size > 0) {
                                    val bitmapImage: String?
                                    val bigThumbFile: String?
                                    if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                                        bitmapImage = itemAsTvSeries.seasons[0].thumbFile
                                        bigThumbFile = if (bitmapImage != null) bitmapImage else itemAsTvSeries.seasons[0].bigThumbFile
                                    } else {
                                        bitmapImage = itemAsTvSeries.seasons[0].bigThumbFile
                                        bigThumbFile = if (bitmapImage != null) bitmapImage else itemAsTvSeries.seasons[0].thumbFile
                                    }

                                    itemState!!.bitmap = bigThumbFile?.downloadBitmap(false, 0, 0)
                                }
                            }
                            else -> {
                            }
                        }
                    }
                    if (item!!.itemType == ItemType.DISC) {
                        // Records on the state whether the disc is a box set.
                        itemState!!.dirty = (item as Disc2).boxSetInfo.isBoxSet
                    }
                }

                // Set even when no image was found, so the item is not downloaded again and the
                // row shows the empty thumb.
                itemState!!.pending = false

                synchronized(bitmapCache) {
                    // If an earlier pass already cached a state for this id, that first state is
                    // kept.
                    if (!bitmapCache.containsKey(item!!.idOnServer)) {
                        bitmapCache[item!!.idOnServer] = itemState!!
                    }
                }

                // Checked before posting, so no row update is sent once stop() has been called.
                if (stopped) {
                    break
                }

                val fragment = fragmentWeakRef.get()
                if (fragment != null) {
                    val activity = fragment.activity
                    if (activity != null) {
                        // notifyItemChanged must run on the UI thread. The row is found by indexOf
                        // in the current list, so an item that is no longer listed is skipped.
                        activity.runOnUiThread {
                            if (item != null) {
                                val i = items!!.indexOf(item!!)
                                if (i >= 0) {
                                    notifyItemChanged(i)
                                }
                            }
                        }
                    }
                }
            }

            stopped = false

            // Recycle all cached bitmaps.
            for ((_, value) in bitmapCache) {
                val bitmap = value.bitmap
                if (bitmap != null) {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }
        }
        t.start()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ItemViewHolder
        val item = items!![position]

        viewHolder.title.text = when (item.itemType) {
            ItemType.DISC -> {
                val itemAsDisc = item as Disc2
                val displayTitle = item.sortTitle
                // A box set, or a disc with a non-empty box-set title, gets the
                // R.string.settings_ixrabex text in parentheses after its sortTitle.
                if (itemAsDisc.boxSetInfo.isBoxSet || !itemAsDisc.boxSetInfo.title.isNullOrEmpty()) {
                    val boxSetsLabel = viewHolder.view.context.getString(R.string.settings_ixrabex)
                    displayTitle + " (" + boxSetsLabel + ")"
                } else {
                    displayTitle
                }
            }
            else -> item.sortTitle
        }
        viewHolder.view.tag = item

        when (item.itemType) {
            ItemType.MOVIE -> {
                val itemAsMovie = item as Movie

                // -1 and 1900 are treated as no year and show blank, while 2004 shows "2004".
                val productionYear = if (itemAsMovie.productionYear == -1 || itemAsMovie.productionYear == 1900) "" else itemAsMovie.productionYear.toString()
                viewHolder.aboveTitle.text = productionYear

                // posterPath, when not empty, is formatted into the R.string.also_known_as pattern
                // for the line below the title.
                val alsoAlsoKnownAs = if (TextUtils.isEmpty(item.posterPath)) "" else String.format(viewHolder.view.context.getString(R.string.also_known_as), item.posterPath)
                viewHolder.belowTitle.text = alsoAlsoKnownAs
            }
            ItemType.DISC -> {
                val itemAsDisc = item as Disc2

                var discType = ""
                if (itemAsDisc.discTypes.size > 0) {
                    discType = itemAsDisc.getMainDiscType().label
                }
                val edition = itemAsDisc.edition
                val aboveTitleText: String
                // Joins disc type and edition with ", " and omits whichever is empty. For example,
                // an empty type with edition " Deluxe " gives "Deluxe".
                if (TextUtils.isEmpty(discType) && !TextUtils.isEmpty(edition)) {
                    aboveTitleText = edition!!.trim()
                } else if (!TextUtils.isEmpty(discType) && TextUtils.isEmpty(edition)) {
                    aboveTitleText = discType.trim()
                } else if (TextUtils.isEmpty(discType) && TextUtils.isEmpty(edition)) {
                    aboveTitleText = ""
                } else {
                    aboveTitleText = (discType + ", " + edition).trim()
                }
                viewHolder.aboveTitle.text = aboveTitleText

                // UNDEFINED gives no region, and a production year shows only when
                // hasValidProductionYear() accepts it. Region and year then combine by the same
                // rule as the line above.
                val region = if (itemAsDisc.releaseCountry == Country.UNDEFINED) "" else viewHolder.view.context.getString(itemAsDisc.releaseCountry.nameResId)
                val productionYear = if (itemAsDisc.hasValidProductionYear()) itemAsDisc.productionYear.toString() else ""
                val belowTitleText: String
                if (TextUtils.isEmpty(region) && !TextUtils.isEmpty(productionYear)) {
                    belowTitleText = productionYear.trim()
                } else if (!TextUtils.isEmpty(region) && TextUtils.isEmpty(productionYear)) {
                    belowTitleText = region.trim()
                } else if (TextUtils.isEmpty(region) && TextUtils.isEmpty(productionYear)) {
                    belowTitleText = ""
                } else {
                    belowTitleText = (region + ", " + productionYear).trim()
                }
                viewHolder.belowTitle.text = belowTitleText
            }
            ItemType.TV_SERIES -> {
                val details = ArrayList<String>()
                val itemAsTvSeries = item as TvSeries
                // Both UNDEFINED and ANY leave out the region.
                val region = if (itemAsTvSeries.settingsCountry != Country.UNDEFINED && itemAsTvSeries.settingsCountry != Country.ANY) viewHolder.view.context.getString(itemAsTvSeries.settingsCountry.nameResId) else ""

                // lastRowIndex follows the year rule: -1 or 1900 is left out. The non-empty parts
                // among region, network and this value are joined with ", ".
                val latestSeason = if (itemAsTvSeries.lastRowIndex == -1 || itemAsTvSeries.lastRowIndex == 1900) "" else itemAsTvSeries.lastRowIndex.toString()
                if (!TextUtils.isEmpty(region)) {
                    details.add(region)
                }
                if (!TextUtils.isEmpty(itemAsTvSeries.originalNetwork)) {
                    details.add(itemAsTvSeries.originalNetwork!!)
                }
                if (!TextUtils.isEmpty(latestSeason)) {
                    details.add(latestSeason)
                }
                viewHolder.aboveTitle.text = details.joinToString(", ")
                viewHolder.belowTitle.text = ""
            }
            ItemType.TV_SERIES_EPISODE -> {
                // The safe cast leaves the line blank if the item is not actually a
                // TvSeriesEpisode.
                val itemAsTvSeriesEpisode = item as? TvSeriesEpisode
                viewHolder.aboveTitle.text = itemAsTvSeriesEpisode?.sortTitle ?: ""
                viewHolder.belowTitle.text = ""
            }
            else -> {
            }
        }

        val state: ItemState?
        synchronized(bitmapCache) {
            state = bitmapCache[item.idOnServer]
        }

        // An item the loader has not finished shows the spinner and the empty thumb, and is
        // queued. The loader's notifyItemChanged later rebinds it from the cache.
        if (state == null) {
            viewHolder.loadingPlaceholder.visibility = View.VISIBLE
            viewHolder.selectButtonIcon.visibility = View.GONE
            viewHolder.thumb.visibility = View.GONE
            viewHolder.emptyThumb.visibility = View.VISIBLE

            synchronized(pendingItems) {
                pendingItems.add(item)
                loadSignal.open()
            }
        } else {
            // A known item that is still pending is queued again for loading.

            if (state.pending) {
                bindItemState(viewHolder, state)

                synchronized(pendingItems) {
                    pendingItems.add(item)
                    loadSignal.open()
                }
            } else {
                bindItemState(viewHolder, state)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.search_item_fragment_list_item, parent, false)

        return ItemViewHolder(view)
    }

    /** Ends the loader thread, which then recycles the cached bitmaps. */
    fun stop() {
        // The flag is set before open(), so a loop released from await() reaches the stopped check
        // and exits.
        stopped = true
        loadSignal.open()
    }

    /**
     * Swaps in the current queue from the database and redraws every row. bitmapCache is kept, so
     * items whose ids were already loaded reuse their thumbnails.
     */
    fun reloadItems() {
        val database = ItemDatabase.instance
        items = database.addingQueueItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int { // Returns the total number of items in the data set
        return items!!.size
    }
}
