/*
 * Feeds a RecyclerView grid of cover tiles for a collection held in a ListState. Alongside the
 * tiles it can place an optional customization header row, title rows between sections and a
 * trailing empty footer row. Binding a tile sizes and resets it, tags its root view with the item,
 * and queues the item's key with a DataToViewsLoader. The loader then calls formatData to resolve
 * the item and decode its cover, and renderView posts the label, shadow and image updates to the
 * main thread. Sizes live in companion fields set by initDimensions, which must run before tiles
 * are bound. When collectionData.modified is set, every row is a tile taken from the selected ids
 * instead of the cursor.
 */
package app.collection.wall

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
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.WallCustomizationSettingsView
import app.database.ItemDatabase
import app.database.ListState
import app.image.BitmapLoader
import app.image.DataToViewsLoader
import app.image.DataToViewsLoader.DataHolder
import app.image.DataToViewsLoader.ViewsContainer
import app.movies.Disc2 as Disc
import app.movies.DiscType
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import settings.AppSettings
import app.ui.Transitions
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * listenerRef is held weakly, so tile taps reach the listener only while something else keeps it
 * alive; with a null reference, taps are ignored.
 */
class CollectionWallAdapter(
    private val wallView: CollectionWallView,
    private val collectionKind: ListState.CollectionKind,
    private val recyclerView: RecyclerView,
    private val collectionData: ListState,
    private val listenerRef: WeakReference<ItemListener>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    DataToViewsLoader.ViewBinder, DataToViewsLoader.LoadControl, RecyclerViewFastScroller.OnPopupTextUpdate {

    /**
     * Toggled only by showHeader and hideHeader. While true, row 0 is the settings row and every
     * other row maps to data position (row - 1).
     */
    private var hasHeader = false
    private var screenHeight = 0
    private var screenWidth = 0
    /**
     * Starts true, and getItemCount may clear it. Nothing in this class sets it back to true, so
     * once the grid has been counted as filling the screen, the footer row stays gone for this
     * adapter.
     */
    private var hasFooter = true
    /**
     * Gates whether onBindViewHolder queues a cover load. Tiles bound while it is false keep the
     * blank placeholder state from applyItemLayout.
     */
    private var thumbLoadingEnabled = true
    /**
     * The adapter is both the view binder and the load control of its own loader, so the loader
     * calls back into formatData, renderView, pause and resume.
     */
    private var thumbLoader: DataToViewsLoader? = DataToViewsLoader(this)
    /**
     * Weak references let holders that RecyclerView drops be collected. Dead entries are pruned in
     * updateItemAnimations, and the whole list is cleared in release.
     */
    private val currentItemHolders = ArrayList<WeakReference<ItemHolder>>()

    init {
        // The loader's controller is put in its paused state at construction, matching the state
        // resume() leaves it in while thumbLoadingEnabled is true.
        thumbLoader?.pauseController()
    }

    /**
     * The returned holder class must match what getItemViewType reported, because onBindViewHolder
     * casts by position without checking.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> { // Section header
                val sectionHeaderView = LayoutInflater.from(parent.context).inflate(R.layout.collection_wall_view_section_header_view, parent, false)
                SectionHeaderHolder(sectionHeaderView)
            }
            2 -> { // Settings header
                val view = LayoutInflater.from(parent.context).inflate(R.layout.wall_customization_settings_view, parent, false)
                SettingsHolder(view)
            }
            3 -> { // The empty footer
                val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_view, parent, false)
                EmptyHolder(view)
            }
            else -> {
                // Only tile holders are tracked in currentItemHolders, so updateItemAnimations can
                // reach the selection marks of tiles already created.
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.collection_wall_view_item_view, parent, false)
                val view =
                    ItemHolder(itemView, this.listenerRef)
                currentItemHolders.add(WeakReference(view))
                view
            }
        }
    }

    /**
     * The order of checks decides the row kind. A modified list makes every row a tile, the last
     * row is the footer while hasFooter holds, and row 0 is settings while hasHeader holds. Only
     * after those are section rows looked up, and only when coversEnabled is set.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            collectionData.modified -> 0
            // itemCount re-runs getItemCount, which may clear hasFooter, so this check always sees
            // an up-to-date flag.
            hasFooter && itemCount - 1 == position -> 3
            hasHeader && position == 0 -> 2
            coversEnabled -> {
                // Section lookups work on positions without the settings row; with a header, row 3
                // is looked up as position 2.
                val adjustedPosition = if (hasHeader) position - 1 else position
                val hasSectionHeader = when (collectionKind) {
                    ListState.CollectionKind.REGULAR_COLLECTION -> {
                        collectionData.loadRegularCollection()!!.hasSection(adjustedPosition)
                    }
                    ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                        collectionData.loadMovieCollections()!!.hasSection(adjustedPosition)
                    }
                    else -> TODO("Wall View is not implemented for $collectionKind")
                }
                if (hasSectionHeader) 1 else 0
            }
            else -> 0
        }
    }

    /**
     * The count stacks the cursor rows, plus one per section title when coversEnabled is set, plus
     * the settings row and the footer. For example, 10 cursor rows in 3 sections with the header
     * shown give 10 + 3 + 1 = 14 rows, or 15 with the footer.
     */
    override fun getItemCount(): Int {
        // A modified list is counted from the ListState itself, with no header, section or footer
        // rows.
        if (collectionData.modified) {
            return collectionData.getCount()
        }

        return when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                val cursor = collectionData.loadRegularCollection()!!.mainCursor!!

                // An empty cursor yields no rows at all, not even the header or footer.
                if (cursor.count == 0) {
                    return 0
                }

                val itemCount = if (coversEnabled) {
                    if (hasHeader) {
                        collectionData.loadRegularCollection()!!.let {
                            it.mainCursor!!.getCount() + it.getSectionMap().size + 1
                        }
                    } else {
                        collectionData.loadRegularCollection()!!.let {
                            it.mainCursor!!.getCount() + it.getSectionMap().size
                        }
                    }
                } else {
                    if (hasHeader) {
                        collectionData.loadRegularCollection()!!.let {
                            it.mainCursor!!.getCount() + 1
                        }
                    } else {
                        collectionData.loadRegularCollection()!!.let {
                            it.mainCursor!!.getCount()
                        }
                    }
                }

                if (hasFooter) {
                    // The footer survives only while the cursor rows times coverHeight stay under
                    // the screen height. With coverHeight 484 and a 2000-pixel screen, 4 rows give
                    // 1936 and keep it, while 5 rows give 2420 and drop it for good.
                    hasFooter = coverHeight * collectionData.loadRegularCollection()!!.mainCursor!!.getCount() < screenHeight
                }

                if (hasFooter) itemCount + 1 else itemCount
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                val cursor = collectionData.loadMovieCollections()!!.mainCursor!!

                // As for regular collections, an empty cursor hides the header and footer too.
                if (cursor.count == 0) {
                    return 0
                }

                val itemCount = if (coversEnabled) {
                    if (hasHeader) {
                        collectionData.loadMovieCollections()!!.let {
                            it.mainCursor!!.getCount() + it.getSectionMap().size + 1
                        }
                    } else {
                        collectionData.loadMovieCollections()!!.let {
                            it.mainCursor!!.getCount() + it.getSectionMap().size
                        }
                    }
                } else {
                    if (hasHeader) {
                        collectionData.loadMovieCollections()!!.let {
                            it.mainCursor!!.getCount() + 1
                        }
                    } else {
                        collectionData.loadMovieCollections()!!.let {
                            it.mainCursor!!.getCount()
                        }
                    }
                }

                if (hasFooter) {
                    // The same screen-height test as above, counted on the movie-collections
                    // cursor.
                    hasFooter = coverHeight * collectionData.loadMovieCollections()!!.mainCursor!!.getCount() < screenHeight
                }

                if (hasFooter) itemCount + 1 else itemCount
            }
            else -> {
                TODO("Wall View is not implemented for $collectionKind")
            }
        }
    }

    /**
     * Rows are told apart by the same checks, in the same order, as getItemViewType, so the casts
     * below hold only while both methods agree.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (collectionData.modified) {
            val itemViewHolder = holder as ItemHolder
            // In the modified state, the row position indexes selectedIds directly, and the item
            // must already be in selectedItems, or the !! throws.
            val itemId = collectionData.selectedIds[position]
            val item = collectionData.selectedItems[itemId]!!
            // The bound row is written onto the item as its sortIndex before the layout is reset.
            item.sortIndex = position
            applyItemLayout(itemViewHolder, item)

            // A missing collectionSettings counts as not selected, so the mark stays hidden.
            val selected = ItemDatabase.instance.collectionSettings?.isSelectedOnServer(itemId) ?: false
            itemViewHolder.selectionMark.visibility = if (selected) View.VISIBLE else View.INVISIBLE

            if (thumbLoadingEnabled) {
                // The container collects the tile's views so that renderView, running later, can
                // find them by id instead of through this holder.
                val viewsContainer = ViewsContainer().apply {
                    addView(itemViewHolder.rootView)
                    addView(itemViewHolder.boxSetShadow)
                    addView(itemViewHolder.title)
                    addView(itemViewHolder.isLentLabel)
                    addView(itemViewHolder.prereleaseLabel)
                    addView(itemViewHolder.thumb)
                    addView(itemViewHolder.thumbPlaceholderIcon)
                    addView(itemViewHolder.thumbBackground)
                    addView(itemViewHolder.selectionMark)
                }
                // Only the item's key goes to the loader; formatData resolves the item and its
                // cover from it.
                val modelData = LoadedItemData().apply { this.identity = item.createKey() }
                thumbLoader?.enqueueData(modelData, viewsContainer)
            }
        } else {
            val adjustedPosition = if (hasHeader) position - 1 else position
            val hasSectionHeader = when (collectionKind) {
                ListState.CollectionKind.REGULAR_COLLECTION -> {
                    collectionData.loadRegularCollection()!!.hasSection(adjustedPosition)
                }
                ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                    collectionData.loadMovieCollections()!!.hasSection(adjustedPosition)
                }
                else -> TODO("Wall View is not implemented for $collectionKind")
            }
            // The footer row is stretched to placeholderHeight, which initDimensions sets to the
            // screen height, so a short grid can still scroll.
            if (this.hasFooter && this.itemCount - 1 == position) {
                val emptyHolder = holder as EmptyHolder
                val params = emptyHolder.rootView.layoutParams
                params.height = placeholderHeight
                emptyHolder.rootView.layoutParams = params
            } else if(this.hasHeader && position == 0) {
                // The Settings Header
                val settingsHolder = holder as SettingsHolder
                val view = settingsHolder.rootView as WallCustomizationSettingsView
                // The settings view is rewired and refreshed on every bind, so it reflects the
                // current settings each time it scrolls into view.
                view.setRecyclerView(recyclerView)
                view.setCollectionWallView(wallView)
                view.updateButtonStates()
                view.updateCheckBoxes()
            } else if (coversEnabled && hasSectionHeader) {
                // This is a view holder that displays a letter
                val sectionHeaderHolder = holder as SectionHeaderHolder
                // A section row's root view is the TextView itself, and the title comes from the
                // row's own position.
                val tvLetter = sectionHeaderHolder.rootView as TextView
                tvLetter.text = run {
                    when (collectionKind) {
                        ListState.CollectionKind.REGULAR_COLLECTION -> {
                            collectionData.loadRegularCollection()!!.getTitleAt(adjustedPosition)
                        }
                        ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                            collectionData.loadMovieCollections()!!.getTitleAt(adjustedPosition)
                        }
                        else -> TODO("Wall View is not implemented for $collectionKind")
                    }
                }
            } else {
                val itemViewHolder = holder as ItemHolder

                // The rows before this one include section titles, so subtracting what
                // getSectionCount reports gives the cursor row. If it reports 2 for position 7,
                // the tile shows cursor row 5.
                val sectionOffset = if (coversEnabled) {
                    when (collectionKind) {
                        ListState.CollectionKind.REGULAR_COLLECTION -> {
                            adjustedPosition - collectionData.loadRegularCollection()!!.getSectionCount(adjustedPosition)
                        }
                        ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                            adjustedPosition - collectionData.loadMovieCollections()!!.getSectionCount(adjustedPosition)
                        }
                        else -> TODO("Wall View is not implemented for $collectionKind")
                    }
                } else adjustedPosition

                val item = when (collectionKind) {
                    ListState.CollectionKind.REGULAR_COLLECTION -> {
                        // The item is read through ItemDatabase.instance.collectionSettings rather
                        // than through collectionData, and the !! throws if either that or the
                        // item is missing.
                        ItemDatabase.instance.collectionSettings?.loadRegularCollection()!!.getItem(sectionOffset)
                    }
                    ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                        ItemDatabase.instance.collectionSettings?.loadMovieCollections()!!.getItem(sectionOffset)
                    }
                    else -> TODO("Wall View is not implemented for $collectionKind")
                }!!

                // sortIndex keeps the adapter position and localId the cursor row. formatData
                // copies the key's sortIndex and localId back onto the item it loads.
                item.sortIndex = adjustedPosition
                item.localId = sectionOffset

                applyItemLayout(itemViewHolder, item)

                // applyItemLayout has just blanked the title, so this sets it from getIdAt for the
                // cursor row.
                itemViewHolder.title.text = run {
                    when (collectionKind) {
                        ListState.CollectionKind.REGULAR_COLLECTION -> {
                            collectionData.loadRegularCollection()!!.getIdAt(sectionOffset)
                        }
                        ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                            collectionData.loadMovieCollections()!!.getIdAt(sectionOffset)
                        }
                       else -> TODO("Wall View is not implemented for $collectionKind")
                    }
                }

                // Here selection is looked up by the item's idOnServer, not by a selected-ids
                // entry as in the modified branch.
                val isSelected = ItemDatabase.instance.collectionSettings?.isSelectedOnServer(item.idOnServer) ?: false
                itemViewHolder.selectionMark.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                // Unlike the modified branch, the title view is left out of this container.
                if (thumbLoadingEnabled) {
                    val viewsContainer = ViewsContainer()
                    viewsContainer.addView(itemViewHolder.rootView)
                    viewsContainer.addView(itemViewHolder.boxSetShadow)
                    viewsContainer.addView(itemViewHolder.isLentLabel)
                    viewsContainer.addView(itemViewHolder.prereleaseLabel)
                    viewsContainer.addView(itemViewHolder.thumb)
                    viewsContainer.addView(itemViewHolder.thumbPlaceholderIcon)
                    viewsContainer.addView(itemViewHolder.thumbBackground)
                    viewsContainer.addView(itemViewHolder.selectionMark)
                    val modelData = LoadedItemData().apply { this.identity = item.createKey() }
                    thumbLoader?.enqueueData(modelData, viewsContainer)
                }
            }
        }
    }

    // Resets the item views and sizes them to the current wall dimensions.
    private fun applyItemLayout(itemHolder: ItemHolder, item: MediaItem) {
        // Every visual is reset here because holders are recycled across items: the placeholder
        // icon is shown, images are cleared, labels and the box-set shadow are hidden, and the
        // mark is made invisible.
        itemHolder.thumbPlaceholderIcon.visibility = View.VISIBLE

        val containerParams = itemHolder.thumbContainer.layoutParams
        containerParams.height = cellHeight
        // With zero wall spacing, each sized view fills its cell instead of taking the computed
        // cover or cell width.
        containerParams.width = if (AppSettings.instance.getWallSpacing(itemHolder.rootView.context) == 0) ViewGroup.LayoutParams.MATCH_PARENT else cellWidth
        itemHolder.thumbContainer.layoutParams = containerParams

        val placeholderParams = itemHolder.thumbPlaceholder.layoutParams
        placeholderParams.height = coverHeight
        placeholderParams.width = if (AppSettings.instance.getWallSpacing(itemHolder.rootView.context) == 0) ViewGroup.LayoutParams.MATCH_PARENT else coverWidth
        itemHolder.thumbPlaceholder.layoutParams = placeholderParams

        val backgroundParams = itemHolder.thumbBackground.layoutParams
        backgroundParams.height = coverHeight
        backgroundParams.width = if (AppSettings.instance.getWallSpacing(itemHolder.rootView.context) == 0) ViewGroup.LayoutParams.MATCH_PARENT else coverWidth
        itemHolder.thumbBackground.layoutParams = backgroundParams

        val thumbParams = itemHolder.thumb.layoutParams as RelativeLayout.LayoutParams
        // The thumb is 0.8643 of the cover height with a top margin of 0.1214 of it. For a
        // 484-pixel cover, that is 418 pixels high, starting 58 pixels down.
        thumbParams.height = (coverHeight * 0.8643).toInt()
        thumbParams.width = if (AppSettings.instance.getWallSpacing(itemHolder.rootView.context) != 0) coverWidth else ViewGroup.LayoutParams.MATCH_PARENT
        thumbParams.setMargins(0, (coverHeight * 0.1214).toInt(), 0, 0)
        itemHolder.thumb.layoutParams = thumbParams

        val shadowParams = itemHolder.boxSetShadow.layoutParams
        shadowParams.width = shadowWidth
        shadowParams.height = shadowHeight
        itemHolder.boxSetShadow.layoutParams = shadowParams
        itemHolder.boxSetShadow.visibility = View.GONE

        // A hidden title is also given zero height, so it takes no space under the cover.
        if (AppSettings.instance.isWallTitleVisible) {
            val titleParams = itemHolder.title.layoutParams
            titleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemHolder.title.layoutParams = titleParams
            itemHolder.title.visibility = View.VISIBLE
        } else {
            val titleParams = itemHolder.title.layoutParams
            titleParams.height = 0
            itemHolder.title.layoutParams = titleParams
            itemHolder.title.visibility = View.GONE
        }
        itemHolder.title.text = ""

        val titleContainerParams = itemHolder.titleContainer.layoutParams as RelativeLayout.LayoutParams
        // titleTopMargin is the negative wall spacing, which pulls the title up by that amount.
        titleContainerParams.setMargins(0, titleTopMargin, 0, 0)
        itemHolder.titleContainer.layoutParams = titleContainerParams

        itemHolder.thumbBackground.setImageBitmap(null)
        itemHolder.thumb.setImageBitmap(null)
        itemHolder.isLentLabel.visibility = View.GONE
        itemHolder.prereleaseLabel.visibility = View.GONE
        itemHolder.selectionMark.visibility = View.INVISIBLE
        // A tile, new or rebound from another item, hands taps to this item until renderView tags
        // it, as the list's rows do; a render posted for an earlier item then leaves it alone.
        val shownItem = itemHolder.rootView.tag as? MediaItem
        if (shownItem?.idOnServer != item.idOnServer) itemHolder.rootView.tag = item
    }

    /**
     * The notify call must follow the flag change, so RecyclerView sees the new count when it asks
     * again.
     */
    fun showHeader() {
        this.hasHeader = true
        this.notifyItemInserted(0)
    }

    /**
     * Maps a cursor row to its row in the adapter by adding the section titles before it, when
     * coversEnabled is set. The settings row is not added, so callers must add one while
     * hasHeader() is true.
     */
    fun toAdapterPosition(cursorPosition: Int): Int {
        return when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                if (coversEnabled) {
                    cursorPosition + collectionData.loadRegularCollection()!!.getSectionCount(cursorPosition)
                } else cursorPosition
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                if (coversEnabled) {
                    cursorPosition + collectionData.loadMovieCollections()!!.getSectionCount(cursorPosition)
                } else cursorPosition
            }
            else -> TODO("Wall View is not implemented for $collectionKind")
        }
    }

    fun hasHeader(): Boolean {
        return hasHeader
    }

    /**
     * Stops the loader and forgets the tracked holders. The loader reference itself is kept.
     */
    fun release() {
        thumbLoader?.stopLoading()
        currentItemHolders.clear()
    }

    /**
     * Like showHeader, this changes the flag before the removal notice so that counts line up.
     */
    fun hideHeader() {
        this.hasHeader = false
        this.notifyItemRemoved(0)
    }

    /**
     * Fills the shared companion sizes from the display and from the wall settings; a call for one
     * adapter changes them for all. As an example, a 1080-pixel width, 3 columns and 10 spacing
     * give coverWidth (1080 - 4*10)/3 = 346, coverHeight 484, cellWidth 360 and cellHeight 504.
     */
    fun initDimensions(context: Context) {
        sectionSeparatorHeight = context.resources.getDimension(R.dimen.collection_section_separator_height).toInt()
        screenHeight = context.resources.displayMetrics.heightPixels
        this.screenWidth = context.resources.displayMetrics.widthPixels
        placeholderHeight = screenHeight

        // The settings layout is measured off-screen, at most screen-wide and with unbounded
        // height, to get its natural height.
        val view = LayoutInflater.from(context).inflate(R.layout.wall_customization_settings_view, null)
        view.measure(
            View.MeasureSpec.makeMeasureSpec(this.screenWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.UNSPECIFIED)
        )
        settingsHeaderHeight = view.measuredHeight

        val settings = AppSettings.instance
        // One spacing more than the column count is taken off the width, so there is spacing on
        // both outer edges as well as between columns.
        coverWidth = (this.screenWidth - (settings.getWallColumnCount(context) + 1) * settings.getWallSpacing(context)) / settings.getWallColumnCount(context)
        coverHeight = (coverWidth * 1.4f).toInt()
        cellWidth = this.screenWidth / settings.getWallColumnCount(context)
        cellHeight = (cellWidth * 1.4f).toInt()
        shadowHeight = coverHeight
        shadowWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        titleTopMargin = -settings.getWallSpacing(context)
        // This overwrites any earlier setCoversEnabled value with the current setting.
        coversEnabled = settings.isWallSectionHeadersVisible
    }

    /**
     * Animates selection marks on the live tiles. With a null item, each tile whose mark
     * visibility disagrees with its selection state is animated in or out. With an item, only
     * tiles tagged with that idOnServer are animated, whatever their current visibility.
     */
    fun updateItemAnimations(item: MediaItem?) {
        val iterator = currentItemHolders.listIterator()
        while (iterator.hasNext()) {
            val itemRef = iterator.next()
            if (itemRef.get() == null) {
                // Holders that have been collected are dropped from the list during the same pass.
                iterator.remove()
                continue
            }

            val itemViewHolder = itemRef.get()
            // The tag is the item that applyItemLayout or renderView last gave the tile.
            val tag = itemViewHolder?.rootView?.tag
            val identity = if (tag is MediaItem) tag else null
            val itemId = identity?.idOnServer ?: ""
            if (item == null) {
                val selected = ItemDatabase.instance.collectionSettings?.isSelectedOnServer(itemId) ?: false
                if (selected && itemRef.get()!!.selectionMark.visibility == View.INVISIBLE) {
                    itemRef.get()!!.selectionMark.startAnimation(Transitions.zoomIn(itemRef.get()!!.selectionMark))
                } else if (!selected && itemRef.get()!!.selectionMark.visibility == View.VISIBLE) {
                    itemRef.get()!!.selectionMark.startAnimation(Transitions.scaleOut(itemRef.get()!!.selectionMark))
                }
            } else {
                if (itemId == item.idOnServer) {
                    if (ItemDatabase.instance.collectionSettings?.isSelectedOnServer(itemId) ?: false) {
                        itemRef.get()!!.selectionMark.startAnimation(Transitions.zoomIn(itemRef.get()!!.selectionMark))
                    } else {
                        itemRef.get()!!.selectionMark.startAnimation(Transitions.scaleOut(itemRef.get()!!.selectionMark))
                    }
                }
            }
        }
    }

    /**
     * Clears the gate so new binds stop queueing covers, and calls resumeController on the loader;
     * resume does the reverse pair.
     */
    override fun pause() {
        thumbLoadingEnabled = false
        thumbLoader?.resumeController()
    }

    override fun resume() {
        thumbLoadingEnabled = true
        thumbLoader?.pauseController()
    }

    /**
     * Returns null on success or an error text. It resolves the full item from the queued key by
     * its type, copies the key's itemId, sortIndex and localId onto it, and decodes its cover at
     * the shared cover size into the same LoadedItemData.
     */
    override fun formatData(data: DataHolder, s: String?): String? {
        if ((data.value2 as LoadedItemData).identity == null) {
            return StringBuilder().apply {
                this.append("Wall View error while loading data for item: itemIdentity is null.")
            }.toString()
        }

        val identity = (data.value2 as LoadedItemData).identity!!
        val item = when (identity.itemType) {
            ItemType.DISC -> {
                ItemDatabase.instance.findDiscItemByIdentity(identity)
            }
            ItemType.MOVIE -> {
                ItemDatabase.instance.loadMovieByIdentity(identity)
            }
            ItemType.TV_SERIES -> {
                ItemDatabase.instance.loadSerieByIdentity(identity)
            }
            ItemType.MOVIE_COLLECTION -> {
                // Movie collections are resolved through the generic identity lookup instead of a
                // type-specific loader.
                ItemDatabase.instance.resolveItemIdentity(identity)
            }
            else -> {
                return StringBuilder().apply {
                    this.append("Wall View error while loading data for item: collection item type ${identity.itemType} is not supported.")
                }.toString()
            }
        }

        (data.value2 as LoadedItemData).item = item

        // When the lookup finds nothing, no bitmap is loaded and null is still returned;
        // renderView then reports the missing item.
        if ((data.value2 as LoadedItemData).item != null) {
            try {
                (data.value2 as LoadedItemData).item!!.itemId = identity.itemId
                (data.value2 as LoadedItemData).item!!.sortIndex = identity.sortIndex
                (data.value2 as LoadedItemData).item!!.localId = identity.localId
            } catch (e: Exception) {
                return StringBuilder().apply {
                    this.append("Error while loading data for item for Wall View: ${e.message}")
                }.toString()
            }

            (data.value2 as LoadedItemData).bitmap =
                if ((data.value2 as LoadedItemData).item is Disc) {
                    // For a disc, its own id and the connected movie id are both passed, and the
                    // preference setting only decides their order. The connected id goes first
                    // only when preferred and non-empty.
                    if (AppSettings.instance.isCoverImageIdPreferred &&
                        !TextUtils.isEmpty(((data.value2 as LoadedItemData).item as Disc).connectedMovieItemId)) {
                        BitmapLoader.loadCoverBitmap(
                            ((data.value2 as LoadedItemData).item as Disc).connectedMovieItemId!!,
                            (data.value2 as LoadedItemData).item!!.idOnServer,
                            coverWidth,
                            coverHeight
                        )
                    } else {
                        BitmapLoader.loadCoverBitmap(
                            (data.value2 as LoadedItemData).item!!.idOnServer,
                            ((data.value2 as LoadedItemData).item as Disc).connectedMovieItemId,
                            coverWidth,
                            coverHeight
                        )
                    }
                } else {
                    BitmapLoader.loadCoverBitmap(
                        (data.value2 as LoadedItemData).item!!.idOnServer,
                        null,
                        coverWidth,
                        coverHeight
                    )
                }
        }

        return null
    }

    /**
     * Returns only the null-item error directly. Otherwise it posts the view updates to the main
     * thread and returns null at once, before they run.
     */
    override fun renderView(viewsContainer: ViewsContainer, dataContainer: DataHolder): String? {
        if ((dataContainer.value2 as LoadedItemData).item == null) {
            return StringBuilder().apply {
                this.append("Wall View error filling views with item data: loadedItem is null.")
            }.toString()
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val modelData = dataContainer.value2 as LoadedItemData
            val item = modelData.item!!
            // A tile applyItemLayout has since handed to another item is left to that item's render.
            if ((viewsContainer.findView(R.id.item)?.tag as? MediaItem)?.let { it.idOnServer != item.idOnServer } == true) return@post
            // Click handling and updateItemAnimations read this tag. Until a cover has been
            // rendered, a tap on a cell reaches the item applyItemLayout gave it.
            viewsContainer.findView(R.id.item)?.tag = item
            var discType = DiscType.UNDEFINED

            // If this is a disc try to calculate box set shadow...
            if (item is Disc) {
                // The box-set shadow is turned on only here, for discs that are box sets, after
                // applyItemLayout hid it.
                viewsContainer.findView(R.id.box_set_shadow)?.visibility = if ((item).boxSetInfo.isBoxSet) View.VISIBLE else View.GONE
                discType = item.primaryDiscType
                // A lent item shows the lent label and never the prerelease count, even if it is
                // unreleased.
                if (item.crew.loanInfo.isLent) {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.VISIBLE
                    viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                } else if (AppSettings.instance.isPrereleaseVisible) {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                    val now = Date().time
                    if (item.releaseDate > now) {
                        val diff = item.releaseDate - now
                        // The days are truncated and then counted up by one. A release 36 hours
                        // away shows 2, and one 5 hours away shows 1.
                        val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)

                        (viewsContainer.findView(R.id.prerelease_label) as? TextView)?.text = (days + 1).toString()
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.VISIBLE
                    } else {
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                    }
                } else {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                    viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                }
            } else if (item is Movie) {
                viewsContainer.findView(R.id.box_set_shadow)?.visibility = View.GONE
                if (item.crew.loanInfo.isLent) {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.VISIBLE
                    viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                } else if (AppSettings.instance.isPrereleaseVisible) {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                    val now = Date().time
                    // Movies count down to countryReleaseDate, while discs use releaseDate.
                    if (item.countryReleaseDate > now) {
                        val diff = item.countryReleaseDate - now
                        val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)

                        (viewsContainer.findView(R.id.prerelease_label) as? TextView)?.text = (days + 1).toString()
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.VISIBLE
                    } else {
                        viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                    }
                } else {
                    viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                    viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
                }
            } else if (item is TvSeries) {
                // TV series never show the shadow or either label.
                viewsContainer.findView(R.id.box_set_shadow)?.visibility = View.GONE
                viewsContainer.findView(R.id.is_lent_label)?.visibility = View.GONE
                viewsContainer.findView(R.id.prerelease_label)?.visibility = View.GONE
            } else if (item is MovieCollectionItem) {
            }

            // Set the cover image.
            if (modelData.bitmap != null) {
                // Calculate background image...
                val background = BitmapLoader.getDiscBackground(modelData.bitmap!!, discType, coverWidth)
                // A non-zero result is a drawable resource: it goes behind, and the cover is drawn
                // in the thumb on top. With zero, the cover itself fills the background view and
                // the thumb is hidden.
                if (background != 0) {
                    val thumbBackground = viewsContainer.findView(R.id.thumb_background) as? ImageView
                    if (thumbBackground != null) {
                        thumbBackground.scaleType = ImageView.ScaleType.FIT_XY
                        thumbBackground.setImageResource(background)
                        thumbBackground.tag = null
                        thumbBackground.clipToOutline = true
                        thumbBackground.visibility = View.VISIBLE
                        thumbBackground.startAnimation(Transitions.fadeIn(thumbBackground, fadeDurationMs))
                    }

                    val thumb = viewsContainer.findView(R.id.thumb) as? ImageView
                    if (thumb != null) {
                        thumb.scaleType = ImageView.ScaleType.FIT_XY
                        thumb.clipToOutline = false
                        thumb.setImageBitmap(modelData.bitmap)
                        thumb.visibility = View.VISIBLE
                        thumb.startAnimation(Transitions.fadeIn(thumb, fadeDurationMs))
                    }
                } else {
                    val thumbBackground = viewsContainer.findView(R.id.thumb_background) as? ImageView
                    if (thumbBackground != null) {
                        // For example, 300x500 gives 0.6 and is letterboxed, 340x500 gives 0.68
                        // and is stretched to fit, and 450x500 gives 0.9 and is letterboxed.
                        val aspectRatio = modelData.bitmap!!.width / modelData.bitmap!!.height.toDouble()
                        // Covers far from the usual cover proportion are shown letterboxed.
                        if (aspectRatio < 0.61) {
                            thumbBackground.scaleType = ImageView.ScaleType.FIT_CENTER
                        } else if (aspectRatio > 0.81) {
                            thumbBackground.scaleType = ImageView.ScaleType.FIT_CENTER
                        } else {
                            thumbBackground.scaleType = ImageView.ScaleType.FIT_XY
                        }
                        thumbBackground.setImageBitmap(modelData.bitmap)
                        thumbBackground.clipToOutline = true
                        thumbBackground.visibility = View.VISIBLE
                        thumbBackground.startAnimation(Transitions.fadeIn(thumbBackground, fadeDurationMs))
                    }

                    val thumb = viewsContainer.findView(R.id.thumb) as? ImageView
                    if (thumb != null) {
                        thumb.clipToOutline = false
                        thumb.setImageBitmap(null)
                        thumb.visibility = View.INVISIBLE
                    }
                }
                // The placeholder icon is hidden only once a cover bitmap exists; without one, the
                // tile keeps showing it.
                viewsContainer.findView(R.id.thumb_placeholder_icon)?.visibility = View.INVISIBLE
            } else {
                viewsContainer.findView(R.id.thumb_placeholder_icon)?.visibility = View.VISIBLE
            }
        }
        return null
    }

    /**
     * These sizes are static, so every adapter instance shares them, and they stay 0 until
     * initDimensions runs.
     */
    companion object {

        private var coverHeight = 0
        private var coverWidth = 0

        private var cellWidth = 0
        private var cellHeight = 0

        private var shadowHeight = 0
        private var shadowWidth = 0

        private var titleTopMargin = 0

        private var sectionSeparatorHeight = 0
        private var settingsHeaderHeight = 0
        private var placeholderHeight = 0

        private val fadeDurationMs = 300L
        private var coversEnabled = true

        /**
         * Exposes the shared cover height so other code can use it after initDimensions.
         */
        fun getCoverHeight(): Int = coverHeight

        /**
         * Sets the shared flag that decides whether section title rows appear. Until the next
         * initDimensions call, all adapters use the value set here.
         */
        fun setCoversEnabled(coversEnabled: Boolean) {
            this.coversEnabled = coversEnabled
        }
    }

    /**
     * Carries one tile's load between queueing and rendering: the key set at bind, then the item
     * and bitmap that formatData fills in for renderView.
     */
    class LoadedItemData : DataHolder.LoadCallback {
        override fun onLoaded() {
            // When the loader reports it has finished with this load, the decoded cover is
            // recycled; the isRecycled check makes a repeated call do nothing.
            if (bitmap != null && !bitmap!!.isRecycled) bitmap?.recycle()
        }

        var item: MediaItem? = null
        var identity: MediaItem.ItemKey? = null
        var bitmap: Bitmap? = null
    }

    /**
     * Supplies the fast scroller's popup text for a row, after removing the settings row offset.
     * Movie collections always show an empty popup.
     */
    override fun onChange(position: Int): CharSequence {
        var correctedPosition = position
        if (hasHeader) {
            correctedPosition--
        }
        return when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                collectionData.loadRegularCollection()!!.getTitleAt(correctedPosition)
            }
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                ""
            }
            else -> TODO("Wall view is not implemented for $collectionKind")
        }
    }

    /**
     * Looks up a tile's child views once, and routes taps to the listener through whatever
     * MediaItem the root view's tag holds at the moment of the tap.
     */
    class ItemHolder(view: View, ref: WeakReference<ItemListener>?) : RecyclerView.ViewHolder(view) {
        // Shown while no cover is loaded.
        val thumbPlaceholderIcon: ImageView = view.findViewById(R.id.thumb_placeholder_icon)
        // Holds the thumbnail and the thumbnail background.
        val thumbContainer: RelativeLayout = view.findViewById(R.id.thumb_container)
        // The placeholder has the size of the cover.
        val thumbPlaceholder: View = view.findViewById(R.id.thumb_placeholder)
        // The thumbnail background is rendered behind the thumbnail.
        val thumbBackground: ImageView = view.findViewById(R.id.thumb_background)
        // The thumbnail is the actual image that is rendered.
        val thumb: ImageView = view.findViewById(R.id.thumb)
        // The boxSetShadow is visible only for disc items.
        val boxSetShadow: ImageView = view.findViewById(R.id.box_set_shadow)
        // The selection mark is visible only if the item is selected.
        val selectionMark: ImageView = view.findViewById(R.id.selection_mark)
        // The is lent label. Visibility depends on the loan status of the item.
        val isLentLabel: TextView = view.findViewById(R.id.is_lent_label)
        // The prerelease label. Visibility depends on the release date of the item.
        val prereleaseLabel: TextView = view.findViewById(R.id.prerelease_label)
        // The container of the title
        val titleContainer: RelativeLayout = view.findViewById(R.id.title_container)
        // The title text
        val title: TextView = view.findViewById(R.id.title)
        // The root view
        val rootView: View = view

        init {
            view.setOnClickListener {
                // A tap on a tile with no MediaItem tag yet, or after the listener is gone, does
                // nothing.
                if (it.tag is MediaItem && ref != null) {
                    ref.get()?.onItemClick(it.tag as MediaItem)
                }
            }

            view.setOnLongClickListener {
                if (it.tag is MediaItem && ref != null) {
                    ref.get()?.onItemLongClick(it.tag as MediaItem)
                }

                // The long press is reported as consumed even when no item or listener was there
                // to receive it.
                return@setOnLongClickListener true
            }
        }
    }

    /**
     * A section title row; its root view is the TextView that onBindViewHolder fills.
     */
    class SectionHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rootView: View = view
    }

    /**
     * The settings row; its root view is a WallCustomizationSettingsView.
     */
    class SettingsHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rootView: View = view
    }

    /**
     * The footer row, whose height onBindViewHolder sets.
     */
    class EmptyHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rootView: View = view
    }

    /**
     * Receives tile taps and long presses with the item tagged on the tapped tile.
     */
    interface ItemListener {

        fun onItemClick(item: MediaItem)

        fun onItemLongClick(item: MediaItem)
    }

}
