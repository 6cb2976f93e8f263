package app.fab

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

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.flow.CollectionFlowView

import app.database.ItemDatabase
import app.database.ListState
import app.database.ListState.CollectionKind
import app.image.BitmapLoader
import app.image.DataToViewsLoader
import app.image.DataToViewsLoader.DataHolder
import app.image.DataToViewsLoader.DataHolder.LoadCallback
import app.image.DataToViewsLoader.LoadControl
import app.image.DataToViewsLoader.ViewBinder
import app.image.DataToViewsLoader.ViewsContainer
import app.movies.MediaItem
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import settings.AppSettings
import app.ui.Transitions

import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Serves as its own ViewBinder and LoadControl: formatData and renderView are the binder
 * overrides, while pause and resume are overrides that drive the loader created in init.
 */
class CollectionWallAdapter(
    private val context: Context, private val collectionKind: CollectionKind,
    private var collectionData: ListState, private val onItemClickListener: CollectionFlowView.TagClickListener
) : RecyclerView.Adapter<CollectionWallAdapter.CollectionViewHolder>(), ViewBinder,
    LoadControl {
    /**
     * Read only inside updateMetrics, where they yield the shared tile sizes.
     */
    private var screenHeight = 0
    private var screenWidth = 0

    /**
     * Weak references to every holder this adapter inflated, so the list keeps no detached tile
     * alive; release empties it.
     */
    private val items =
        ArrayList<WeakReference<CollectionViewHolder>>()
    /**
     * Created once in init and never set back to null, so every loader call goes through this one
     * instance.
     */
    private var presenter: DataToViewsLoader? = null

    init {
        presenter = DataToViewsLoader(this)
        // This is the same presenter call that resume() makes, so a new adapter starts in the
        // state resume() leaves it in.
        presenter!!.pauseController()
    }

    /**
     * Puts a tile, freshly inflated or recycled from another item, back into its unloaded look
     * before the new item's render arrives. Sizes come from the shared companion values, the
     * placeholder icon shows, the markers are hidden and both images are cleared, so the previous
     * item's cover does not linger.
     */
    private fun applyLayoutSizes(holder: CollectionViewHolder) {
        holder.thumbPlaceholderIcon.visibility = View.VISIBLE

        // item
        val layoutParamsItem = holder.view.layoutParams
        layoutParamsItem.height = itemHeight
        layoutParamsItem.width = itemWidth
        holder.view.layoutParams = layoutParamsItem

        // thumb container
        val layoutParamsContainer = holder.thumbContainer.layoutParams
        layoutParamsContainer.height = itemHeight
        layoutParamsContainer.width = itemWidth
        holder.thumbContainer.layoutParams = layoutParamsContainer

        // thumb placeholder
        val layoutParamsPlaceholder = holder.thumbPlaceholder.layoutParams
        layoutParamsPlaceholder.height = boxHeight
        layoutParamsPlaceholder.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.thumbPlaceholder.layoutParams = layoutParamsPlaceholder

        // background
        val layoutParamsBackground = holder.thumbBackground.layoutParams
        layoutParamsBackground.height = boxHeight
        layoutParamsBackground.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.thumbBackground.layoutParams = layoutParamsBackground

        // poster
        val layoutParamsPoster =
            holder.thumb.layoutParams as RelativeLayout.LayoutParams
        // The poster fills the lower part of the box, below a top margin: with boxHeight 280 its
        // height is (280 * 0.8643).toInt() = 242 and the margin is (280 * 0.1214).toInt() = 33,
        // toInt truncating both.
        layoutParamsPoster.height = (boxHeight * 0.8643).toInt()
        layoutParamsPoster.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParamsPoster.setMargins(0, (boxHeight * 0.1214).toInt(), 0, 0)
        holder.thumb.layoutParams = layoutParamsPoster

        // title and title container
        val layoutParamsTitle = holder.titleView.layoutParams
        // The wall shows no titles: the title view collapses to zero height and goes GONE,
        // although onBindViewHolder still writes its text.
        layoutParamsTitle.height = 0
        holder.titleView.layoutParams = layoutParamsTitle
        holder.titleView.visibility = View.GONE
        val layoutParamsTitleContainer =
            holder.titleContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParamsTitleContainer.setMargins(0, 0, 0, 0)
        holder.titleContainer.layoutParams = layoutParamsTitleContainer
        holder.boxSetShadow.visibility = View.GONE
        holder.lentLabel.visibility = View.GONE
        holder.prereleaseLabel.visibility = View.GONE
        holder.thumbBackground.setImageBitmap(null)
        holder.thumb.setImageBitmap(null)
    }

    /**
     * Forwards to the loader's suspendLoading; unlike release, it keeps the recorded holders.
     */
    fun stopLoading() {
        presenter?.suspendLoading()
    }

    /**
     * Returns the position unchanged for the two supported kinds; any other kind throws
     * NotImplementedError.
     */
    fun mapPosition(position: Int): Int {
        when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> {
                return position
            }

            CollectionKind.MOVIE_COLLECTIONS -> {
                return position
            }

            else -> TODO("Flow View is not implemented for $collectionKind")
        }
    }

    /**
     * The title comes from collectionData, but the item comes from
     * ItemDatabase.collectionSettings, so both must hold the same rows at position; a null list on
     * either side throws NullPointerException through !!.
     */
    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        applyLayoutSizes(holder)

        // fill title
        holder.titleView.text = when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> collectionData.regularCollection!!.getIdAt(position)
            CollectionKind.MOVIE_COLLECTIONS -> collectionData.movieCollections!!.getIdAt(position)
            else -> TODO("Flow View is not implemented for $collectionKind")
        }

        // load item
        val collectionItem = when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> ItemDatabase.collectionSettings?.regularCollection!!.getItem(
                position
            )

            CollectionKind.MOVIE_COLLECTIONS -> ItemDatabase.collectionSettings?.movieCollections!!.getItem(
                position
            )

            else -> TODO("Flow View is not implemented for $collectionKind")
        }
        // sortIndex is overwritten with the adapter position on every bind of the item.
        collectionItem!!.sortIndex = position
        // A tile, new or rebound from another item, hands taps to this item until applyItemViews
        // tags it; a render posted for an earlier item then leaves it alone.
        val shownItem = holder.view.tag as? MediaItem
        if (shownItem?.idOnServer != collectionItem.idOnServer) holder.view.tag = collectionItem

        // load the item
        val container = ViewsContainer()
        // applyItemViews later looks these views up with findView by their ids, so each view it
        // changes must be added here.
        container.addView(holder.view)
        container.addView(holder.boxSetShadow)
        container.addView(holder.titleView)
        container.addView(holder.lentLabel)
        container.addView(holder.prereleaseLabel)
        container.addView(holder.thumb)
        container.addView(holder.thumbPlaceholderIcon)
        container.addView(holder.thumbBackground)
        val wallItem = WallItemData()
        // Only the key goes to the loader; formatData resolves it into the full item and its cover
        // outside this call.
        wallItem.identity = collectionItem.createKey()
        presenter?.enqueueData(wallItem, container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.collection_wall_view_item_view, parent, false)
        val holder = CollectionViewHolder(v, onItemClickListener)
        // Recorded weakly, so the list never decides how long a holder lives.
        items.add(WeakReference(holder))
        return holder
    }

    /** The flow is back at its saved position: the covers of the shown items load again. */
    fun onScrollRestored() {
        resume()
    }

    /**
     * Stops the loader and forgets the recorded holders.
     */
    fun release() {
        presenter?.stopLoading()
        items.clear()
    }

    /**
     * All tile sizes come from the screen height, and because they are companion fields, the last
     * adapter to call this sets them for every adapter. With a height of 2400 and a divisor of 8,
     * boxHeight is 300 and boxWidth is (300 / 1.4f).toInt() = 214; both item sizes equal the box.
     * This is integer division, so a divisor of zero throws ArithmeticException.
     */
    fun updateMetrics(context: Context) {
        screenHeight = context.resources.displayMetrics.heightPixels
        screenWidth = context.resources.displayMetrics.widthPixels
        boxHeight = screenHeight / AppSettings.session.thumbnailDivisor
        boxWidth = (boxHeight / 1.4f).toInt()
        itemWidth = boxWidth
        itemHeight = boxHeight
    }

    /**
     * pause forwards to resumeController, and resume below forwards to pauseController; init and
     * onScrollRestored take the resume path.
     */
    public override fun pause() {
        presenter?.resumeController()
    }

    /**
     * Returns null on success or a message describing the failure. A missing identity or an
     * unsupported item type fails here. A lookup that finds no item still returns null and leaves
     * the bitmap unset; renderView reports that case instead.
     */
    override fun formatData(data: DataHolder, tag: String?): String? {
        val input = data.value2 as WallItemData
        if (input.identity == null) return "Flow View error while loading data for item: itemIdentity is null."
        input.item = when (input.identity!!.itemType) {
            ItemType.MOVIE -> ItemDatabase.loadMovieByRowId(
                (data.value2 as WallItemData).identity!!.itemId
            )

            ItemType.DISC -> ItemDatabase.getDiscItemByRowId((data.value2 as WallItemData).identity!!.itemId)
            ItemType.TV_SERIES -> ItemDatabase.getSerieByRowId((data.value2 as WallItemData).identity!!.itemId)
            ItemType.MOVIE_COLLECTION -> ItemDatabase.findItemByRowId((data.value2 as WallItemData).identity!!.itemId)
            else -> {
                return "Flow View error while loading data for item: collection item type ${input.identity!!.itemType} is not supported."
            }
        }
        // the tapped cover opens the details on its own collection row
        input.item?.localId = input.identity!!.localId

        if (input.item != null) {
            // For a disc with custom posters enabled and a connected movie id, the connected
            // movie's id goes first and the disc's id second. Otherwise the disc's own id goes
            // first and the connected id, which may be null or empty, goes second. Other item
            // types pass only their own id, and every cover is requested at boxWidth by boxHeight.
            input.bitmap = when (input.item) {
                is Disc2 -> if (AppSettings.session.isCustomPosterEnabled && !TextUtils.isEmpty((input.item as Disc2).connectedMovieItemId)) {
                    BitmapLoader.loadCoverBitmap(
                        (input.item as Disc2).connectedMovieItemId!!, (input.item as Disc2)
                            .idOnServer, boxWidth, boxHeight
                    )
                } else {
                    BitmapLoader.loadCoverBitmap(
                        (input.item as Disc2).idOnServer,
                        (input.item as Disc2).connectedMovieItemId,
                        boxWidth,
                        boxHeight
                    )
                }

                else -> BitmapLoader.loadCoverBitmap(
                    input.item!!.idOnServer, null,
                    boxWidth, boxHeight
                )
            }
        }
        return null
    }

    /**
     * Checks the item on the calling thread, then posts applyItemViews to the main looper so the
     * views change on the UI thread; the post runs after this has already returned null.
     */
    override fun renderView(container: ViewsContainer, dataContainer: DataHolder): String? {
        if ((dataContainer.value2 as WallItemData).item == null) return "Flow View error filling views with item data: loadedItem is null."
        Handler(Looper.getMainLooper())
            .post { applyItemViews(dataContainer, container) }
        return null
    }

    /**
     * onScrollRestored reaches the loader through this method.
     */
    public override fun resume() {
        presenter?.pauseController()
    }

    /**
     * Counts the rows of the matching cursor in collectionData; a missing list or cursor counts as
     * zero, so nothing is bound.
     */
    override fun getItemCount(): Int {
        return when (collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> (collectionData.regularCollection?.mainCursor?.count
                ?: 0)

            CollectionKind.MOVIE_COLLECTIONS -> (collectionData.movieCollections?.mainCursor?.count
                ?: 0)

            else -> TODO("Flow View is not implemented for $collectionKind")
        }
    }

    /**
     * Looks each child view up once; the same listener object handles both taps and long presses
     * on the whole tile.
     */
    class CollectionViewHolder(v: View, onClickListener: CollectionFlowView.TagClickListener) : RecyclerView.ViewHolder(v) {
        val view: View = v
        private var boundKey: String = ""
        val thumbPlaceholderIcon: ImageView
        val thumbContainer: RelativeLayout
        val thumbPlaceholder: View
        val thumbBackground: ImageView
        val thumb: ImageView
        val boxSetShadow: ImageView
        private val selectionMark: ImageView
        val lentLabel: TextView
        val prereleaseLabel: TextView
        val titleContainer: RelativeLayout
        val titleView: TextView

        init {
            thumbPlaceholderIcon = v.findViewById(R.id.thumb_placeholder_icon)
            thumbContainer = v.findViewById(R.id.thumb_container)
            thumbPlaceholder = v.findViewById(R.id.thumb_placeholder)
            thumbBackground = v.findViewById(R.id.thumb_background)
            thumb = v.findViewById(R.id.thumb)
            boxSetShadow = v.findViewById(R.id.box_set_shadow)
            selectionMark = v.findViewById(R.id.selection_mark)
            lentLabel = v.findViewById(R.id.is_lent_label)
            prereleaseLabel = v.findViewById(R.id.prerelease_label)
            titleContainer = v.findViewById(R.id.title_container)
            titleView = v.findViewById(R.id.title)


            // bind listeners to the view
            v.setOnClickListener(onClickListener)
            v.setOnLongClickListener(onClickListener)
        }
    }

    /**
     * Carries one tile's load through the loader: identity is set at bind time, item and bitmap
     * are set by formatData, and applyItemViews reads item and bitmap.
     */
    class WallItemData : LoadCallback {
        var identity: MediaItem.ItemKey? = null
        var item: MediaItem? = null
        var bitmap: Bitmap? = null
        override fun onLoaded() {
            // Recycling frees the bitmap's pixel memory, after which Android can no longer draw
            // it; the check skips a bitmap that is already recycled.
            if (bitmap != null && !bitmap!!.isRecycled) bitmap?.recycle()
        }
    }

    companion object {
        /**
         * Shared by every adapter instance and zero until updateMetrics runs.
         */
        private var boxHeight = 0
        var boxWidth: Int = 0
            private set
        private var itemWidth = 0

        /** The width of one cover of the flow, shared by every adapter. */
        fun getItemWidth(): Int = itemWidth
        private var itemHeight = 0

        /**
         * Length passed to each fade-in of the background and the poster.
         */
        private val ANIMATION_DURATION: Long = 300


        /**
         * Runs on the main thread through renderView's post. Because it sits in the companion
         * object, it reads only the shared sizes and AppSettings, never an adapter's own fields.
         */
        private fun applyItemViews(
            dataContainer: DataHolder,
            container: ViewsContainer
        ) {
            val item = (dataContainer.value2 as WallItemData).item!!
            // A tile onBindViewHolder has since handed to another item is left to that item's render.
            if ((container.findView(R.id.item)?.tag as? MediaItem)?.let { it.idOnServer != item.idOnServer } == true) return
            // Replaces the collection item that onBindViewHolder stored with the loaded item,
            // which carries the collection row's localId.
            container.findView(R.id.item)?.tag = item
            // Items that are not discs keep UNDEFINED as the type handed to getDiscBackground.
            var type = DiscType.UNDEFINED
            if (item is Disc2) {
                container.findView(R.id.box_set_shadow)
                    ?.visibility =
                    if (item.boxSetInfo.isBoxSet) View.VISIBLE else View.GONE
                type = item.primaryDiscType
                // A lent disc shows the lent label and never the release countdown; the countdown
                // shows only when lending is enabled.
                if (item.crew.loanInfo.isLent) {
                    container.findView(R.id.is_lent_label)?.visibility =
                        View.VISIBLE
                    container.findView(R.id.prerelease_label)?.visibility =
                        View.GONE
                } else if (AppSettings.session.isLendingEnabled) {
                    container.findView(R.id.is_lent_label)?.visibility = View.GONE
                    val today = Date().time
                    if (item.releaseDate > today) {
                        // The label shows the whole days left plus one, since TimeUnit.convert
                        // truncates: a release 36 hours away converts to 1 day and shows 2, and
                        // one 2 hours away converts to 0 and shows 1.
                        val diff =
                            TimeUnit.DAYS.convert(item.releaseDate - today, TimeUnit.MILLISECONDS)
                        (container.findView(R.id.prerelease_label) as? TextView)
                            ?.text = (diff + 1).toString()
                        container.findView(R.id.prerelease_label)?.visibility =
                            View.VISIBLE
                    } else container.findView(R.id.prerelease_label)?.visibility =
                        View.GONE
                } else {
                    container.findView(R.id.is_lent_label)?.visibility = View.GONE
                    container.findView(R.id.prerelease_label)?.visibility =
                        View.GONE
                }
            } else if (item is Movie) {
                // Movies follow the disc rules without the box-set shadow and count down to
                // countryReleaseDate.
                container.findView(R.id.box_set_shadow)?.visibility = View.GONE
                if (item.crew.loanInfo.isLent) {
                    container.findView(R.id.is_lent_label)?.visibility =
                        View.VISIBLE
                    container.findView(R.id.prerelease_label)?.visibility =
                        View.GONE
                } else if (AppSettings.session.isLendingEnabled) {
                    container.findView(R.id.is_lent_label)?.visibility = View.GONE
                    val today = Date().time
                    if (item.countryReleaseDate > today) {
                        val diff = TimeUnit.DAYS.convert(
                            item.countryReleaseDate - today,
                            TimeUnit.MILLISECONDS
                        )
                        (container.findView(R.id.prerelease_label) as? TextView)
                            ?.text = (diff + 1).toString()
                        container.findView(R.id.prerelease_label)?.visibility =
                            View.VISIBLE
                    } else container.findView(R.id.prerelease_label)?.visibility =
                        View.GONE
                } else {
                    container.findView(R.id.is_lent_label)?.visibility = View.GONE
                    container.findView(R.id.prerelease_label)?.visibility =
                        View.GONE
                }
            } else if (item is TvSeries) {
                // TV series show none of the three markers.
                container.findView(R.id.box_set_shadow)?.visibility = View.GONE
                container.findView(R.id.is_lent_label)?.visibility = View.GONE
                container.findView(R.id.prerelease_label)?.visibility = View.GONE
            } else if (item is MovieCollectionItem) {
            }

            // put bitmap into thumb
            if ((dataContainer.value2 as WallItemData).bitmap != null) {
                // A non-zero resource from getDiscBackground is a frame image for the disc type:
                // it fills the background view, and the cover sits on top in the thumb view,
                // inside the margins applyLayoutSizes set.
                val bg = BitmapLoader.getDiscBackground(
                    (dataContainer.value2 as WallItemData).bitmap!!, type,
                    boxWidth
                )
                if (bg != 0) {
                    val backgroundView =
                        container.findView(R.id.thumb_background) as? ImageView
                    if (backgroundView != null) {
                        backgroundView.scaleType = ImageView.ScaleType.FIT_XY
                        backgroundView.setImageResource(bg)
                        backgroundView.tag = null
                        backgroundView.clipToOutline = true
                        backgroundView.visibility = View.VISIBLE
                        backgroundView
                            .startAnimation(Transitions.fadeIn(backgroundView, ANIMATION_DURATION))
                    }
                    val thumbView = container.findView(R.id.thumb)
                    val thumb: ImageView? = if (thumbView is ImageView) {
                        thumbView
                    } else {
                        null
                    }
                    if (thumb != null) thumb.scaleType = ImageView.ScaleType.FIT_XY
                    thumb?.clipToOutline = false
                    thumb?.setImageBitmap((dataContainer.value2 as WallItemData).bitmap)
                    thumb?.visibility = View.VISIBLE
                    thumb?.startAnimation(Transitions.fadeIn(thumb, ANIMATION_DURATION))
                } else {
                    // With no frame, the cover itself fills the background view, and the thumb is
                    // emptied and made invisible.
                    val backgroundView =
                        container.findView(R.id.thumb_background) as? ImageView
                    if (backgroundView != null) {
                        // Covers whose width-to-height ratio lies between 0.610 and 0.810 are
                        // stretched with FIT_XY, and others keep their shape with FIT_CENTER:
                        // 500x750 gives 0.667 and is stretched, while 1000x1000 gives 1.0 and is
                        // fitted.
                        val ratio =
                            (dataContainer.value2 as WallItemData).bitmap!!
                                .width / (dataContainer.value2 as WallItemData).bitmap!!
                                .height.toDouble()
                        if (ratio < 0.610) {
                            backgroundView.scaleType = ImageView.ScaleType.FIT_CENTER
                        } else if (ratio > 0.810) {
                            backgroundView.scaleType = ImageView.ScaleType.FIT_CENTER
                        } else {
                            backgroundView.scaleType = ImageView.ScaleType.FIT_XY
                        }
                        backgroundView.setImageBitmap((dataContainer.value2 as WallItemData).bitmap)
                        backgroundView.clipToOutline = true
                        backgroundView.visibility = View.VISIBLE
                        backgroundView
                            .startAnimation(Transitions.fadeIn(backgroundView, ANIMATION_DURATION))
                    }
                    val thumbView = container.findView(R.id.thumb) as? ImageView
                    if (thumbView != null) {
                        thumbView.clipToOutline = false
                        thumbView.setImageBitmap(null)
                        thumbView.visibility = View.INVISIBLE
                    }
                }

                // hide placeholder, if bitmap for thumb is filled
                container.findView(R.id.thumb_placeholder_icon)
                    ?.visibility = View.INVISIBLE
            } else
                container.findView(R.id.thumb_placeholder_icon)?.visibility =
                    View.VISIBLE
        }
    }
}
