/*
 * Shows a paged list of connected lists taken from collectionData's cache, followed by one
 * load-more row while hasMore is true. loadNextPage starts a LoadListsTask. Its onListsLoaded
 * callback removes the load-more row, appends the new lists to the shared cache and notifies the
 * RecyclerView. onBindViewHolder fills text fields at once and passes each row's views and a fresh
 * ItemData to a DataToViewsLoader. The loader's formatData callback does blocking file, database
 * and network work to fill the ItemData's bitmaps. renderView then posts the binding of those
 * bitmaps to the main thread.
 */
package app.lists2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import dk.alvelor.mymovies4forandroidfree.R

import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListHelper
import app.database.ListState
import app.image.CoverImages
import app.image.DataToViewsLoader
import app.image.DataToViewsLoader.DataHolder
import app.image.DataToViewsLoader.ViewsContainer
import app.lists3.LoadListsTask
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.Language
import app.movies.TitleListItem
import app.ui.ThemeUtils
import app.ui.Transitions
import app.util.LocalizedStrings
import app.util.MediaUtils
import app.crashreport.CrashReportState
import settings.AppSettings
import settings.SettingsDefaults

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference

/**
 * Each LoadListsTask receives mode, collectionId and sortOrder unchanged. collectionData is shared
 * state that this adapter reads and grows: its cache, its index (lists loaded so far), its limit
 * (lists available) and its addedIds. The listener is held weakly, so every callback is skipped
 * once the listener is gone.
 */
