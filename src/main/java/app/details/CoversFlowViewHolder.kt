/*
 * Shows a horizontal strip of child covers for a movie, collection, title list or disc on the
 * item-details screen. bind picks the child list by item type and installs a fresh CoversAdapter
 * with a horizontal LinearLayoutManager. Each adapter starts one background thread when it is
 * built. onBindViewHolder queues items into pending and opens workSignal; the thread takes them
 * one by one, downloads a front cover when none is on disk, decodes it, checks the local database,
 * stores a CoverState keyed by idOnServer and asks the UI thread to refresh that row. pending and
 * stateCache are shared by both threads and are each locked on themselves; detaching the adapter
 * sets stopped so the thread exits and recycles the cached bitmaps.
 */
package app.details

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import settings.AppSettings
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList

/**
 * Row of the details list that hosts the nested horizontal covers list; its RowItem view type is
 * always COVERS_FLOW.
 */
class CoversFlowViewHolder(private val view: View): RecyclerView.ViewHolder(view), RowItem {
    /**
     * Nullable because findViewById returns null when the inflated layout lacks the id; every use
     * below checks for null first.
     */
    private val recyclerView: RecyclerView?
    private var adapter: CoversAdapter? = null

    override val viewType: RowViewType get() {
        return RowViewType.COVERS_FLOW
    }

    init {
        // Looked up once per holder, so repeated bind calls reuse the same RecyclerView and only
        // swap its adapter and layout manager.
        recyclerView = view.findViewById(R.id.covers_flow_recycler_view)
    }

    /**
     * Builds the child list from the item, then attaches a new adapter when the fragment is still
     * reachable. If the weak reference is already cleared, nothing is attached and the list keeps
     * whatever adapter it had before. Every call creates a new adapter and therefore a new loader
     * thread.
     */
    fun bind(item: MediaItem, fragmentWeakRef: WeakReference<ItemDetailsFragment?>) {

        // Stays empty for item types not handled below, which gives an adapter with zero covers.
        var children = emptyList<MediaItem>()
        when(item.itemType) {
            // Each cast depends on itemType matching the concrete class; a mismatch throws
            // ClassCastException here.
            ItemType.MOVIE -> children = (item as Movie).linkedItems.map { it as MediaItem }
            ItemType.MOVIE_COLLECTION -> children = (item as MovieCollectionItem).childMovies.map { it as MediaItem }
            ItemType.TITLE_LIST -> children = (item as TitleListItem).childMovies.map { it as MediaItem }
            // Discs list childItems, while collections and title lists list childMovies; all are
            // widened to MediaItem so one adapter handles every kind.
            ItemType.DISC -> children = (item as Disc2).childItems.map { it as MediaItem }
            else -> {}
        }

        // Held in a local strong reference so the fragment cannot be collected during the rest of
        // this call; requireActivity throws if the fragment is not attached.
        val fragment = fragmentWeakRef.get()
        if(fragment != null) {
            // The fragment itself is the click listener, and both it and its activity are held
            // weakly so the adapter and its worker thread do not keep them alive.
            adapter = CoversAdapter(children, WeakReference<CoverClickListener?>(fragment), WeakReference<Activity?>(fragment.requireActivity()))
            if(recyclerView != null) {
                // Horizontal and not reversed, so the first child is at the left edge.
                recyclerView.setLayoutManager(LinearLayoutManager(fragmentWeakRef.get()?.requireContext(), LinearLayoutManager.HORIZONTAL, false))
            }
            if(recyclerView != null) {
                // Replacing an existing adapter detaches the old one, which triggers its
                // onDetachedFromRecyclerView and ends that adapter's loader thread.
                recyclerView.setAdapter(adapter)
            }
        }
    }

