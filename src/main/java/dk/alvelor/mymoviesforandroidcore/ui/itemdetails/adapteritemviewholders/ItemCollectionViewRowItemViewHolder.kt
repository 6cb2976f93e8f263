/*
 * Shows the child movies of a collection title as a nested RecyclerView inside an item-details
 * row, either as a grid (WALL) or as a vertical list (LIST). bind builds an ItemsAdapter over a
 * TitleListItem's child movies and shows only the first itemWidth of them. A button reveals more
 * on each click. The adapter paints cached state for items that are already loaded; for the rest
 * it queues a CoverData on its DataToViewsLoader. formatData then finds or downloads the front
 * cover, decodes it and checks collection membership, and renderView posts the result to the main
 * thread, where it is stored in ItemData and applied to the views. After rendering, bitmaps belong
 * to ItemData and are recycled when the adapter is released, which bind does before it installs a
 * new adapter.
 */
package dk.alvelor.mymoviesforandroidcore.ui.itemdetails.adapteritemviewholders

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager as CoverDownloader
import api.response.GenericApiResponseParser
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import app.movies.CoverImage
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.Movie
import app.movies.Poster
import app.movies.TitleListItem
import app.itemdetails.ItemDetailsFragment
import app.image.DataToViewsLoader
import app.details.RowItem
import app.details.RowViewType
import settings.AppSettings
import app.database.DataFolders
import app.database.ItemDatabase
import app.util.LocalizedStrings
import java.lang.ref.WeakReference

/**
 * Row view holder showing the child items of a collection
 */
