/*
 * Shows a collection as a RecyclerView beside a detail pane for one selected item, and forwards
 * the pane's toolbar buttons to the hosting CollectionFragment. load() builds a
 * SplitCollectionAdapter from the database's collection settings and attaches a new layout manager
 * and a new scroll listener. It then restores the scroll in one of three ways and picks the item
 * for the pane. showItemDetails() creates that item from the database, inflates an
 * ItemDetailsPagerItemView into the container and binds the toolbar buttons. Only
 * latestSelectedItemId survives saveState(); scrollPosition, currentItemId and currentItemPosition
 * are one-shot values that the restore steps clear after use.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.split

import app.database.ListState.CollectionKind
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment.ItemIdsSource
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.ItemField
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.collection.CollectionFragment
import app.collection.CollectionPresenter
import app.collection.CollectionView
import app.api.SyncManager.PersonalDataRequest
import app.api.SyncManager.PersonalDataResult
import app.api.SyncManager.SyncListener
import settings.AppSettings
import app.collection.split.FullCoverScrollListener
import app.collection.split.SplitCollectionAdapter
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

/**
 * All child views are looked up in onFinishInflate(), so every view field stays null until
 * inflation finishes, which is why each access goes through a safe call.
 */
class CollectionSplitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : RelativeLayout(context, attrs), CollectionView, SyncListener {
    override var searchText: String? = null


    private var discoverCollectionsButton: TextView? = null

    private var progressBar: ProgressBar? = null
    private var collectionDecoration: FullCoverScrollListener? = null
    private var recyclerView: RecyclerView? = null
    private var itemDetailsToolbar: LinearLayout? = null
    private var shareButton: RelativeLayout? = null
    private var friendsCollectionButton: RelativeLayout? = null
    private var friendsCollectionIcon: ImageView? = null
    /**
     * Decides which database query load() and scrollToSelected() run and whether the discover
     * button shows; the shown branches handle MOVIE_COLLECTIONS and REGULAR_COLLECTION.
     */
    override var collectionKind = CollectionKind.REGULAR_COLLECTION
    override var presenter: CollectionPresenter? = null
    /**
     * Id of the item in the detail pane, kept across saveState()/restoreState(); when null or
     * empty, load() selects the first row of the collection instead.
     */
    private var latestSelectedItemId: String? = null

    /**
     * First value is an adapter position to scroll to, second a pixel offset applied afterwards
     * along y; consumed and cleared by applyScrollOffset().
     */
    override var scrollPosition: Pair<Int, Int>? = null

    /**
     * Used by load() only when currentItemPosition is null; restoreFlowPosition() clears it after
     * one use.
     */
    override var currentItemId: String? = null

    /**
     * Takes precedence over currentItemId and scrollPosition in load(); restoreSelection() clears
     * it.
     */
    override var currentItemPosition: Int? = null