    /**
     * Renders one cover per child item and loads the covers off the UI thread. Rows are shown at
     * once with a placeholder and are redrawn when the worker finishes their item.
     */
    class CoversAdapter(
        private val items: List<MediaItem>,
        private val listenerRef: WeakReference<CoverClickListener?>,
        private val activityRef: WeakReference<Activity?>
    ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Per-item result of a load pass, shared between the worker and the UI thread. ready true
         * means the item still needs a load pass; the worker sets it false once the pass is done.
         */
        class CoverState(val item: MediaItem) {
            /**
             * Set to the item's idOnServer after a pass, whether or not a cover was found.
             */
            var path: String? = null
            var bitmap: Bitmap? = null
            /**
             * True when the item exists in the local database; a false value makes
             * onBindViewHolder show the cover shade.
             */
            var marked: Boolean = false
            var ready = true
        }

        /**
         * FIFO work queue filled on the UI thread and drained by the worker; the same item can be
         * queued more than once, since each bind of a ready row adds it again.
         */
        private val pending = LinkedList<MediaItem?>()
        /**
         * Volatile so the flag written on the UI thread is seen by the worker without holding a
         * lock.
         */
        @Volatile
        private var stopped  = false

        /**
         * Created open, so the worker's first await passes; it then finds the queue empty and
         * closes the gate until onBindViewHolder opens it again.
         */
        private val workSignal = Gate(true)

        /**
         * Results keyed by idOnServer, so items sharing an id share one state; HashMap also
         * accepts a null id as a key.
         */
        private val stateCache = HashMap<String?, CoverState>()

        init {
            // The thread starts with the adapter, before it is attached to any RecyclerView.
            startLoaderThread()
        }

        // Background worker: takes queued items, loads their front cover and "marked" flag,
        // then refreshes the matching row on the UI thread.
        private fun startLoaderThread() {
            Thread(Runnable {
                while (true) {
                    try {
                        // An interrupt is swallowed; the loop simply goes on to the stop check.
                        workSignal.await()
                    } catch (ignored: InterruptedException) {}

                    // Checked right after waking, so the open done on detach ends the thread
                    // before any more work is taken.
                    if(stopped) {
                        break
                    }

                    // Closing the gate under the same lock that onBindViewHolder holds while
                    // adding and opening means no add can slip in between the empty poll and the
                    // close, so a wake-up is never lost.
                    val item: MediaItem? = synchronized(pending) {
                            val next = pending.poll()
                            if(next == null) {
                                workSignal.close()
                            }
                            next
                        }
                    if(item == null) {
                        // Nothing queued: go back and wait on the now closed gate.
                        continue
                    }

                    // A cached state is reused; a new state is built only for an id never seen and
                    // is put into the cache after the pass.
                    var state: CoverState? = synchronized(stateCache) {
                            stateCache.get(item.idOnServer)
                        }
                    if (null == state) {
                        state = CoverState(item)
                    }
                    // Only states still marked ready are loaded; duplicate queue entries for an
                    // item that has already been loaded skip straight to the refresh below.
                    if (state.ready) {

                        // A decoded bitmap is kept, so only the marked flag would be refreshed on
                        // a later pass.
                        if(null == state.bitmap) {
                            // Cover size: density-based first, then the configured size, then any available file
                            when(item.itemType) {
                                ItemType.MOVIE -> {
                                    val movie = item as Movie
                                    // With no cover records the bitmap stays null and the row
                                    // shows the empty placeholder.
                                    if(movie.images2.size > 0) {
                                        // findCoverPath is asked without a size, so a front cover
                                        // saved at any size prevents a new download.
                                        if(null == DataFolders.findCoverPath(movie.idOnServer, CoverImage.CoverSide.FRONT)) {
                                            var file: String?
                                            var path: String?
                                            var path2: String?
                                            val size: CoverImage.CoverSize
                                            var size2: CoverImage.CoverSize

                                            // Screens of hdpi density or denser start from the big
                                            // thumbnail, lower densities from the small one.
                                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                                size = CoverImage.CoverSize.BIG_THUMB
                                                path2 = movie.images2.get(0).bigThumbFile
                                            } else {
                                                size = CoverImage.CoverSize.THUMB
                                                path2 = movie.images2.get(0).thumbFile
                                            }
                                            // Example: on an xhdpi screen with an empty
                                            // bigThumbFile and MEDIUM preferred, path becomes
                                            // mediumFile and size2 MEDIUM. A non-empty first guess
                                            // is used as is, with size2 equal to that density
                                            // size.
                                            if (TextUtils.isEmpty(path2)) {
                                                size2 = AppSettings.preferredCoverSize()
                                                when (size2) {
                                                    CoverImage.CoverSize.THUMB -> {
                                                        path = movie.images2.get(0).thumbFile
                                                    }
                                                    CoverImage.CoverSize.BIG_THUMB -> {
                                                        path = movie.images2.get(0).bigThumbFile
                                                    }
                                                    CoverImage.CoverSize.MEDIUM -> {
                                                        path = movie.images2.get(0).mediumFile
                                                    }
                                                    CoverImage.CoverSize.FULL_SIZE -> {
                                                        path = movie.images2.get(0).file
                                                    }
                                                    else -> {
                                                        // Any other preferred size yields an empty path,
                                                        // which sends the choice into the fallback chain
                                                        // below.
                                                        path = ""
                                                    }
                                                }
                                            } else {
                                                path = path2
                                                size2 = size
                                            }
                                            // Fallback runs from largest to smallest: full size,
                                            // medium, big thumb, then thumb. Example: when only
                                            // thumbFile is set, size2 becomes THUMB and that file
                                            // is downloaded.
                                            if (TextUtils.isEmpty(path)) {
                                                if (!TextUtils.isEmpty(movie.images2.get(0).file)) {
                                                    size2 = CoverImage.CoverSize.FULL_SIZE
                                                    file = movie.images2.get(0).file
                                                } else {
                                                    if (!TextUtils.isEmpty(movie.images2.get(0).mediumFile)) {
                                                        size2 = CoverImage.CoverSize.MEDIUM
                                                        file = movie.images2.get(0).mediumFile
                                                    } else {
                                                        if (!TextUtils.isEmpty(movie.images2.get(0).bigThumbFile)) {
                                                            size2 = CoverImage.CoverSize.BIG_THUMB
                                                            file = movie.images2.get(0).bigThumbFile
                                                        } else {
                                                            if (!TextUtils.isEmpty(movie.images2.get(0).thumbFile)) {
                                                                size2 = CoverImage.CoverSize.THUMB
                                                                file = movie.images2.get(0).thumbFile
                                                            } else {
                                                                // Every candidate is empty, so the empty or null
                                                                // path is what gets passed to the download.
                                                                file = path
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                file = path
                                            }
                                            // The target file name is built from the item id, the
                                            // chosen size2 and the front side, so the saved size
                                            // matches the file that was picked.
                                            SyncManager.downloadToFile(
                            file,
                                                DataFolders.getCoverPath(
                                                    movie.idOnServer,
                                                    size2,
                                                    CoverImage.CoverSide.FRONT
                                                )
                                            )
                                        }

                                        // Asked again after the attempt; when nothing was saved,
                                        // coverPath is empty and bitmap stays null.
                                        // BitmapFactory.decodeFile returns null for a file it
                                        // cannot decode.
                                        val coverPath: String? = DataFolders.findCoverPath(movie.idOnServer, CoverImage.CoverSide.FRONT)
                                        if (!TextUtils.isEmpty(coverPath)) {
                                            state.bitmap = BitmapFactory.decodeFile(coverPath)
                                        }
                                    }
                                }
                                ItemType.TITLE_LIST -> {
                                    // Same selection as for movies, but reads the list's covers
                                    // instead of images2.
                                    val list = item as TitleListItem?
                                    if(list!!.covers.size > 0) {
                                        if(null == DataFolders.findCoverPath(list.idOnServer, CoverImage.CoverSide.FRONT)) {
                                            var file: String?
                                            var path: String?
                                            var path2: String?
                                            val size: CoverImage.CoverSize
                                            var size2: CoverImage.CoverSize

                                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                                size = CoverImage.CoverSize.BIG_THUMB
                                                path2 = list.covers.get(0).bigThumbFile
                                            } else {
                                                size = CoverImage.CoverSize.THUMB
                                                path2 = list.covers.get(0).thumbFile
                                            }
                                            if (TextUtils.isEmpty(path2)) {
                                                size2 = AppSettings.preferredCoverSize()
                                                when (size2) {
                                                    CoverImage.CoverSize.THUMB -> {
                                                        path = list.covers.get(0).thumbFile
                                                    }
                                                    CoverImage.CoverSize.BIG_THUMB -> {
                                                        path = list.covers.get(0).bigThumbFile
                                                    }
                                                    CoverImage.CoverSize.MEDIUM -> {
                                                        path = list.covers.get(0).mediumFile
                                                    }
                                                    CoverImage.CoverSize.FULL_SIZE -> {
                                                        path = list.covers.get(0).file
                                                    }
                                                    else -> {
                                                        path = ""
                                                    }
                                                }
                                            } else {
                                                path = path2
                                                size2 = size
                                            }
                                            if (TextUtils.isEmpty(path)) {
                                                if (!TextUtils.isEmpty(list.covers.get(0).file)) {
                                                    size2 = CoverImage.CoverSize.FULL_SIZE
                                                    file = list.covers.get(0).file
                                                } else {
                                                    if (!TextUtils.isEmpty(list.covers.get(0).mediumFile)) {
                                                        size2 = CoverImage.CoverSize.MEDIUM
                                                        file = list.covers.get(0).mediumFile
                                                    } else {
                                                        if (!TextUtils.isEmpty(list.covers.get(0).bigThumbFile)) {
                                                            size2 = CoverImage.CoverSize.BIG_THUMB
                                                            file = list.covers.get(0).bigThumbFile
                                                        } else {
                                                            if (!TextUtils.isEmpty(list.covers.get(0).thumbFile)) {
                                                                size2 = CoverImage.CoverSize.THUMB
                                                                file = list.covers.get(0).thumbFile
                                                            } else {
                                                                file = path
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                file = path
                                            }
                                            SyncManager.downloadToFile(
                                                file, DataFolders.getCoverPath(
                                                list.idOnServer,
                                                size2,
                                                CoverImage.CoverSide.FRONT
                                            )
                                            )
                                        }

                                        val coverPath: String? = DataFolders.findCoverPath(list.idOnServer, CoverImage.CoverSide.FRONT)
                                        if (!TextUtils.isEmpty(coverPath)) {
                                            state.bitmap = BitmapFactory.decodeFile(coverPath)
                                        }
                                    }
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                    // Same selection as for movies, but reads the collection's
                                    // covers instead of images2.
                                    val collection = item as MovieCollectionItem?
                                    if(collection!!.covers.size > 0) {
                                        if(null == DataFolders.findCoverPath(collection.idOnServer, CoverImage.CoverSide.FRONT)) {
                                            var file: String?
                                            var path: String?
                                            var path2: String?
                                            val size: CoverImage.CoverSize
                                            var size2: CoverImage.CoverSize

                                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                                size = CoverImage.CoverSize.BIG_THUMB
                                                path2 = collection.covers.get(0).bigThumbFile
                                            } else {
                                                size = CoverImage.CoverSize.THUMB
                                                path2 = collection.covers.get(0).thumbFile
                                            }
                                            if (TextUtils.isEmpty(path2)) {
                                                size2 = AppSettings.preferredCoverSize()
                                                when (size2) {
                                                    CoverImage.CoverSize.THUMB -> {
                                                        path = collection.covers.get(0).thumbFile
                                                    }
                                                    CoverImage.CoverSize.BIG_THUMB -> {
                                                        path = collection.covers.get(0).bigThumbFile
                                                    }
                                                    CoverImage.CoverSize.MEDIUM -> {
                                                        path = collection.covers.get(0).mediumFile
                                                    }
                                                    CoverImage.CoverSize.FULL_SIZE -> {
                                                        path = collection.covers.get(0).file
                                                    }
                                                    else -> {
                                                        path = ""
                                                    }
                                                }
                                            } else {
                                                path = path2
                                                size2 = size
                                            }
                                            if (TextUtils.isEmpty(path)) {
                                                if (!TextUtils.isEmpty(collection.covers.get(0).file)) {
                                                    size2 = CoverImage.CoverSize.FULL_SIZE
                                                    file = collection.covers.get(0).file
                                                } else {
                                                    if (!TextUtils.isEmpty(collection.covers.get(0).mediumFile)) {
                                                        size2 = CoverImage.CoverSize.MEDIUM
                                                        file = collection.covers.get(0).mediumFile
                                                    } else {
                                                        if (!TextUtils.isEmpty(collection.covers.get(0).bigThumbFile)) {
                                                            size2 = CoverImage.CoverSize.BIG_THUMB
                                                            file = collection.covers.get(0).bigThumbFile
                                                        } else {
                                                            if (!TextUtils.isEmpty(collection.covers.get(0).thumbFile)) {
                                                                size2 = CoverImage.CoverSize.THUMB
                                                                file = collection.covers.get(0).thumbFile
                                                            } else {
                                                                file = path
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                file = path
                                            }
                                            SyncManager.downloadToFile(
                                                file, DataFolders.getCoverPath(
                                                collection.idOnServer,
                                                size2,
                                                CoverImage.CoverSide.FRONT
                                            )
                                            )
                                        }

                                        val coverPath: String? = DataFolders.findCoverPath(collection.idOnServer, CoverImage.CoverSide.FRONT)
                                        if (!TextUtils.isEmpty(coverPath)) {
                                            state.bitmap = BitmapFactory.decodeFile(coverPath)
                                        }
                                    }
                                }
                                else -> {}
                            }
                        }
                        // The marked flag is recomputed on every pass that reaches here, even when
                        // a bitmap was already present.
                        state.path = item.idOnServer
                        when(item.itemType) {
                            ItemType.MOVIE -> {
                                val exists = ItemDatabase.checkMovieExists(item.idOnServer)
                                // Comparing with true treats a null value as not present, so an
                                // unknown result leaves the cover shaded.
                                if(true == exists.value) {
                                    state.marked = true
                                } else {
                                    state.marked = false
                                }
                            }
                            ItemType.MOVIE_COLLECTION -> {
                                val existsECol = ItemDatabase.checkMovieCollectionItemExists(item.idOnServer)
                                if(true == existsECol.value) {
                                    state.marked = true
                                } else {
                                    state.marked = false
                                }
                            }
                            ItemType.TITLE_LIST -> {
                                val existsList = ItemDatabase.checkListItemExists(item.idOnServer)
                                if(true == existsList.value) {
                                    state.marked = true
                                } else {
                                    state.marked = false
                                }
                            }
                            else -> {
                                // Discs and any other type are never marked, so their covers
                                // always show the shade.
                                state.marked = false
                            }
                        }
                    }
                    // Cleared even when no cover was found, so a missing cover is not retried
                    // while this state stays cached.
                    state.ready = false

                    // Inserts only the first time an id is seen; later passes update the same
                    // object already in the map.
                    synchronized(stateCache) {
                        if(!stateCache.containsKey(item.idOnServer))
                            stateCache.put(item.idOnServer, state)
                    }

                    // Checked again after the slow download and decode work, so no refresh is
                    // posted for an adapter that was detached meanwhile.
                    if(stopped) {
                        break
                    }

                    // When the activity is gone no refresh is posted, but the state stays cached
                    // for the next bind of that row.
                    val activity = activityRef.get()
                    if(activity != null) {
                        // notifyItemChanged has to run on the UI thread, so the refresh is posted
                        // there instead of being called from the worker.
                        activity.runOnUiThread(Runnable { notifyItemLoaded(item) })
                    }
                }

                // Cleared as the thread ends; the adapter has no other thread that reads the flag.
                stopped = false

                // Recycles every cached bitmap when the thread ends; onBindViewHolder checks
                // isRecycled and shows the placeholder for any such bitmap.
                synchronized(stateCache) {
                    for (entry in stateCache.entries) {
                        val bitmap = entry.value.bitmap
                        if (bitmap != null) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle()
                            }
                        }
                    }
                }
            }).start()
        }

        /**
         * Looks up the row by equality in items, so when an item occurs twice only its first
         * position is refreshed.
         */
        private fun notifyItemLoaded(item: MediaItem?) {
            if(item != null)
                notifyItemChanged(items.indexOf(item))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflated with attachToRoot false, since the RecyclerView adds the view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_details_covers_flow_list_item, parent, false)
            return CoverViewHolder(view, listenerRef)
        }

        /**
         * Renders whatever state is cached and queues the item for loading when it has no state
         * yet or its state is still ready. Rows without any state return early after hiding the
         * cover and the shade.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items.get(position)
            val coverHolder = holder as CoverViewHolder
            // The item is stored as the view's tag so the click handler reports the item this
            // holder currently shows, even after recycling.
            coverHolder.view.setTag(items.get(position))
            // Falls back to sortTitle only when title is null; an empty title is shown as is.
            coverHolder.view.findViewById<TextView>(R.id.title)?.text = item.title ?: item.sortTitle
            var state: CoverState? = synchronized(stateCache) {
                stateCache.get(item.idOnServer)
            }
            if (state != null) {
                // A ready state is queued again but still rendered below with whatever it holds so
                // far.
                if (state.ready) {
                    synchronized(pending) {
                        pending.add(item)
                        workSignal.open()
                    }
                }
            } else {
                // First sight of this id: hide the cover and shade until the worker's refresh
                // rebinds the row.
                coverHolder.thumb.setVisibility(View.GONE)
                coverHolder.coverShade.setVisibility(View.GONE)
                synchronized(pending) {
                    pending.add(item)
                    workSignal.open()
                }
                return
            }
            // Recycled bitmaps, which appear once the worker has ended, fall back to the
            // placeholder just like a missing cover.
            if (null != state.bitmap) {
                if (state.bitmap?.isRecycled() == false) {
                    coverHolder.thumb.setVisibility(View.VISIBLE)
                    coverHolder.thumb.setImageBitmap(state.bitmap)
                    // Clips the image to the view's outline, so any shape the outline defines
                    // applies to the bitmap as well.
                    coverHolder.thumb.setClipToOutline(true)
                    coverHolder.emptyThumb.setVisibility(View.GONE)
                } else {
                    coverHolder.thumb.setVisibility(View.GONE)
                    coverHolder.thumb.setImageBitmap(null)
                    coverHolder.emptyThumb.setVisibility(View.VISIBLE)
                }
            } else {
                coverHolder.thumb.setVisibility(View.GONE)
                coverHolder.thumb.setImageBitmap(null)
                coverHolder.emptyThumb.setVisibility(View.VISIBLE)
            }
            // The shade is visible exactly when the item is not marked, that is when it was not
            // found in the local database.
            coverHolder.coverShade.setVisibility(if (!state.marked) View.VISIBLE else View.GONE)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // A bind replaces this adapter with a new one, so its loader thread is ended here.
        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            stopped = true
            workSignal.open()
        }
    }

    /**
     * Holder for one cover tile, exposing the cover image, the placeholder image and the shade
     * view.
     */
    class CoverViewHolder(
        val view: View,
        private val listenerRef: WeakReference<CoverClickListener?>
    ): RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val emptyThumb: ImageView = view.findViewById(R.id.empty_thumb)
        val coverShade: View = view.findViewById(R.id.cover_shade)

        init {
            // Installed once per holder; the item is read from the tag at click time rather than
            // captured here, so recycled holders report the right item.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleClick(this@CoverViewHolder, v)
                }
            })
        }

        /**
         * Clicks are dropped when the listener has been collected. The tag cast relies on
         * onBindViewHolder having set the tag before any click.
         */
        private fun handleClick(holder: CoverViewHolder, view: View) {
            val listener = holder.listenerRef.get()
            if(listener != null) {
                listener.onCoverClick(view.getTag() as MediaItem)
            }
        }
    }

    /**
     * Receives the item of the tapped cover; bind registers the hosting fragment as this listener.
     */
    interface CoverClickListener {
        fun onCoverClick(item: MediaItem?)
    }
}
