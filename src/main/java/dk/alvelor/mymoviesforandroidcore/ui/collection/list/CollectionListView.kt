/*
 * Hosts the collection screen's list and the views around it: a fast scroller, a movie collections
 * button panel, a progress bar, and placeholder text with a reset filter button. After inflation,
 * load() builds an adapter for the current collection kind from ItemDatabase.collectionSettings,
 * attaches a scroll listener that drives the floating buttons, then restores a pending item, group
 * or saved scroll position. Clicks are forwarded to the presenter. SyncManager callbacks only
 * drive the progress bar, and each one runs on the main thread or is posted to it.
 * updatePlaceholderVisibility chooses between placeholder text, the reset button and the
 * presenter's filter hint.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.list

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.api.SyncManager.AddItemsRequest
import app.api.SyncManager.ErrorResult
import app.api.SyncManager.CollectionStage
import app.api.SyncManager.CoverResult
import app.api.SyncManager.DownloadRequest
import app.api.SyncManager.MessageResult
import app.api.SyncManager.ExtraRequest
import app.api.SyncManager.ExtraResult
import app.api.SyncManager.ItemIdListRequest
import app.api.SyncManager.PersonalDataRequest
import app.api.SyncManager.PersonalDataResult
import app.api.SyncManager.ProfileStage
import app.api.SyncManager.ServerCallParams
import app.api.SyncManager.ServerCallResult
import app.api.SyncManager.SyncListener
import app.api.SyncManager.SyncRequest
import app.api.SyncManager.SyncResult
import app.api.SyncManager.UpdateStage
import app.collection.CollectionPresenter
import app.collection.CollectionView
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.collections.list.CollectionListAdapter
import app.collections.list.CollectionListAdapter.ListMode
import app.collections.list.FloatingButtonsScrollListener
import kotlin.Pair
import app.database.ListState.CollectionKind
import app.database.ItemDatabase
import app.filter.FilterManager
import app.filter.FilterType2
import app.movies.MediaItem
import app.movies.ListVisibility
import app.movies.TitleListItem
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey
import settings.SettingsDefaults
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

/**
 * Serves as the presenter's CollectionView, the SyncManager listener, the fast scroller's handle
 * listener, and the click or list listener for both adapter types, so every callback in the class
 * lands on this one object. The child views stay null until onFinishInflate, and every access uses
 * ?., so calls made before inflation change nothing.
 */
