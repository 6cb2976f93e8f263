/*
 * Shows a sectioned list of collection items for two collection kinds in a RecyclerView, with
 * header rows and item rows sharing one position space. getItemCount adds the section count to the
 * cursor count, getItemViewType marks header positions as type 1, and onBindViewHolder subtracts
 * the sections before a position to reach the cursor index. An item row is cleared, then handed to
 * DataToViewsLoader as a ViewsContainer plus an ItemData that carries only the item's key.
 * formatData reloads the item from ItemDatabase, loads its cover and picks its title, and
 * renderView posts bindViewsWithData to the main thread to fill the row from templates read from
 * preferences at construction. loadThumbSizes must run before any load, because formatData needs
 * the thumb size.
 */
package app.collections.list

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.database.ListState
import app.database.ListState.CollectionKind
import app.image.BitmapLoader
import app.image.DataToViewsLoader
import app.movies.MediaItem
import app.movies.Disc2 as Disc
import app.movies.DiscType
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.SortOption
import app.movies.TvSeries
import settings.BoxSetsPreferenceKey
import settings.SettingsDefaults
import settings.AppSettings as SettingsManager
import app.ui.MediaTypeIcons
import app.ui.Transitions
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * collectionKind decides which ListState collection every position query goes to; only
 * REGULAR_COLLECTION and MOVIE_COLLECTIONS are handled. The listener is held weakly and passed to
 * each ItemHolder, so the adapter does not keep it alive.
 */