    override fun refreshView() {
        discoverCollectionsButton?.apply {
            visibility = when(collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // A missing bundle or key becomes "", which TextUtils.isEmpty treats like null, so load()
        // then falls back to the first item.
        latestSelectedItemId = savedInstanceState?.getString("latestSelectedItemId")?:""
    }

    /**
     * For both handled kinds the result is 0, and it is also 0 when the id is null or the settings
     * are missing, so restoreFlowPosition() always scrolls to the first position.
     */
    private fun checkFlowSupport(currentItemId: String?): Int {
        currentItemId?.let {
            ItemDatabase.getCollectionSettings()?.apply {
                when(collectionKind){
                    CollectionKind.MOVIE_COLLECTIONS -> return 0
                    CollectionKind.REGULAR_COLLECTION -> return 0
                    else -> {
                        TODO("Flow View is not implemented for " + collectionKind)
                    }
                }
            }
        }
        return 0
    }
    /**
     * A saved scrollPosition wins; otherwise the list goes to position 0, but only when the
     * current query returns rows. Posting defers the scroll until the RecyclerView has handled the
     * adapter set in load().
     */
    private fun scrollToSelected() {
        if (scrollPosition != null) {
            recyclerView?.post {
                scrollToSavedPosition()
            }
            return
        }

        ItemDatabase.getCollectionSettings()?.apply {
            when (collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS -> {
                    // Runs the collection query again just to check its size; an empty result
                    // leaves the scroll untouched.
                    if (loadMovieCollections()!!.mainCursor!!.count > 0) {
                        recyclerView?.post { scrollToFirstMovie() }
                    }
                }

                CollectionKind.REGULAR_COLLECTION -> {
                    if (loadRegularCollection()!!.mainCursor!!.count > 0) {
                        recyclerView?.post { scrollToStart() }
                    }
                }
                else -> {
                    TODO("Flow View is not implemented for " + collectionKind)
                }
            }
        }
    }

    /**
     * scrollBy needs the layout at the new position, so the offset is posted after
     * scrollToPosition; e.g. (12, 40) brings item 12 into view and then moves 40 pixels along y.
     */
    private fun scrollToSavedPosition() {
        recyclerView?.scrollToPosition(scrollPosition?.component1() ?: 0)
        recyclerView?.post { applyScrollOffset() }
    }

    /**
     * scrollPosition is cleared after use so the offset is applied only once. A later load then falls
     * back to the default scroll.
     */
    private fun applyScrollOffset() {
        if (scrollPosition != null) {
            recyclerView?.scrollBy(0, scrollPosition?.component2() ?: 0)
            scrollPosition = null
        }
    }

    private fun scrollToStart() {
        recyclerView?.scrollToPosition(0)
    }

    private fun scrollToFirstMovie() {
        recyclerView?.scrollToPosition(0)
    }

    /**
     * A null item returns before any change, so the toolbar keeps its previous visibility and
     * click listeners. Movies and discs get watched and loan buttons; every other type hides them,
     * and the share, configure, friends and delete listeners are set for all types.
     */
    private fun bindItemButtons(item: MediaItem?) {
        item ?: return

        itemDetailsToolbar?.visibility = VISIBLE

        when (item.itemType) {
            ItemType.MOVIE, ItemType.DISC -> {
                // Requests the watched and loan fields before crew.isWatched and
                // crew.loanInfo.isLent are read below.
                item.loadFieldValues(arrayListOf(ItemField.DUMMY_FIELD_WATCHED_EVENTS, ItemField.LENT_TO, ItemField.LENT_DUE))

                itemDetailsToolbar?.findViewById<View>( R.id.watched_button)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onWatchedClick(item, it) }
                }
                itemDetailsToolbar?.findViewById<TextView>(R.id.watched_text)?.apply {
                    // Checked state uses the toolbar colour on the checked drawable; unchecked
                    // uses the detail text colour with no background.
                    if (item.crew.isWatched) {
                        setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
                        background = ThemeUtils.getThemeDrawable(context, R.attr.split_screen_toolbar_text_button_checked_drawable)
                    } else {
                        setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                        background = null
                    }
                }
                itemDetailsToolbar?.findViewById<View>(R.id.loan_to_button)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener { onLoanToClick(item, it) }
                }
                itemDetailsToolbar?.findViewById<TextView>(R.id.loan_to_text)?.apply {
                    if (item.crew.loanInfo.isLent) {
                        setTextColor(ThemeUtils.getThemeColor(context, R.attr.toolbarColor))
                        background = ThemeUtils.getThemeDrawable(context, R.attr.split_screen_toolbar_text_button_checked_drawable)
                    } else {
                        setTextColor(ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor))
                        background = null
                    }
                }
            }
            ItemType.TV_SERIES -> {
                // INVISIBLE rather than GONE keeps the buttons' space, so the remaining toolbar
                // buttons do not move when the item type changes.
                itemDetailsToolbar?.findViewById<View>(R.id.watched_button)?.apply { visibility = View.INVISIBLE }
                itemDetailsToolbar?.findViewById<View>(R.id.loan_to_button)?.apply { visibility = View.INVISIBLE }

            }
            else -> {
                itemDetailsToolbar?.findViewById<View>(R.id.watched_button)?.apply { visibility = View.INVISIBLE }
                itemDetailsToolbar?.findViewById<View>(R.id.loan_to_button)?.apply { visibility = View.INVISIBLE }
            }
        }

        itemDetailsToolbar?.findViewById<View>( R.id.share_button)?.apply {
            setOnClickListener { onShareClick(it) }
        }
        itemDetailsToolbar?.findViewById<View>(R.id.configure_button)?.apply {
            setOnClickListener { onConfigureClick(it) }
        }
        itemDetailsToolbar?.findViewById<View>( R.id.in_friends_collection_button)?.apply {
            setOnClickListener { onFriendsCollectionClick(it) }
        }
        itemDetailsToolbar?.findViewById<View>( R.id.delete_button)?.apply {
            setOnClickListener { onDeleteClick(it) }
        }

    }

    /**
     * Does nothing once the weak reference is cleared; its referent must be a CollectionFragment
     * or null, or the cast throws. The item's server id is passed to setSearchText before the
     * fragment action, and the current loan state picks return or lend.
     */
    private fun onLoanToClick(item: MediaItem, view: View) {
        (listenerRef?.get() as CollectionFragment?)?.apply {
            setSearchText(item.idOnServer)
            if(item.crew.loanInfo.isLent){
                returnLoanedItems()
            } else {
                loanItems()
            }
        }
    }

    private fun onShareClick(view: View) {
        (listenerRef?.get() as CollectionFragment?)?.apply {

        }
    }

    private fun onConfigureClick(view: View) {
        (listenerRef?.get() as CollectionFragment?)?.apply {
        }

    }

    private fun onFriendsCollectionClick(view: View) {
        (listenerRef?.get() as CollectionFragment?)?.apply {

        }
    }

    private fun onDeleteClick(view: View) {
    }

    /**
     * Unlike the loan button this is not a toggle: markWatched() is called whatever crew.isWatched
     * holds.
     */
    private fun onWatchedClick(item: MediaItem, view: View) {
        (listenerRef?.get() as CollectionFragment?)?.apply {
            setSearchText(item.idOnServer)
            markWatched()
        }
    }

    /**
     * Only reached from load() when currentItemPosition was set. The saved position is mapped through
     * the adapter, and 0 is used when the adapter is some other type.
     */
    private fun restoreSelection() {
        // Map the saved scroll position to an adapter position
        val filteredAdapter = recyclerView?.adapter as? SplitCollectionAdapter
        val position = if (filteredAdapter != null) {
            // If currentItemPosition was cleared before this posted call ran, the method returns
            // here without scrolling or clearing anything.
            filteredAdapter.mapPosition(currentItemPosition ?: return)
        } else {
            0
        }
        recyclerView?.scrollToPosition(position)
        // Centering is posted so it runs after the layout that scrollToPosition triggers.
        recyclerView?.post { centerRecyclerOnLayout() }

        currentItemId = null
        currentItemPosition = null

        // Posted after the centering call, and posted tasks run in order, so pauseLoading() comes
        // after both scrolls.
        recyclerView?.post { notifyAdapterReady() }
    }

    private fun centerRecyclerOnLayout() {

        // Half the space left beside one cover on the screen's longer side; e.g. 1920 and 320 give
        // 800.0, truncated to an 800 pixel shift along x.
        val width = (MyMoviesApp.longerSide - SplitCollectionAdapter.coverWidth) / 2.0

        // center scroll position
        recyclerView?.scrollBy(width.toInt(), 0)
    }

    private fun notifyAdapterReady() {
        val adapter = recyclerView?.adapter
        if (adapter is SplitCollectionAdapter) {
            adapter.pauseLoading()
        }
    }

    /**
     * currentItemId is consumed here and reset to null, so the restore happens once.
     */
    private fun restoreFlowPosition() {
        // checkFlowSupport() gives 0 here, so this lands on the first position whatever
        // currentItemId held.
        recyclerView?.scrollToPosition(checkFlowSupport(currentItemId))

        // The horizontal shift is applied only when more than one cover row is configured.
        if (AppSettings.getCoverRowCount() > 1) {
            // Center the cover horizontally
            recyclerView?.post {
                centerRecyclerOnRestore()
            }
        }

        currentItemId = null
    }

    private fun centerRecyclerOnRestore() {
        // Same arithmetic as centerRecyclerOnLayout(): (longerSide − coverWidth) / 2, truncated to
        // whole pixels.
        val width = (MyMoviesApp.longerSide - SplitCollectionAdapter.coverWidth) / 2.0

        // center scroll position
        recyclerView?.scrollBy(width.toInt(), 0)
    }

    /**
     * Inner so that clicks can call showItemDetails() on this view; views whose tag is not a
     * MediaItem.ItemKey are ignored.
     */
    inner class ItemClickListener : View.OnClickListener, View.OnLongClickListener {

        override fun onClick(v: View) {
            if (v.tag is MediaItem.ItemKey) {
                val idOnServer = (v.tag as MediaItem.ItemKey).idOnServer
                showItemDetails(idOnServer)
            }
        }

        override fun onLongClick(v: View): Boolean {
            if (v.tag is MediaItem.ItemKey) {
                val item = v.tag as MediaItem.ItemKey
            }
            // Returning true marks the long press as handled, so no ordinary click follows it.
            return true
        }
    }

    /**
     * One shared instance, passed to each new adapter that load() creates.
     */
    private val itemClickListener = ItemClickListener()

    /**
     * Holds the hosting fragment without keeping it reachable; every toolbar handler and
     * showItemDetails() cast its referent to CollectionFragment.
     */
    private var listenerRef: WeakReference<*>? = null

    /**
     * Passed unchanged to ItemDetailsPagerItemView.configure() for each item shown.
     */
    private var collectionDataType = ItemIdsSource.RegularCollectionData

    fun setListenerRef(listener: WeakReference<*>?) {
        listenerRef = listener
    }

    fun setCollectionDataType(type: ItemIdsSource) {
        collectionDataType = type
    }

    private var itemDetailsContainer: RelativeLayout? = null

    /**
     * An empty or null id clears the container; bindItemButtons(null) changes nothing. An id the
     * database cannot turn into an item returns early and leaves the pane as it was.
     */
    fun showItemDetails(idOnServer: String?) {
        if (TextUtils.isEmpty(idOnServer)) {
            bindItemButtons(null)
            itemDetailsContainer?.removeAllViews()
        } else {
            val connectionType = ConnectionType.DB
            val item = ItemDatabase.createItem(
                idOnServer!!,
                connectionType,
                ItemType.UNDEFINED
            ) ?: return
            // Discs take their release country and fall back to Language.UNDEFINED below; unknown
            // types use UNDEFINED for both.
            val settingsCountry = when (item.itemType) {
                ItemType.DISC -> (item as Disc2).releaseCountry
                ItemType.MOVIE -> (item as Movie).settingsCountry
                ItemType.TV_SERIES -> (item as TvSeries).settingsCountry
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsCountry
                else -> Country.UNDEFINED
            }
            val settingsLanguage = when (item.itemType) {
                ItemType.MOVIE -> (item as Movie).settingsLanguage
                ItemType.TV_SERIES -> (item as TvSeries).settingsLanguage
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsLanguage
                else -> Language.UNDEFINED
            }
            (listenerRef?.get() as CollectionFragment?)?.apply {
                // The detail view is built only while the weak reference still holds the fragment;
                // the id and buttons below are updated either way.
                val inflate =
                    this@CollectionSplitView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // attachToRoot is false so the layout params can be set first; the layout's root
                // must be an ItemDetailsPagerItemView for the cast below.
                val child =
                    inflate.inflate(R.layout.item_details_pager_item, itemDetailsContainer, false)
                (child as ItemDetailsPagerItemView).configure(
                    WeakReference(this),
                    item.idOnServer,
                    -1,
                    connectionType,
                    item.itemType,
                    settingsCountry,
                    settingsLanguage,
                    collectionDataType,
                    0,
                    false,
                    false,
                    false,
                    false,
                    CoverImage.CoverSide.FRONT
                )

                child.setTag(item.idOnServer)
                child.setLayoutParams(
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                )
                itemDetailsContainer?.apply {
                    // Clearing first keeps at most one detail view in the container.
                    removeAllViews()
                    addView(child)
                }
            }
            // Recorded here so saveState() and the next load() reselect this item.
            latestSelectedItemId = item.idOnServer
            bindItemButtons(item)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        discoverCollectionsButton = findViewById(R.id.discover_collections_button)
        progressBar = findViewById(R.id.progress_bar)
        recyclerView = findViewById(R.id.recycler_view)
        itemDetailsToolbar = findViewById(R.id.item_details_toolbar_for_split_view_container)
        shareButton = findViewById(R.id.share_button)
        friendsCollectionButton = findViewById(R.id.in_friends_collection_button)
        friendsCollectionIcon = findViewById(R.id.in_friends_collection_icon)
        itemDetailsContainer = findViewById(R.id.item_details_container)
        discoverCollectionsButton = findViewById(R.id.discover_collections_button)
    }

    override fun refreshItem(item: MediaItem?) {
    }

    fun onStop() {
    }

    fun onDetached() {
    }

    override fun saveState(outState: Bundle) {
        outState.apply {
            putString("latestSelectedItemId", latestSelectedItemId)
        }
    }

    /**
     * No position is reported, so callers get null rather than a saved scroll.
     */
    override fun getVisiblePosition(): Pair<Int, Int>? {
        return null
    }

    /**
     * Each call replaces the layout manager and adapter and releases the old adapter's resources
     * first. If the settings are missing, nothing is rebuilt, but the scroll restore and item
     * selection below still run.
     */
    override fun load() {
        ItemDatabase.getCollectionSettings()?.let { settings ->
            SplitCollectionAdapter(
                context,
                collectionKind,
                settings,
                itemClickListener
            ).also { adapter ->
                adapter.computeDimensions(context)
                recyclerView?.apply {
                    layoutManager =
                        CollectionSplitViewLayoutManager(
                            this@CollectionSplitView.context
                        )
                    (this.adapter as? SplitCollectionAdapter)?.releaseResources()
                    this.adapter = adapter
                }
            }
            // The previous listener is removed before a new one is added, so repeated loads leave
            // exactly one attached.
            collectionDecoration?.let { recyclerView?.removeOnScrollListener(it) }
            FullCoverScrollListener(context).also { collectionDecoration = it }.apply {
                recyclerView?.addOnScrollListener(this)
            }
        }

        when {
            // Order of precedence: saved item position, then saved item id, then
            // scrollToSelected(), which itself prefers scrollPosition.
            currentItemPosition != null -> {
                recyclerView?.post { restoreSelection() }
            }
            currentItemId != null -> {
                recyclerView?.post{ restoreFlowPosition() }}
            else -> scrollToSelected()
        }

        // Row count of the current query's main cursor; any other kind, or missing settings,
        // counts as 0.
        when(collectionKind) {
            CollectionKind.MOVIE_COLLECTIONS -> {
                ItemDatabase.getCollectionSettings()?.loadMovieCollections()?.mainCursor?.count ?: 0
            }
            CollectionKind.REGULAR_COLLECTION -> {
                ItemDatabase.getCollectionSettings()?.loadRegularCollection()?.mainCursor?.count ?: 0
            }
            else -> 0
        }.also { count ->
            when(collectionKind){
                CollectionKind.MOVIE_COLLECTIONS -> {
                    // With no remembered id the first row is shown; e.g. five rows and
                    // latestSelectedItemId "" show getItem(0). An empty collection clears the pane
                    // with "", otherwise the remembered id is shown again.
                    if (count > 0 && TextUtils.isEmpty(latestSelectedItemId)) {
                        showItemDetails(ItemDatabase.getCollectionSettings()!!.loadMovieCollections()?.getItem(0)?.idOnServer)
                    } else {
                        if ((ItemDatabase.getCollectionSettings()!!.loadMovieCollections()?.count ?: 0) == 0) {
                            showItemDetails("")
                        } else {
                            showItemDetails(latestSelectedItemId)
                        }
                    }
                }
                CollectionKind.REGULAR_COLLECTION -> {
                    if (count > 0 && TextUtils.isEmpty(latestSelectedItemId)) {
                        showItemDetails(ItemDatabase.getCollectionSettings()!!.loadRegularCollection()?.getItem(0)?.idOnServer)
                    } else {
                        if ((ItemDatabase.getCollectionSettings()!!.loadRegularCollection()?.count ?: 0) == 0) {
                            showItemDetails("")
                        } else {
                            showItemDetails(latestSelectedItemId)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // SyncListener

    override fun onPersonalDataResult(result:  PersonalDataResult, params: PersonalDataRequest) {
        // Shows the first requested id whatever the result holds; an empty id list leaves the pane
        // unchanged.
        if (params.itemIds.size > 0) {
            showItemDetails(params.itemIds[0])
        }
    }
}
