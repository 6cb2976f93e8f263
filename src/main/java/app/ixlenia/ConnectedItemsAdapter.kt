/*
 * Shows an item's connected discs, movies and TV series in a RecyclerView. Each row gets two text
 * lines built from row types and separators read from preferences, and a cover thumbnail loaded on
 * one background thread. onBindViewHolder looks in bitmapCache by idOnServer, and on a miss while
 * idle it queues the item in pendingItems and opens loader. The worker started in init takes
 * queued items one at a time, decodes a local front cover or downloads one, stores the entry and
 * asks the UI thread to rebind that row. stopLoading ends the worker, which then recycles the
 * cached bitmaps.
 */
package app.ixlenia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.collections.list.RowType
import app.collections.list.Separator
import app.database.DataFolders
import app.database.ItemDatabase
import app.image.CoverImages
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.util.Gate
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.BoxSetsPreferenceKey
import settings.SettingsDefaults
import java.io.File
import java.lang.ref.WeakReference
import java.util.LinkedList

class ConnectedItemsAdapter(private val fragmentRef: WeakReference<Fragment>, private val items: ArrayList<MediaItem>, private val itemOnClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set by stopLoading. The worker checks it after each wait and after each load, and resets it
     * to false once it has left its loop.
     */
    private var stopped = false
    /**
     * Set through setIdle by the scroll listener. While it is false, onBindViewHolder clears the
     * thumb on a cache miss but queues nothing.
     */
    private var idle = true

    /**
     * Items whose covers are still to load, filled by onBindViewHolder and drained by the worker.
     * Every access locks this list, and the same item can be queued more than once before its
     * entry is stored.
     */
    private val pendingItems = LinkedList<MediaItem>()
    /**
     * Keyed by idOnServer, read on the UI thread and written by the worker, so both sides lock the
     * map. Once an entry is stored it is never replaced.
     */
    private val bitmapCache = HashMap<String, BitmapEntry>()
    /**
     * The worker waits on this. onBindViewHolder opens it when queuing, stopLoading opens it to
     * wake the worker, and the worker closes it when the queue is empty.
     */
    private val loader = Gate(true)

    private var discUpperRow1: RowType
    private var discUpperRowSeparator: Separator
    private var discUpperRow2: RowType
    private var discLowerRow1: RowType
    private var discLowerRowSeparator: Separator
    private var discLowerRow2: RowType

    private var movieUpperRow1: RowType
    private var movieUpperRowSeparator: Separator
    private var movieUpperRow2: RowType
    private var movieLowerRow1: RowType
    private var movieLowerRowSeparator: Separator
    private var movieLowerRow2: RowType

    init {

        // Every row field first takes a value from SettingsDefaults here. Each is then overwritten
        // below by the stored preference, or by a default passed through fromValue when
        // preferences is null or the key is unset. For upper row 2 those fallbacks (groupKeyAlt
        // for discs, watchKey for movies) differ from the values set here.
        val defaultSettings = SettingsDefaults
        discUpperRow1 = defaultSettings.collectionNumberKey
        discUpperRowSeparator = defaultSettings.noneGroupsFilter
        discUpperRow2 = defaultSettings.genresKey
        discLowerRow1 = defaultSettings.yearKey
        discLowerRowSeparator = defaultSettings.defaultGroupsKey
        discLowerRow2 = defaultSettings.genresKey

        movieUpperRow1 = defaultSettings.titleKey
        movieUpperRowSeparator = defaultSettings.movieItemUpperRowSeparator
        movieUpperRow2 = defaultSettings.ratingKey
        movieLowerRow1 = defaultSettings.releaseDateKey
        movieLowerRowSeparator = defaultSettings.sortKey
        movieLowerRow2 = defaultSettings.ratingKey

        // The worker starts before the preferences are read, which holds because it touches only
        // the queue, the cache and loader, never the row fields.
        startLoading()

        val appSession = AppSettings
        val discUpperRow1Value = appSession.preferences?.getString(BoxSetsPreferenceKey.DiscItemUpperRow1.name, defaultSettings.collectionNumberKey.label) ?: defaultSettings.collectionNumberKey.label
        discUpperRow1 = RowType.fromValue(discUpperRow1Value)

        val discUpperRowSeparatorValue = appSession.preferences?.getString(BoxSetsPreferenceKey.DiscItemUpperRowSeparator.name, defaultSettings.noneGroupsFilter.settingsValue) ?: defaultSettings.noneGroupsFilter.settingsValue
        discUpperRowSeparator = Separator.fromValue(discUpperRowSeparatorValue)

        val discUpperRow2Value = appSession.preferences?.getString(BoxSetsPreferenceKey.DiscItemUpperRow2.name, defaultSettings.groupKeyAlt.label) ?: defaultSettings.groupKeyAlt.label
        discUpperRow2 = RowType.fromValue(discUpperRow2Value)

        val discLowerRow1Value = appSession.preferences?.getString(BoxSetsPreferenceKey.DiscItemLowerRow1.name, defaultSettings.yearKey.label) ?: defaultSettings.yearKey.label
        discLowerRow1 = RowType.fromValue(discLowerRow1Value)

        val discLowerRowSeparatorValue = appSession.preferences?.getString(BoxSetsPreferenceKey.DiscItemLowerRowSeparator.name, defaultSettings.defaultGroupsKey.settingsValue) ?: defaultSettings.defaultGroupsKey.settingsValue
        discLowerRowSeparator = Separator.fromValue(discLowerRowSeparatorValue)

        val discLowerRow2Value = appSession.preferences?.getString(BoxSetsPreferenceKey.DiscItemLowerRow2.name, defaultSettings.genresKey.label) ?: defaultSettings.genresKey.label
        discLowerRow2 = RowType.fromValue(discLowerRow2Value)

        val movieUpperRow1Value = appSession.preferences?.getString(BoxSetsPreferenceKey.MovieItemUpperRow1.name, defaultSettings.titleKey.label) ?: defaultSettings.titleKey.label
        movieUpperRow1 = RowType.fromValue(movieUpperRow1Value)

        val movieUpperRowSeparatorValue = appSession.preferences?.getString(BoxSetsPreferenceKey.MovieItemUpperRowSeparator.name, defaultSettings.movieItemUpperRowSeparator.settingsValue) ?: defaultSettings.movieItemUpperRowSeparator.settingsValue
        movieUpperRowSeparator = Separator.fromValue(movieUpperRowSeparatorValue)

        val movieUpperRow2Value = appSession.preferences?.getString(BoxSetsPreferenceKey.MovieItemUpperRow2.name, defaultSettings.watchKey.label) ?: defaultSettings.watchKey.label
        movieUpperRow2 = RowType.fromValue(movieUpperRow2Value)

        val movieLowerRow1Value = appSession.preferences?.getString(BoxSetsPreferenceKey.MovieItemLowerRow1.name, defaultSettings.releaseDateKey.label) ?: defaultSettings.releaseDateKey.label
        movieLowerRow1 = RowType.fromValue(movieLowerRow1Value)

        val movieLowerRowSeparatorValue = appSession.preferences?.getString(BoxSetsPreferenceKey.MovieItemLowerRowSeparator.name, defaultSettings.sortKey.settingsValue) ?: defaultSettings.sortKey.settingsValue
        movieLowerRowSeparator = Separator.fromValue(movieLowerRowSeparatorValue)

        val movieLowerRow2Value = appSession.preferences?.getString(BoxSetsPreferenceKey.MovieItemLowerRow2.name, defaultSettings.ratingKey.label) ?: defaultSettings.ratingKey.label
        movieLowerRow2 = RowType.fromValue(movieLowerRow2Value)

    }

    /**
     * Runs the cover loader on a new thread that lives until stopLoading. Each pass waits on
     * loader, takes one queued item, builds a BitmapEntry for it and asks for that row to be
     * rebound.
     */
    private fun startLoading() {
        Thread {
            while (true) {
                try {
                    loader.await()
                } catch (ex: InterruptedException) {
                }
                // stopLoading opens loader after setting stopped, so a worker woken from its wait
                // notices the stop here.
                if (stopped) {
                    break
                }
                val item = synchronized(pendingItems) { pendingItems.poll() }
                // An empty poll does not end the thread: the worker closes the gate and goes back
                // to waiting.
                if (item == null) {
                    // Emptiness is checked again under the queue lock because onBindViewHolder
                    // adds and opens under that same lock. Closing only when the queue is still
                    // empty keeps an item queued just after the poll from sitting behind a closed
                    // gate.
                    synchronized(pendingItems) { if (pendingItems.isEmpty()) loader.close() }
                    continue
                }
                // Looked up but not reused; the cover is loaded anew below
                synchronized(bitmapCache) { bitmapCache[item.idOnServer] }
                val entry = BitmapEntry(item)
                if (entry.bitmap == null) {
                    when (item.itemType) {
                        ItemType.DISC -> {
                            val box = item as Disc2
                            var bitmap: Bitmap? = null
                            // Hdpi and denser screens use the BIG_THUMB size and others use THUMB.
                            // Only the server path uses this image.
                            val image = when (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                true -> box.cover.coversByType[CoverImage.CoverSize.BIG_THUMB]
                                false -> box.cover.coversByType[CoverImage.CoverSize.THUMB]
                            }

                            // Items whose status value is true load their cover from local
                            // storage. A false or null value leads to a download.
                            val type = if (ItemDatabase.getItemStatus(item.idOnServer).value == true) ConnectionType.DB else ConnectionType.SERVER
                            when (type) {
                                ConnectionType.DB -> {
                                    val cover = DataFolders.findCoverPath(box.idOnServer, CoverImage.CoverSide.FRONT)
                                    // Only a non-empty path to an existing file is decoded;
                                    // otherwise the bitmap stays null.
                                    if (!TextUtils.isEmpty(cover) && File(cover).exists()) {
                                        bitmap = BitmapFactory.decodeFile(cover)
                                    }
                                }
                                ConnectionType.SERVER -> {
                                    // An image must exist for the chosen size, or the non-null
                                    // assertion throws on this thread. The flag passed is true
                                    // only when both stored dimensions are positive, so a 0 by 300
                                    // cover goes with false.
                                    bitmap = when (image!!.width > 0 && image.height > 0) {
                                                true -> CoverImages.downloadBitmap(image.sourceUrl, true, image.width, image.height)
                                                false -> CoverImages.downloadBitmap(image.sourceUrl, false, image.width, image.height)
                                    }
                                }
                                else -> {}
                            }
                            entry.bitmap = bitmap
                        }

                        ItemType.MOVIE -> {
                            var bitmap: Bitmap? = null
                            val type = if (ItemDatabase.getItemStatus(item.idOnServer).value == true) ConnectionType.DB else ConnectionType.SERVER
                            when (type) {
                                ConnectionType.DB -> {
                                    val cover = DataFolders.findCoverPath(item.idOnServer, CoverImage.CoverSide.FRONT)
                                    if (!TextUtils.isEmpty(cover) && File(cover).exists()) {
                                        bitmap = BitmapFactory.decodeFile(cover)
                                    }
                                }
                                ConnectionType.SERVER -> {
                                    // Only the first entry of images2 is used, and an empty list
                                    // leaves the bitmap null.
                                    val covers = (item as Movie).images2
                                    if (covers.size > 0) {
                                        // Dense screens prefer bigThumbFile and fall back to
                                        // thumbFile, while other screens do the reverse. The
                                        // download is given no size (false, 0, 0).
                                        val coverUrl = when (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                            true -> covers[0].bigThumbFile ?: covers[0].thumbFile
                                            false -> covers[0].thumbFile ?: covers[0].bigThumbFile
                                        }
                                        bitmap = CoverImages.downloadBitmap(coverUrl, false, 0, 0)
                                    }
                                }
                                else -> {}
                            }
                            entry.bitmap = bitmap
                        }

                        else -> entry.bitmap = null
                    }
                }
                // Entries with a null bitmap are stored too, so a failed or empty load is not
                // queued again. When a duplicate queued item already has an entry, the earlier one
                // is kept.
                synchronized(bitmapCache) {
                    if (!bitmapCache.containsKey(item.idOnServer)) {
                        bitmapCache[item.idOnServer] = entry
                    }
                }
                // Checked again after the slow load, so a stop requested meanwhile skips the UI
                // update.
                if (stopped) {
                    break
                }
                // The fragment is held weakly. Once it is gone or detached from its activity no
                // row is refreshed, but the entry stays cached for the next bind.
                val fragment = fragmentRef.get()
                fragment?.activity?.runOnUiThread {
                    // The rebind makes onBindViewHolder find the new cache entry and show its
                    // bitmap.
                    notifyItemChanged(items.indexOf(item))
                }
            }
            stopped = false
            // Runs only after the loop ends on stopped. Every cached bitmap not yet recycled is
            // recycled, so bitmaps handed to ImageViews earlier can no longer be drawn after
            // stopLoading.
            for (bitmap in bitmapCache.entries) {
                if (bitmap.value.bitmap != null && !bitmap.value.bitmap!!.isRecycled) {
                    bitmap.value.bitmap?.recycle()
                }
            }
        }.start()
    }

    /**
     * Fills a row according to item type. Discs and movies get two configurable text rows, a type
     * icon and a cached thumbnail, while TV series only clear their rows and thumb and show the
     * series icon.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as ItemViewHolder
        val item = items[position]
        viewHolder.titleView.text = item.sortTitle
        // The shared click listener receives this row view, and the tag is how it can reach the
        // bound item.
        viewHolder.itemView.tag = item

        when (item.itemType) {

            ItemType.DISC -> {

                val box = item as Disc2

                val discUpperRow1Text = RowType.describe(viewHolder.itemView.context, discUpperRow1, item)
                val discUpperSeparatorSep = discUpperRowSeparator.spacing
                val discUpperRow2Text = RowType.describe(viewHolder.itemView.context, discUpperRow2, item)
                // With separator spacing s, row texts "2004" and "Drama" give "2004" followed by s
                // and "Drama". If only one text is non-empty it stands alone without s, and if
                // both are empty the row is blank.
                viewHolder.topRowView.text = if (!TextUtils.isEmpty(discUpperRow1Text)) if (!TextUtils.isEmpty(discUpperRow2Text)) discUpperRow1Text.plus(discUpperSeparatorSep).plus(discUpperRow2Text) else discUpperRow1Text else if (!TextUtils.isEmpty(discUpperRow2Text)) discUpperRow2Text else ""

                val discLowerRow1Text = RowType.describe(viewHolder.itemView.context, discLowerRow1, item)
                val discLowerSeparatorSep = discLowerRowSeparator.spacing
                val discLowerRow2Text = RowType.describe(viewHolder.itemView.context, discLowerRow2, item)
                viewHolder.bottomRowView.text = if (!TextUtils.isEmpty(discLowerRow1Text)) if (!TextUtils.isEmpty(discLowerRow2Text)) discLowerRow1Text.plus(discLowerSeparatorSep).plus(discLowerRow2Text) else discLowerRow1Text else if (!TextUtils.isEmpty(discLowerRow2Text)) discLowerRow2Text else ""

                // A zero or negative icon id leaves discTypeView as it is.
                if (box.getMainDiscType().iconResId > 0) {
                    viewHolder.discTypeView.setImageResource(box.getMainDiscType().iconResId)
                }

                // A miss clears the thumb, so a recycled holder shows no other item's cover. The
                // item is queued only while idle; the scroll listener's notifyDataSetChanged on
                // idle rebinds the rows, so misses skipped during scrolling are queued then.
                val entry = synchronized(bitmapCache) { bitmapCache[item.idOnServer] }
                if (entry == null) {
                    viewHolder.thumbView.setImageBitmap(null)
                    if (idle) {
                        synchronized(pendingItems) {
                            pendingItems.add(item)
                            loader.open()
                        }
                    }
                } else {
                    viewHolder.thumbView.setImageBitmap(entry.bitmap)
                }

            }

            ItemType.MOVIE -> {
                val movie = item as Movie

                val movieUpperRow1Text = RowType.describe(viewHolder.itemView.context, movieUpperRow1, item)
                val movieUpperSeparatorSep = movieUpperRowSeparator.spacing
                val movieUpperRow2Text = RowType.describe(viewHolder.itemView.context, movieUpperRow2, item)
                // Built the same way as the disc rows, using the movie row settings.
                viewHolder.topRowView.text = if (!TextUtils.isEmpty(movieUpperRow1Text)) if (!TextUtils.isEmpty(movieUpperRow2Text)) movieUpperRow1Text.plus(movieUpperSeparatorSep).plus(movieUpperRow2Text) else movieUpperRow1Text else if (!TextUtils.isEmpty(movieUpperRow2Text)) movieUpperRow2Text else ""

                val movieLowerRow1Text = RowType.describe(viewHolder.itemView.context, movieLowerRow1, item)
                val movieLowerSeparatorSep = movieLowerRowSeparator.spacing
                val movieLowerRow2Text = RowType.describe(viewHolder.itemView.context, movieLowerRow2, item)
                viewHolder.bottomRowView.text = if (!TextUtils.isEmpty(movieLowerRow1Text)) if (!TextUtils.isEmpty(movieLowerRow2Text)) movieLowerRow1Text.plus(movieLowerSeparatorSep).plus(movieLowerRow2Text) else movieLowerRow1Text else if (!TextUtils.isEmpty(movieLowerRow2Text)) movieLowerRow2Text else ""

                viewHolder.discTypeView.setImageResource(R.drawable.collection_item_type_movie)

                // Same cache lookup and queuing as for discs, keyed by the movie's idOnServer.
                val entry = synchronized(bitmapCache) { bitmapCache[movie.idOnServer] }
                if (entry == null) {
                    viewHolder.thumbView.setImageBitmap(null)
                    if (idle) {
                        synchronized(pendingItems) {
                            pendingItems.add(movie)
                            loader.open()
                        }
                    }
                } else {
                    viewHolder.thumbView.setImageBitmap(entry.bitmap)
                }
            }

            // a disc's TV series: its title and its kind
            ItemType.TV_SERIES -> {
                viewHolder.topRowView.text = ""
                viewHolder.bottomRowView.text = ""
                viewHolder.thumbView.setImageBitmap(null)
                viewHolder.discTypeView.setImageResource(R.drawable.collection_item_type_tvseries)
            }

            else -> TODO("List adapter in connected items list framgnet is not implemented for ${item.itemType}")
        }
    }

    /**
     * All item types share one layout, so viewType is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.connected_discs_list_item, parent, false)
        return ItemViewHolder(view, itemOnClickListener)
    }

    /**
     * The order matters: stopped is set before loader opens, so the woken worker sees it and exits
     * instead of taking another item.
     */
    fun stopLoading() {
        stopped = true
        loader.open()
    }

    /**
     * Called by ConnectedItemsScrollListener. It affects only later binds, not items already
     * queued.
     */
    fun setIdle(idle: Boolean) {
        this.idle = idle;
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Holds the cover for one item. The bitmap stays null when no cover could be found or loaded,
     * and that null is cached like a real cover.
     */
    class BitmapEntry(private val item: MediaItem) {
        var bitmap: Bitmap? = null
    }

    /**
     * Finds the row's views once per holder and attaches the adapter's single click listener to
     * the whole row.
     */
    class ItemViewHolder(view: View, itemOnClickListener: View.OnClickListener) : RecyclerView.ViewHolder(view) {

        val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        private val emptyThumbView: ImageView = itemView.findViewById(R.id.empty_thumb)
        val topRowView: TextView = itemView.findViewById(R.id.top_row)
        val bottomRowView: TextView = itemView.findViewById(R.id.bottom_row)
        val discTypeView: ImageView = itemView.findViewById(R.id.disc_type)
        val titleView: TextView = itemView.findViewById(com.facebook.R.id.title)

        init {
            itemView.setOnClickListener(itemOnClickListener)
        }
    }
}