class CollectionListAdapter(private val collectionKind : CollectionKind, private val collectionData : ListState, private var listMode : ListMode, private val listenerWeakRef : WeakReference<OnItemClickListener>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DataToViewsLoader.ViewBinder, DataToViewsLoader.LoadControl, RecyclerViewFastScroller.OnPopupTextUpdate {

    /**
     * Chooses the item layout in onCreateViewHolder and the thumb dimension resources in
     * loadThumbSizes.
     */
    enum class ListMode {
        SMALL,
        BIG
    }

    /**
     * ItemHolder calls these with the MediaItem stored in the row view's tag.
     */
    interface OnItemClickListener {
        fun onItemClick(item: MediaItem)
        fun onItemLongClick(item: MediaItem)
    }

    companion object {
        /**
         * Length of the fade-in applied to the thumb and its background when a cover is bound.
         */
        private const val FADE_DURATION_MS = 300L
    }

    /**
     * Per-row load state passed through the loader as DataHolder.value2. onBindViewHolder sets
     * identity; formatData fills item, bitmap and subtitle; bindViewsWithData reads them on the
     * main thread.
     */
    class ItemData : DataToViewsLoader.DataHolder.LoadCallback {
        var item : MediaItem? = null
            set(value) {
                field = value
            }

        var identity : MediaItem.ItemKey? = null
            set(value) {
                field = value
            }

        var bitmap : Bitmap? = null
            set(value) {
                field = value
            }

        var subtitle : String? = null
            set(value) {
                field = value
            }

        override fun onLoaded() {
            bitmap?.let {
                if(!it.isRecycled) {
                    it.recycle()
                }
            }
        }
    }

    /**
     * The header layout's root view is the text itself: onBindViewHolder casts getTextView() to
     * TextView, so that root must stay a TextView.
     */
    class SectionHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun getTextView(): View {
            return itemView
        }
    }

    /**
     * Looks up the row's child views once by id; bindViewsWithData reaches the same ids again
     * through the ViewsContainer built in onBindViewHolder.
     */
    class ItemHolder(view: View, listenerWeakRef : WeakReference<OnItemClickListener>) : RecyclerView.ViewHolder(view) {

        private var boundKey = ""

        private val thumbBackgroundView: ImageView = itemView.findViewById(R.id.thumb_background)
        private val thumbPlaceholderView: ImageView = itemView.findViewById(R.id.thumb_placeholder_icon)
        private val thumbView: ImageView = itemView.findViewById(R.id.thumb)
        /**
         * Public because onBindViewHolder sets the selection mark directly, outside the loader.
         */
        val selectionMarkView: ImageView = itemView.findViewById(R.id.selection_mark)

        private val upperRow1View: TextView = itemView.findViewById(R.id.upper_row_1)
        private val upperRow2View: TextView = itemView.findViewById(R.id.upper_row_2)
        private val lowerRow1View: TextView = itemView.findViewById(R.id.lower_row_1)
        private val lowerRow2View: TextView = itemView.findViewById(R.id.lower_row_2)
        private val outView: TextView = itemView.findViewById(R.id.is_lent_label)
        private val prereleaseCountdownView: TextView = itemView.findViewById(R.id.prerelease_label)
        private val titleView : TextView = itemView.findViewById(R.id.title)
        private val completenessView : ImageView = itemView.findViewById(R.id.completeness)
        private val discTypeView : ImageView = itemView.findViewById(R.id.disc_type)

        /**
         * Both listeners read the item from the view tag, which is set when loaded data is bound
         * (a row rebound from another item gets its cursor item meanwhile). Until then, or if the
         * tag holds anything else, taps are ignored.
         */
        init {
            itemView.setOnClickListener { v-> dispatchClick(listenerWeakRef, v)  }
            itemView.setOnLongClickListener{ v-> dispatchLongClick(listenerWeakRef, v)  }
        }

        /**
         * If the listener has already been garbage-collected, the tap is dropped.
         */
        private fun dispatchClick(listenerWeakRef : WeakReference<OnItemClickListener>, view: View) {
            if (view.tag is MediaItem) {
                val listener = listenerWeakRef.get()

                if(listener!=null) {
                    listener.onItemClick(view.tag as MediaItem)
                }
            }
        }

        /**
         * Returns true even when nothing was dispatched, so a long press is consumed and does not
         * also fire the click listener.
         */
        private fun dispatchLongClick(listenerWeakRef : WeakReference<OnItemClickListener>, view: View): Boolean {
            if (view.tag is MediaItem) {
                val listener = listenerWeakRef.get()

                if(listener!=null) {
                    listener.onItemLongClick(view.tag as MediaItem)
                }
            }

            return true
        }

        /**
         * These getters feed resetHolderViews and the ViewsContainer built in onBindViewHolder.
         */
        fun getCompletenessView(): ImageView {
            return completenessView
        }


        fun getDiscTypeView(): ImageView {
            return discTypeView
        }

        fun getLowerRow1View(): TextView {
            return lowerRow1View
        }

        fun getLowerRow2View(): TextView {
            return lowerRow2View
        }

        fun getPrereleaseCountdownView(): TextView {
            return prereleaseCountdownView
        }

        fun getThumbView(): ImageView {
            return thumbView
        }

        fun getThumbBackgroundView(): ImageView {
            return thumbBackgroundView
        }

        fun getThumbPlaceholderView(): ImageView {
            return thumbPlaceholderView
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getUpperRow1View(): TextView {
            return upperRow1View
        }

        fun getUpperRow2View(): TextView {
            return upperRow2View
        }

        fun getItemView(): View {
            return itemView
        }

        fun getOutView(): TextView {
            return outView
        }
    }

    /**
     * Both stay null until loadThumbSizes runs; formatData dereferences them with !!.
     */
    private var thumbWidthPx: Int? = null
    private var thumbHeightPx: Int? = null
    /**
     * Replaced in init by the stored setting; read by bindViewsWithData to decide whether the
     * completeness icon is shown.
     */
    private var showCompleteness: Boolean = SettingsDefaults.showCompletenessDefault

    /**
     * Weak references, so this list does not keep recycled holders alive; removeCollectedHolders
     * prunes the cleared entries.
     */
    private val boundHolders = ArrayList<WeakReference<ItemHolder>>()

    // User settings
    private var discUpperRow1Template : RowType
    /**
     * Each item kind has two text rows, and each row joins two templates with a separator. The
     * separator's spacing is appended to the first part only when both parts are non-empty, so no
     * dangling separator is shown.
     */
    private var discUpperRowSeparator : Separator
    private var discUpperRow2Template : RowType
    private var discLowerRow1Template : RowType
    private var discLowerRowSeparator : Separator
    private var discLowerRow2Template : RowType

    private var movieUpperRow1Template : RowType
    private var movieUpperRowSeparator : Separator
    private var movieUpperRow2Template : RowType
    private var movieLowerRow1Template : RowType
    private var movieLowerRowSeparator : Separator
    private var movieLowerRow2Template : RowType

    private var serieUpperRow1Template : RowType
    private var serieUpperRowSeparator : Separator
    private var serieUpperRow2Template : RowType
    private var serieLowerRow1Template : RowType
    private var serieLowerRowSeparator : Separator
    private var serieLowerRow2Template : RowType

    private var movieCollectionsUpperRow1Template : RowType
    private var movieCollectionsUpperRowSeparator : Separator
    private var movieCollectionsUpperRow2Template : RowType
    private var movieCollectionsLowerRow1Template : RowType
    private var movieCollectionsLowerRowSeparator : Separator
    private var movieCollectionsLowerRow2Template : RowType

    /**
     * Read once at construction, so a later change to the setting only takes effect in a new
     * adapter.
     */
    private val useAlternativeTitle : Boolean
    private val itemSource : SortOption
    /**
     * Created in init with this adapter as binder and load control; release stops it.
     */
    private var imageLoader : DataToViewsLoader?

    private fun resetHolderViews(holder: ItemHolder) {
        // A recycled holder still shows the previous item's completeness icon, thumbs, labels and
        // rows; clearing them here keeps those from showing until the loader binds the new item.
        holder.getCompletenessView().visibility = View.INVISIBLE
        holder.getThumbPlaceholderView().visibility = View.VISIBLE
        holder.getThumbBackgroundView().setImageBitmap(null)
        holder.getThumbView().setImageBitmap(null)
        holder.getOutView().visibility = View.GONE
        holder.getPrereleaseCountdownView().visibility = View.GONE
        holder.getDiscTypeView().setImageBitmap(null)
        holder.getUpperRow1View().text = ""
        holder.getUpperRow2View().text = ""
        holder.getLowerRow1View().text = ""
        holder.getLowerRow2View().text = ""
    }

    /**
     * Fills one item row from the data formatData loaded. It picks labels, icon and row texts by
     * the item's class (Disc, Movie, TvSeries, MovieCollectionItem), then chooses how to show the
     * cover. Views are found through the container, so a missing view is skipped by the safe
     * casts.
     */
    private fun bindViewsWithData(viewsContainer: DataToViewsLoader.ViewsContainer, dataContainer: DataToViewsLoader.DataHolder) {

        // Nothing is bound when the container has no context; RowType.describe needs it for every
        // row text.
        val itemView  = viewsContainer.context ?: return

        val data = dataContainer.value2 as ItemData
        // renderView refuses to post this call when item is null, so the !! holds here.
        val item = data.item!!

        // This tag is what ItemHolder's click listeners read, so a row becomes tappable for its
        // item only from this point.
        viewsContainer.findView(R.id.item)?.tag = data.item
        (viewsContainer.findView(R.id.title) as? TextView)?.text = data.subtitle

        val completeness = item.images.completeness

        // For example, with the setting on, a completeness of 80 shows the drawable BitmapLoader
        // picks for 80, while 100 hides the icon.
        if(showCompleteness && completeness < 100) {
            (viewsContainer.findView(R.id.completeness) as? ImageView)?.apply {
                setImageResource(BitmapLoader.getCompletenessDrawable(completeness))
                visibility = View.VISIBLE
            }
        } else {
            (viewsContainer.findView(R.id.completeness) as? ImageView)?.visibility = View.INVISIBLE
        }

        // Only discs have a primary disc type; other items pass UNDEFINED to the icon and
        // background lookups below.
        val discType = when(item) {
            is Disc -> item.primaryDiscType
            else -> DiscType.UNDEFINED
        }

        if(item is Disc) { // Disc
            // Is Lent to someone
            if(item.crew.loanInfo.isLent) {
                // A lent item shows only the lent label; the release countdown is considered only
                // when the item is not lent.
                viewsContainer.findView(R.id.is_lent_label)?.visibility = View.VISIBLE
                viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
            } else {
                // Countdown
                if(SettingsManager.isPrereleaseCountdownEnabled()) {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE

                    val now = Date().time

                    if(item.releaseDate > now) {
                        // TimeUnit.convert truncates, so the shown number is whole days plus one.
                        // A release 36 hours ahead gives 1 day and shows "2"; one 2 hours ahead
                        // gives 0 and shows "1".
                        val daysDiff = TimeUnit.DAYS.convert(item.releaseDate-now, TimeUnit.MILLISECONDS)
                        (viewsContainer.findView(R.id.prerelease_label) as? TextView)?.text = (daysDiff+1).toString()
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.VISIBLE
                    } else {
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                    }
                } else {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                    viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                }
            }

            // Discs pass their own 3D flag, box-set flag and primary disc type to the icon; movies
            // and series below pass false for the first two.
            MediaTypeIcons.setMediaTypeIcon(viewsContainer.findView(R.id.disc_type) as? ImageView, ItemType.DISC, item.is3d, item.boxSetInfo.isBoxSet, null, item.primaryDiscType)

            // Disc
            val upperRow1 = RowType.describe(itemView, discUpperRow1Template, item)
            // For example, if upperRow1 is "2010" and upperRow2 is empty, the first row shows
            // "2010" with no separator; with both non-empty it shows "2010" followed by the
            // separator's spacing.
            val upperRowSeparator = discUpperRowSeparator.spacing
            val upperRow2 = RowType.describe(itemView, discUpperRow2Template, item)
            val lowerRow1 = RowType.describe(itemView, discLowerRow1Template, item)
            val lowerRowSeparator = discLowerRowSeparator.spacing
            val lowerRow2 = RowType.describe(itemView, discLowerRow2Template, item)

            (viewsContainer.findView(R.id.upper_row_1) as? TextView)?.text = upperRow1 + (if(TextUtils.isEmpty(upperRow1) || TextUtils.isEmpty(upperRow2)) "" else upperRowSeparator)
            (viewsContainer.findView(R.id.upper_row_2) as? TextView)?.text = upperRow2
            (viewsContainer.findView(R.id.lower_row_1) as? TextView)?.text = lowerRow1 + (if(TextUtils.isEmpty(lowerRow1) || TextUtils.isEmpty(lowerRow2)) "" else lowerRowSeparator)
            (viewsContainer.findView(R.id.lower_row_2) as? TextView)?.text = lowerRow2

        } else if(item is Movie){ // Movie
            // Is Lent to someone
            if(item.crew.loanInfo.isLent) {
                viewsContainer.findView(R.id.is_lent_label)?.visibility = View.VISIBLE
                viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
            } else { // Countdown
                if(SettingsManager.isPrereleaseCountdownEnabled()) {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE

                    val now = Date().time

                    // Movies count down to countryReleaseDate rather than to releaseDate as discs
                    // do.
                    if (item.countryReleaseDate > now) {
                        val daysDiff = TimeUnit.DAYS.convert(item.countryReleaseDate-now, TimeUnit.MILLISECONDS)
                        (viewsContainer.findView(R.id.prerelease_label) as? TextView)?.text = (daysDiff+1).toString()
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.VISIBLE
                    } else {
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                    }
                } else {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                    viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                }
            }

            MediaTypeIcons.setMediaTypeIcon(viewsContainer.findView(R.id.disc_type) as? ImageView, ItemType.MOVIE, false, false, item.crew.type, discType)

            val upperRow1 = RowType.describe(itemView, movieUpperRow1Template, item)
            val upperRowSeparator = movieUpperRowSeparator.spacing
            val upperRow2 = RowType.describe(itemView, movieUpperRow2Template, item)
            val lowerRow1 = RowType.describe(itemView, movieLowerRow1Template, item)
            val lowerRowSeparator = movieLowerRowSeparator.spacing
            val lowerRow2 = RowType.describe(itemView, movieLowerRow2Template, item)

            (viewsContainer.findView(R.id.upper_row_1) as? TextView)?.text = upperRow1 + (if(TextUtils.isEmpty(upperRow1) || TextUtils.isEmpty(upperRow2)) "" else upperRowSeparator)
            (viewsContainer.findView(R.id.upper_row_2) as? TextView)?.text = upperRow2
            (viewsContainer.findView(R.id.lower_row_1) as? TextView)?.text = lowerRow1 + (if(TextUtils.isEmpty(lowerRow1) || TextUtils.isEmpty(lowerRow2)) "" else lowerRowSeparator)
            (viewsContainer.findView(R.id.lower_row_2) as? TextView)?.text = lowerRow2

        } else if(item is TvSeries){ // TV Show
            // Is Lent to someone
            viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
            // TV series hide the lent and countdown labels whatever their data holds.
            viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE

            MediaTypeIcons.setMediaTypeIcon(viewsContainer.findView(R.id.disc_type) as? ImageView, ItemType.TV_SERIES, false, false, item.crew.type, discType)

            val upperRow1 = RowType.describe(itemView, serieUpperRow1Template, item)
            val upperRowSeparator = serieUpperRowSeparator.spacing
            val upperRow2 = RowType.describe(itemView, serieUpperRow2Template, item)
            val lowerRow1 = RowType.describe(itemView, serieLowerRow1Template, item)
            val lowerRowSeparator = serieLowerRowSeparator.spacing
            val lowerRow2 = RowType.describe(itemView, serieLowerRow2Template, item)


            (viewsContainer.findView(R.id.upper_row_1) as? TextView)?.text = upperRow1 + (if(TextUtils.isEmpty(upperRow1) || TextUtils.isEmpty(upperRow2)) "" else upperRowSeparator)
            (viewsContainer.findView(R.id.upper_row_2) as? TextView)?.text = upperRow2
            (viewsContainer.findView(R.id.lower_row_1) as? TextView)?.text = lowerRow1 + (if(TextUtils.isEmpty(lowerRow1) || TextUtils.isEmpty(lowerRow2)) "" else lowerRowSeparator)
            (viewsContainer.findView(R.id.lower_row_2) as? TextView)?.text = lowerRow2

        } else if(item is MovieCollectionItem){
            // Movie collection rows show neither the labels nor the disc-type icon.
            viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
            viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
            (viewsContainer.findView(R.id.disc_type) as? ImageView)?.visibility = View.INVISIBLE

            val upperRow1 = RowType.describe(itemView, movieCollectionsUpperRow1Template, item)
            val upperRowSeparator = movieCollectionsUpperRowSeparator.spacing
            val upperRow2 = RowType.describe(itemView, movieCollectionsUpperRow2Template, item)
            val lowerRow1 = RowType.describe(itemView, movieCollectionsLowerRow1Template, item)
            val lowerRowSeparator = movieCollectionsLowerRowSeparator.spacing
            val lowerRow2 = RowType.describe(itemView, movieCollectionsLowerRow2Template, item)


            (viewsContainer.findView(R.id.upper_row_1) as? TextView)?.text = upperRow1 + (if(TextUtils.isEmpty(upperRow1) || TextUtils.isEmpty(upperRow2)) "" else upperRowSeparator)
            (viewsContainer.findView(R.id.upper_row_2) as? TextView)?.text = upperRow2
            (viewsContainer.findView(R.id.lower_row_1) as? TextView)?.text = lowerRow1 + (if(TextUtils.isEmpty(lowerRow1) || TextUtils.isEmpty(lowerRow2)) "" else lowerRowSeparator)
            (viewsContainer.findView(R.id.lower_row_2) as? TextView)?.text = lowerRow2
        }

        // With a cover, either the background resource is drawn behind the cover or the cover
        // fills the background view itself; without one, the placeholder icon stays.
        if(data.bitmap!=null) {
            data.bitmap?.let {
                // A non-zero result is used as a drawable resource id for the background; 0
                // selects the branch that shows the cover in the background view.
                val backgroundColor = BitmapLoader.getDiscBackground(it, discType, null)

                if(backgroundColor!=0) {
                    // Load backgroundView
                    (viewsContainer.findView(R.id.thumb_background) as? ImageView)?.apply {
                        scaleType = ImageView.ScaleType.FIT_XY
                        setImageResource(backgroundColor)
                        // Cleared so the background view carries no tag from an earlier bind.
                        tag = null
                        clipToOutline = true
                        visibility = View.VISIBLE
                        startAnimation(Transitions.fadeIn(this, FADE_DURATION_MS))
                    }

                    (viewsContainer.findView(R.id.thumb) as? ImageView)?.apply {
                        scaleType = ImageView.ScaleType.FIT_XY
                        clipToOutline = false
                        setImageBitmap(data.bitmap)
                        visibility = View.VISIBLE
                        startAnimation(Transitions.fadeIn(this, FADE_DURATION_MS))
                    }
                } else { // Use aspect ratio to calculate scale mode of backgroundView
                    (viewsContainer.findView(R.id.thumb_background) as? ImageView)?.apply {
                        // Width over height picks the scale type: a 300x450 cover gives about 0.67
                        // and is stretched with FIT_XY, while a 300x300 cover gives 1.0 and is
                        // fitted with FIT_CENTER, as is anything under 0.61.
                        val aspectRatio = it.width/it.height.toDouble()

                        if(aspectRatio<0.61) {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        } else if(aspectRatio>0.81){
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        } else {
                            scaleType = ImageView.ScaleType.FIT_XY
                        }

                        setImageBitmap(data.bitmap)
                        clipToOutline = true
                        visibility = View.VISIBLE
                        startAnimation(Transitions.fadeIn(this, FADE_DURATION_MS))
                    }

                    (viewsContainer.findView(R.id.thumb) as? ImageView)?.apply {
                        clipToOutline = false
                        setImageBitmap(null)
                        visibility = View.INVISIBLE
                    }
                }

                // Once either branch has shown the cover, the placeholder icon is hidden.
                viewsContainer.findView(R.id.thumb_placeholder_icon)?.visibility = View.INVISIBLE
            }
        } else {
            viewsContainer.findView(R.id.thumb_placeholder_icon)?.visibility = View.VISIBLE
        }
    }

    /**
     * Headers get their title straight from the collection. Item rows are cleared, given a
     * placeholder title and their selection mark, and then queued on the loader, which fills the
     * rest later.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Type 1 is a section header, as returned by getItemViewType.
        if(getItemViewType(position) == 1) {
            ((holder as SectionHeaderHolder).getTextView() as TextView).text = when(collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> collectionData.loadRegularCollection()!!.getTitleAt(position)        // List view
                    CollectionKind.MOVIE_COLLECTIONS -> collectionData.loadMovieCollections()!!.getTitleAt(position)           // Collections view
                    else -> {
                        TODO("List View is not implemented for $collectionKind")
                    }
                }
        } else {
            (holder as ItemHolder).apply {
                // Cleared before anything else so that nothing of the holder's previous item stays
                // visible while the load runs.
                resetHolderViews(this)


                // The number of section headers at or before this position is subtracted to reach
                // the cursor index: with two headers before position 5, localPos is 3.
                val sectionOffset = when(collectionKind) {
                    CollectionKind.REGULAR_COLLECTION -> collectionData.loadRegularCollection()!!.getSectionCount(position)        // List view
                    CollectionKind.MOVIE_COLLECTIONS -> collectionData.loadMovieCollections()!!.getSectionCount(position)           // Collections view
                    else -> {
                        TODO("List View is not implemented for $collectionKind")
                    }
                }

                val localPos = position-sectionOffset

                val item = when(collectionKind) {
                        CollectionKind.REGULAR_COLLECTION -> ItemDatabase.collectionSettings?.loadRegularCollection()!!.getItem(localPos)        // List view
                        CollectionKind.MOVIE_COLLECTIONS -> ItemDatabase.collectionSettings?.loadMovieCollections()!!.getItem(localPos)           // Collections view
                        else -> {
                            TODO("List View is not implemented for $collectionKind")
                        }
                    }!!

                // Associate index with item
                item.sortIndex = position
                item.localId = localPos
                // A row rebound from another item hands taps this item until its load lands, not
                // the stale tag of the item it showed before.
                val shownItem = getItemView().tag as? MediaItem
                if (shownItem != null && (shownItem.idOnServer != item.idOnServer || shownItem.localId != localPos)) {
                    getItemView().tag = item
                }
                // The chosen rows show their mark, as the wall's covers do.
                selectionMarkView.visibility = if (ItemDatabase.collectionSettings?.isSelectedOnServer(item.idOnServer) ?: false) View.VISIBLE else View.INVISIBLE

                // Shows the row's title until the loaded subtitle replaces this text in
                // bindViewsWithData.
                getTitleView().text = when(collectionKind) {
                        CollectionKind.REGULAR_COLLECTION -> collectionData.loadRegularCollection()!!.getIdAt(localPos)        // List view
                        CollectionKind.MOVIE_COLLECTIONS -> collectionData.loadMovieCollections()!!.getIdAt(localPos)           // Collections view
                        else -> {
                            TODO("List View is not implemented for $collectionKind")
                        }
                    }

                // bindViewsWithData finds each view here by id, so a view left out of this
                // container is never filled from loaded data.
                val viewsContainer = DataToViewsLoader.ViewsContainer()

                viewsContainer.addView(getItemView())
                viewsContainer.addView(getTitleView())
                viewsContainer.addView(getCompletenessView())
                viewsContainer.addView(getOutView())
                viewsContainer.addView(getPrereleaseCountdownView())
                viewsContainer.addView(getThumbView())
                viewsContainer.addView(getThumbPlaceholderView())
                viewsContainer.addView(getThumbBackgroundView())
                viewsContainer.addView(getDiscTypeView())
                viewsContainer.addView(getUpperRow1View())
                viewsContainer.addView(getUpperRow2View())
                viewsContainer.addView(getLowerRow1View())
                viewsContainer.addView(getLowerRow2View())

                // Only identity is set now; formatData fills item, bitmap and subtitle from the
                // database.
                val data = ItemData()

                // The key is taken after sortIndex and localId were set on the item; formatData
                // copies identity.sortIndex and identity.localId back onto the item it reloads.
                data.identity = item.createKey()

                // With no loader, the row keeps only the placeholder title and the cleared views.
                imageLoader?.enqueueData(data, viewsContainer)
            }
        }
    }

    /**
     * Chooses a header layout for type 1 and an item layout for the current list mode, then wraps
     * the inflated row in the matching holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder


        val layoutRes = when (viewType) {
            1 -> {
                R.layout.collection_list_view_section_header_view
            }
            else -> {
                when(listMode) {
                    ListMode.SMALL -> {
                        R.layout.collection_list_view_item_view
                    }
                    ListMode.BIG -> {
                        R.layout.collection_list_view_item_big_view
                    }
                }
            }
        }

        val rowView = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)

        holder = when(viewType) {
            1 -> {
                SectionHeaderHolder(rowView)
            }
            else -> {
                ItemHolder(rowView, listenerWeakRef).apply {
                    // Each new item holder is registered weakly in boundHolders.
                    boundHolders.add(WeakReference(this))
                }
            }
        }

        return holder
    }

    /**
     * Maps a position to a global adapter position by adding the section count the collection
     * reports for that position: with 2 sections counted for position 7, the result is 9.
     */
    fun toGlobalPosition(position: Int) : Int {
        return position+when(collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> collectionData.loadRegularCollection()!!.getSectionCount(position)        // List view
            CollectionKind.MOVIE_COLLECTIONS -> collectionData.loadMovieCollections()!!.getSectionCount(position)           // Collections view
            else -> {
                TODO("List View is not implemented for $collectionKind")
            }
        }
    }

    /**
     * Stops the loader and forgets all registered holders; rows bound after this get no loaded
     * data.
     */
    fun release() {
        imageLoader?.stopLoading()
        boundHolders.clear()
    }

    /**
     * Must run before any load, because formatData passes these sizes to BitmapLoader with !!.
     * getDimension returns pixels as a float, and toInt truncates any fraction.
     */
    fun loadThumbSizes(context: Context){
        context.resources.run {
            thumbWidthPx = when(listMode) {
                ListMode.SMALL -> getDimension(R.dimen.list_item_thumb_image_width).toInt()
                ListMode.BIG -> getDimension(R.dimen.tablet_big_list_item_thumb_image_width).toInt()
            }

            thumbHeightPx = when(listMode) {
                ListMode.SMALL -> getDimension(R.dimen.list_item_thumb_image_height).toInt()
                ListMode.BIG -> getDimension(R.dimen.tablet_big_list_item_thumb_image_height).toInt()
            }
        }
    }

    /**
     * Runs in two passes: holders whose references were cleared are gathered first and removed
     * afterwards, since removing from the list while iterating over it would throw
     * ConcurrentModificationException.
     */
    fun removeCollectedHolders() {
        val collectedHolders = ArrayList<WeakReference<ItemHolder>>()

        for (ref in boundHolders) {
            if (ref.get()==null) {
                collectedHolders.add(ref)
            }
        }

        boundHolders.removeAll(collectedHolders)
    }

    /**
     * Every template and separator first gets a SettingsDefaults default so that it is assigned. The
     * stored user preferences then overwrite them further down.
     */
    init {
        discUpperRow1Template = SettingsDefaults.discUpperRow1Key
        discUpperRowSeparator = SettingsDefaults.noneGroupsFilter
        discUpperRow2Template = SettingsDefaults.discLowerRow2Key
        discLowerRow1Template = SettingsDefaults.discLowerRow1Key
        discLowerRowSeparator = SettingsDefaults.defaultGroupsKey
        discLowerRow2Template = SettingsDefaults.discLowerRow2Key

        movieUpperRow1Template = SettingsDefaults.movieUpperRow1Key
        movieUpperRowSeparator = SettingsDefaults.movieUpperRowSeparator
        movieUpperRow2Template = SettingsDefaults.movieLowerRow2Key
        movieLowerRow1Template = SettingsDefaults.movieLowerRow1Key
        movieLowerRowSeparator = SettingsDefaults.movieLowerRowSeparator
        movieLowerRow2Template = SettingsDefaults.movieLowerRow2Key

        serieUpperRow1Template = SettingsDefaults.serieUpperRow1Key
        serieUpperRowSeparator = SettingsDefaults.yearGroupsFilter
        serieUpperRow2Template = SettingsDefaults.serieLowerRow2Key
        serieLowerRow1Template = SettingsDefaults.serieLowerRow1Key
        serieLowerRowSeparator = SettingsDefaults.tertiaryGroupsFilter
        serieLowerRow2Template = SettingsDefaults.serieLowerRow2Key

        movieCollectionsUpperRow1Template = SettingsDefaults.movieCollectionsUpperRow1Key
        movieCollectionsUpperRowSeparator = SettingsDefaults.defaultGroupsView
        movieCollectionsUpperRow2Template = SettingsDefaults.movieCollectionsLowerRow2Key
        movieCollectionsLowerRow1Template = SettingsDefaults.movieCollectionsLowerRow1Key
        movieCollectionsLowerRowSeparator = SettingsDefaults.defaultGroupsFilter
        movieCollectionsLowerRow2Template = SettingsDefaults.movieCollectionsLowerRow2Key

        useAlternativeTitle = SettingsManager.isAlternativeTitleEnabled()
        itemSource = when(collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> SettingsManager.getRegularCollectionOption()     // List View
            CollectionKind.MOVIE_COLLECTIONS -> SettingsManager.getMovieCollectionOption()         // Collections View
            else -> {
                TODO("Wall View is not implemented for $collectionKind")
            }
        }

        // The controller is paused right after the loader is created.
        imageLoader = DataToViewsLoader(this)
        imageLoader?.pauseController()

        showCompleteness = SettingsManager.isShowCompleteness()

        // Load user settings
        // Disc
        discUpperRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.DiscItemUpperRow1.name, SettingsDefaults.discUpperRow1Key.settingsValue) ?: SettingsDefaults.discUpperRow1Key.settingsValue)
        // Each value is read with getString using the default's settingsValue when the key is
        // absent, and falls back to that same value when preferences is null; fromValue then
        // parses the stored string.
        discUpperRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.DiscItemUpperRowSeparator.name, SettingsDefaults.noneGroupsFilter.settingsValue) ?: SettingsDefaults.noneGroupsFilter.settingsValue)
        discUpperRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.DiscItemUpperRow2.name, SettingsDefaults.discUpperRow2Key.settingsValue) ?: SettingsDefaults.discUpperRow2Key.settingsValue)
        discLowerRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.DiscItemLowerRow1.name, SettingsDefaults.discLowerRow1Key.settingsValue) ?: SettingsDefaults.discLowerRow1Key.settingsValue)
        discLowerRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.DiscItemLowerRowSeparator.name, SettingsDefaults.defaultGroupsKey.settingsValue) ?: SettingsDefaults.defaultGroupsKey.settingsValue)
        discLowerRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.DiscItemLowerRow2.name, SettingsDefaults.discLowerRow2Key.settingsValue) ?: SettingsDefaults.discLowerRow2Key.settingsValue)

        // Movie
        movieUpperRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieItemUpperRow1.name, SettingsDefaults.movieUpperRow1Key.settingsValue) ?: SettingsDefaults.movieUpperRow1Key.settingsValue)
        movieUpperRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieItemUpperRowSeparator.name, SettingsDefaults.movieUpperRowSeparator.settingsValue) ?: SettingsDefaults.movieUpperRowSeparator.settingsValue)
        movieUpperRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieItemUpperRow2.name, SettingsDefaults.movieUpperRow2Key.settingsValue) ?: SettingsDefaults.movieUpperRow2Key.settingsValue)
        movieLowerRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieItemLowerRow1.name, SettingsDefaults.movieLowerRow1Key.settingsValue) ?: SettingsDefaults.movieLowerRow1Key.settingsValue)
        movieLowerRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieItemLowerRowSeparator.name, SettingsDefaults.movieLowerRowSeparator.settingsValue) ?: SettingsDefaults.movieLowerRowSeparator.settingsValue)
        movieLowerRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieItemLowerRow2.name, SettingsDefaults.movieLowerRow2Key.settingsValue) ?: SettingsDefaults.movieLowerRow2Key.settingsValue)

        // TV Show
        serieUpperRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.SerieItemUpperRow1.name, SettingsDefaults.serieUpperRow1Key.settingsValue) ?: SettingsDefaults.serieUpperRow1Key.settingsValue)
        serieUpperRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.SerieItemUpperRowSeparator.name, SettingsDefaults.yearGroupsFilter.settingsValue) ?: SettingsDefaults.yearGroupsFilter.settingsValue)
        serieUpperRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.SerieItemUpperRow2.name, SettingsDefaults.serieUpperRow2Key.settingsValue) ?: SettingsDefaults.serieUpperRow2Key.settingsValue)
        serieLowerRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.SerieItemLowerRow1.name, SettingsDefaults.serieLowerRow1Key.settingsValue) ?: SettingsDefaults.serieLowerRow1Key.settingsValue)
        serieLowerRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.SerieItemLowerRowSeparator.name, SettingsDefaults.tertiaryGroupsFilter.settingsValue) ?: SettingsDefaults.tertiaryGroupsFilter.settingsValue)
        serieLowerRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.SerieItemLowerRow2.name, SettingsDefaults.serieLowerRow2Key.settingsValue) ?: SettingsDefaults.serieLowerRow2Key.settingsValue)

        // Movie Collections
        movieCollectionsUpperRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieCollectionsItemUpperRow1.name, SettingsDefaults.movieCollectionsUpperRow1Key.settingsValue) ?: SettingsDefaults.movieCollectionsUpperRow1Key.settingsValue)
        movieCollectionsUpperRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieCollectionsItemUpperRowSeparator.name, SettingsDefaults.defaultGroupsView.settingsValue) ?: SettingsDefaults.defaultGroupsView.settingsValue)
        movieCollectionsUpperRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieCollectionsItemUpperRow2.name, SettingsDefaults.movieCollectionsUpperRow2Key.settingsValue) ?: SettingsDefaults.movieCollectionsUpperRow2Key.settingsValue)
        movieCollectionsLowerRow1Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieCollectionsItemLowerRow1.name, SettingsDefaults.movieCollectionsLowerRow1Key.settingsValue) ?: SettingsDefaults.movieCollectionsLowerRow1Key.settingsValue)
        movieCollectionsLowerRowSeparator = Separator.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieCollectionsItemLowerRowSeparator.name, SettingsDefaults.defaultGroupsFilter.settingsValue) ?: SettingsDefaults.defaultGroupsFilter.settingsValue)
        movieCollectionsLowerRow2Template = RowType.fromValue(SettingsManager.preferences?.getString(BoxSetsPreferenceKey.MovieCollectionsItemLowerRow2.name, SettingsDefaults.movieCollectionsLowerRow2Key.settingsValue) ?: SettingsDefaults.movieCollectionsLowerRow2Key.settingsValue)
    }

    override fun pause() {
        imageLoader?.resumeController()
    }

    override fun resume() {
        imageLoader?.pauseController()
    }

    /**
     * Reloads the item named by the row's key, loads its cover and picks its display title, all
     * into the ItemData. An error message is returned for a missing key or an unsupported item
     * type; every other path returns null, including one that ends in a caught exception.
     */
    override fun formatData(data: DataToViewsLoader.DataHolder, subjectId: String?): String? {
        try {
            val viewsData = data.value2 as ItemData
            val identity = viewsData.identity ?: return "List View error while loading data for item: itemIdentity is null."
            // The table is chosen by the key's item type, and the key's row id is looked up in it.
            var item : MediaItem?

            item = when (identity.itemType) {
                ItemType.DISC -> {
                    ItemDatabase.getDiscByRowId(identity.itemId)
                }

                ItemType.MOVIE -> {
                    ItemDatabase.getMovieByRowId(identity.itemId)
                }

                ItemType.TV_SERIES -> {
                    ItemDatabase.findSerieByRowId(identity.itemId)
                }

                ItemType.MOVIE_COLLECTION -> {
                    ItemDatabase.findMovieItemByRowId(identity.itemId)
                }

                else -> {
                    return "List View error while loading data for item: collection item type ${identity.itemType} is not supported."
                }
            }

            // If the lookup finds nothing, item is stored as null and the !! below throws; the
            // catch swallows it and null is returned, and renderView then reports the missing
            // item.
            viewsData.item = item
            // The reloaded item gets back the row id and the position fields the key carried from
            // onBindViewHolder.
            item!!.itemId = identity.itemId
            item.sortIndex = identity.sortIndex
            item.localId = identity.localId

            viewsData.item?.let {
                val thumb = when(it) {
                    is Disc -> {
                        // For a disc with the disc-title setting on and a non-empty barcode, the
                        // barcode is passed first and the server id second; otherwise the server
                        // id comes first. Other item kinds pass only their server id.
                        if(SettingsManager.isDiscTitleEnabled() && !TextUtils.isEmpty(it.barcode)) {
                            BitmapLoader.loadCoverBitmap(it.barcode!!, it.idOnServer, thumbWidthPx!!, thumbHeightPx!!)
                        } else {
                            BitmapLoader.loadCoverBitmap(it.idOnServer, it.barcode, thumbWidthPx!!, thumbHeightPx!!)
                        }
                    }

                    else -> {
                        BitmapLoader.loadCoverBitmap(it.idOnServer, null, thumbWidthPx!!, thumbHeightPx!!)
                    }
                }

                // May stay null when no cover loads; bindViewsWithData then keeps the placeholder
                // icon.
                viewsData.bitmap = thumb

                // A custom title wins. Next, if alternative titles are enabled, a disc's
                // originalTitle4 or a movie's originalTitle2 is used when non-empty. Otherwise the
                // title is used.
                viewsData.subtitle = when {
                    !TextUtils.isEmpty(it.crew.personalTitle) -> it.crew.personalTitle
                    else -> {
                        when (useAlternativeTitle) {
                            true -> { // Alternative title
                                val title = when (it) {
                                    is Disc -> it.originalTitle4

                                    is Movie -> it.originalTitle2
                                    else -> null
                                }

                                when (TextUtils.isEmpty(title)) {
                                    true -> {
                                        it.title
                                    }
                                    else -> {
                                        title
                                    }
                                }
                            }

                            else -> {
                                it.title
                            }
                        }
                    }
                }
            }
        } catch(e : Exception){
        }

        return null
    }

    /**
     * Returns an error message when formatData produced no item; otherwise queues the bind and
     * returns null.
     */
    override fun renderView(viewsContainer: DataToViewsLoader.ViewsContainer, dataContainer: DataToViewsLoader.DataHolder): String? {
        if ((dataContainer.value2 as ItemData).item == null) {
            return "List View error filling views with item data: loadedItem is null."
        }

        // Posting to the main looper runs bindViewsWithData on the main thread, whatever thread
        // calls renderView.
        Handler(Looper.getMainLooper()).post {
            bindViewsWithData(viewsContainer, dataContainer)
        }

        return null
    }

    /**
     * Positions the collection reports as holding a section header get type 1; all others get type
     * 0.
     */
    override fun getItemViewType(position: Int): Int {
        return when(when(collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> collectionData.loadRegularCollection()!!.hasSection(position)        // List view
            CollectionKind.MOVIE_COLLECTIONS -> collectionData.loadMovieCollections()!!.hasSection(position)           // Collections view
            else -> {
                TODO("List View is not implemented for $collectionKind")
            }
        }){
            true -> 1
            false -> 0
        }
    }

    /**
     * An empty cursor gives 0 rows, so the section headers are not counted. Otherwise rows are
     * cursor items plus section entries: 10 items and 3 sections give 13 positions.
     */
    override fun getItemCount(): Int {
        return when(collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> {
                if(collectionData.loadRegularCollection()!!.getMainCursor()!!.count==0) {
                    return 0
                }

                collectionData.loadRegularCollection()!!.getMainCursor()!!.count + collectionData.loadRegularCollection()!!.getSectionMap().size
            }
            CollectionKind.MOVIE_COLLECTIONS -> {
                if(collectionData.loadMovieCollections()!!.getMainCursor()!!.count==0) {
                    return 0
                }

                collectionData.loadMovieCollections()!!.getMainCursor()!!.count + collectionData.loadMovieCollections()!!.getSectionMap().size
            }
            else -> {
                TODO("List View is not implemented for $collectionKind")
            }
        }
    }

    /**
     * Returns the title the collection holds for the position, used as the fast scroller's popup
     * text.
     */
    override fun onChange(position: Int): CharSequence {
        return when(collectionKind) {
            CollectionKind.REGULAR_COLLECTION -> collectionData.loadRegularCollection()!!.getTitleAt(position)        // List view
            CollectionKind.MOVIE_COLLECTIONS -> collectionData.loadMovieCollections()!!.getTitleAt(position)           // Collections view
            else -> {
                TODO("List View is not implemented for $collectionKind")
            }
        }
    }
}