class CollectionListView(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs), CollectionView, SyncListener, RecyclerViewFastScroller.HandleStateListener,
    CollectionListAdapter.OnItemClickListener, listscroll.CollectionListAdapter.CollectionListListener {
    override var currentItemId: String? = null

    /**
     * Replaced with a new adapter and layout manager on every load; the old adapter is released
     * first.
     */
    private var recyclerView: RecyclerView? = null
    private var fastScroller: RecyclerViewFastScroller? = null
    /**
     * Kept so that load can remove the previous listener before adding a new one; without it, each
     * load would stack one more listener on the RecyclerView.
     */
    private var floatingButtonsScrollListener: FloatingButtonsScrollListener? = null

    private var moviesButtonsPanel: RelativeLayout? = null
    private var discoverButton: TextView? = null
    private var loadingPlaceholder: View? = null
    /**
     * Takes precedence over the group filter and the saved offset in load. It is passed
     * to the adapter's getItemPosition and cleared once that scroll has run.
     */
    override var currentItemPosition: Int? = null
    /**
     * Read by load as a group id for positionForGroup and cleared once the posted scroll has run;
     * it is also cleared when a pending item position is applied.
     */
    override var searchText: String? = null
    /**
     * Read only when load builds the scroll listener and when the fast scroller handle moves, so a
     * listener set after load reaches the scroll listener only on the next load.
     */
    private var floatingButtonsListener: FloatingButtonsGroupView.FabStateListener? = null
    /**
     * Defaults to SMALL and is only handed to the non-list adapter in load, so setListMode takes
     * effect on the next load.
     */
    private var listMode: ListMode = ListMode.SMALL
    /**
     * A pair of adapter position and pixel offset, in the shape getVisiblePosition returns;
     * scrollToSavedPosition applies it and then sets it to null.
     */
    override var scrollPosition: Pair<Int, Int>? = null
    override var presenter: CollectionPresenter? = null
    /**
     * Chooses the adapter in load, the branch in updatePlaceholderVisibility, the panel
     * visibility, and the selected groups read by both filter text builders.
     */
    override var collectionKind: CollectionKind = CollectionKind.REGULAR_COLLECTION
    private var placeholderText: TextView? = null
    private var resetFilterButton: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        recyclerView = findViewById(R.id.recycler_view)
        // Tells RecyclerView that adapter changes do not change its own size, so it need not
        // remeasure itself when the content changes.
        recyclerView?.setHasFixedSize(true)
        fastScroller = findViewById(R.id.recycler_view_fast_scroller)
        fastScroller?.setHandleStateListener(this)
        moviesButtonsPanel = findViewById(R.id.movie_collections_buttons_panel)
        discoverButton = findViewById(R.id.discover_collections_button)
        discoverButton?.setOnClickListener { onDiscoverClicked() }
        progressBar = findViewById(R.id.progress_bar)
        loadingPlaceholder = findViewById(R.id.loading_placeholder_progress)
        placeholderText = findViewById(R.id.text_placeholder)
        resetFilterButton = findViewById(R.id.reset_filter_button)
        // The span covers the whole label, from 0 to its length, so the entire reset text is
        // underlined.
        val content = SpannableString(getResources().getString(R.string.reset))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        resetFilterButton?.text = content
        resetFilterButton?.setOnClickListener { onResetFilterClick() }
    }

    override fun saveState(outState: Bundle) {
    }

    /**
     * Takes no targeted action for the given item: it recomputes the panel and then redraws every
     * row through notifyDataSetChanged.
     */
    override fun refreshItem(item: MediaItem?) {
        // The movie collections panel is only shown while nothing is selected there
        moviesButtonsPanel?.visibility = (if ((collectionKind == CollectionKind.MOVIE_COLLECTIONS) && ((ItemDatabase.collectionSettings?.selectedIds?.size ?: 0) <= 0))
            View.VISIBLE
        else
            View.GONE)
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun restoreState(bundle: Bundle?) {
    }

    /**
     * Rebuilds the adapter and scroll listener when collection settings exist, then schedules the
     * position restore, refreshes the placeholder and sets the fast scroller's state. setListMode
     * and setFloatingButtonsListener need to be called before this for their values to be used.
     */
    override fun load() {
        // With no settings, no adapter or listener is built, but the position restore and
        // placeholder update below still run.
        val cs = ItemDatabase.collectionSettings
        if (cs != null) {
            recyclerView?.let { recyclerView ->
                val collectionKind = collectionKind
                val listMode = this.listMode
                // The regular adapter gets only a weak reference back to this view, so the adapter
                // does not hold the view strongly.
                val selfRef = WeakReference<CollectionListAdapter.OnItemClickListener>(this)
                // A new layout manager is made on every load; getVisiblePosition only reads
                // positions when the layout manager is of this type.
                recyclerView.setLayoutManager(CollectionListViewLayoutManager(getContext(), 1))
                (recyclerView.adapter as? CollectionListAdapter)?.release()
                (recyclerView.adapter as? listscroll.CollectionListAdapter)?.release()
                if (collectionKind == CollectionKind.LISTS) {
                    // lists have an adapter of their own, the one the detailed list uses
                    val visibility = ListVisibility.valueOf(AppSettings.preferences?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name) ?: ListVisibility.DISCOVER_LISTS.name)
                    recyclerView.setAdapter(listscroll.CollectionListAdapter(getContext(), collectionKind, visibility, cs, WeakReference(this)))
                } else {
                    // Thumbnail sizes are loaded from the context before the adapter is attached
                    // to the RecyclerView.
                    val adapter = CollectionListAdapter(collectionKind, cs, listMode, selfRef)
                    adapter.loadThumbSizes(getContext())
                    recyclerView.setAdapter(adapter)
                }

                // The pixel scroll distance handed to FloatingButtonsScrollListener, read from a
                // dimension resource.
                val threshold: Int = getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold)
                floatingButtonsScrollListener?.let { recyclerView.removeOnScrollListener(it) }
                floatingButtonsScrollListener = FloatingButtonsScrollListener(
                    getContext(),
                    threshold,
                    getFloatingButtonsListener()
                )
                // The field was assigned just above, so the !! sees a non-null listener.
                recyclerView.addOnScrollListener(floatingButtonsScrollListener!!)
            }
        }
        // Restore the position: a pending item first, then a group, then the saved offset
        if (currentItemPosition != null) {
            // Copied before posting so the runnable uses the value as it was when load ran, even
            // though the field is cleared inside the runnable.
            val pendingPosition = currentItemPosition!!
            // Posted so the scroll runs after the new adapter and layout manager are in place.
            recyclerView?.post {
                // Only the regular adapter converts the position through toGlobalPosition; with
                // the lists adapter, or with no adapter, the list goes to position 0.
                recyclerView?.scrollToPosition(
                    (recyclerView?.adapter as? CollectionListAdapter)?.toGlobalPosition(
                        pendingPosition
                    ) ?: 0
                )
                // searchText is also cleared here, so a group scroll cannot be applied on top of
                // the item scroll on a later load.
                searchText = null
                currentItemPosition = null
            }
        } else if (searchText != null) {
            recyclerView?.post {
                recyclerView?.scrollToPosition(
                    positionForGroup(searchText)
                )
                searchText = null
            }
        } else {
            // Does nothing when scrollPosition is null, which leaves the list where the new
            // adapter put it.
            scrollToSavedPosition()
        }
        updatePlaceholderVisibility()
        // Posted so the scroll range is measured after layout. For example, with a screen height
        // of 2000 px, a range of 4500 enables fast scroll and a range of 3800 disables it.
        recyclerView?.post {
            val screenHeight = getContext().getResources().getDisplayMetrics().heightPixels
            if (fastScroller != null) {
                fastScroller!!.isFastScrollEnabled = (recyclerView?.computeVerticalScrollRange() ?: 0) > screenHeight * 2
            }
        }
    }



    /**
     * Returns the last visible adapter position paired with the distance from that row's bottom to
     * the list's bottom. It returns null when the first visible row is 0, when the layout manager
     * is not a CollectionListViewLayoutManager, or when the row's view is not laid out.
     */
    override fun getVisiblePosition(): Pair<Int, Int>? {
        // Don't save position if we're at the top
        val firstVisibleItemPosition = (recyclerView?.layoutManager as? CollectionListViewLayoutManager)?.findFirstVisibleItemPosition()
        if (firstVisibleItemPosition != null && firstVisibleItemPosition == 0) {
            return null
        }
        val itemPosition = (recyclerView?.layoutManager as? CollectionListViewLayoutManager)?.findLastVisibleItemPosition()
        val v = if (itemPosition != null) {
            if (recyclerView != null) {
                if (recyclerView?.layoutManager!=null){
                   recyclerView?.layoutManager?.findViewByPosition(itemPosition)
                } else null
            } else null
        } else  null
        // If the list is 1000 px high and the row's bottom sits at 1120, the offset is -120, which
        // means the row extends 120 px past the bottom edge.
        return if (v != null) {
            val offset = (recyclerView?.height ?: 0) - v.bottom
            itemPosition?.let { Pair(itemPosition, offset) }
        } else null
    }

    /**
     * Updates the panel, the progress bar, the placeholder and the choice between the list and the
     * loading placeholder from the current global state, without touching the adapter.
     */
    override fun refreshView() {
        // Same rule as refreshItem: the panel shows only for MOVIE_COLLECTIONS with no selected
        // ids, and missing settings count as zero selected.
        moviesButtonsPanel?.visibility = (if ((collectionKind == CollectionKind.MOVIE_COLLECTIONS) && ((ItemDatabase.collectionSettings?.selectedIds?.size ?: 0) <= 0))
            View.VISIBLE
        else
            View.GONE)
        // Keeps the bar visible while SyncManager is busy with anything other than uploading
        // shared preferences; INVISIBLE keeps its space in the layout.
        if (SyncManager.isBusyExcept(SyncManager.SyncStatus.UPLOADING_SHARED_PREFERENCES)) {
            progressBar?.setVisibility(View.VISIBLE)
        } else {
            progressBar?.setVisibility(View.INVISIBLE)
        }

        updatePlaceholderVisibility()

        // While ItemDatabase reports a data source, the list is hidden and the loading placeholder
        // is shown; otherwise the reverse.
        if (ItemDatabase.hasDataSource()) {
            recyclerView?.setVisibility(View.GONE)
            loadingPlaceholder?.setVisibility(View.VISIBLE)
        } else {
            recyclerView?.setVisibility(View.VISIBLE)
            loadingPlaceholder?.setVisibility(View.GONE)
        }
    }

    /**
     * Releases whichever adapter type is attached before detaching it, hides the list and shows
     * the loading placeholder. The list becomes visible again only through refreshView; load alone
     * does not change its visibility.
     */
    fun clearList() {
        // The placeholder is updated before the adapter is removed, from the global settings
        // rather than from the adapter.
        updatePlaceholderVisibility()
        recyclerView?.setVisibility(View.GONE)
        (recyclerView?.adapter as? CollectionListAdapter)?.release()
        (recyclerView?.adapter as? listscroll.CollectionListAdapter)?.release()
        recyclerView?.setAdapter(null)
        loadingPlaceholder?.setVisibility(View.VISIBLE)
    }

    fun onPause() {
    }



    /**
     * Uses two posts: the first jumps to the saved position, and the second applies the pixel
     * offset after the layout that the jump causes. For example, (42, -150) scrolls to item 42 and
     * then calls scrollBy(0, -150). The pair is cleared so a later load does not apply it again.
     */
    private fun scrollToSavedPosition() {
        if (scrollPosition != null) {
            recyclerView?.post {
                recyclerView?.scrollToPosition(scrollPosition?.component1() ?: 0)
                recyclerView?.post {
                    recyclerView?.scrollBy(0, scrollPosition?.component2() ?: 0)
                    scrollPosition = null
                }
            }
        }
    }



    /**
     * Returns the listener as currently stored; load hands this value to the new scroll listener,
     * and onEngaged and onReleased call it directly.
     */
    fun getFloatingButtonsListener(): FloatingButtonsGroupView.FabStateListener? {
        return floatingButtonsListener
    }

    fun setFloatingButtonsListener(floatingButtonsListener: FloatingButtonsGroupView.FabStateListener?) {
        this.floatingButtonsListener = floatingButtonsListener
    }

    /**
     * Stored only; the next load passes it to the new adapter.
     */
    fun setListMode(listMode: ListMode) {
        this.listMode = listMode
    }





    /**
     * Row clicks go to the presenter, which opens details; a long press toggles selection instead.
     */
    override fun onItemClick(item: MediaItem) {
        presenter?.openItemDetails(item)
    }

    override fun onItemLongClick(item: MediaItem) {
        presenter?.toggleItemSelection(item)
    }

    /**
     * A cover click opens the parent list item by its server id rather than the clicked media
     * item.
     */
    override fun onCoverClick(item: MediaItem, parentItem: TitleListItem) {
        presenter?.openCollectionItem(parentItem.idOnServer)
    }

    /**
     * A long press on a cover toggles selection of the parent list item, not the media item.
     */
    override fun onCoverLongClick(item: MediaItem, parentItem: TitleListItem) {
        presenter?.toggleItemSelection(parentItem)
    }

    override fun onUserClick(creatorUserId: String) {
        presenter?.openUserProfile(creatorUserId)
    }

    private fun onDiscoverClicked() {
        if (presenter != null) {
            presenter!!.openDiscoverCollections()
        }
    }

    /**
     * The reset button does not clear filters here; it calls the presenter's onCollectionSwitched.
     */
    private fun onResetFilterClick() {
        if (presenter != null) {
            presenter!!.onCollectionSwitched()
        }
    }

    /**
     * Grabbing the fast scroller handle hides the floating buttons, and releasing it shows them
     * again; with no listener set, neither does anything.
     */
    override fun onEngaged() {
        if (getFloatingButtonsListener() != null) {
            getFloatingButtonsListener()!!.onHide()
        }
    }

    override fun onReleased() {
        if (getFloatingButtonsListener() != null) {
            getFloatingButtonsListener()!!.onShow()
        }
    }


    /**
     * Connecting shows an indeterminate bar. The five collection sync stages show a determinate
     * bar with items as max, and every other stage leaves the bar unchanged. The float progress is
     * truncated by toInt, so 3.9 becomes 3.
     */
    override fun onStageProgress(stage: CollectionStage, progress: Float, items: Int) {
        // Runs the update inline on the main thread; from any other thread it posts the same work
        // to this view's queue, because views may only be changed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                CollectionStage.CONNECTING_TO_SERVER -> {
                    updateProgressBar(true, items, progress.toInt())
                }

                CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
                CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
                CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION,
                CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> {
                    updateProgressBar(false, items, progress.toInt())
                }

                else -> {}
            }
        } else {
            post {
                when (stage) {
                    CollectionStage.CONNECTING_TO_SERVER -> {
                        updateProgressBar(true, items, progress.toInt())
                    }

                    CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
                    CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
                    CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                    CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION,
                    CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> {
                        updateProgressBar(false, items, progress.toInt())
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * The item count becomes the bar's max and the percent value its progress, so 50 with 200
     * items shows 50 of 200.
     */
    override fun onProgressChanged(progressPercent: Int, items: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(items, progressPercent)
        } else {
            post {
                setDeterminateProgress(items, progressPercent)
            }
        }
    }

    /**
     * The message text is not shown anywhere; only the bar's max and progress are updated.
     */
    override fun onErrorMessage(message: String?, progress: Int, items: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(items, progress)
        } else {
            post {
                setDeterminateProgress(items, progress)
            }
        }
    }

    /**
     * A new sync request resets the bar to 0 of 1 and makes sure it is shown.
     */
    override fun onSyncRequested(params: SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post {
                resetProgressBar()
            }
        }
    }

    /**
     * On a finished sync the bar is hidden whatever the result.
     */
    override fun onSyncFinished(result: SyncResult, params: SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    /**
     * Besides resetting the bar, it re-evaluates the placeholder, because a profile update can
     * change what the collection holds.
     */
    override fun onProfileUpdate(params: ServerCallParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
            updatePlaceholderVisibility()
        } else {
            post {
                resetProgressBar()
                updatePlaceholderVisibility()
            }
        }
    }

    /**
     * Connecting is shown as indeterminate and profile updating as determinate; other update
     * stages leave the bar unchanged.
     */
    override fun onUpdateProgress(stage: UpdateStage, progress: Int, items: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                UpdateStage.CONNECTING_TO_SERVER -> {
                    updateProgressBar(true, items, progress)
                }

                UpdateStage.UPDATING_PROFILES -> {
                    updateProgressBar(false, items, progress)
                }

                else -> {}
            }
        } else {
            post {
                when (stage) {
                    UpdateStage.CONNECTING_TO_SERVER -> {
                        updateProgressBar(true, items, progress)
                    }

                    UpdateStage.UPDATING_PROFILES -> {
                        updateProgressBar(false, items, progress)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Three stages show an indeterminate bar: connecting, comparing profiles and finalizing. Only
     * the missing box set children check shows a determinate count, and other stages change
     * nothing.
     */
    override fun onProfileStage(stage: ProfileStage, progress: Int, items: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                ProfileStage.CONNECTING_TO_SERVER -> {
                    updateProgressBar(true, items, progress)
                }

                ProfileStage.COMPARING_PROFILES -> {
                    updateProgressBar(true, items, progress)
                }

                ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> {
                    updateProgressBar(false, items, progress)
                }

                ProfileStage.FINALIZING -> {
                    updateProgressBar(true, items, progress)
                }

                else -> {}
            }
        } else {
            post {
                when (stage) {
                    ProfileStage.CONNECTING_TO_SERVER -> {
                        updateProgressBar(true, items, progress)
                    }

                    ProfileStage.COMPARING_PROFILES -> {
                        updateProgressBar(true, items, progress)
                    }

                    ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> {
                        updateProgressBar(false, items, progress)
                    }

                    ProfileStage.FINALIZING -> {
                        updateProgressBar(true, items, progress)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Item, plain and changed-progress callbacks all take the same determinate path, with items as
     * max.
     */
    override fun onItemProgress(progress: Int, items: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(items, progress)
        } else {
            post {
                setDeterminateProgress(items, progress)
            }
        }
    }

    /**
     * As with the other result callbacks below, the bar is hidden whatever the result holds.
     */
    override fun onCoverResult(result: CoverResult, params: ItemIdListRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    override fun onProgress(progress: Int, items: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDeterminateProgress(items, progress)
        } else {
            post {
                setDeterminateProgress(items, progress)
            }
        }
    }

    override fun onItemsAdded(result: ErrorResult, params: AddItemsRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    /**
     * As with the other request and start callbacks below, the bar is reset to 0 of 1 and shown.
     */
    override fun onAddItemsStarted(params: AddItemsRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post {
                resetProgressBar()
            }
        }
    }

    override fun onMessage(result: MessageResult, params: DownloadRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    override fun onPersonalDataRequested(params: DownloadRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post {
                resetProgressBar()
            }
        }
    }

    override fun onPersonalDataStarted(params: PersonalDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post {
                resetProgressBar()
            }
        }
    }

    override fun onPersonalDataResult(result: PersonalDataResult, params: PersonalDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    override fun onItemListRequested(params: ItemIdListRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post {
                resetProgressBar()
            }
        }
    }

    override fun onProfileResult(result: ServerCallResult, params: ServerCallParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    override fun onExtraRequested(params: ExtraRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post {
                resetProgressBar()
            }
        }
    }

    override fun onExtraResult(result: ExtraResult, params: ExtraRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post {
                hideProgressBar()
            }
        }
    }

    /**
     * Note the argument order: max comes first, and callers pass the item count there and the
     * current value as progress.
     */
    private fun setDeterminateProgress(max: Int, progress: Int) {
        updateProgressBar(false, max, progress)
    }

    /**
     * INVISIBLE rather than GONE, so hiding the bar does not shift the layout around it.
     */
    private fun hideProgressBar() {
        progressBar?.setVisibility(View.INVISIBLE)
    }

    /**
     * Also undoes any indeterminate 6x stretch left by updateProgressBar.
     */
    private fun resetProgressBar() {
        progressBar?.setIndeterminate(false)
        progressBar?.setScaleY(1f)
        progressBar?.setMax(1)
        progressBar?.setProgress(0)
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Indeterminate mode stretches the bar 6x vertically and leaves max and progress as they were;
     * determinate mode restores the normal scale and sets both values. Visibility is only set when
     * it is not already VISIBLE.
     */
    private fun updateProgressBar(indeterminate: Boolean, max: Int, progress: Int) {
        if (indeterminate) {
            progressBar?.setIndeterminate(true)
            progressBar?.setScaleY(6f)
        } else {
            progressBar?.setIndeterminate(false)
            progressBar?.setScaleY(1f)
            progressBar?.setMax(max)
            progressBar?.setProgress(progress)
        }
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Decides per collection kind whether to show an empty-collection message, a filter
     * description with a reset button, or no placeholder, and whether the presenter shows its
     * filter hint. It returns early, leaving the views as they were, when the kind's settings are
     * missing or a data source is present.
     */
    private fun updatePlaceholderVisibility() {
        val sp = AppSettings.getPreferences()

        // The hint setting decides whether a partly filtered collection shows the filter summary
        // through the presenter.
        val showActiveFilterHint: Boolean =
            if (sp != null)
                // When the key or the preferences are missing, the hint setting defaults to
                // SettingsDefaults.isTitleVisible().
                sp.getBoolean(SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.isTitleVisible())
            else SettingsDefaults.isTitleVisible()

        // This check runs before the collection kind is considered, so without settings and
        // without a data source every kind shows the plain placeholder and the buttons are
        // disabled.
        if (ItemDatabase.collectionSettings == null && !ItemDatabase.hasDataSource()) {
            presenter?.setButtonsEnabled(false, null)
            val preferences = AppSettings.getPreferences()
            // First sync means the FIRST_SYNC_PERFORMED flag is false. A missing flag defaults to
            // isLegacyMode(), so in legacy mode a missing flag counts as already performed.
            val isFirstSync = (if (preferences != null)
                !preferences.getBoolean(OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.isLegacyMode())
            else
                !SettingsDefaults.isLegacyMode())
            // The first sync text appears only while SyncManager is actively synchronizing;
            // otherwise the text is empty here, and the branches below show the no titles message
            // instead.
            if (isFirstSync && SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING) {
                placeholderText?.setText(getResources().getString(R.string.first_sync_placeholder_v2))
            } else {
                placeholderText?.setText("")
            }
            placeholderText?.setVisibility(View.VISIBLE)
            resetFilterButton?.setVisibility(View.GONE)
            return
        }
        when (this.collectionKind) {
            CollectionKind.MOVIE_COLLECTIONS -> {
                val cs = ItemDatabase.collectionSettings
                if (cs == null) return

                // A present data source hides the placeholder and the reset button, and leaves the
                // presenter's buttons as they were.
                if (ItemDatabase.hasDataSource()) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    return
                }

                // The !! throws if loadMovieCollections returns null.
                val movieCollections = cs.loadMovieCollections()!!

                if (movieCollections.isEmpty()) {
                    presenter?.setButtonsEnabled(false, null)
                    val preferences = AppSettings.getPreferences()
                    val isFirstSync = (if (preferences != null)
                        !preferences.getBoolean(OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.isLegacyMode())
                    else
                        !SettingsDefaults.isLegacyMode())
                    if (isFirstSync && SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING) {
                        placeholderText?.setText(getResources().getString(R.string.first_sync_placeholder_v2))
                    } else {
                        placeholderText?.setText(getResources().getString(R.string.no_titles_loaded_on_device))
                    }
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else {
                    // The collection has titles but the main cursor has none, meaning the filters
                    // hide every title, so the filter description and the reset button appear.
                    if ((cs.loadMovieCollections()!!.getMainCursor()?.count ?: 0) == 0) {
                        presenter?.setButtonsEnabled(false, null)
                        placeholderText?.setText(getFilterDescription())
                        placeholderText?.setVisibility(View.VISIBLE)
                        resetFilterButton?.setVisibility(View.VISIBLE)
                    } else {
                        // When getCount is below getSize, for example 40 against 120, and the hint
                        // setting is on, the presenter gets the filter summary; otherwise its
                        // buttons are disabled.
                        if (showActiveFilterHint &&
                            (cs.loadMovieCollections()?.getCount() ?: 0) < cs.loadMovieCollections()!!.getSize()
                        ) {
                            placeholderText?.setVisibility(View.GONE)
                            resetFilterButton?.setVisibility(View.GONE)
                            presenter?.setButtonsEnabled(true, getFilterSummary())
                        } else {
                            placeholderText?.setVisibility(View.GONE)
                            resetFilterButton?.setVisibility(View.GONE)
                            presenter?.setButtonsEnabled(false, null)
                        }
                    }
                }
            }

            CollectionKind.REGULAR_COLLECTION -> {
                val cs = ItemDatabase.collectionSettings
                if (cs == null) return

                if (ItemDatabase.hasDataSource()) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    return
                }

                // Unlike the other kinds, a null collection is tolerated here: it skips the empty
                // branch, and its missing cursor count is treated as 0, so the filter description
                // is shown.
                val collection = cs.loadRegularCollection()

                if (collection != null && collection.isEmpty()) {
                    presenter?.setButtonsEnabled(false, null)
                    val preferences = AppSettings.getPreferences()
                    val isFirstSync = (if (preferences != null)
                        !preferences.getBoolean(OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.isLegacyMode())
                    else
                        !SettingsDefaults.isLegacyMode())
                    if (isFirstSync &&
                        SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING
                    ) {
                        placeholderText?.setText(getResources().getString(R.string.first_sync_placeholder_v2))
                    } else {
                        placeholderText?.setText(getResources().getString(R.string.no_titles_loaded_on_device))
                    }
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else {
                    if ((cs.loadRegularCollection()?.getMainCursor()?.count ?: 0) == 0) {
                        presenter?.setButtonsEnabled(false, null)
                        placeholderText?.setText(getFilterDescription())
                        placeholderText?.setVisibility(View.VISIBLE)
                        resetFilterButton?.setVisibility(View.VISIBLE)
                    } else {
                        // Here too, getCount below getSize with the hint setting on enables the
                        // presenter's summary; a null count counts as 0.
                        if (showActiveFilterHint &&
                            (cs.loadRegularCollection()?.getCount() ?: 0) < cs.loadRegularCollection()!!.getSize()
                        ) {
                            placeholderText?.setVisibility(View.GONE)
                            resetFilterButton?.setVisibility(View.GONE)
                            presenter?.setButtonsEnabled(true, getFilterSummary())
                        } else {
                            placeholderText?.setVisibility(View.GONE)
                            resetFilterButton?.setVisibility(View.GONE)
                            presenter?.setButtonsEnabled(false, null)
                        }
                    }
                }
            }

            CollectionKind.LISTS -> {
                val cs = ItemDatabase.collectionSettings
                if (cs == null) return

                if (ItemDatabase.hasDataSource()) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    return
                }

                // Lists use !! throughout, so a null list set or a null main cursor throws instead
                // of falling back to 0.
                val filterLists = cs.loadLists()!!

                if (filterLists.isEmpty()) {
                    presenter?.setButtonsEnabled(false, null)
                    val preferences = AppSettings.getPreferences()
                    val isFirstSync = (if (preferences != null)
                        !preferences.getBoolean(OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.isLegacyMode())
                    else
                        !SettingsDefaults.isLegacyMode())
                    if (isFirstSync &&
                        SyncManager.status === SyncManager.SyncStatus.SYNCHRONIZING
                    ) {
                        placeholderText?.setText(getResources().getString(R.string.first_sync_placeholder_v2))
                    } else {
                        placeholderText?.setText(getResources().getString(R.string.no_titles_loaded_on_device))
                    }
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else {
                    if (cs.loadLists()!!.getMainCursor()!!.count == 0) {
                        presenter?.setButtonsEnabled(false, null)
                        placeholderText?.setText(getFilterDescription())
                        placeholderText?.setVisibility(View.VISIBLE)
                        resetFilterButton?.setVisibility(View.VISIBLE)
                    } else {
                        if (showActiveFilterHint &&
                            cs.loadLists()!!.getCount() < cs.loadLists()!!.getSize()
                        ) {
                            placeholderText?.setVisibility(View.GONE)
                            resetFilterButton?.setVisibility(View.GONE)
                            presenter?.setButtonsEnabled(true, getFilterSummary())
                        } else {
                            placeholderText?.setVisibility(View.GONE)
                            resetFilterButton?.setVisibility(View.GONE)
                            presenter?.setButtonsEnabled(false, null)
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Returns the hint for a collection filtered by a search term, a filter, groups
     * or parental control settings, or an empty string.
     */
    private fun getFilterSummary(): String {
        // Checks in priority order: a non-empty listId as a search term, then any filter type
        // other than NO_FILTER, then all or owned-rental-digital groups with parental limits, and
        // finally the selected groups.
        var filterSummary: String

        val groupsList = AppSettings.getSelectedGroups(collectionKind)

        if (!TextUtils.isEmpty(ItemDatabase.collectionSettings?.listId)) {
            filterSummary = getResources().getString(R.string.your_collection_is_filtered_by_search_term)
        } else if (FilterManager.getCurrentFilter().type !== FilterType2.NO_FILTER) {
            filterSummary = getResources().getString(R.string.your_collection_is_filtered_by_filter)
        } else if (groupsList.contains(MovieGroup.DUMMY_ALL) || groupsList.contains(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL)) {
            // Parental control counts only when it is enabled and at least one rating or group
            // limit is set; otherwise an all-groups selection gives an empty summary.
            val parentalControlsEnabled = (AppSettings.isParentalControlEnabled() &&
                    (AppSettings.hasParentalRatingLimit() || AppSettings.hasParentalGroupLimit()))
            if (parentalControlsEnabled) {
                filterSummary = getResources().getString(R.string.your_collection_is_filtered_by_parental_control_settings)
            } else {
                filterSummary = ""
            }
        } else {
            filterSummary = getResources().getString(R.string.your_collection_is_filtered_by_groups)
            // The groups' display names replace the format placeholder in the groups message.
            filterSummary = String.format(
                filterSummary,
                GroupConfigManager.getDisplayNames(getContext(), groupsList)
            )
        }

        return filterSummary
    }

    /**
     * Builds one line for each active criterion, each starting with a newline and a dash, in this
     * order: favorites, quick or user filter, groups, search term. The joined lines are
     * substituted into the filtered collection message. With only favorites on, a single line is
     * produced; with no criterion active, an empty string is substituted.
     */
    private fun getFilterDescription(): String {
        val sb = StringBuilder()

        // The "Favorites" filter
        if (AppSettings.isFavoritesFilterOn()) {
            sb.append("\n- ")
            sb.append(getResources().getString(R.string.favorites))
        }

        // The quick or user filter
        val filterManager = FilterManager
        if (filterManager.getCurrentFilter().type === FilterType2.QUICK_FILTER) {
            sb.append("\n- ")
            sb.append(getResources().getString(R.string.menu_Filter))
            sb.append(" '")
            sb.append(getResources().getString(R.string.quick_filter))
            sb.append("'")
        } else if (filterManager.getCurrentFilter().type === FilterType2.USER_FILTER) {
            sb.append("\n- ")
            sb.append(getResources().getString(R.string.menu_Filter))
            sb.append(" '")
            // A user filter with an empty name falls back to its display name.
            if (TextUtils.isEmpty(filterManager.getCurrentFilter().name)) {
                sb.append(filterManager.getCurrentFilter().getDisplayName())
            } else {
                sb.append(filterManager.getCurrentFilter().name)
            }
            sb.append("'")
        }

        // Groups
        val groupsList = AppSettings.getSelectedGroups(collectionKind)
        // Unlike getFilterSummary, only DUMMY_ALL suppresses the groups line, so an
        // owned-rental-digital selection is still listed here.
        if (!groupsList.contains(MovieGroup.DUMMY_ALL)) {
            sb.append("\n- ")
            sb.append(getResources().getString(R.string.filter_Groups))
            sb.append(" '")
            sb.append(GroupConfigManager.getDisplayNames(getContext(), groupsList))
            sb.append("'")
        }

        // The search term
        if (!TextUtils.isEmpty(ItemDatabase.collectionSettings?.listId)) {
            sb.append("\n- ")
            sb.append(getResources().getString(R.string.search_term))
            sb.append(" '")
            sb.append(ItemDatabase.collectionSettings?.listId ?: "")
            sb.append("'")
        }

        // The format string receives the joined lines as its single argument.
        return String.format(
            getResources().getString(R.string.your_collection_is_filtered),
            sb.toString()
        )
    }

    /**
     * A null group id returns 0 at once; the branches below run the kind's loader and read its
     * cursor count without using the result.
     */
    private fun positionForGroup(groupId: String?): Int {
        if (groupId == null) {
            return 0
        }
        // Only reads the size of the current cursor; the position is always the top
        when (this.collectionKind) {
            CollectionKind.MOVIE_COLLECTIONS -> {
                ItemDatabase.collectionSettings?.let { cs ->
                    cs.loadMovieCollections()?.getMainCursor()?.count?.let {}
                }
            }

            CollectionKind.REGULAR_COLLECTION -> {
                ItemDatabase.collectionSettings?.let { cs ->
                    cs.loadRegularCollection()?.getMainCursor()?.count?.let {}
                }
            }

            CollectionKind.LISTS -> {
                ItemDatabase.collectionSettings?.let { cs ->
                    cs.loadLists()?.getMainCursor()?.count?.let {}
                }
            }

            else -> {}
        }
        return 0
    }
}