class CollectionDetailAdapter(private val context: Context,
                              private val mode: ConnectedListsFragment.ListMode,
                              private val collectionId: String?,
                              private val sortOrder: String?,
                              private val collectionData: ListState,
                              private val listenerWeakRef: WeakReference<ItemListener>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    DataToViewsLoader.LoadControl, DataToViewsLoader.ViewBinder,
    RecyclerViewFastScroller.OnPopupTextUpdate, LoadListsTask.ListsListener {
    /**
     * Callbacks are reached only through a WeakReference, so none of them keeps the listener
     * alive. When the reference is cleared, clicks and data-change notices are dropped silently.
     */
    interface ItemListener {
        fun onItemClicked(item: MediaItem)
        fun onItemLongClicked(item: MediaItem)
        fun onOwnerClicked(username: String?)
        fun onDataChanged()
    }

    /**
     * The names of these constants serve as ViewsContainer keys, and formatData and renderView
     * choose their branch by comparing against them. onBindViewHolder builds only
     * CONNECTED_LIST_DATA containers.
     */
    enum class ContainerKind {
        CONNECTED_LIST_DATA,
        COLLECTION_LIST_ITEM_CHILD_COVER
    }

    /**
     * The ordinals are the view-type ints. getItemViewType returns an ordinal, and
     * onCreateViewHolder and onBindViewHolder index values() with it, so the two sides must keep
     * using the same enum.
     */
    enum class RowType {
        ITEM,
        LOAD_MORE
    }

    /**
     * A new instance is made for each bind. formatData fills its bitmaps, and the bind methods
     * read them on the main thread. Outside this class, coverPath and title can only be read.
     */
    class ItemData : DataHolder.LoadCallback {
        var connectedList: TitleListItem? = null
        var ownerAvatarBitmap: Bitmap? = null
        var childrenSummaryBitmap: Bitmap? = null
        var thumbBitmap: Bitmap? = null
        var coverPath: String? = null
            private set
        var title: String? = null
            private set

        /**
         * Recycles each of the three bitmaps that is non-null and not yet recycled. For a null
         * bitmap, the `isRecycled == false` test is false, so the call is skipped.
         */
        override fun onLoaded() {
            if (ownerAvatarBitmap?.isRecycled == false) {
                ownerAvatarBitmap?.recycle()
            }

            if (thumbBitmap?.isRecycled == false) {
                thumbBitmap?.recycle()
            }

            if (childrenSummaryBitmap?.isRecycled == false) {
                childrenSummaryBitmap?.recycle()
            }
        }
    }

    /**
     * Looks up every child view once and wires the click listeners in init. itemView.tag holds the
     * list bound in onBindViewHolder, and ownerInfoContainer.tag holds its creatorId or null. Each
     * handler acts only when the tag has the expected type.
     */
    class ItemViewHolder internal constructor(val view: View,
                                              val listenerWeakRef: WeakReference<ItemListener>) :
        RecyclerView.ViewHolder(view) {
        private val selectionMark: ImageView = itemView.findViewById(R.id.selection_mark)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val inCollectionMark: TextView = itemView.findViewById(R.id.in_collection_mark)
        val descriptionView: TextView = itemView.findViewById(R.id.description)
        val ownerInfoContainer: LinearLayout = itemView.findViewById(R.id.owner_info_container)
        val ownerUsernameView: TextView = itemView.findViewById(R.id.owner_username)
        val ownerAvatarView: ImageView = itemView.findViewById(
            R.id.owner_avatar)
        val info1View: TextView = itemView.findViewById(R.id.info1)
        val info2View: TextView = itemView.findViewById(R.id.info2)
        val childrenRecycler: RecyclerView = itemView.findViewById(R.id.chidlren_recycler_view)
        val childrenSummaryScroll: HorizontalScrollView = itemView.findViewById(R.id.chidlren_summary)
        val childrenSummaryContainer: ConstraintLayout = itemView.findViewById(R.id.chidlren_summary_container)
        val childrenSummaryImage: ImageView = itemView.findViewById(R.id.chidlren_summary_image)
        val childrenLoadingPlaceholder: RelativeLayout =
            itemView.findViewById(R.id.chidlren_summary_image_loading_placeholder)
        val titleAndUserContainer: ConstraintLayout = itemView.findViewById(
            R.id.title_and_user_container)
        val childrenAndLikesContainer: LinearLayout = itemView.findViewById(
            R.id.children_number_and_likes_container)
        private var placeholderText = ""

        /**
         * This listener is registered on itemView, so the clicked view's tag is the row's bound
         * item.
         */
        private fun handleItemClick(view: View) {
            val tag = view.tag

            if (tag is MediaItem) {
                listenerWeakRef.get()?.onItemClicked(tag)
            }
        }

        private fun handleItemLongClick(view: View): Boolean {
            val tag = view.tag

            if (tag is MediaItem) {
                listenerWeakRef.get()?.onItemLongClicked(tag)
            }

            return true
        }

        /**
         * Reads itemView.tag rather than the container's own tag, so tapping the summary strip
         * opens the row's list.
         */
        private fun handleSummaryClick(view: View) {
            val tag = itemView.tag

            if (tag is MediaItem) {
                listenerWeakRef.get()?.onItemClicked(tag)
            }
        }

        private fun handlePlaceholderClick(view: View) {
            val tag = itemView.tag

            if (tag is MediaItem) {
                listenerWeakRef.get()?.onItemClicked(tag)
            }
        }

        /**
         * The tag is the creatorId set in onBindViewHolder. A null or non-String tag becomes an
         * empty string, which is ignored, so rows without a creator do nothing on tap.
         */
        private fun handleOwnerClick(view: View) {
            val username = (view.tag as? String) ?: ""

            if (!TextUtils.isEmpty(username)) {
                listenerWeakRef.get()?.onOwnerClicked(username)
            }
        }

        /**
         * Passes the event to the detector and returns false, so the scroll view still handles the
         * same event and drags keep scrolling.
         */
        private fun handleTouch(detector: GestureDetector,
                                view: View,
                                event: MotionEvent): Boolean {
            detector.onTouchEvent(event)
            return false
        }

        init {
            itemView.setOnClickListener { view: View -> handleItemClick(view) }
            itemView.setOnLongClickListener { view: View -> handleItemLongClick(view) }
            childrenSummaryContainer.setOnClickListener { view: View -> handleSummaryClick(view) }
            childrenLoadingPlaceholder.setOnClickListener { view: View -> handlePlaceholderClick(view) }
            ownerInfoContainer.setOnClickListener { view: View -> handleOwnerClick(view) }

            // The horizontal scroll view receives touches inside the summary area. A single tap
            // there is reported as an item click, while handleTouch lets scrolling continue.
            val detector = GestureDetector(itemView.context, object: GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    if (itemView.tag is MediaItem) {
                        val l = listenerWeakRef.get()

                        if (l != null) {
                            l.onItemClicked(itemView.tag as MediaItem)
                        }
                    }

                    return false
                }
            })

            childrenSummaryScroll.setOnTouchListener { view, event ->
                handleTouch(detector, view, event)
            }
        }
    }

    /**
     * Needs no binding: onBindViewHolder's non-ITEM branch does nothing.
     */
    class LoadMoreViewHolder internal constructor(private val view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * Non-null while a page request is running; onListsLoaded sets it back to null. loadNextPage
     * uses it to avoid starting a second request.
     */
    private var loadTask: LoadListsTask? = null
    /**
     * Number of lists each LoadListsTask is asked for.
     */
    private val pageSize = 10
    /**
     * Pixel dimensions passed to calculateInSampleSize when decoding the cover thumbnail.
     */
    private val thumbWidth: Float = context.resources.getDimension(R.dimen.list_item_thumb_image_width)
    private val thumbHeight: Float = context.resources.getDimension(R.dimen.list_item_thumb_image_height)
    private val posterHeight: Float = context.resources.getDimension(R.dimen.poster_thumb_image_height)
    /**
     * Pixel dimensions passed to calculateInSampleSize when decoding the owner avatar.
     */
    private val avatarWidth: Float = context.resources.getDimension(R.dimen.small_avatar_width)
    private val avatarHeight: Float = context.resources.getDimension(R.dimen.small_avatar_height)
    /**
     * Sent as the "height" parameter of the list thumbnail request and written to the list meta
     * file. A change in this value invalidates cached covers.
     */
    private val listThumbHeight: Float = context.resources.getDimension(R.dimen.poster_thumb_image_height)
    /**
     * True while a load-more row exists at position cache size. It starts true, so the first
     * getItemCount includes that row and binding it leads toward the first load.
     */
    private var hasMore = true
    /**
     * Weak references, so this list does not keep view holders alive after the RecyclerView drops
     * them.
     */
    private val viewHolders = ArrayList<WeakReference<RecyclerView.ViewHolder>>()
    private var presenter: DataToViewsLoader? = null

    /**
     * Falls back to SettingsDefaults's language when AppSettings has none, logging the source tag and
     * whether preferences were null.
     */
    private fun resolveLanguage(source: String): Language {
        val res: Language

        if (AppSettings.language !== Language.UNDEFINED) {
            res = AppSettings.language
        } else {
            CrashReportState.instance.logAitEvent(
                "${source}: Settings language is UNDEFINED, preferences are null = ${AppSettings.getPreferences() == null}")

            res = SettingsDefaults.instance.language
        }

        return res
    }

    /**
     * Runs on the main thread, posted by renderView. The image and its container are both set to
     * the bitmap's pixel width so the horizontal scroll can span the whole strip. For example, a
     * 900 px wide bitmap makes both widths 900.
     */
    private fun bindChildrenSummary(viewsContainer: ViewsContainer,
                                    dataContainer: DataHolder) {
        val itemData = dataContainer.value2 as ItemData
        val childrenSummary = viewsContainer.findView(R.id.chidlren_summary_image) as? ImageView

        if (childrenSummary != null) {
            if (itemData.childrenSummaryBitmap == null) {
                childrenSummary.setImageDrawable(null)
            } else {
                val imageParams = childrenSummary.layoutParams

                imageParams.width = itemData.childrenSummaryBitmap!!.width
                childrenSummary.layoutParams = imageParams
                childrenSummary.setImageBitmap(itemData.childrenSummaryBitmap)
            }
        }

        val childrenSummaryContainer = viewsContainer.findView(R.id.chidlren_summary_container)
            as? ConstraintLayout

        if (childrenSummaryContainer != null && itemData.childrenSummaryBitmap != null) {
            val layoutParams = childrenSummaryContainer.layoutParams

            layoutParams.width = itemData.childrenSummaryBitmap!!.width
            childrenSummaryContainer.layoutParams = layoutParams
        }

        // The strip is shown and the loading placeholder hidden even when no bitmap was produced,
        // so a failed load leaves an empty strip rather than a permanent placeholder.
        viewsContainer.findView(R.id.chidlren_summary)?.visibility =
            View.VISIBLE
        viewsContainer.findView(R.id.chidlren_summary_image_loading_placeholder)?.visibility =
            View.GONE
        // isHidden was refreshed from the database at the end of formatData, so this can differ
        // from the value shown at bind time.
        viewsContainer.findView(R.id.in_collection_mark)?.visibility =
            if (itemData.connectedList?.isHidden == true) { View.VISIBLE } else { View.GONE }

        val ownerAvatar = viewsContainer.findView(R.id.owner_avatar) as? ImageView

        if (ownerAvatar != null) {
            // Without a decoded avatar, the theme's placeholder drawable is restored, replacing
            // any avatar left from a previous bind.
            if (itemData.ownerAvatarBitmap == null) {
                ownerAvatar.setImageDrawable(ThemeUtils.getThemeDrawable(ownerAvatar.context,
                    R.attr.profile_avatar_placeholder_drawable))
            } else {
                ownerAvatar.setImageBitmap(itemData.ownerAvatarBitmap)
            }
        }

        val ownerUsername = viewsContainer.findView(R.id.owner_username) as? TextView

        if (ownerUsername != null) {
            ownerUsername.text = itemData.connectedList?.owner?.username ?: ""
        }
    }

    /**
     * All views are looked up inside root_container. With a thumbnail, the cover fades in over 300
     * ms. Without one, the no-cover placeholder shows the item's title, or the localized unknown
     * title when the title is null.
     */
    private fun bindCoverPlaceholder(viewsContainer: ViewsContainer,
                                     dataContainer: DataHolder) {
        val itemData = dataContainer.value2 as ItemData
        val rootContainer = viewsContainer.findView(R.id.root_container) as? RelativeLayout

        if (rootContainer != null) {
            val noCover = rootContainer.findViewById<View>(R.id.no_cover_placeholder)
            val title = rootContainer.findViewById<TextView>(R.id.no_cover_placeholder_title)
            val loadingCover = rootContainer.findViewById<View>(R.id.loading_cover_placeholder)
            val cover = rootContainer.findViewById<ImageView>(R.id.thumb)

            if (itemData.thumbBitmap != null) {
                noCover?.visibility = View.GONE
                loadingCover?.visibility = View.GONE
                cover?.visibility = View.VISIBLE
                cover?.scaleType = ImageView.ScaleType.FIT_XY
                cover?.setImageBitmap(itemData.thumbBitmap)
                cover.startAnimation(Transitions.fadeIn(cover, 300))
            } else {
                title?.text = itemData.title ?: LocalizedStrings.instance.unknownTitle
                noCover?.visibility = View.VISIBLE
                loadingCover?.visibility = View.GONE
                cover?.visibility = View.GONE
            }
        }
    }

    /**
     * The ITEM branch sets every text field at once. It also resets the parts the async load will
     * change later (avatar, loading placeholder, summary strip), because a recycled holder still
     * shows the previous row's state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
        when (RowType.values()[getItemViewType(position)]) {
            RowType.ITEM -> {
                // getItemViewType gives ITEM only when position differs from the cache size, so
                // this position lies inside the cache.
                val item = collectionData.connectedListsDataCache.get(position) as TitleListItem
                val vh = holder as ItemViewHolder

                // The click handlers read this tag to know which list the row shows.
                vh.itemView.tag = item
                vh.titleAndUserContainer.visibility = View.VISIBLE
                vh.titleView.text = item.sortTitle
                vh.inCollectionMark.visibility = if (item.isHidden) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The creatorId becomes the owner tag only when it is non-empty, so
                // handleOwnerClick ignores rows without a creator.
                if (!TextUtils.isEmpty(item.creatorId)) {
                    vh.ownerUsernameView.text = item.owner?.username ?: ""
                    vh.ownerInfoContainer.tag = item.creatorId
                } else {
                    vh.ownerUsernameView.text = ""
                    vh.ownerInfoContainer.tag = null
                }

                vh.ownerAvatarView.setImageDrawable(ThemeUtils.getThemeDrawable(
                    vh.itemView.context, R.attr.profile_avatar_placeholder_drawable))
                vh.childrenAndLikesContainer.visibility = View.VISIBLE
                vh.childrenLoadingPlaceholder.visibility = View.VISIBLE

                // With children, info1 is formatted from childMovies.size and index. For example,
                // size 5 and index 5 gives the "all X" text with 5. Size 5 and index 2 gives the
                // X/Y text with 5 and 2. Index 0 gives "X movies" with 5. A single child uses the
                // one-movie strings.
                if (item.childMovies.size > 0) {
                    if (item.index > 0) {
                        if (item.index == item.childMovies.size) {
                            vh.info1View.text = if (item.childMovies.size == 1) vh.itemView.context.getString(R.string.the_one_movie_is_in_your_collection) else java.lang.String.format(
                                vh.itemView.context.getString(R.string.all_X_movies_are_in_your_collection),
                                item.childMovies.size)
                            vh.info1View.visibility = View.VISIBLE
                        } else {
                            vh.info1View.text = java.lang.String.format(
                                vh.itemView.context.getString(R.string.X_movies_Y_in_collection),
                                item.childMovies.size, item.index)
                            vh.info1View.visibility = View.VISIBLE
                        }
                    } else {
                        vh.info1View.text = if (item.childMovies.size == 1) vh.itemView.context.getString(R.string.one_movie) else java.lang.String.format(
                            vh.itemView.context.getString(R.string.X_movies),
                            item.childMovies.size)
                        vh.info1View.visibility = View.VISIBLE
                    }
                } else {
                    // Without children, listPosition is used as the count. Null or 0 makes info1
                    // INVISIBLE, which keeps its layout space.
                    if ((item.listPosition ?: 0) > 0) {
                        vh.info1View.text = if (item.listPosition == 1) vh.itemView.context.getString(R.string.one_movie) else java.lang.String.format(
                            vh.itemView.context.getString(R.string.X_movies),
                            item.listPosition)
                        vh.info1View.visibility = View.VISIBLE
                    } else {
                        vh.info1View.visibility = View.INVISIBLE
                    }
                }

                // A null likes value counts as 0. A value of 1 uses the singular string, 2 or more
                // the formatted plural, and 0 hides the text while keeping its space.
                if ((item.likes ?: 0) == 1) {
                    vh.info2View.text = vh.itemView.context.getString(R.string.one_like)
                    vh.info2View.visibility = View.VISIBLE
                } else if ((item.likes ?: 0) > 1) {
                    vh.info2View.text = java.lang.String.format(
                        vh.itemView.context.getString(R.string.X_likes), item.likes)
                    vh.info2View.visibility = View.VISIBLE
                } else {
                    vh.info2View.visibility = View.INVISIBLE
                }

                // Hidden until the summary image has been loaded
                vh.childrenSummaryScroll.visibility = View.GONE

                if (TextUtils.isEmpty(item.description)) {
                    vh.descriptionView.visibility = View.GONE
                    vh.descriptionView.text = ""
                } else {
                    vh.descriptionView.visibility = View.VISIBLE
                    vh.descriptionView.text = item.description
                }

                // Collects only the views the async bind touches. The key sends formatData and
                // renderView into the connected-list branch.
                val vContainer = ViewsContainer(ContainerKind.CONNECTED_LIST_DATA.name)

                vContainer.addView(vh.childrenSummaryScroll)
                vContainer.addView(vh.childrenSummaryImage)
                vContainer.addView(vh.childrenSummaryContainer)
                vContainer.addView(vh.childrenLoadingPlaceholder)
                vContainer.addView(vh.inCollectionMark)
                vContainer.addView(vh.ownerAvatarView)

                // A new ItemData for each bind, so a load still pending for a recycled holder does
                // not share its bitmaps with this one.
                val dataHolder = ItemData()

                dataHolder.connectedList = item
                // formatData and then renderView later receive this pair from the loader.
                presenter?.enqueueData(dataHolder, vContainer)
            }

            else -> {
                // nothing
            }
        }
    }

    /**
     * viewType is a RowType ordinal produced by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return when (RowType.values()[viewType]) {
            RowType.ITEM -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.collection_detailed_list_view_item_view,
                        parent, false)
                val vh = ItemViewHolder(view, listenerWeakRef)

                // Hidden once at creation; this adapter never binds children into it.
                vh.childrenRecycler.visibility = View.GONE


                viewHolders.add(WeakReference(vh))
                vh
            }

            RowType.LOAD_MORE -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.collection_detailed_list_view_load_more_view, parent,
                        false)

                LoadMoreViewHolder(view)
            }
        }
    }

    /**
     * A non-null loadTask means a page is in flight, so repeated calls during a load start
     * nothing. Once a page has finished, hasMore is false; the next call only restores the
     * load-more row at index cache size, and only while the service's count (limit) holds lists
     * not loaded yet. hasMore is set first so the inserted row is already counted.
     */
    fun loadNextPage() {
        if (hasMore) {
            if (loadTask == null) {
                loadTask = LoadListsTask(pageSize, WeakReference(this), mode,
                    collectionId, sortOrder).also {
                    it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        } else if (collectionData.index < collectionData.limit) {
            hasMore = true
            notifyItemInserted(collectionData.connectedListsDataCache.size)
        }
    }

    /**
     * Stops the loader's queued and running work; rows already bound keep whatever they show.
     */
    fun cancelLoads() {
        presenter?.stopLoading()
    }

    override fun pause() {
        presenter?.resumeController()
    }

    /**
     * Loader callback that fills the ItemData for one container key. It returns an error message
     * to the loader, or null when it reaches the end. An early return skips every step after it,
     * including the isHidden refresh.
     */
    override fun formatData(data: DataHolder,
                            key: String?): String? {
        val item = data.value2 as ItemData

        // An empty coverPath or a missing front cover file returns null with thumbBitmap left
        // null, so bindCoverPlaceholder shows the no-cover placeholder.
        if (key == ContainerKind.COLLECTION_LIST_ITEM_CHILD_COVER.name) {
            if (TextUtils.isEmpty(item.coverPath)) {
                return null
            }

            val coverFileName = item.coverPath!!

            val frontFileName =
                DataFolders.findCoverPath(coverFileName, CoverImage.CoverSide.FRONT)

            if (TextUtils.isEmpty(frontFileName)) {
                return null
            }

            // A two-pass decode: the first call reads only the bounds, the second decodes at a
            // reduced sample size. RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
            val sizeOpts = BitmapFactory.Options()

            sizeOpts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(frontFileName, sizeOpts)

            val decodeOpts = BitmapFactory.Options()

            decodeOpts.inSampleSize =
                MediaUtils.instance.calculateInSampleSize(decodeOpts, thumbWidth.toInt(),
                    thumbHeight.toInt())
            decodeOpts.inJustDecodeBounds = false
            decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565
            decodeOpts.inDither = true

            // A decode exception leaves the thumbnail null instead of failing the load.
            item.thumbBitmap = try {
                BitmapFactory.decodeFile(frontFileName, decodeOpts)
            } catch (ex: Exception) {
                null
            }
        } else if (key == ContainerKind.CONNECTED_LIST_DATA.name) {
            // The avatar is handled only for lists with a creatorId. The file is read from the
            // path derived from that id.
            if (!TextUtils.isEmpty(item.connectedList?.creatorId)) {
                val avatarFileName = DataFolders.getUserAvatarPath(item.connectedList!!.creatorId!!)
                val avatarImage = File(avatarFileName)

                // The avatar is downloaded only when no file exists yet, after looking up the user
                // for its avatarUrl.
                if (!avatarImage.exists()) {
                    val user =
                        ItemDatabase.instance.loadUserByCreatorId(item.connectedList!!.creatorId!!)

                    if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
                        val targetFileName = DataFolders.getUserAvatarPath(user.userId!!)
                        val error = SyncManager.downloadToFile(user.avatarUrl, targetFileName)

                        // A failed download returns at once, so the list cover and isHidden are
                        // not processed for this bind.
                        if (error != null) {
                            return "Failed to download user avatar image from server: $error"
                        }
                    }
                }

                val sizeOpts = BitmapFactory.Options()

                sizeOpts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(avatarFileName, sizeOpts)

                val decodeOpts = BitmapFactory.Options()

                decodeOpts.inSampleSize =
                    MediaUtils.instance.calculateInSampleSize(decodeOpts, avatarWidth.toInt(),
                        avatarHeight.toInt())
                decodeOpts.inJustDecodeBounds = false
                decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565
                decodeOpts.inDither = true

                // Any decode exception is swallowed, and bindChildrenSummary then shows the
                // placeholder avatar.
                try {
                    item.ownerAvatarBitmap = BitmapFactory.decodeFile(avatarFileName, decodeOpts)
                } catch (ex: Exception) {
                    // nothing
                }
            }

            // Together with dbId, the height and language form the cache key that the meta file
            // records for each cover.
            val height = listThumbHeight.toInt()
            val language =
                resolveLanguage("ConnectedListsThumbsLoad")

            // Without a server id there is no cover or meta path, so the load ends with this
            // message.
            if (TextUtils.isEmpty(item.connectedList?.idOnServer)) {
                return "Error loading list cover bitmap for Connected List: listId is null"
            } else {
                val bmpFileName = DataFolders.getListCoverPath(item.connectedList!!.idOnServer)

                val bmpFile = File(bmpFileName)

                // With no cached cover file, the thumbnail is fetched from the server, saved, and
                // described by a new meta file.
                if (!bmpFile.exists()) {
                    val getListCovers =
                        ApiCall(ApiEndpoint.GetListThumbnail)

                    getListCovers.addParam("id", item.connectedList!!.idOnServer)
                    getListCovers.addParam("languagecode", language.mCode)
                    getListCovers.addParam("height", "" + height)
                    getListCovers.execute()

                    if (!getListCovers.hasError()) {
                        return getListCovers.getError()
                    } else {
                        val response = getListCovers.getParser()
                        val bitmap = response?.bitmap

                        if (bitmap != null) {
                            // The meta file is deleted and rewritten after the cover is saved, so
                            // it always describes the file now on disk.
                            CoverImages.saveBitmapToFile(bitmap, bmpFileName)

                            val metaFileName =
                                DataFolders.getListMetaPath(item.connectedList!!.idOnServer)

                            val metaFile = File(metaFileName)

                            if (metaFile.exists()) {
                                metaFile.delete()
                            }

                            ListHelper.instance.writeListFile(metaFileName, language, height,
                                item.connectedList!!.dbId ?: 0)
                            // The fetched bitmap is used directly; this branch does not decode the
                            // file again.
                            item.childrenSummaryBitmap = bitmap
                        }
                    }
                } else {
                    // A cached cover exists; the meta file decides whether it can be reused.
                    val metaFileName = DataFolders.getListMetaPath(item.connectedList!!.idOnServer)

                    val metaFile = File(metaFileName)

                    if (!metaFile.exists()) {
                        // cover bitmap without list meta: write the meta
                        // and keep the cached cover
                        ListHelper.instance.writeListFile(metaFileName, language, height,
                            item.connectedList?.dbId ?: 0)
                    } else {
                        // The meta file is read as lines in this order: language code, height,
                        // dbId.
                        val metaAsList = BufferedReader(InputStreamReader(FileInputStream(metaFile),
                            Charsets.UTF_8)).use { it.readText().lines() }

                        // Any other line count makes the meta file be rebuilt from the current
                        // values while the cached cover is kept.
                        if (metaAsList.size == 3) {
                            val cachedLang = Language.findByCode(metaAsList[0])
                            // Non-numeric content makes toInt or toLong throw, and that exception
                            // leaves formatData.
                            val cachedHeight = metaAsList[1].toInt()
                            val cachedSum = metaAsList[2].toLong()

                            // The cover is reused only when all three values match. For example,
                            // meta holding language L, 300 and 42 is reused for language L, height
                            // 300 and dbId 42. Height 360, or a null dbId, triggers a new fetch.
                            if (cachedLang != language || cachedHeight != height ||
                                item.connectedList!!.dbId == null ||
                                    cachedSum != item.connectedList!!.dbId) {
                                // list meta was built for another language, list height
                                // or list state, let's update the cover bitmap
                                val getListCovers =
                                    ApiCall(ApiEndpoint.GetListThumbnail)

                                getListCovers.addParam("id", item.connectedList!!.idOnServer)
                                getListCovers.addParam("languagecode", language.mCode)
                                getListCovers.addParam("height", "" + height)
                                getListCovers.execute()

                                if (!getListCovers.hasError()) {
                                    return getListCovers.getError()
                                } else {
                                    val response = getListCovers.getParser()
                                    val bitmap = response?.bitmap

                                    if (bitmap != null) {
                                        CoverImages.saveBitmapToFile(bitmap, bmpFileName)

                                        val metaFileNameToSave =
                                            DataFolders.getListMetaPath(item.connectedList!!.idOnServer)
                                        val metaFileToSave = File(metaFileNameToSave)

                                        if (metaFileToSave.exists()) {
                                            metaFileToSave.delete()
                                        }

                                        // The meta file is rewritten with the current key so the
                                        // next bind reuses the new cover.
                                        ListHelper.instance.writeListFile(metaFileNameToSave, language, height,
                                            item.connectedList?.dbId ?: 0)

                                        item.childrenSummaryBitmap = bitmap
                                    }
                                }
                            }
                        } else {
                            metaFile.delete()
                            ListHelper.instance.writeListFile(metaFileName, language,
                                height, item.connectedList?.dbId ?: 0L)
                        }
                    }

                    // decode the cover bitmap from the cache file
                    val sizeOpts = BitmapFactory.Options()

                    sizeOpts.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(bmpFileName, sizeOpts)

                    val decodeOpts = BitmapFactory.Options()

                    decodeOpts.inJustDecodeBounds = false
                    decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565
                    decodeOpts.inDither = true

                    // A decode exception leaves the previous value in place, which is null or the
                    // fetched bitmap.
                    try {
                        item.childrenSummaryBitmap = BitmapFactory.decodeFile(bmpFileName,
                            decodeOpts)
                    } catch (ex: Exception) {
                        // nothing
                    }
                }
            }

            // Refreshed on every CONNECTED_LIST_DATA load that reaches this point.
            // bindChildrenSummary reads it to set the in-collection mark.
            item.connectedList!!.isHidden = ItemDatabase.instance.checkListItemExists(
                item.connectedList!!.idOnServer).exists == true
        }

        return null
    }

    /**
     * Always returns null. Each branch posts its bind to the main looper, because the views may
     * only be changed there.
     */
    override fun renderView(viewsContainer: ViewsContainer,
                            dataContainer: DataHolder): String? {
        val viewsKey = viewsContainer.key

        if (viewsKey == ContainerKind.CONNECTED_LIST_DATA.name) {
            Handler(Looper.getMainLooper()).post {
                bindChildrenSummary(viewsContainer, dataContainer)
            }
        } else if (viewsKey == ContainerKind.COLLECTION_LIST_ITEM_CHILD_COVER.name) {
            Handler(Looper.getMainLooper()).post {
                bindCoverPlaceholder(viewsContainer, dataContainer)
            }
        }

        return null
    }

    override fun resume() {
        presenter?.pauseController()
    }

    override fun onListsLoaded(error: String?,
                               newItems: ArrayList<TitleListItem>) {
        // Cleared first so a following loadNextPage can start the next page.
        loadTask = null

        // Example: 10 cached lists with the load-more row at 10, so the count is 11. Setting
        // hasMore to false before the removal brings getItemCount to 10, matching
        // notifyItemRemoved(10). If 5 lists arrive, index grows by 5 and positions 10 to 14 are
        // inserted, for a count of 15.
        val oldDataEnd = collectionData.connectedListsDataCache.size
        hasMore = false
        notifyItemRemoved(oldDataEnd)

        if (newItems.size > 0) {
            collectionData.index = collectionData.index + newItems.size
            // Each new item must have idOnServer; the non-null assertion throws otherwise.
            collectionData.addedIds.addAll(newItems.map { it.idOnServer!! })
            collectionData.connectedListsDataCache.addAll(newItems)
            notifyItemRangeInserted(oldDataEnd, newItems.size)

            // The listener is told only when at least one list was added; an empty page changes
            // only the removed row.
            listenerWeakRef.get()?.onDataChanged()
        }
    }

    /**
     * The loader is created with this adapter as its control and binder, then paused at once.
     */
    init {
        presenter = DataToViewsLoader(this)
        presenter?.pauseController()
    }

    /**
     * One extra row, the load-more row, is counted while hasMore is true.
     */
    override fun getItemCount(): Int {
        return collectionData.connectedListsDataCache.size + if (hasMore) {
            1
        } else {
            0
        }
    }

    /**
     * Popup text for the fast scroller. A position past the cache, which is the load-more row,
     * shows the last list's sort title, and a null title shows an empty string.
     */
    override fun onChange(position: Int): CharSequence {
        val item = if (position < collectionData.connectedListsDataCache.size) {
            collectionData.connectedListsDataCache.get(position) as TitleListItem
        } else {
            collectionData.connectedListsDataCache.last() as TitleListItem
        }

        return item.sortTitle ?: ""
    }

    /**
     * The position equal to the cache size is the load-more row. getItemCount includes that
     * position only while hasMore is true.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == collectionData.connectedListsDataCache.size) {
            RowType.LOAD_MORE.ordinal
        } else {
            RowType.ITEM.ordinal
        }
    }
}
