package app.collection.split

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.database.ListState
import app.image.BitmapLoader
import app.image.DataToViewsLoader
import app.movies.MediaItem
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import app.ui.Transitions
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.split.CollectionSplitView
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit
import settings.AppSettings

/**
 * The adapter is its own ViewBinder and LoadControl, so the loader calls back into formatData,
 * renderView, pause and resume on this instance.
 */
class SplitCollectionAdapter(
    private val context: Context,
    private val collectionKind: ListState.CollectionKind,
    private val collectionData: ListState,
    private val onItemClickListener: CollectionSplitView.ItemClickListener
) : RecyclerView.Adapter<SplitCollectionAdapter.ViewHolder>(), DataToViewsLoader.ViewBinder, DataToViewsLoader.LoadControl {

    /**
     * Created in a paused state by the init block below; releaseResources stops it but keeps the
     * reference.
     */
    private var loader: DataToViewsLoader? = DataToViewsLoader(this)
    /**
     * Weak references let recycled or detached holders be garbage collected while the adapter
     * still lists them; the list is cleared in releaseResources.
     */
    private val holders = ArrayList<WeakReference<ViewHolder>>()
    private val useFullLayout: Boolean = AppSettings.isFullLayoutEnabled
    private var screenWidth = 0
    private var screenHeight = 0
    
    companion object {
        /**
         * Shared by every adapter instance; written only by computeDimensions, so the last call
         * wins for all open grids.
         */
        private var coverHeight = 0
        var coverWidth = 0
            private set
        private val fadeDuration = 300L
        val columnCount = 4
        /**
         * Fraction of coverHeight given to the thumb image; with coverHeight 480 the thumb is (480
         * * 0.8643).toInt() = 414 px tall.
         */
        private val thumbHeightRatio = 0.8643
        /**
         * Fraction of coverHeight used as the thumb's top margin; with coverHeight 480 it is (480
         * * 0.1214).toInt() = 58 px.
         */
        private val thumbTopMarginRatio = 0.1214
    }
    init {
        loader?.pauseController()
    }

    /**
     * Runs on the UI thread during binding and only queues work; the item data and cover are
     * filled in later by the loader callbacks.
     */
    fun bindItem(viewHolder: ViewHolder, index: Int) {
        var itemId: String? = null


        // Resets sizes, labels and images first, so a recycled holder never shows the previous
        // item's cover while the new one loads.
        applyLayoutParams(viewHolder)

        // Item order, used for sorting
        val position = index

        // Gets the item's id string from the ListState the adapter was built with; getIdAt throws
        // through !! if the collection failed to load.
        when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                val collection = collectionData.loadRegularCollection()
                itemId = collection!!.getIdAt(position)
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                val collection1 = collectionData.loadMovieCollections()
                itemId = collection1!!.getIdAt(position)
            }
            else -> TODO("Flow View is not implemented for $collectionKind")
        }

        // The title view is set here but hidden with zero height by applyLayoutParams, so the id
        // is not visible in the tile.
        viewHolder.titleView.text = itemId

        // The item itself comes from ItemDatabase.collectionSettings rather than collectionData;
        // both !! operators throw if that settings object or the item is missing.
        val item = when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                val collection3 = ItemDatabase.collectionSettings
                collection3?.loadRegularCollection()!!.getItem(position)
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                val collection4 = ItemDatabase.collectionSettings
                collection4?.loadMovieCollections()!!.getItem(position)
            }
            else -> TODO("Flow View is not implemented for $collectionKind")
        }
        // Records the adapter position on the item as its sort order.
        item!!.sortIndex = position
        // Collects all tile views so bindItemViews can find them by id later, after the holder may
        // have been reused.
        val views = DataToViewsLoader.ViewsContainer()
        views.addView(viewHolder.view)
        views.addView(viewHolder.boxSetShadow)
        views.addView(viewHolder.titleView)
        views.addView(viewHolder.isLentLabel)
        views.addView(viewHolder.prereleaseLabel)
        views.addView(viewHolder.thumb)
        views.addView(viewHolder.placeholderIcon)
        views.addView(viewHolder.thumbBackground)
        // Only the item key is filled in here; formatData adds loadedItem and bitmap, and
        // bindItemViews reads all three.
        val loadable = ItemData()
        loadable.itemIdentity = item.createKey()
        loader?.enqueueData(loadable, views)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        this.bindItem(holder, position)
    }

    fun pauseLoading() {
        loader?.suspendLoading()
    }

    /**
     * Adapter positions map one to one onto collection positions for both supported kinds.
     */
    fun mapPosition(position: Int): Int {
        when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> return position
            ListState.CollectionKind.MOVIE_COLLECTIONS -> return position
            else -> TODO("Split View is not implemented for $collectionKind")
        }
    }


    /**
     * Counts rows of the collection's main cursor; returns 0 when the collection or its cursor is
     * null, so an unloaded collection shows an empty grid instead of failing.
     */
    override fun getItemCount(): Int {
        var count = 0
        when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                val collection = collectionData.loadRegularCollection()
                if (collection != null) {
                    val cursor = collection.mainCursor
                    if (cursor != null) {
                        count = cursor.count
                    }
                }
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                val collection1 = collectionData.loadMovieCollections()
                if (collection1 != null) {
                    val cursor = collection1.mainCursor
                    if (cursor != null) {
                        count = cursor.count
                    }
                }
            }
            else -> TODO("Split View is not implemented for $collectionKind")
        }
        return count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.collection_wall_view_item_view, parent, false)
        val holder = ViewHolder(view, onItemClickListener)
        // Every created holder is tracked so releaseResources can drop them together.
        holders.add(WeakReference(holder))
        return holder
    }

    /**
     * Cover height comes from the full screen height divided by AppSettings.densityDivisor, and
     * width keeps a 1:1.4 ratio; for a 1920 px tall screen and a divisor of 4, coverHeight is 480
     * and coverWidth is (480 / 1.4f).toInt() = 342.
     */
    fun computeDimensions(context: Context) {
        // Calculate cover sizes
        val width = Math.min(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
        val gridMarginWidth = context.resources.getDimension(R.dimen.full_cover_divider)
        val coverDividerWidth = gridMarginWidth * (columnCount + 1)
        Math.floor(((width - coverDividerWidth) / columnCount).toDouble())
        screenHeight = context.resources.displayMetrics.heightPixels
        screenWidth = context.resources.displayMetrics.widthPixels
        coverHeight = screenHeight / AppSettings.densityDivisor
        coverWidth  = (coverHeight / 1.4f).toInt()
    }

    fun releaseResources() {
        // Stops queued loads before the holder list is cleared.
        loader?.stopLoading()
        holders.clear()
    }

    override fun pause() {
        loader?.resumeController()
    }


    /**
     * Loader callback that fetches the item and its cover; returns an error message string for a
     * missing key or unsupported item type, and null otherwise.
     */
    override fun formatData(data: DataToViewsLoader.DataHolder, errorMessage: String?): String? {
        var item: MediaItem? = null
        val loadable = data.value2 as ItemData
        if (loadable.itemIdentity == null) {
            return "Flow View error while loading data for item: itemIdentity is null."
        }
        val identity = loadable.itemIdentity
        // Each ItemType is read from its own ItemDatabase lookup by row id; the lookup may return
        // null, which leaves loadedItem null and makes renderView report an error.
        item = when (identity!!.itemType) {
            ItemType.DISC -> ItemDatabase.findDiscItemByRowId(identity.itemId)
            ItemType.MOVIE -> ItemDatabase.loadMovieByRowId2(identity.itemId)
            ItemType.TV_SERIES -> ItemDatabase.fetchSerieByRowId(identity.itemId)
            ItemType.MOVIE_COLLECTION -> ItemDatabase.lookupItemByRowId(identity.itemId)
            else -> return "Split View error while loading data for item: collection item type " + identity.itemType + " is not supported."
        }

        loadable.loadedItem = item

        if (item != null) {
            // Load cover image
            loadable.bitmap = if (item is Disc2) {
                // For discs, when disc covers are preferred and a connected movie id exists, the
                // connected id goes first and the disc's own server id second; otherwise the
                // disc's own server id goes first.
                if (AppSettings.isDiscCoverPreferred && !TextUtils.isEmpty(item.connectedMovieItemId)) BitmapLoader.loadCoverBitmap(item.connectedMovieItemId!!, item.idOnServer, coverWidth, coverHeight) else BitmapLoader.loadCoverBitmap(item.idOnServer, item.connectedMovieItemId, coverWidth, coverHeight)

            } else BitmapLoader.loadCoverBitmap(item.idOnServer, null, coverWidth, coverHeight)
        }

        return null
    }

    override fun resume() {
        loader?.pauseController()
    }

    /**
     * Loader callback that checks the loaded item and hands view work to the main looper, since
     * views may only be changed on the main thread.
     */
    override fun renderView(views: DataToViewsLoader.ViewsContainer, data: DataToViewsLoader.DataHolder): String? {
        val loadable = data.value2 as ItemData
        if (loadable.loadedItem == null) {
            return "Split View error filling views with item data: loadedItem is null."
        }
        val handler = Handler(Looper.getMainLooper())
        // Returns before bindItemViews runs; the views are updated whenever the main thread
        // handles the posted task.
        handler.post { bindItemViews(data, views) }
        return null
    }


    /**
     * Puts a tile into its empty state: cover-sized containers, placeholder icon visible, labels
     * and shadow hidden, both images cleared.
     */
    private fun applyLayoutParams(viewHolder: ViewHolder) {

        viewHolder.placeholderIcon.visibility = View.VISIBLE

        var layoutParams = viewHolder.view.layoutParams
        layoutParams.height = coverHeight
        layoutParams.width = coverWidth
        viewHolder.view.layoutParams = layoutParams

        layoutParams = viewHolder.thumbContainer.layoutParams
        layoutParams.height = coverHeight
        layoutParams.width = coverWidth
        viewHolder.thumbContainer.layoutParams = layoutParams

        layoutParams = viewHolder.thumbPlaceholder.layoutParams
        layoutParams.height = coverHeight
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.thumbPlaceholder.layoutParams = layoutParams


        layoutParams = viewHolder.thumbBackground.layoutParams
        layoutParams.height = coverHeight
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.thumbBackground.layoutParams = layoutParams

        // The cast to RelativeLayout.LayoutParams assumes the thumb sits directly in a
        // RelativeLayout in the inflated layout; setMargins needs that type.
        layoutParams = viewHolder.thumb.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = (coverHeight * thumbHeightRatio).toInt()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.setMargins(0, (coverHeight * thumbTopMarginRatio).toInt(), 0, 0)
        viewHolder.thumb.layoutParams = layoutParams

        layoutParams = viewHolder.titleView.layoutParams
        layoutParams.height = 0
        viewHolder.titleView.layoutParams = layoutParams
        viewHolder.titleView.visibility = View.GONE

        layoutParams = viewHolder.titleContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(0, 0, 0, 0)
        viewHolder.titleContainer.layoutParams = layoutParams

        viewHolder.boxSetShadow.visibility = View.GONE
        viewHolder.isLentLabel.visibility = View.GONE
        viewHolder.prereleaseLabel.visibility = View.GONE

        viewHolder.thumbBackground.setImageBitmap(null)
        viewHolder.thumb.setImageBitmap(null)
    }

    /**
     * Runs on the main thread from renderView and sets the tag, labels and cover layers from the
     * loaded ItemData.
     */
    private fun bindItemViews(data: DataToViewsLoader.DataHolder, views: DataToViewsLoader.ViewsContainer) {
        val loadable = data.value2 as ItemData
        // Stays UNDEFINED unless the item is a Disc2, and is passed to getDiscBackground to choose
        // a background.
        var type: DiscType? = DiscType.UNDEFINED
        val item = loadable.loadedItem!!

        // Item view tag
        var itemView: View? = views.findView(R.id.item)
        // Tags the tile's root view with the item key, so the key travels with the view.
        itemView?.tag = loadable.itemIdentity

        // Title
        val textView = views.findView(R.id.title) as? TextView
        if (textView != null) {
            textView.text = loadable.title
        }

        // Discs and movies share one rule: a lent label takes precedence over the prerelease
        // countdown, and both are hidden when the item is not lent and the countdown is off.
        if (item is Disc2) {
            itemView = views.findView(R.id.box_set_shadow)
            itemView?.visibility = if (item.boxSetInfo.isBoxSet) View.VISIBLE else View.GONE

            type = item.primaryDiscType
            if (item.crew.loanInfo.isLent) {
                var boxSetShadowView = views.findView(R.id.is_lent_label)
                boxSetShadowView?.visibility = View.VISIBLE
                boxSetShadowView = views.findView(R.id.prerelease_label)
                boxSetShadowView?.visibility = View.GONE
            } else {
                if (AppSettings.isPrereleaseCountdownEnabled) {
                    val isLentLabelView = views.findView(R.id.is_lent_label)
                    isLentLabelView?.visibility = View.GONE
                    val currentTime = Date().time
                    // Days are truncated and then increased by one, so a release 36 hours away
                    // shows 2 and one 10 hours away shows 1; past or current dates hide the label.
                    if (item.releaseDate > currentTime) {
                        val duration = TimeUnit.DAYS.convert(item.releaseDate - currentTime, TimeUnit.MILLISECONDS)
                        val prerelaseLabel = views.findView(R.id.prerelease_label) as? TextView
                        prerelaseLabel?.text = (duration + 1).toString()
                        views.findView(R.id.prerelease_label)?.visibility = View.VISIBLE
                    } else {
                        views.findView(R.id.prerelease_label)?.visibility = View.GONE
                    }
                } else {
                    views.findView(R.id.is_lent_label)?.visibility = View.GONE
                    views.findView(R.id.prerelease_label)?.visibility = View.GONE
                }
            }
        } else if (item is Movie) {

            views.findView(R.id.box_set_shadow)?.visibility = View.GONE
            if (item.crew.loanInfo.isLent) {
                views.findView(R.id.is_lent_label)?.visibility = View.VISIBLE
                views.findView(R.id.prerelease_label)?.visibility = View.GONE
            } else {
                if (AppSettings.isPrereleaseCountdownEnabled) {
                    views.findView(R.id.is_lent_label)?.visibility = View.GONE
                    val now = Date().time
                    // Movies count down to countryReleaseDate, while discs use releaseDate.
                    if (item.countryReleaseDate > now) {
                        val diff = item.countryReleaseDate - now
                        val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
                        val prerelaseLabel = views.findView(R.id.prerelease_label) as? TextView
                        prerelaseLabel?.text = (days + 1).toString()
                        views.findView(R.id.prerelease_label)?.visibility = View.VISIBLE
                    } else {
                        views.findView(R.id.prerelease_label)?.visibility = View.GONE
                    }
                } else {
                    views.findView(R.id.is_lent_label)?.visibility = View.GONE
                    views.findView(R.id.prerelease_label)?.visibility = View.GONE
                }
            }
        } else if (item is TvSeries) {
            views.findView(R.id.box_set_shadow)?.visibility = View.GONE
            views.findView(R.id.is_lent_label)?.visibility = View.GONE
            views.findView(R.id.prerelease_label)?.visibility = View.GONE
        } else if (item is MovieCollectionItem) {
        }

        val bitmap = loadable.bitmap
        if (bitmap != null) {
            // A nonzero resource id means a gradient background is drawn behind the cover; 0 means
            // the cover bitmap itself fills the background layer.
            val gradientResourceId = BitmapLoader.getDiscBackground(bitmap, type ?: DiscType.UNDEFINED, coverWidth)
            if (gradientResourceId != 0) {
                // Gradient case: the gradient stretches into thumb_background and the bitmap goes
                // into the smaller thumb, and both fade in.
                val backgroundImageView = views.findView(R.id.thumb_background) as? ImageView
                if (backgroundImageView != null) {
                    backgroundImageView.scaleType = ImageView.ScaleType.FIT_XY
                    backgroundImageView.setImageResource(gradientResourceId)
                    backgroundImageView.tag = null
                    backgroundImageView.clipToOutline = true
                    backgroundImageView.visibility = View.VISIBLE
                    backgroundImageView.startAnimation(Transitions.fadeIn(backgroundImageView, fadeDuration))
                }
                val imageView = views.findView(R.id.thumb) as? ImageView
                if (imageView != null) {
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                    imageView.clipToOutline = false
                    imageView.setImageBitmap(bitmap)
                    imageView.visibility = View.VISIBLE
                    imageView.startAnimation(Transitions.fadeIn(imageView, fadeDuration))
                }
            } else {
                val backgroundImageView = views.findView(R.id.thumb_background) as? ImageView
                if (backgroundImageView != null) {
                    // Without a gradient, covers between ratios 0.61 and 0.81 are stretched to
                    // fill, others keep their shape; a 300x450 cover (0.667) uses FIT_XY, a
                    // 300x300 one (1.0) uses FIT_CENTER.
                    val aspectRatio = bitmap.width.toDouble() / bitmap.height
                    if (aspectRatio < 0.61) {
                        backgroundImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    } else if (aspectRatio > 0.81) {
                        backgroundImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    } else {
                        backgroundImageView.scaleType = ImageView.ScaleType.FIT_XY
                    }

                    backgroundImageView.setImageBitmap(bitmap)
                    backgroundImageView.clipToOutline = true
                    backgroundImageView.visibility = View.VISIBLE
                    backgroundImageView.startAnimation(Transitions.fadeIn(backgroundImageView, fadeDuration))
                }
                // The thumb is emptied and hidden here, since the cover is already drawn by the
                // background layer.
                val imageView = views.findView(R.id.thumb) as? ImageView
                if (imageView != null) {
                    imageView.clipToOutline = false
                    imageView.setImageBitmap(null)
                    imageView.visibility = View.INVISIBLE
                }
            }
            // The placeholder icon stays visible only when no bitmap was loaded.
            views.findView(R.id.thumb_placeholder_icon)?.visibility = View.INVISIBLE
        } else {
            views.findView(R.id.thumb_placeholder_icon)?.visibility = View.VISIBLE
        }
    }

    /**
     * Finds each child view once at creation, so binding does not search the view tree again.
     */
    class ViewHolder(val view: View, onItemClickListener: CollectionSplitView.ItemClickListener) : RecyclerView.ViewHolder(view) {
        private var pendingTitle = ""
        val placeholderIcon: ImageView = view.findViewById(R.id.thumb_placeholder_icon)
        val thumbContainer: RelativeLayout = view.findViewById(R.id.thumb_container)
        val thumbPlaceholder: View = view.findViewById(R.id.thumb_placeholder)
        val thumbBackground: ImageView = view.findViewById(R.id.thumb_background)
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val boxSetShadow: ImageView = view.findViewById(R.id.box_set_shadow)
        private val selectionMark: ImageView = view.findViewById(R.id.selection_mark)
        val isLentLabel: TextView = view.findViewById(R.id.is_lent_label)
        val prereleaseLabel: TextView = view.findViewById(R.id.prerelease_label)
        val titleContainer: RelativeLayout = view.findViewById(R.id.title_container)
        val titleView: TextView = view.findViewById(R.id.title)

        init {
            // The same listener receives both clicks and long clicks on the whole tile.
            view.setOnClickListener(onItemClickListener)
            view.setOnLongClickListener(onItemClickListener)
        }
    }

    /**
     * Carries one item through the loader: the key set in bindItem, the item and bitmap set in
     * formatData, and the fields read in bindItemViews.
     */
    class ItemData : DataToViewsLoader.DataHolder.LoadCallback {
        // Bind
        var itemIdentity: MediaItem.ItemKey? = null
        // Load
        var loadedItem: MediaItem? = null
        var bitmap: Bitmap? = null
        // Render
        val title: String? = null

        /**
         * Recycles the cover bitmap when the loader reports the load done; the isRecycled check
         * keeps a bitmap from being recycled twice.
         */
        override fun onLoaded() {
            if (bitmap != null && !bitmap!!.isRecycled) {
                bitmap?.recycle()
            }
        }

    }
}