class ItemCollectionViewRowItemViewHolder(view: View) :
    RecyclerView.ViewHolder(view),
        RowItem {

    /**
     * Root of the row layout; bind uses its context to build the layout manager for the nested
     * list.
     */
    private val rootView: View
    /**
     * The expand button and the fade over the last covers are both nullable lookups, and every use
     * goes through ?., so a layout without them simply has no expand control.
     */
    private val button: TextView?
    private val moreItemsFade: View?
    private val itemsRecyclerView: RecyclerView?
    private var key:String = ""

    init {
        rootView = view
        button = view.findViewById<TextView>(com.facebook.R.id.button)
        moreItemsFade = view.findViewById<View>(R.id.more_items_fade)
        // The nested list whose adapter is replaced on every bind; when the lookup is null, bind
        // still runs but no adapter is installed.
        itemsRecyclerView = view.findViewById<RecyclerView>(R.id.items_recycler_view)
    }

    /**
     * Per-child state kept for the adapter's lifetime: once loaded is true, onBindViewHolder
     * paints from bitmap and inCollection directly instead of queuing another load, so rows
     * scrolled back into view are not reloaded.
     */
    class ItemData(val item: MediaItem) {
        /**
         * Set only by renderView's main-thread runnable; null together with loaded=true means no
         * cover could be decoded for this child.
         */
        var bitmap: Bitmap? = null
        var inCollection:Boolean = false
        var loaded:Boolean = false

        /**
         * Skips a null or already recycled bitmap; the field still points at the recycled bitmap
         * afterwards, which is why both bind paths test isRecycled before showing it.
         */
        fun recycleBitmap() {
            if (bitmap!=null && !bitmap!!.isRecycled) {
                bitmap?.recycle()
            }
        }
    }

    /**
     * view holder to be used for each displayed items, keeping references to the subviews.
     * Can be concrete at this point because only used for known layout special for this
     * screen
     */
    class ItemViewHolder(view: View, private val listenerRef:WeakReference<ItemClickListener>):
        RecyclerView.ViewHolder(view) {
        val rootView: View
        var thumb: ImageView
        var noCoverPlaceholder:LinearLayout
        var rankedNumber:TextView
        var noCoverTitle:TextView
        var loadingCover:ProgressBar
        var titleView:TextView?
        var glowView:View

        init {
            this.rootView = view
            // A click reports the MediaItem that onBindViewHolder stored in the row's tag; if the
            // listener has been garbage collected, the click is dropped.
            view.setOnClickListener { listenerRef.get()?.onItemClicked(it.tag as MediaItem) }
            this.thumb = view.findViewById<ImageView>(R.id.thumb)
            this.noCoverPlaceholder = view.findViewById<LinearLayout>(R.id.no_cover_placeholder)
            this.rankedNumber = view.findViewById<TextView>(R.id.ranked_number)
            this.noCoverTitle = view.findViewById<TextView>(R.id.no_cover_placeholder_title)
            loadingCover = view.findViewById<ProgressBar>(R.id.loading_cover_placeholder)
            glowView = view.findViewById<View>(R.id.in_collection_glow)
            // Nullable, and onBindViewHolder touches it only through ?., so a layout without a
            // title view still binds.
            titleView = view.findViewById<TextView>(
                    com.facebook.R.id.title
            )
        }
    }

    /**
     * Carries one load request through the loader: formatData fills bitmap and inCollection, and
     * renderView copies them into itemData and then clears bitmap.
     */
    class CoverData : DataToViewsLoader.DataHolder.LoadCallback {
        var itemData: ItemData? = null
        var bitmap: Bitmap? = null
        var inCollection:Boolean = false

        /**
         * Recycles only a bitmap still held here; once renderView's runnable has nulled the field
         * there is nothing to recycle, so the bitmap handed over to ItemData stays usable.
         */
        override fun onLoaded() {
            if (bitmap!=null && !bitmap!!.isRecycled) {
                bitmap?.recycle()
            }
        }
    }

    /**
     * Receives clicks on the collection's items
     */
    interface ItemClickListener {
        fun onItemClicked(item: MediaItem)
    }

    /**
     * Selects the item layout in onCreateViewHolder and the layout manager in bind (a grid with
     * columnCount columns, or a vertical list). It also decides whether a coverless item shows the
     * title placeholder.
     */
    enum class CoverStyle {
        WALL,
        LIST;
    }

    /**
     * Grid layout manager used in wall mode
     */
    class ItemCollectionWallLayoutManager(context: Context, spanCount:Int) : GridLayoutManager(context, spanCount) {
    }

    /**
     * Recyclerview adapter used for item collections
     */
    class ItemsAdapter(items: List<MediaItem>,
                       private val listenerRef:WeakReference<ItemClickListener>,
                       private val activityRef:WeakReference<Activity?>,
                       private val ranked:Boolean,
                       var visibleCount:Int,
                       private val displayStyle:CoverStyle
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataToViewsLoader.ViewBinder {

        /**
         * One ItemData per child, in input order; adapter positions index this list directly.
         */
        private val itemsData = ArrayList<ItemData>()
        private val loader:DataToViewsLoader
        var key:String = ""

        init {
            itemsData.clear()
            for (item in items) {
                itemsData.add(ItemData(item))
            }
            // The adapter is its own ViewBinder, so the loader calls back into formatData and
            // renderView for each queued CoverData.
            loader = DataToViewsLoader(this)
            loader.pauseController()
        }
        
        /**
         * Both styles follow the same pattern: when ranked, the number shown is position+1 (the
         * third row shows "3"); then the row either paints cached state or shows the spinner and
         * queues a load.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemData:ItemData = itemsData[position]
            val vh = holder as ItemViewHolder
            vh.rootView.tag = itemData.item
            when (displayStyle) {
                CoverStyle.LIST -> {
                    vh.titleView?.visibility = View.VISIBLE
                    vh.titleView?.text = itemData.item.sortTitle
                    if (ranked) {
                        vh.rankedNumber.visibility = View.VISIBLE
                        vh.rankedNumber.text = (position + 1).toString()
                    } else {
                        vh.rankedNumber.visibility = View.GONE
                    }
                    // Loaded: the spinner is hidden and a live bitmap is shown; otherwise in list
                    // mode both the thumb and the placeholder are hidden, leaving only the title
                    // text.
                    if (itemData.loaded) {
                        vh.loadingCover.visibility = View.GONE
                        if ((itemData.bitmap != null) && !itemData.bitmap!!.isRecycled) {
                            vh.thumb.visibility = View.VISIBLE
                            vh.thumb.setImageBitmap(itemData.bitmap)
                            vh.noCoverPlaceholder.visibility = View.GONE
                        } else {
                            vh.thumb.visibility = View.GONE
                            vh.thumb.setImageBitmap(null)
                            vh.noCoverPlaceholder.visibility = View.GONE
                        }
                        vh.glowView.visibility = if (itemData.inCollection)
                            View.VISIBLE
                        else
                            View.GONE
                    } else {
                        // Not loaded yet: all five views are handed to the loader together so that
                        // renderView can find them by id later; until then the row shows only the
                        // spinner.
                        val viewsContainer = DataToViewsLoader.ViewsContainer()
                        viewsContainer.addView(vh.thumb)
                        viewsContainer.addView(vh.glowView)
                        viewsContainer.addView(vh.noCoverPlaceholder)
                        viewsContainer.addView(vh.noCoverTitle)
                        viewsContainer.addView(vh.loadingCover)

                        // A fresh CoverData is created on every bind, so rebinding an item that is
                        // still unloaded queues another request.
                        val coverData = CoverData()
                        coverData.itemData = itemData
                        loader.enqueueData(coverData, viewsContainer)
                        vh.thumb.visibility = View.GONE
                        vh.noCoverPlaceholder.visibility = View.GONE
                        vh.loadingCover.visibility = View.VISIBLE
                        vh.glowView.visibility = View.GONE
                    }
                }
                CoverStyle.WALL -> {
                    vh.titleView?.visibility = View.GONE
                    if (ranked) {
                        vh.rankedNumber.visibility = View.VISIBLE
                        vh.rankedNumber.text = (position+1).toString()
                    } else {
                        vh.rankedNumber.visibility = View.GONE
                    }
                    // Same as list mode, except that a coverless item shows the placeholder with
                    // its sortTitle. An empty title falls back to the unknown_title resource, or
                    // to LocalizedStrings.unknownTitle when the activity is gone.
                    if (itemData.loaded) {
                        vh.loadingCover.visibility = View.GONE
                        if ((itemData.bitmap!=null) && !itemData.bitmap!!.isRecycled) {
                            vh.thumb.visibility = View.VISIBLE
                            vh.thumb.setImageBitmap(itemData.bitmap)
                            vh.noCoverPlaceholder.visibility = View.GONE
                        } else {
                            vh.thumb.visibility = View.GONE
                            vh.thumb.setImageBitmap(null)
                            vh.noCoverPlaceholder.visibility = View.VISIBLE
                            vh.noCoverTitle.text = if (TextUtils.isEmpty(itemData.item.sortTitle))
                                activityRef.get()?.getString(R.string.unknown_title) ?: LocalizedStrings.unknownTitle
                            else
                                itemData.item.sortTitle
                        }
                        vh.glowView.visibility = if (itemData.inCollection)
                            View.VISIBLE
                        else
                            View.GONE
                    } else {
                        val viewsContainer = DataToViewsLoader.ViewsContainer()
                        viewsContainer.addView(vh.thumb)
                        viewsContainer.addView(vh.glowView)
                        viewsContainer.addView(vh.noCoverPlaceholder)
                        viewsContainer.addView(vh.noCoverTitle)
                        viewsContainer.addView(vh.loadingCover)

                        val coverData = CoverData()
                        coverData.itemData = itemData
                        loader.enqueueData(coverData, viewsContainer)
                        vh.thumb.visibility = View.GONE
                        vh.noCoverPlaceholder.visibility = View.GONE
                        vh.loadingCover.visibility = View.VISIBLE
                        vh.glowView.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * We create the view holder that will remain for all other data binding it we need to
         * create a new view.
         * Layout will depend on the [displayStyle]
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // viewType is not consulted; every row uses the layout for displayStyle.
            val view = when(displayStyle) {
                CoverStyle.LIST ->
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_details_item_collection_list_mode_item,
                                    parent,
                                    false)
                CoverStyle.WALL ->
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_details_item_collection_wall_mode_item,
                                    parent,
                                    false)
            }
            // Each holder shares the adapter's weak listener reference, so clicks go to the same
            // listener.
            return ItemViewHolder(view, listenerRef)
        }

        /**
         * Recycles the loaded bitmaps and stops the loader
         */
        fun release() {
            // recycleBitmap skips null or already recycled bitmaps, so releasing twice does no
            // harm to the bitmaps.
            for (itemData in itemsData) {
                itemData.recycleBitmap()
            }
            loader.stopLoading()
        }

        /**
         * Returns the smaller of visibleCount and the number of children: with 12 children and
         * visibleCount 8 the list has 8 rows, and with 5 children it has 5. bind's button raises
         * visibleCount to reveal more rows.
         */
        override fun getItemCount(): Int {
            return if (visibleCount > itemsData.size)
                itemsData.size
            else
                visibleCount
        }

        /**
         * Fills the CoverData with a decoded front cover and a membership flag. It returns null
         * for movies and a message string for any other type, including UNDEFINED when itemData is
         * missing. The file lookups, download, API call and decoding are all made inline in this
         * method.
         */
        override fun formatData(cd: DataToViewsLoader.DataHolder, key: String?): String? {
            val itemData = (cd.value as CoverData).itemData
            val itemType = itemData?.item?.itemType ?: ItemType.UNDEFINED

            when (itemType) {
                ItemType.MOVIE -> {
                    val movie = itemData!!.item as Movie

                    // With poster images, the first one is used, and a download happens only when
                    // no local front cover file is found for the server id.
                    if (movie.images2.isNotEmpty()) {
                        val poster = movie.images2[0]
                        val itemId = movie.idOnServer
                        var destPath = DataFolders.findCoverPath(itemId, CoverImage.CoverSide.FRONT)
                        if (destPath == null) {
                            var serverPath: String?
                            var coverSize: CoverImage.CoverSize
                            // Screens at hdpi density or above take the big thumbnail; all others
                            // take the plain thumbnail.
                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                serverPath = poster.bigThumbFile
                                coverSize = CoverImage.CoverSize.BIG_THUMB
                            } else {
                                serverPath = poster.thumbFile
                                coverSize = CoverImage.CoverSize.THUMB
                            }
                            // If that size has no server path, the size from AppSettings is tried;
                            // a size outside the four listed gives "".
                            if (TextUtils.isEmpty(serverPath)) {
                                coverSize = AppSettings.preferredCoverSize()
                                serverPath = when (coverSize) {
                                    CoverImage.CoverSize.THUMB -> poster.thumbFile
                                    CoverImage.CoverSize.BIG_THUMB -> poster.bigThumbFile
                                    CoverImage.CoverSize.MEDIUM -> poster.mediumFile
                                    CoverImage.CoverSize.FULL_SIZE -> poster.file
                                    else -> ""
                                }
                            }
                            // The last resort walks from the largest file down; for example, with
                            // only mediumFile set, MEDIUM is chosen. If every path is empty,
                            // serverPath stays empty and coverSize keeps the previous choice.
                            if (TextUtils.isEmpty(serverPath)) {
                                if (!TextUtils.isEmpty(poster.file)) {
                                    serverPath = poster.file
                                    coverSize = CoverImage.CoverSize.FULL_SIZE
                                } else if (!TextUtils.isEmpty(poster.mediumFile)) {
                                    serverPath = poster.mediumFile
                                    coverSize = CoverImage.CoverSize.MEDIUM
                                } else if (!TextUtils.isEmpty(poster.bigThumbFile)) {
                                    serverPath = poster.bigThumbFile
                                    coverSize = CoverImage.CoverSize.BIG_THUMB
                                } else if (!TextUtils.isEmpty(poster.thumbFile)) {
                                    serverPath = poster.thumbFile
                                    coverSize = CoverImage.CoverSize.THUMB
                                }
                            }
                            // The destination file is derived from the server id and the chosen
                            // size, so the findCoverPath lookup below can locate the downloaded
                            // file.
                            destPath = DataFolders.getCoverPath(itemId, coverSize, CoverImage.CoverSide.FRONT)
                            CoverDownloader.downloadToFile(serverPath, destPath)
                        }
                    } else {
                        // Without poster images, the server is asked for an inherited cover for
                        // this movie id and language code. The result is read right after execute,
                        // and when the call does not succeed no cover is fetched.
                        val findCoverApi = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                        findCoverApi.addParam("movieid", movie.idOnServer)
                        val languageCode = movie.language.mCode
                        findCoverApi.addParam("languagecode", languageCode)
                        findCoverApi.execute()
                        if (findCoverApi.isSuccessful()) {
                            @Suppress("UNCHECKED_CAST")
                            val result = (findCoverApi.parser as GenericApiResponseParser<Poster>).result
                            CoverDownloader.downloadCover(movie.idOnServer, result)
                        }
                    }
                    // The local folder is checked again after any download; a missing or empty
                    // path leaves bitmap null, which renderView shows as no cover.
                    val coverPath = DataFolders.findCoverPath(movie.idOnServer, CoverImage.CoverSide.FRONT)
                    if (!TextUtils.isEmpty(coverPath)) {
                        (cd.value as CoverData).bitmap = BitmapFactory.decodeFile(coverPath)
                    }
                    (cd.value as CoverData).inCollection =
                            ItemDatabase.checkMovieExists(movie.idOnServer).first == true

                    // The null return marks success for the loader, unlike the message string
                    // returned for other item types.
                    return null
                }
                else -> return "List details item collection: load cover for child failed because not implemented for " + itemType
            }
        }

        /**
         * Only schedules the UI update and returns null at once; all view changes happen in the
         * runnable posted to the main looper.
         */
        override fun renderView(container: DataToViewsLoader.ViewsContainer, cd: DataToViewsLoader.DataHolder): String? {
            val mainHandler = Handler(Looper.getMainLooper())

            // the loaded data is applied to the views on the main thread
            val myRunnable = Runnable {
                (cd.value as CoverData).itemData?.bitmap = (cd.value as CoverData).bitmap
                (cd.value as CoverData).itemData?.inCollection = (cd.value as CoverData).inCollection
                (cd.value as CoverData).itemData?.loaded = true
                (cd.value as CoverData).bitmap = null
                // By this point the result lives in ItemData with loaded set, so later binds of
                // this row use the cached branch. Nulling CoverData.bitmap keeps onLoaded from
                // recycling the bitmap that ItemData now owns.
                val itemData = (cd.value as CoverData).itemData
                run {
                    var view = container.findView(R.id.thumb)
                    // No bitmap: the thumb is hidden and cleared. In WALL mode the placeholder is
                    // shown with sortTitle or the unknown-title text; in LIST mode it stays hidden
                    // and its title is blanked.
                    if (itemData?.bitmap == null) {
                        if (view is ImageView) {
                            val iv: ImageView = view
                            iv.visibility = View.GONE
                            iv.setImageBitmap(null)
                        }
                        view = container.findView(R.id.no_cover_placeholder)
                        if (view is LinearLayout) {
                            val iv: LinearLayout = view
                            iv.visibility = if (displayStyle == CoverStyle.WALL) View.VISIBLE else View.GONE
                        }

                        if (displayStyle == CoverStyle.WALL) {
                            view = container.findView(R.id.no_cover_placeholder_title)
                            if (view is TextView) {
                                val tv: TextView = view
                                tv.text = if (TextUtils.isEmpty(itemData?.item?.sortTitle ?: ""))
                                    activityRef.get()?.getString(R.string.unknown_title) ?: LocalizedStrings.unknownTitle
                                else
                                    itemData?.item?.sortTitle
                            }
                        } else {
                            view = container.findView(R.id.no_cover_placeholder_title)
                            if (view is TextView) {
                                val tv: TextView = view
                                tv.text = ""
                            }
                        }
                    } else {
                        // itemData is non-null here because its bitmap is.
                        if (view is ImageView) {
                            val iv: ImageView = view
                            iv.visibility = View.VISIBLE
                            iv.setImageBitmap(itemData.bitmap)
                        }
                        view = container.findView(R.id.no_cover_placeholder)
                        if (view is LinearLayout) {
                            val iv: LinearLayout = view
                            iv.visibility = View.GONE
                        }
                    }
                }

                // The spinner is hidden in both outcomes, with or without a cover.
                var view = container.findView(R.id.loading_cover_placeholder)
                if (view is ProgressBar) {
                    val iv: ProgressBar = view
                    iv.visibility = View.GONE
                }

                // The glow marks a child that ItemDatabase reports as existing; a null or false
                // flag hides it.
                view = container.findView(R.id.in_collection_glow)
                view?.visibility = if(itemData?.inCollection == true)
                    View.VISIBLE
                else
                    View.GONE
            }
            mainHandler.post(myRunnable)
            return null
        }
    }

    //--------------------------------------------------
    // Member functions called from other classes
    //--------------------------------------------------

    /**
     * Releases the bitmaps and the loader of the current adapter
     */
    fun releaseAdapter() {
        (itemsRecyclerView?.adapter as? ItemsAdapter)?.release()
    }

    /**
     * Rebuilds the nested list for a TitleListItem. Any other item type returns before touching
     * the views, and nothing changes if the fragment or pager view reference has been cleared.
     */
    fun bind(item: MediaItem, fragmentWeakRef: WeakReference<Fragment?>,
             itemDetailsPagerItemViewRef: WeakReference<ItemDetailsPagerItemView?>) {

        if (item !is TitleListItem) {
            return
        }
        // For example, a sortTitle of "Title" with server id 42 gives "Title.42"; the same key is
        // stored on the new adapter.
        key = item.sortTitle + "." + item.idOnServer
        val movieList: MutableList<MediaItem> = ArrayList()
        for (movie in item.childMovies) movieList.add(movie as MediaItem)
        val mainDetailsFragment = fragmentWeakRef.get() as ItemDetailsFragment?
        if (mainDetailsFragment != null) {
            val itemDetailsPagerItemView = itemDetailsPagerItemViewRef.get()
            if (itemDetailsPagerItemView != null) {
                // The expand control appears only when there are more children than itemWidth,
                // which here acts as the number of covers shown.
                if (item.childMovies.size > itemDetailsPagerItemView.itemWidth) {
                    button?.visibility = View.VISIBLE
                    moreItemsFade?.visibility = View.VISIBLE
                    // Each click raises itemWidth by defaultCoverWidth and inserts the rows that
                    // become visible. With 25 children, itemWidth 10 and a defaultCoverWidth of
                    // 10, the first click inserts 10 rows at index 10 and keeps the button. The
                    // second click inserts the 5 remaining rows at index 20 and hides the button.
                    button?.setOnClickListener {
                        val addedCount = movieList.size - itemDetailsPagerItemView.itemWidth
                        val currentIndex = itemDetailsPagerItemView.itemWidth
                        val nextItemWidth =
                                itemDetailsPagerItemView.itemWidth + ItemDetailsPagerItemView.defaultCoverWidth
                        // The new count is written back to the pager view, so an adapter created
                        // by a later bind starts from it.
                        itemDetailsPagerItemView.itemWidth = nextItemWidth

                        if (movieList.size > itemDetailsPagerItemView.itemWidth) {
                            button?.visibility = View.VISIBLE
                            moreItemsFade?.visibility = View.VISIBLE
                        } else {
                            button?.visibility = View.GONE
                            moreItemsFade?.visibility = View.GONE
                        }
                        // visibleCount is raised before notifyItemRangeInserted, so getItemCount
                        // already reports the new rows when the RecyclerView handles the
                        // insertion.
                        if (itemsRecyclerView?.adapter is ItemsAdapter) {
                            (itemsRecyclerView?.adapter as ItemsAdapter).visibleCount = if (movieList.size > itemDetailsPagerItemView.itemWidth)
                                itemDetailsPagerItemView.itemWidth
                            else
                                movieList.size
                        }
                        val itemNumber = if (movieList.size > itemDetailsPagerItemView.itemWidth)
                            ItemDetailsPagerItemView.defaultCoverWidth
                        else
                            addedCount
                        itemsRecyclerView?.adapter?.notifyItemRangeInserted(currentIndex, itemNumber)
                    }
                } else {
                    button?.visibility = View.GONE
                    moreItemsFade?.visibility = View.GONE
                }
                // The grid uses the pager view's columnCount; the list mode is a non-reversed
                // vertical LinearLayoutManager.
                val layoutManager = when(itemDetailsPagerItemView.displayStyle) {
                    CoverStyle.WALL ->
                        ItemCollectionWallLayoutManager(rootView.context, ItemDetailsPagerItemView.columnCount)
                    CoverStyle.LIST ->
                        LinearLayoutManager(rootView.context, RecyclerView.VERTICAL, false)
                }
                itemsRecyclerView?.layoutManager = layoutManager
                // The old adapter's bitmaps are recycled and its loader stopped before the adapter
                // is replaced.
                releaseAdapter()
                // The fragment serves as the click listener and its activity as the source for
                // strings; visibleCount starts at the current itemWidth. requireActivity needs the
                // fragment to be attached.
                itemsRecyclerView?.adapter = ItemsAdapter(movieList,
                        WeakReference(mainDetailsFragment),
                        WeakReference(mainDetailsFragment.requireActivity()),
                        item.isRanked,
                        itemDetailsPagerItemView.itemWidth ,
                        itemDetailsPagerItemView.displayStyle)
                (itemsRecyclerView?.adapter as? ItemsAdapter)?.key = key
            }
        }
    }

    /**
     * Identifies this row to RowItem users as ITEM_COLLECTION.
     */
    override val viewType: RowViewType get() {
        return RowViewType.ITEM_COLLECTION
    }

}
