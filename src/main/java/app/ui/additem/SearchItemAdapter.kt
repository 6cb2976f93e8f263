/*
 * Shows search results as rows in a RecyclerView, each with title details, a cover thumbnail and a
 * selection mark. Binding a row whose state is missing or pending puts the item on pendingItems
 * and opens loadSignal. A single background thread, started when the adapter is built, drains that
 * queue: it downloads a cover, checks ItemDatabase and SyncManager to choose a CollectionStatus,
 * stores an ItemState in itemStates keyed by idOnServer, and posts a row refresh through the
 * fragment's activity. Both collections are shared by the UI thread and that loader, so every
 * access locks the collection itself. cancelLoading ends the loop, which then recycles the stored
 * bitmaps.
 */
package app.ui.additem

import android.graphics.Bitmap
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
import app.image.CoverImages
import app.movies.MediaItem
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.util.Gate
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * The fragment is held weakly so the loader thread reaches its activity only while the fragment
 * still exists. Positions from RecyclerView index straight into items, and refreshes look items up
 * in the same list.
 */
class SearchItemAdapter(
    private val fragmentRef: WeakReference<Fragment>,
    private val items: ArrayList<MediaItem>,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both callbacks run from row taps on the UI thread; onItemToggle fires only after the item's
     * isSelected has flipped and its row has been asked to redraw.
     */
    interface Listener {
        fun onItemClick(item: MediaItem)
        fun onItemToggle(item: MediaItem)
    }

    /**
     * Entries are added only by the loader and never removed here, so results sharing an
     * idOnServer share one state, including its selection.
     */
    val itemStates: HashMap<String, ItemState> = HashMap()

    /**
     * An item bound several times before it is processed is queued several times; later passes
     * find a stored, non-pending state, skip all work and only refresh the row.
     */
    private val pendingItems = LinkedList<MediaItem>()
    /**
     * Built open with true; the loader closes it when the queue runs dry, and binding opens it
     * whenever something is queued.
     */
    private val loadSignal = Gate(true)

    /**
     * Set by cancelLoading and read by the loader between steps; the loader sets it back to false
     * as it exits.
     */
    private var stopped: Boolean = false

    /**
     * Each adapter instance starts its own loader thread at construction.
     */
    init { startLoader() }

    /**
     * Keeps bitmaps and statuses but marks every state pending, so the next bind shows the old
     * mark and queues the item again; the loader then rechecks the collection status without
     * downloading again, because the bitmap is already set.
     */
    fun resetStates() {
        synchronized(itemStates) { itemStates.values.forEach { it.isPending = true } }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Text comes from the item alone; the mark and thumbnail come from itemStates, and a missing
     * or pending state queues the item for the loader.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ItemViewHolder
        val item = items[position]

        // Set text fields
        val title = when (item.itemType) {
            // A disc gets a suffix when it is a box set or has a box set title, e.g. sortTitle
            // Alien becomes Alien followed by the settings_ixrabex string in parentheses.
            ItemType.DISC -> {
                val disc = item as Disc2
                val info = disc.boxSetInfo
                if (info.isBoxSet || !info.title.isNullOrEmpty()) {
                    item.sortTitle + " (" + vh.rootView.context.getString(R.string.settings_ixrabex) + ")"
                } else {
                    item.sortTitle
                }
            }
            // A collection shows its originalTitle when one is set and falls back to sortTitle
            // otherwise.
            ItemType.MOVIE_COLLECTION ->
                if ((item as MovieCollectionItem).originalTitle.isNullOrEmpty())
                    item.sortTitle
                else
                    item.originalTitle
            ItemType.TITLE_LIST -> (item as TitleListItem).sortTitle
            else -> item.sortTitle
        }
        vh.titleView.text = title
        vh.rootView.tag = item

        when (item.itemType) {
            ItemType.DISC -> {
                val disc = item as Disc2

                // With no disc types the type text is empty, so only the edition can appear above
                // the title.
                val discType =
                    if (disc.discTypes.size > 0) disc.getMainDiscType().label
                    else ""

                val edition = disc.edition
                // Joins type and edition with a comma, or shows whichever one is non-empty, e.g.
                // Blu-ray and Special Edition give Blu-ray, Special Edition; in the joined case
                // only the whole string is trimmed.
                val aboveTitle =
                    if (discType.isNullOrEmpty() && !edition.isNullOrEmpty()) edition.trim()
                    else if (!discType.isNullOrEmpty() && edition.isNullOrEmpty()) discType.trim()
                    else if (discType.isNullOrEmpty() && edition.isNullOrEmpty()) ""
                    else "$discType, $edition".trim()
                vh.aboveTitleView.text = aboveTitle

                // An UNDEFINED release country shows nothing; any other value shows its localized
                // name.
                val country =
                    if (disc.releaseCountry == Country.UNDEFINED) ""
                    else vh.rootView.context.getString(disc.releaseCountry.nameResId)
                val prodYear =
                    if (disc.hasValidProductionYear()) disc.productionYear.toString()
                    else ""
                // Same pattern as above: country and year give e.g. Denmark, 2004, and a single
                // value shows alone.
                val belowTitle =
                    if (country.isEmpty() && prodYear.isNotEmpty()) prodYear.trim()
                    else if (country.isNotEmpty() && prodYear.isEmpty()) country.trim()
                    else if (country.isEmpty() && prodYear.isEmpty()) ""
                    else "$country, $prodYear".trim()
                vh.belowTitleView.text = belowTitle
            }

            ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST -> {
                vh.aboveTitleView.text = ""
                // The also_known_as format string is filled with item.posterPath; an empty or null
                // posterPath leaves the line blank.
                val belowTitle =
                    if (item.posterPath.isNullOrEmpty()) ""
                    else String.format(vh.rootView.context.getString(R.string.also_known_as), item.posterPath)
                vh.belowTitleView.text = belowTitle
            }

            ItemType.MOVIE -> {
                val movie = item as Movie
                // Both -1 and 1900 are treated as no year and leave the line above the title
                // empty.
                val aboveTitle =
                    if (movie.productionYear == -1 || movie.productionYear == 1900) ""
                    else movie.productionYear.toString()
                vh.aboveTitleView.text = aboveTitle
                val belowTitle =
                    if (item.posterPath.isNullOrEmpty()) ""
                    else String.format(vh.rootView.context.getString(R.string.also_known_as), item.posterPath)
                vh.belowTitleView.text = belowTitle
            }

            ItemType.TV_SERIES -> {
                // Up to three parts are joined by a comma and a space, skipping empty ones:
                // country (unless UNDEFINED or ANY), originalNetwork and lastRowIndex (unless -1
                // or 1900); with only a country and 2010 the line reads Denmark, 2010.
                val infoItems = ArrayList<String>()
                val series = item as TvSeries
                val country =
                    if (series.settingsCountry == Country.UNDEFINED ||
                        series.settingsCountry == Country.ANY) ""
                    else vh.rootView.context.getString(series.settingsCountry.nameResId)
                val year =
                    if (series.lastRowIndex == -1 || series.lastRowIndex == 1900) ""
                    else series.lastRowIndex.toString()
                if (country.isNotEmpty()) infoItems.add(country)
                if (series.originalNetwork.isNullOrEmpty().not()) infoItems.add(series.originalNetwork!!)
                if (year.isNotEmpty()) infoItems.add(year)
                vh.aboveTitleView.text = infoItems.joinToString(", ")
                vh.belowTitleView.text = ""
            }
            else -> { TODO("Search item adapter bind view not implement for ${item.itemType}") }
        }

        // Set images and select marks
        val existingState = synchronized(itemStates) { itemStates[item.idOnServer] }
        // No state yet: show the spinner and empty thumbnail, hide the mark and its word, and
        // queue the item.
        if (existingState == null) {
            // First time
            vh.loadingBar.visibility = View.VISIBLE
            vh.selectIcon.visibility = View.GONE
            vh.selectWord.visibility = View.GONE
            vh.thumbView.visibility = View.GONE
            vh.emptyThumbView.visibility = View.VISIBLE
            // Adding and opening under the same lock the loader uses for its empty poll and close
            // means an add cannot slip between them and leave an item waiting behind a closed
            // gate.
            synchronized(pendingItems) {
                pendingItems.add(item)
                loadSignal.open()
            }
        } else {
            // A pending state came from resetStates: the last known mark and cover stay visible
            // while the loader rechecks it.
            if (existingState.isPending) {
                showItemState(vh, existingState)
                synchronized(pendingItems) {
                    pendingItems.add(item)
                    loadSignal.open()
                }
            } else {
                showItemState(vh, existingState)
            }
        }
    }

    /**
     * Opening the gate wakes a waiting loader so it can see stopped and leave its loop; nothing
     * here starts another loader afterwards.
     */
    fun cancelLoading() {
        stopped = true
        loadSignal.open()
    }

    /**
     * Click handlers read the item from rootView.tag, which onBindViewHolder sets, so a recycled
     * holder always acts on the item currently bound to it.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rootView: View = view

        val thumbView: ImageView = view.findViewById(R.id.thumb)
        val emptyThumbView: ImageView = view.findViewById(R.id.empty_thumb)
        val aboveTitleView: TextView = view.findViewById(R.id.details_above_title)
        val titleView: TextView = view.findViewById(R.id.title)
        val belowTitleView: TextView = view.findViewById(R.id.details_below_title)
        val selectButton: RelativeLayout = view.findViewById(R.id.select_button)
        val selectIcon: ImageView = view.findViewById(R.id.select_button_icon)
        val loadingBar: ProgressBar = view.findViewById(R.id.status_loading_placeholder)
        val selectWord: TextView = view.findViewById(R.id.select_button_word)

        init {
            selectButton.setOnClickListener { onSelectClick(it) }
            view.setOnClickListener { onItemClick(it) }
        }

        private fun onSelectClick(view: View) {
            toggleSelected(rootView.tag as MediaItem)
        }

        private fun onItemClick(view: View) {
            notifyItemClick(rootView.tag as MediaItem)
        }
    }

    /**
     * The position comes from indexOf, so the first element equal to the item is the one redrawn.
     */
    private fun refreshItem(item: MediaItem?) {
        if (item != null)
            notifyItemChanged(items.indexOf(item))
    }

    private fun startLoader() {
        Thread { loadCoversLoop() }.start()
    }

    /**
     * Each pass takes one queued item, resolves its state and posts a refresh; the loop ends only
     * through stopped.
     */
    private fun loadCoversLoop() {
        while (true) {
            // An interrupt is ignored; the loop goes on to check stopped and poll as if woken
            // normally.
            try { loadSignal.await() }
            catch (e: InterruptedException) { }
            if (stopped) break

            // An empty poll closes the gate inside the lock, so the next pass waits until a bind
            // queues an item and opens it again.
            val item: MediaItem? = synchronized(pendingItems) {
                pendingItems.poll().also { if (it == null) loadSignal.close() }
            }
            if (item == null) continue
            val itemId = item.idOnServer
            var itemState = synchronized(itemStates) { itemStates[itemId] }
            // A new state stays local until processing ends and is stored below, so the UI never
            // sees a half-filled one.
            if (itemState == null) itemState = ItemState(item)

            // A state that is no longer pending skips all loading and checks; its row is still
            // refreshed below.
            if (itemState.isPending) {
                // Load bitmap
                if (itemState.bitmap == null) {
                    // Downloading is skipped when a bitmap is already present, which is what lets
                    // resetStates recheck status cheaply.
                    when (item.itemType) {
                        ItemType.DISC -> {
                            val disc = item as Disc2
                            // At hdpi density and above a disc uses its BIG_THUMB cover, otherwise
                            // its THUMB cover.
                            val coverSource =
                                if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                    disc.cover.coversByType[CoverImage.CoverSize.BIG_THUMB]!!
                                else
                                    disc.cover.coversByType[CoverImage.CoverSize.THUMB]!!
                            // The true flag, together with the size, is passed only when both
                            // cover dimensions are positive.
                            itemState.bitmap = if (coverSource.width > 0 && coverSource.height > 0)
                                CoverImages.downloadBitmap(coverSource.sourceUrl, true, coverSource.width, coverSource.height)
                            else
                                CoverImages.downloadBitmap(coverSource.sourceUrl, false, coverSource.width, coverSource.height)
                        }

                        ItemType.MOVIE_COLLECTION -> {
                            val coll = item as MovieCollectionItem
                            if (coll.covers.size > 0) {
                                // Only the first cover is used; high densities prefer bigThumbFile
                                // and others thumbFile, each falling back to the other when it is
                                // null.
                                val url =
                                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                        coll.covers[0].bigThumbFile ?: coll.covers[0].thumbFile
                                    else
                                        coll.covers[0].thumbFile ?: coll.covers[0].bigThumbFile
                                itemState.bitmap = CoverImages.downloadBitmap(url, false, 0, 0)
                            }
                        }

                        ItemType.TITLE_LIST -> {
                            val list = item as TitleListItem
                            if (list.covers.size > 0) {
                                val url =
                                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                        list.covers[0].bigThumbFile ?: list.covers[0].thumbFile
                                    else
                                        list.covers[0].thumbFile ?: list.covers[0].bigThumbFile
                                itemState.bitmap = CoverImages.downloadBitmap(url, false, 0, 0)
                            }
                        }

                        ItemType.MOVIE -> {
                            val movie = item as Movie
                            if (movie.images2.size > 0) {
                                val url =
                                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                        movie.images2[0].bigThumbFile ?: movie.images2[0].thumbFile
                                    else
                                        movie.images2[0].thumbFile ?: movie.images2[0].bigThumbFile
                                itemState.bitmap = CoverImages.downloadBitmap(url, false, 0, 0)
                            }
                        }

                        ItemType.TV_SERIES -> {
                            val series = item as TvSeries
                            if (series.seasons.size > 0) {
                                val url =
                                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
                                        series.seasons[0].bigThumbFile ?: series.seasons[0].thumbFile
                                    else
                                        series.seasons[0].thumbFile ?: series.seasons[0].bigThumbFile
                                itemState.bitmap = CoverImages.downloadBitmap(url, false, 0, 0)
                            }
                        }

                        else -> { TODO("Loading item cover in search item adapter not implemented for ${item.itemType}") }
                    }
                }

                // Check if item is already in collection / similar in collection
                val itemChecker = ItemDatabase
                // Each type has its own database check; comparing value with true makes a null
                // value count as not in the collection.
                val itemDbExists = when (item.itemType) {
                    ItemType.DISC -> {
                        val result = itemChecker.hasDiscItem(itemId)
                        result.throwIfError()
                        result.value == true
                    }
                    ItemType.MOVIE -> {
                        val result = itemChecker.checkMovieExists(itemId)
                        result.throwIfError()
                        // A movie that exists only on a disc item is not counted as owned here; it
                        // can become SIMILAR_IN_COLLECTION below.
                        result.value == true && !itemChecker.isOnlyOnDiscItem(itemId)
                    }
                    ItemType.MOVIE_COLLECTION -> {
                        val result = itemChecker.checkMovieCollectionItemExists(itemId)
                        result.throwIfError()
                        result.value == true
                    }
                    ItemType.TITLE_LIST -> {
                        val result = itemChecker.checkListItemExists(itemId)
                        result.throwIfError()
                        result.value == true
                    }
                    ItemType.TV_SERIES -> {
                        val result = itemChecker.checkTvSeriesItemExists(itemId)
                        result.throwIfError()
                        result.value == true
                    }
                    else -> TODO("Getting is item in collection in search item adapter not implement for ${item.itemType}")
                }
                // An owned item can never stay selected, so its selection is cleared as it is
                // marked.
                itemState.status = if (itemDbExists) {
                    itemState.isSelected = false
                    CollectionStatus.IN_COLLECTION
                } else {
                    // An item that SyncManager reports as synced but is not yet in the database is
                    // shown as being added, and toggleSelected ignores it.
                    if (SyncManager.isItemSynced(itemId))
                        CollectionStatus.ADDING_TO_COLLECTION
                    else {
                        // Look for a similar item by its IMDb id
                        val imdbId = when (item.itemType) {
                            ItemType.DISC -> (item as Disc2).imdbId
                            ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: ""
                            ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: ""
                            else -> ""
                        }
                        // Only a non-empty IMDb id other than the literal tt0000000 triggers the
                        // similarity lookups; every other case is NOT_IN_COLLECTION.
                        if (imdbId.isNullOrEmpty().not() && "tt0000000" != imdbId) {
                            when (item.itemType) {
                                ItemType.DISC -> {
                                    // For a disc, matching TV series episodes are checked first
                                    // and win over a matching disc, giving NOT_IN_COLLECTION.
                                    if (itemChecker.hasTvSeriesEpisodes(imdbId))
                                        CollectionStatus.NOT_IN_COLLECTION
                                    else if (itemChecker.hasDiscItemByImdbId(imdbId))
                                        CollectionStatus.SIMILAR_IN_COLLECTION
                                    else
                                        CollectionStatus.NOT_IN_COLLECTION
                                }
                                ItemType.MOVIE -> {
                                    // For a movie, existing only on a disc item is what counts as
                                    // similar.
                                    if (itemChecker.isOnlyOnDiscItem(itemId))
                                        CollectionStatus.SIMILAR_IN_COLLECTION
                                    else
                                        CollectionStatus.NOT_IN_COLLECTION
                                }
                                ItemType.TV_SERIES -> CollectionStatus.NOT_IN_COLLECTION
                                ItemType.TITLE_LIST -> CollectionStatus.NOT_IN_COLLECTION
                                ItemType.MOVIE_COLLECTION -> CollectionStatus.NOT_IN_COLLECTION
                                else ->
                                    TODO("Getting item status in collection in search item adapter not implemented for ${item.itemType}")
                            }
                        } else
                            CollectionStatus.NOT_IN_COLLECTION
                    }
                }

                when (item.itemType) {
                    // The box set flag is recorded only for discs; every other type keeps the
                    // default false.
                    ItemType.DISC -> itemState.boxSet = (item as Disc2).boxSetInfo.isBoxSet
                    else -> {}
                }
            }

            // Cleared on every pass, so a state reset by resetStates is not rechecked until its
            // row is bound again.
            itemState.isPending = false
            // Only an absent key is stored; an existing state was mutated in place and stays the
            // same object.
            synchronized(itemStates) { if (itemStates.containsKey(itemId).not()) itemStates[itemId] = itemState}

            // Checked again after the slow download and database work so no refresh is posted once
            // cancelled.
            if (stopped) break

            // With the fragment gone or detached no refresh is posted, but the state is still
            // stored for later binds.
            val activity = fragmentRef.get()?.activity
            activity?.runOnUiThread { refreshItem(item) }
        }

        // Clean up...
        stopped = false
        // Every stored bitmap not yet recycled is recycled once the loop ends; showItemState
        // checks isRecycled, so rows bound later show the placeholder.
        synchronized(itemStates) { itemStates.entries.forEach { if (it.value.bitmap != null && it.value.bitmap!!.isRecycled.not()) it.value.bitmap!!.recycle() }}
    }

    /**
     * Picks the mark from status and selection, e.g. SIMILAR_IN_COLLECTION and selected gives
     * mark_selected_y; UNDEFINED and ADDING_TO_COLLECTION give -1, which clears the selection and
     * keeps the spinner showing.
     */
    private fun showItemState(vh: ItemViewHolder, itemState: ItemState) {
        val markResId = when (itemState.status) {
            CollectionStatus.NOT_IN_COLLECTION ->
                if (itemState.isSelected) R.drawable.mark_selected
                else R.drawable.mark_not_selected

            CollectionStatus.IN_COLLECTION -> R.drawable.mark_denied

            CollectionStatus.SIMILAR_IN_COLLECTION ->
                if (itemState.isSelected) R.drawable.mark_selected_y
                else R.drawable.mark_not_selected_y

            else -> {
                itemState.isSelected = false
                -1
            }
        }

        if (markResId != -1) {
            vh.selectIcon.visibility = View.VISIBLE
            vh.selectIcon.setImageResource(markResId)
            vh.loadingBar.visibility = View.GONE
        } else {
            vh.selectIcon.visibility = View.GONE
            vh.loadingBar.visibility = View.VISIBLE
        }
        // The word under the mark says what a finger on it does; an owned title's mark selects nothing.
        vh.selectWord.visibility = vh.selectIcon.visibility
        vh.selectWord.setText(if (itemState.status == CollectionStatus.IN_COLLECTION) R.string.Owned else R.string.select)

        // The isRecycled check covers bitmaps released by the loader's cleanup.
        if (itemState.bitmap != null && !itemState.bitmap!!.isRecycled) {
            vh.thumbView.visibility = View.VISIBLE
            vh.thumbView.setImageBitmap(itemState.bitmap)
            vh.emptyThumbView.visibility = View.GONE
        } else {
            // Without a usable bitmap the thumb view is hidden and the placeholder is shown.
            vh.thumbView.visibility = View.GONE
            vh.thumbView.setImageBitmap(null)
            vh.emptyThumbView.visibility = View.VISIBLE
        }
    }

    private fun notifyItemClick(item: MediaItem) {
        listener.onItemClick(item)
    }

    /**
     * Taps on a row with no stored state, or on an owned or being-added item, change nothing;
     * NOT_IN_COLLECTION and SIMILAR_IN_COLLECTION rows toggle.
     */
    private fun toggleSelected(item: MediaItem) {
        val state = synchronized(itemStates) { itemStates[item.idOnServer] } ?: return
        if (state.status == CollectionStatus.IN_COLLECTION ||
            state.status == CollectionStatus.ADDING_TO_COLLECTION) return

        state.isSelected = !state.isSelected
        // The row redraws with the new mark before the listener learns of the change.
        notifyItemChanged(items.indexOf(state.item))
        listener.onItemToggle(state.item)
    }

    /**
     * The loader's result for one idOnServer, shared by every row with that id; item is the
     * instance that was being processed when the state was created.
     */
    class ItemState(val item: MediaItem) {
        var bitmap: Bitmap? = null
        var isSelected = false
        var isPending = true
        var boxSet = false
        var status = CollectionStatus.UNDEFINED
    }

    /**
     * UNDEFINED is the starting value; showItemState turns each status into a mark, or into the
     * spinner for UNDEFINED and ADDING_TO_COLLECTION.
     */
    enum class CollectionStatus {
        UNDEFINED,
        NOT_IN_COLLECTION,
        IN_COLLECTION,
        SIMILAR_IN_COLLECTION,
        ADDING_TO_COLLECTION
    }
}
