/*
 * Shows a list of search results and fills each row's poster and collection status on a background
 * thread. Binding a row whose ItemData is missing or still loading shows a placeholder, puts the
 * item on pendingQueue and opens workSignal. The worker polls the queue, downloads a cover, works
 * out the status from SyncManager and ItemDatabase, stores the result in itemsData, then asks the
 * UI thread to rebind that row. itemsData and pendingQueue are shared between the UI thread and
 * the worker, so each is read and written under its own lock. stop() ends the worker, which then
 * recycles every stored poster.
 */
package app.enums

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
import app.image.CoverImages
import app.movies.MediaItem
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemType
import app.movies.Movie
import app.movies.TvSeries
import app.util.Gate

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp

import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * The listener gets row taps and selection changes; groupSelection chooses between selecting many
 * rows and selecting just one.
 */
class SearchResultsAdapter(fragmentWeakRef: WeakReference<Fragment>, private val items: ArrayList<MediaItem>, private val listener: Listener, private val groupSelection: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both callbacks run on the UI thread, from the row's click handlers.
     */
    interface Listener {
        fun onItemClick(item: MediaItem)
        fun onSelectionChanged(item: MediaItem)
    }

    /**
     * Holds the per-row state that the worker fills in and bindItemState draws, keyed by the
     * item's idOnServer in itemsData.
     */
    class ItemData constructor(val item: MediaItem) {
        /**
         * Stays true until the worker has finished one pass over the item; while it is true,
         * binding shows the placeholder and queues the item again.
         */
        var isLoading = true

        var poster : Bitmap? = null
        var status : CollectionStatus = CollectionStatus.UNDEFINED
        var isSelected = false
        var boxSet = false
        var serverId : String? = null

        var movie : Movie? = null

        /**
         * The worker clears this after its first pass, so later dequeues of the same item skip the
         * downloads and lookups and only refresh the row.
         */
        var isNeedsUpdate = true
    }

    enum class CollectionStatus {
        UNDEFINED,
        NOT_IN_COLLECTION,
        IN_COLLECTION,
        SIMILAR_IN_COLLECTION,
        ADDING_TO_COLLECTION
    }

    /**
     * Set by stop() and read by the worker thread; once the loop ends, the worker sets it back to
     * false.
     */
    private var stopped = false

    private val fragmentRef : WeakReference<Fragment> = fragmentWeakRef

    /**
     * Shared by the UI thread and the worker; every access except selectMovies locks on the map
     * itself.
     */
    private val itemsData = HashMap<String, ItemData>()
    /**
     * A row can be queued several times while it loads; the extra entries cost only a refresh,
     * because the data is marked up to date after the first pass.
     */
    private val pendingQueue = LinkedList<MediaItem>()
    /**
     * Work is signalled through this gate: open is called when work is queued or a stop is
     * requested, and close only when the worker finds the queue empty.
     */
    private val workSignal = Gate(true)

    /**
     * The worker thread starts as soon as the adapter exists, before any row is bound.
     */
    init {
        startWorker()
    }

    /**
     * Chooses the mark from status and selection. NOT_IN_COLLECTION and SIMILAR_IN_COLLECTION each
     * have a selected and an unselected drawable, and IN_COLLECTION always uses the denied mark.
     */
    private fun bindItemState(holder: ViewHolder, data: ItemData) {

        var collectionIconRes = -1

        when(data.status) {
            CollectionStatus.NOT_IN_COLLECTION -> {
                if(data.isSelected) {
                    collectionIconRes = R.drawable.mark_selected
                } else {
                    collectionIconRes = R.drawable.mark_not_selected
                }
            }
            CollectionStatus.IN_COLLECTION -> {
                collectionIconRes = R.drawable.mark_denied
            }
            CollectionStatus.SIMILAR_IN_COLLECTION -> {
                if(data.isSelected) {
                    collectionIconRes = R.drawable.mark_selected_y
                } else {
                    collectionIconRes = R.drawable.mark_not_selected_y
                }
            }
            // These two states have no mark, so selection is cleared and the branch below shows
            // the loading indicator in the mark's place.
            CollectionStatus.UNDEFINED -> {
                data.isSelected = false
            }
            CollectionStatus.ADDING_TO_COLLECTION -> {
                data.isSelected = false
            }
        }

        // -1 means no mark was chosen; the icon and the spinner take turns in the same spot.
        if (collectionIconRes != -1) {
            holder.selectIcon.visibility = View.VISIBLE
            holder.selectIcon.setImageResource(collectionIconRes)
            holder.loadingIndicator.visibility = View.GONE
        } else {
            holder.selectIcon.visibility = View.GONE
            holder.loadingIndicator.visibility = View.VISIBLE
        }
        // The word under the mark says what a finger on it does; an owned title's mark selects nothing.
        holder.selectWord.visibility = holder.selectIcon.visibility
        holder.selectWord.setText(if (data.status == CollectionStatus.IN_COLLECTION) R.string.Owned else R.string.select)

        // A recycled bitmap cannot be drawn, and posters are recycled when the worker stops, so
        // they are checked first.
        if (data.poster != null && data.poster?.isRecycled == false) {
            holder.poster.visibility = View.VISIBLE
            holder.poster.setImageBitmap(data.poster)
            holder.emptyPoster.visibility = View.GONE
        } else {
            holder.poster.visibility = View.VISIBLE
            holder.poster.setImageBitmap(null)
            holder.emptyPoster.visibility = View.GONE
        }
    }

    private fun notifyItemClicked(item: MediaItem) {

        listener.onItemClick(item)
    }

    /**
     * Looks up the row's data under the lock; a row the worker has not stored yet has no data, and
     * the tap is ignored.
     */
    private fun toggleSelection(item: MediaItem) {

        val data = synchronized(itemsData) {
            itemsData[item.idOnServer]
        }

        if (data == null) {
            return
        }

        // The flag is flipped before counting, so the count includes this row's new state.
        data.isSelected = !data.isSelected

        var selectedCount = 0

        // Group mode counts every selected row. For example, selecting a third row while two are
        // selected gives 3.
        if (groupSelection) {
            synchronized(itemsData) {
                selectedCount = (itemsData.values).filter { it.isSelected }.size
            }
        } else {
            // Single mode clears every other row, so the count is 1 when this row is now selected;
            // deselecting skips the loop and leaves 0.
            if (data.isSelected) {
                synchronized(itemsData) {
                    for (item in itemsData.values) {
                        if (data != item) {
                            item.isSelected = false
                        }

                        if (item.isSelected && selectedCount == 0) {
                            selectedCount = 1
                        }
                    }
                }
            }
        }

        // A full refresh is used because clearing other rows in single mode changes marks outside
        // this row.
        notifyDataSetChanged()

        (fragmentRef.get() as? SearchMovieFragment)?.updateAcceptButton(selectedCount)

        listener.onSelectionChanged(data.item)
    }

    /**
     * A plain thread runs the loader; its only way out of the loop is the stopped flag.
     */
    private fun startWorker() {
        Thread { runLoader() }.start()
    }

    // Background loop: loads posters and collection status for queued items until stopped.
    private fun runLoader() {

        // Each pass handles one item; an interrupt while waiting is ignored and the loop carries
        // on.
        while (true) {

            try { workSignal.await() }
            catch (e: InterruptedException) { }

            if (stopped) {
                break
            }

            // Polling takes the same lock as binding, so an item added by a bind is never lost
            // between poll and close.
            val nextItem = synchronized(pendingQueue) {
                pendingQueue.poll()
            }

            // close is called only after checking again under the lock, so a bind that queued an
            // item and opened the gate in the meantime is not undone.
            if (nextItem == null) {
                synchronized(pendingQueue) {
                    if (pendingQueue.isEmpty()) workSignal.close()
                }
                continue
            }

            // Data that already exists, for example one created by selectMovies, is filled in
            // place so its selection survives; otherwise a new one is built.
            var itemData : ItemData? = synchronized(itemsData) {
                itemsData[nextItem.idOnServer]
            }
            if (itemData == null) {
                itemData = ItemData(nextItem)
            }

            if (itemData.isNeedsUpdate) {

                // A poster that is already present is kept, so an item that is loaded again is not
                // downloaded a second time.
                if (itemData.poster == null) {
                    when(nextItem.itemType) {
                        ItemType.DISC -> {
                            val disc = nextItem as Disc2
                            var cover: CoverImage? = null
                            // Any high-density screen flag picks the big thumbnail, otherwise the
                            // small one; the lookup result is then used without a null check.
                            cover = if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                disc.cover.coversByType[CoverImage.CoverSize.BIG_THUMB]
                            } else {
                                disc.cover.coversByType[CoverImage.CoverSize.THUMB]
                            }

                            // The flag passed to downloadBitmap is true only when the cover has a
                            // positive width and height.
                            if (cover!!.width > 0 && cover.height > 0) {
                                itemData.poster = CoverImages.downloadBitmap(cover.sourceUrl, true, cover.width, cover.height)
                            } else {
                                itemData.poster = CoverImages.downloadBitmap(cover.sourceUrl, false, cover.width, cover.height)
                            }
                        }
                        ItemType.MOVIE -> {
                            val movie = nextItem as Movie
                            if (movie.images2.size > 0) {
                                var coverUrl: String? = null
                                // The preferred size comes first, and the other size is used when
                                // it is missing; only the first image is used.
                                coverUrl = if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                    movie.images2[0].bigThumbFile ?: movie.images2[0].thumbFile
                                } else {
                                    movie.images2[0].thumbFile ?: movie.images2[0].bigThumbFile
                                }
                                itemData.poster = CoverImages.downloadBitmap(coverUrl, false, 0, 0)
                            }
                        }
                        ItemType.TV_SERIES -> {
                            val series = nextItem as TvSeries
                            if (series.seasons.size > 0) {
                                var coverUrl: String? = null
                                coverUrl = if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                    series.seasons[0].bigThumbFile ?: series.seasons[0].thumbFile
                                } else {
                                    series.seasons[0].thumbFile ?: series.seasons[0].bigThumbFile
                                }
                                itemData.poster = CoverImages.downloadBitmap(coverUrl, false, 0, 0)
                            }
                        }
                        else -> {}
                    }
                }

                val imdbId : String?
                val status: CollectionStatus

                // An item SyncManager reports as synced is shown as being added, and the local
                // database is not checked.
                if (SyncManager.isItemSynced(nextItem.idOnServer)) {
                    status = CollectionStatus.ADDING_TO_COLLECTION
                } else {

                    when (nextItem.itemType) {
                        ItemType.MOVIE -> {
                            imdbId = (nextItem as Movie).remoteIds.get("IMDB") ?: ""
                        }
                        ItemType.DISC -> {
                            imdbId = (nextItem as Disc2).imdbId
                        }
                        ItemType.TV_SERIES -> {
                            imdbId = (nextItem as TvSeries).remoteIds.get("IMDB") ?: ""
                        }
                        else -> {
                            imdbId = ""
                        }
                    }

                    // An empty IMDB id or the value tt0000000 skips the database lookups and gives
                    // NOT_IN_COLLECTION.
                    if (!TextUtils.isEmpty(imdbId) && "tt0000000" != imdbId) {

                        // A disc whose id matches TV series episodes stays NOT_IN_COLLECTION;
                        // otherwise a disc with the same id in the database makes it
                        // SIMILAR_IN_COLLECTION.
                        when (nextItem.itemType) {
                            ItemType.DISC -> {
                                if (ItemDatabase.hasTvSeriesEpisodes(imdbId)) {
                                    status = CollectionStatus.NOT_IN_COLLECTION
                                } else {
                                    status = if (ItemDatabase.hasDiscItemByImdbId(imdbId)) {
                                        CollectionStatus.SIMILAR_IN_COLLECTION
                                    } else {
                                        CollectionStatus.NOT_IN_COLLECTION
                                    }
                                }
                            }
                            ItemType.MOVIE -> {
                                // Movies are checked by server id rather than IMDB id.
                                status = if (ItemDatabase.isOnlyOnDiscItem(nextItem.idOnServer)) {
                                    CollectionStatus.SIMILAR_IN_COLLECTION
                                } else {
                                    CollectionStatus.NOT_IN_COLLECTION
                                }
                            }
                            ItemType.TV_SERIES -> {
                                status = CollectionStatus.NOT_IN_COLLECTION
                            }
                            else -> {
                                TODO("Implement for ${nextItem.itemType}")
                            }
                        }
                    } else {
                        status = CollectionStatus.NOT_IN_COLLECTION
                    }
                }

                itemData.status = status

                when(nextItem.itemType) {
                    ItemType.DISC -> {
                        itemData.boxSet = (nextItem as Disc2).boxSetInfo.isBoxSet
                    }
                    else -> {}
                }

                itemData.serverId = nextItem.idOnServer
                // Only Movie items get a movie here, and that is what getSelectedMovies returns.
                itemData.movie = nextItem as? Movie
            }
            // These two flags are set even when no update ran, so the row always leaves the
            // loading state after it is dequeued.
            itemData.isNeedsUpdate = false
            itemData.isLoading = false

            // If an entry appeared for this id in the meantime, it is kept and this object is
            // dropped.
            synchronized(itemsData) {
                if (!itemsData.containsKey(nextItem.idOnServer)) {
                    itemsData[nextItem.idOnServer] = itemData
                }
            }

            if (stopped) {
                break
            } else {
                // RecyclerView must be notified on the UI thread. If the fragment or its activity
                // is gone, the refresh is skipped.
                fragmentRef.get()?.activity?.runOnUiThread {
                    refreshItemAt(nextItem)
                }
            }
        }

        // The flag is reset, but no new worker is started here.
        stopped = false


        // Every poster is recycled when the worker stops, which is why bindItemState checks
        // isRecycled.
        synchronized(itemsData) {
            for (entry in itemsData.entries) {
                val poster = entry.value.poster
                if (poster != null && poster.isRecycled == false) {
                    poster.recycle()
                }
            }
        }
    }

    /**
     * The row index is found by the item's equality within items.
     */
    private fun refreshItemAt(item: MediaItem?) {
        if (item != null) {
            val index = this.items.indexOf(item)
            notifyItemChanged(index)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val h = holder as ViewHolder
        val item = items[position] as MediaItem

        // A disc that is a box set, or has any box-set title, gets a localized suffix after its
        // sort title.
        h.title.text = when (item.itemType) {
            ItemType.DISC -> {
                val disc = item as Disc2
                if (disc.boxSetInfo.isBoxSet || !disc.boxSetInfo.title.isNullOrEmpty()) {
                    "${item.sortTitle} (${h.root.context.getString(R.string.settings_ixrabex)})"
                } else {
                    item.sortTitle
                }

            }
            else -> {
                item.sortTitle
            }
        }


        h.root.tag = item

        when (item.itemType) {
            ItemType.DISC -> {

                val disc = item as Disc2

                // The main disc type is read only when the disc has at least one type.
                val discType = if (disc.discTypes.size > 0) {
                    disc.getMainDiscType().label
                } else {
                    ""
                }

                // The type and the edition are joined with a comma only when both are present. For
                // example, type T with no edition gives "T", and T with edition E gives "T, E".
                val discTypeAndVersion = if (TextUtils.isEmpty(discType) && !TextUtils.isEmpty(disc.edition)) {
                    disc.edition!!.trim()
                } else if (!TextUtils.isEmpty(discType) && TextUtils.isEmpty(disc.edition)) {
                    discType.trim()
                } else if (TextUtils.isEmpty(discType) && TextUtils.isEmpty(disc.edition)) {
                    ""
                } else {
                    "$discType, ${disc.edition}".trim()
                }

                h.aboveTitle.text = discTypeAndVersion

                // UNDEFINED country shows nothing; otherwise the country's string resource is
                // used.
                val countryString = if (disc.releaseCountry == Country.UNDEFINED) {
                    ""
                } else {
                    h.root.context.getString(disc.releaseCountry.nameResId)
                }

                val productionYearString = if (disc.hasValidProductionYear()) {
                    "${disc.productionYear}"
                } else {
                    ""
                }

                // The same joining rule applies: country C with year 2001 gives "C, 2001", and
                // year only gives "2001".
                val productionYearAndCountry = if (TextUtils.isEmpty(countryString) &&
                        !TextUtils.isEmpty(productionYearString)) {
                    productionYearString.trim()
                } else if (!TextUtils.isEmpty(countryString) &&
                        TextUtils.isEmpty(productionYearString)) {
                    countryString.trim()
                } else if (TextUtils.isEmpty(countryString) &&
                        TextUtils.isEmpty(productionYearString)) {
                    ""
                } else {
                    "$countryString, $productionYearString".trim()
                }

                h.belowTitle.text = productionYearAndCountry
            }
            ItemType.MOVIE -> {

                val movie = item as Movie

                // A year of -1 or 1900 is treated as unknown and left blank.
                val productionYearString = if (movie.productionYear != -1 && movie.productionYear != 1900) {
                    "${movie.productionYear}"
                } else {
                    ""
                }

                h.aboveTitle.text = productionYearString

                // When posterPath is non-empty, it is put into the also_known_as format string.
                val originalTitle = if (TextUtils.isEmpty(item.posterPath)) {
                    ""
                } else {
                    h.root.context.getString(R.string.also_known_as).format(item.posterPath)
                }

                h.belowTitle.text = originalTitle
            }
            ItemType.TV_SERIES -> {
                val series = item as TvSeries

                var productionYearCountryNetwork = arrayListOf<String>()

                val countryString = if (series.settingsCountry != Country.UNDEFINED &&
                        series.settingsCountry != Country.ANY) {
                    h.root.context.getString(series.settingsCountry.nameResId)
                } else {
                    ""
                }

                // lastRowIndex is shown as a year unless it is -1 or 1900.
                val productionYearString = if (series.lastRowIndex != -1 &&
                        series.lastRowIndex != 1900) {
                    "${series.lastRowIndex}"
                } else {
                    ""
                }

                if (!TextUtils.isEmpty(countryString)) {
                    productionYearCountryNetwork.add(countryString)
                }

                if (!TextUtils.isEmpty(series.originalNetwork)) {
                    productionYearCountryNetwork.add(series.originalNetwork!!)
                }

                if (!TextUtils.isEmpty(productionYearString)) {
                    productionYearCountryNetwork.add(productionYearString)
                }

                // Only the non-empty parts are joined, in the order country, network, year, so no
                // stray commas appear.
                h.aboveTitle.text = productionYearCountryNetwork.joinToString(", ")

                h.belowTitle.text = ""
            }
            else -> {
                TODO("Implement for ${item.itemType}")
            }
        }

        // The row's state is chosen from the worker's data. Missing or still-loading data shows
        // the placeholder and queues the item.
        val existingData = synchronized(itemsData) {
            itemsData[item.idOnServer]
        }

        if (existingData == null || existingData.isLoading) {
            h.loadingIndicator.visibility = View.VISIBLE
            h.selectIcon.visibility = View.GONE
            h.selectWord.visibility = View.GONE
            h.poster.visibility = View.GONE
            h.emptyPoster.visibility = View.VISIBLE

            synchronized(pendingQueue) {
                pendingQueue.add(item)
                workSignal.open()
            }
        } else if (existingData.isNeedsUpdate) {
            bindItemState(h, existingData)
            synchronized(pendingQueue) {
                pendingQueue.add(item)
                workSignal.open()
            }
        } else {
            bindItemState(h, existingData)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_item_fragment_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Only selected rows whose loading has finished and that are Movie items are returned, since
     * movie is set only by the worker.
     */
    fun getSelectedMovies(): ArrayList<Movie> {
        return synchronized(itemsData) {
            (itemsData.values).filter { it.isSelected && it.movie != null }.map { it.movie!! }.toCollection(ArrayList())
        }
    }

    /**
     * Opening the gate wakes a waiting worker so that it sees the flag and leaves the loop.
     */
    fun stop() {
        stopped = true
        workSignal.open()
    }

    /**
     * Pre-selects rows by server id. New entries start loading and needing an update, so binding
     * queues them, and the worker fills these same objects.
     */
    fun selectMovies(moviesToSelect: ArrayList<String>) {

        for (movieServerId in moviesToSelect) {
            if (!itemsData.containsKey(movieServerId)) {
                // first throws when no item in items has that id.
                val item = items.first { it.idOnServer == movieServerId }
                val data = ItemData(item)
                data.isSelected = true
                itemsData[movieServerId] = data
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * The row view's tag holds the bound item, so the click handlers act on whatever item was
     * bound most recently.
     */
    inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val poster: ImageView = root.findViewById(R.id.thumb)
        val emptyPoster: ImageView = root.findViewById(R.id.empty_thumb)

        val aboveTitle: TextView = root.findViewById(R.id.details_above_title)
        val title: TextView = root.findViewById(R.id.title)
        val belowTitle: TextView = root.findViewById(R.id.details_below_title)

        private val selectButton: RelativeLayout = root.findViewById(R.id.select_button)
        val selectIcon: ImageView = root.findViewById(R.id.select_button_icon)
        val loadingIndicator: ProgressBar = root.findViewById(R.id.status_loading_placeholder)
        val selectWord: TextView = root.findViewById(R.id.select_button_word)

        /**
         * A tap on the select button toggles selection, and a tap anywhere else on the row reports
         * a click.
         */
        init {
            selectButton.setOnClickListener { view -> onSelectButtonClick(view) }
            root.setOnClickListener { view -> onRowClick(view) }

        }

        private fun onSelectButtonClick(view: View) {
            val item = root.tag as MediaItem
            toggleSelection(item)
        }

        private fun onRowClick(view: View) {
            val item = root.tag as MediaItem
            notifyItemClicked(item)
        }
    }
}
