/*
 * Shows the current collection as a wall of covers in a RecyclerView, along with a sync progress
 * bar, a placeholder message with a reset-filter link, an optional background image and a fast
 * scroller. onFinishInflate binds the child views by id. load then builds a CollectionWallAdapter
 * and layout manager for ItemDatabase's current collection and restores scrolling from
 * currentItemPosition, searchText or scrollPosition, in that order of precedence. SyncManager
 * callbacks may arrive on any thread: each one runs its UI work directly on the main looper and
 * posts it to this view otherwise. refreshPlaceholderVisibility chooses between a placeholder, the
 * reset link and a presenter filter hint, based on loading state, emptiness and filtered versus
 * total counts.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import app.database.ListState.CollectionKind
import app.database.ItemDatabase
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import app.filter.FilterManager
import app.filter.FilterType2
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.movies.MediaItem
import app.collection.CollectionPresenter
import app.collection.CollectionView
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey
import settings.SettingsDefaults
import app.api.SyncManager
import app.util.AppUtils
import app.collection.wall.CollectionWallAdapter
import app.collection.wall.FabScrollListener
import java.lang.ref.WeakReference

/**
 * Serves four roles: the presenter's CollectionView, a SyncManager listener that drives the
 * progress bar, a fast-scroller handle listener that hides and shows the floating buttons, and the
 * adapter's item click listener.
 */
class CollectionWallView : RelativeLayout, CollectionView, SyncManager.SyncListener,
    RecyclerViewFastScroller.HandleStateListener, ViewTreeObserver.OnGlobalLayoutListener,
    CollectionWallAdapter.ItemListener {
    override var currentItemId: String? = null

    /**
     * Loading placeholder. refreshView shows it in place of the RecyclerView while ItemDatabase is
     * loading, and hideCollection shows it after detaching the adapter.
     */
    private var placeholderView: View? = null
    /**
     * Its visibility comes only from updateBackgroundVisibility: visible in WALL view mode with
     * the wall background enabled, otherwise GONE.
     */
    private var backgroundContainer: RelativeLayout? = null
    private var backgroundImage: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var fastScroller: RecyclerViewFastScroller? = null
    /**
     * Text for the empty, first-sync and filtered-to-nothing states, set in
     * refreshPlaceholderVisibility.
     */
    private var placeholderText: TextView? = null
    /**
     * Underlined "reset" link. It is visible only when every item is filtered out; a click goes to
     * presenter.onCollectionSwitched.
     */
    private var resetFilterButton: TextView? = null
    /**
     * Panel shown by refreshItem and refreshView only for MOVIE_COLLECTIONS with a count of zero.
     */
    private var buttonsPanel: RelativeLayout? = null
    /**
     * Recreated on every load, and the previous instance is removed first so that only one scroll
     * listener stays attached.
     */
    private var scrollHelper: FabScrollListener? = null
    /**
     * Read when load creates the FabScrollListener, so it must be set before load for that
     * listener to receive it. The fast-scroller callbacks also hide and show these buttons.
     */
    var floatingButtons: FloatingButtonsGroupView.FabStateListener? = null
    override var presenter: CollectionPresenter? = null

    private var discoverButton: TextView? = null
    /**
     * When non-null and currentItemPosition is null, load posts restoreCollectionScroll, which
     * clears it.
     */
    override var searchText: String? = null
    /**
     * Consumed once: restoreFavoritesScroll clears it together with searchText.
     */
    override var currentItemPosition: Int? = null
    /**
     * Pair of (adapter position of the last visible item, pixels from that item's bottom to the
     * list's bottom), in the form getVisiblePosition returns. restoreScrollPosition applies it
     * once and then sets it to null.
     */
    override var scrollPosition: Pair<Int, Int>? = null
    private var progressBar: ProgressBar? = null
    /**
     * Picks which list of the current collection the adapter, the scroll restore and the
     * placeholder logic read. It is also the key for the group and view-mode settings.
     */
    override var collectionKind: CollectionKind = CollectionKind.REGULAR_COLLECTION

    /**
     * Only the XML inflation constructor exists; child views are bound later, in onFinishInflate.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Puts the bar into determinate mode at 0 of 1, so it shows empty but visible.
     * Start-of-operation callbacks call it.
     */
    private fun resetProgressBar() {
        progressBar?.setIndeterminate(false)
        progressBar?.setScaleY(1f)
        progressBar?.setMax(1)
        progressBar?.setProgress(0)
        // Visibility is written only when it is not already VISIBLE; if the bar is null, the safe
        // call does nothing.
        if (progressBar == null || progressBar!!.getVisibility() != View.VISIBLE) {
            progressBar?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout space, so the surrounding views do not
     * move when it hides.
     */
    private fun hideProgressBar() {
        progressBar?.setVisibility(View.INVISIBLE)
    }

    /**
     * Takes max first. Callbacks receive (progress, max) and pass the two values in swapped order
     * to match.
     */
    private fun updateProgress(max: Int, progress: Int) {
        setProgressState(false, max, progress)
    }

    /**
     * Indeterminate mode ignores max and progress and stretches the bar six times vertically.
     * Determinate mode restores a scale of 1, so max 200 with progress 50 fills a quarter of the
     * bar.
     */
    private fun setProgressState(indeterminate: Boolean, max: Int, progress: Int) {
        if (indeterminate) {
            progressBar?.setIndeterminate(true)
            progressBar?.setScaleY(6f)
        } else {
            progressBar?.setIndeterminate(false)
            progressBar?.setScaleY(1f)
            progressBar?.setMax(max)
            progressBar?.setProgress(progress)
        }
        if (progressBar == null || progressBar!!.getVisibility() != View.VISIBLE) {
            progressBar?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Returns one message for the first filtering reason that applies, checked in this order:
     * search term, active filter, a group selection without DUMMY_ALL, then parental control
     * hiding adult content or titles. If none applies it returns an empty string. It becomes the
     * hint passed to presenter.setButtonsEnabled when some items are filtered out.
     */
    private val filterMessage: String
        private get() {
            val groups = AppSettings.groups(collectionKind)

            val message = if (ItemDatabase.currentCollection()?.searchTerm()?.isNotEmpty() == true) {
                resources.getString(R.string.your_collection_is_filtered_by_search_term)
            } else if (FilterManager.currentFilter.type != FilterType2.NO_FILTER) {
                resources.getString(R.string.your_collection_is_filtered_by_filter)
            } else if (!groups.contains(MovieGroup.DUMMY_ALL)) {
                // The group message's format placeholder receives the display names of the
                // selected groups.
                java.lang.String.format(
                    resources.getString(R.string.your_collection_is_filtered_by_groups),
                    GroupConfigManager.getDisplayNames(context, groups)
                )
            } else if (AppSettings.isParentalControl()
                && (AppSettings.hideAdultContent() || AppSettings.hideAdultTitles())
            ) {
                resources.getString(R.string.your_collection_is_filtered_by_parental_control_settings)
            } else {
                ""
            }

            return message
        }

    /**
     * Turns a pending currentItemPosition into an adapter position and scrolls to it. With more
     * than one column it adds the half-screen offset one frame later.
     */
    private fun restoreFavoritesScroll() {
        val adapter = recyclerView?.adapter as? CollectionWallAdapter
        // Precondition: currentItemPosition is non-null; this is posted from load only when
        // it was set. The value is mapped to an adapter position, and 0 is used if the adapter is
        // not a CollectionWallAdapter.
        val pendingPosition = currentItemPosition ?: return
        val position = adapter?.toAdapterPosition(pendingPosition) ?: 0
        recyclerView?.scrollToPosition(position)
        // The extra scroll is posted so that it runs after scrollToPosition has been laid out.
        if (AppSettings.columnCount(context) > 1) {
            recyclerView?.post(Runnable { scrollHalfScreen() })
        }

        // With both fields cleared, the next load falls through to restoreScrollPosition.
        searchText = null
        currentItemPosition = null
    }

    /**
     * Unlike filterMessage, lists every active reason, each on its own "\n- " line, and inserts
     * the list into the your_collection_is_filtered format. For example, favorites-only plus a
     * quick filter gives two lines: the favorites label, then the filter label followed by the
     * quoted quick-filter name. Parental control is not listed. It becomes the placeholder text
     * when the filtered count is zero.
     */
    private val filterSummary: String
        private get() {
            val extraFilterText = StringBuilder()
            if (AppSettings.isFavoritesOnly) {
                extraFilterText.append("\n- ")
                extraFilterText.append(resources.getString(R.string.favorites))
            }
            if (FilterManager.currentFilter.type == FilterType2.QUICK_FILTER) {
                extraFilterText.append("\n- ")
                    .append(resources.getString(R.string.menu_Filter)).append(" '")
                    .append(resources.getString(R.string.quick_filter)).append("'")
            } else if (FilterManager.currentFilter.type == FilterType2.USER_FILTER) {
                extraFilterText.append("\n- ")
                    .append(resources.getString(R.string.menu_Filter)).append(" '")
                // A null or empty user filter name falls back to the display value.
                if (FilterManager.currentFilter.name.isNullOrEmpty()) {
                    extraFilterText.append(FilterManager.currentFilter.getDisplayValue())
                } else {
                    extraFilterText.append(FilterManager.currentFilter.name)
                }
                extraFilterText.append("'")
            }
            // Groups count as a reason only when the selection lacks DUMMY_ALL, the same test
            // filterMessage uses.
            val groups = AppSettings.groups(collectionKind)

            if (!groups.contains(MovieGroup.DUMMY_ALL)) {
                extraFilterText.append("\n- ")
                    .append(resources.getString(R.string.filter_Groups)).append(" '")
                    .append(GroupConfigManager.getDisplayNames(context, groups)).append("'")
            }

            // The search term is read again for the text, and a null result appends an empty
            // string.
            if (ItemDatabase.currentCollection()?.searchTerm()?.isNotEmpty() == true) extraFilterText.append(
                "\n- "
            )
                .append(resources.getString(R.string.search_term)).append(" '")
                .append(ItemDatabase.currentCollection()?.searchTerm() ?: "").append("'")

            // When no reason applies, the format's placeholder receives an empty string.
            return java.lang.String.format(
                resources.getString(R.string.your_collection_is_filtered),
                extraFilterText.toString()
            )
        }

    /**
     * Scrolls down by (longer screen side − cover height) / 2 pixels, truncated by toInt. A 1920
     * px side and a 400 px cover give 760 px. A cover taller than the screen side gives a negative
     * value, which scrolls up.
     */
    private fun scrollHalfScreen() {
        val scroll: Double =
            ((MyMoviesApp.longerSide - CollectionWallAdapter.getCoverHeight())
                    / 2.0)
        recyclerView?.scrollBy(0, scroll.toInt())
    }

    /**
     * Scrolls to the position computed from searchText, then adds the same half-screen offset when
     * there is more than one column.
     */
    private fun restoreCollectionScroll() {
        recyclerView?.scrollToPosition(computeScrollPosition(searchText))
        if (AppSettings.columnCount(context) > 1) {
            recyclerView?.post(Runnable { scrollHalfScreenOnLayout() })
        }
        // Only searchText is consumed here; currentItemPosition is left untouched.
        searchText = null
    }

    /**
     * Uses the same offset formula as scrollHalfScreen; restoreCollectionScroll posts it.
     */
    private fun scrollHalfScreenOnLayout() {
        val scroll: Double =
            ((MyMoviesApp.longerSide - CollectionWallAdapter.getCoverHeight())
                    / 2.0)
        recyclerView?.scrollBy(0, scroll.toInt())
    }

    /**
     * Fast scrolling is enabled only when the total scroll range exceeds twice the display height:
     * a 1920 px display needs more than 3840 px of content. A null RecyclerView counts as 0, which
     * disables it. load posts this so that the range reflects the newly attached adapter.
     */
    private fun updateFastScrollerVisibility() {
        val height = context.resources.displayMetrics.heightPixels

        fastScroller?.isFastScrollEnabled =
            (recyclerView?.computeVerticalScrollRange() ?: 0) > height * 2

    }

    /**
     * Chooses the background drawable for the current orientation. Its only caller is
     * onFinishInflate, so the image matches the orientation at inflation time.
     */
    private fun updateBackgroundImage() {
        if (AppUtils.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
            backgroundImage?.setImageResource(R.drawable.collection_wall_view_background_portrait)
        } else {
            backgroundImage?.setImageResource(R.drawable.collection_wall_view_background_landscape)
        }
    }

    /**
     * Returns 0 immediately when searchText is null, which means the top of the list.
     */
    private fun computeScrollPosition(searchText: String?): Int {
        if (searchText == null) {
            return 0
        }
        if (ItemDatabase.currentCollection() != null) {
            when (collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS, CollectionKind.REGULAR_COLLECTION -> {
                }
                else -> TODO("Wall View is not implemented for " + collectionKind)
            }
        }
        return 0
    }

    /**
     * With a saved anchor it scrolls to the item and then offsets by its pixel gap: (42, 120)
     * scrolls to 42 and then by 120 px. Without an anchor it jumps to the top, but only if the
     * filtered list is non-empty.
     */
    private fun restoreScrollPosition() {
        if (scrollPosition != null) {
            // The outer post waits for the adapter and layout manager from load to attach. The
            // inner post waits for scrollToPosition to lay out before the pixel offset is applied.
            recyclerView?.post {
                recyclerView?.scrollToPosition(scrollPosition?.first ?: 0)
                recyclerView?.post {
                    // scrollPosition is a public var and can change between the two posts, so it is
                    // checked again. It is cleared after use so it is applied only once.
                    if (scrollPosition != null) {
                        recyclerView?.scrollBy(0, scrollPosition?.second ?: 0)
                        scrollPosition = null
                    }
                }
            }
        } else {
            // The scroll to 0 is also posted, so it runs after the new adapter has been attached.
            val collection = ItemDatabase.currentCollection()
            if (collection != null) {
                when (collectionKind) {
                    CollectionKind.MOVIE_COLLECTIONS -> {
                        if ((collection.loadMovieCollections()?.filteredCount() ?: 0) > 0) {
                            recyclerView?.post { recyclerView?.scrollToPosition(0) }
                        }
                    }
                    CollectionKind.REGULAR_COLLECTION -> {
                        if ((collection.loadRegularCollection()?.filteredCount() ?: 0) > 0) {
                            recyclerView?.post { recyclerView?.scrollToPosition(0) }
                        }
                    }
                    else -> TODO("Wall View is not implemented for " + collectionKind)
                }
            }
        }
    }

    /**
     * Each kind goes through the same states in priority order. While loading, both views are
     * hidden and the presenter buttons are left unchanged. An empty list shows first-sync or "no
     * titles" text. A list filtered to nothing shows filterSummary and the reset link. A partly
     * filtered list with the hint setting on enables the presenter buttons with filterMessage.
     * Otherwise nothing is shown.
     */
    private fun refreshPlaceholderVisibility() {
        // No collection and no load in progress: the buttons are disabled and the text is either
        // the first-sync message or blank. The reset link is never offered here.
        if (ItemDatabase.currentCollection() == null && !ItemDatabase.isLoading()) {
            presenter?.setButtonsEnabled(false, null)
            // The first-sync text appears only while FIRST_SYNC_PERFORMED is still false and a
            // sync is running. Missing preferences fall back to SettingsDefaults.
            if (!(AppSettings.preferences()?.getBoolean(
                    OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.firstSyncPerformed()
                ) ?: SettingsDefaults.firstSyncPerformed())
                && SyncManager.status == SyncManager.SyncStatus.SYNCHRONIZING
            ) {
                placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
            } else {
                placeholderText?.setText("")
            }
            placeholderText?.setVisibility(View.VISIBLE)
            resetFilterButton?.setVisibility(View.GONE)
            return
        }
        // Reached with no collection only while loading; in that case the method returns and
        // leaves every view as it was.
        val collection = ItemDatabase.currentCollection() ?: return
        when (collectionKind) {
            CollectionKind.MOVIE_COLLECTIONS -> {
                // The SHOW_ACTIVE_FILTER_HINT setting controls only the partly-filtered hint
                // branch below.
                val showHint = AppSettings.preferences()?.getBoolean(
                    SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.showActiveFilterHint()
                ) ?: SettingsDefaults.showActiveFilterHint()
                if (ItemDatabase.isLoading()) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else if (collection.loadMovieCollections()!!.isEmpty()) {
                    presenter?.setButtonsEnabled(false, null)
                    if (!(AppSettings.preferences()?.getBoolean(
                            OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.firstSyncPerformed()
                        ) ?: SettingsDefaults.firstSyncPerformed())
                        && SyncManager.status == SyncManager.SyncStatus.SYNCHRONIZING
                    ) {
                        placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
                    } else {
                        placeholderText?.setText(resources.getString(R.string.no_titles_loaded_on_device))
                    }
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else if (collection.loadMovieCollections()?.filteredCount() == 0) {
                    presenter?.setButtonsEnabled(false, null)
                    placeholderText?.setText(filterSummary)
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.VISIBLE)
                } else if (showHint
                    && collection.loadMovieCollections()!!.filteredCount() < collection.loadMovieCollections()!!.totalCount()
                ) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(true, filterMessage)
                } else {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(false, null)
                }
            }
            CollectionKind.REGULAR_COLLECTION -> {
                // Unlike the other kinds, a null regular collection hides the text and link and
                // disables the buttons, whether or not a load is running.
                if (collection.loadRegularCollection() == null) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(false, null)
                    return
                }
                val showHint = AppSettings.preferences()?.getBoolean(
                    SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.showActiveFilterHint()
                ) ?: SettingsDefaults.showActiveFilterHint()
                if (ItemDatabase.isLoading()) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else if (collection.loadRegularCollection()?.isEmpty() == true) {
                    presenter?.setButtonsEnabled(false, null)
                    if (!(AppSettings.preferences()?.getBoolean(
                            OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.firstSyncPerformed()
                        ) ?: SettingsDefaults.firstSyncPerformed())
                        && SyncManager.status == SyncManager.SyncStatus.SYNCHRONIZING
                    ) {
                        placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
                    } else {
                        placeholderText?.setText(resources.getString(R.string.no_titles_loaded_on_device))
                    }
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else if (collection.loadRegularCollection()?.filteredCount() == 0) {
                    presenter?.setButtonsEnabled(false, null)
                    placeholderText?.setText(filterSummary)
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.VISIBLE)
                } else if (showHint
                    && (collection.loadRegularCollection()?.filteredCount() ?: 0) <
                    (collection.loadRegularCollection()?.totalCount() ?: 0)
                ) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(true, filterMessage)
                } else {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(false, null)
                }
            }
            // Lists use the same state sequence, read from loadLists.
            CollectionKind.LISTS -> {
                val showHint = AppSettings.preferences()?.getBoolean(
                    SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.showActiveFilterHint()
                ) ?: SettingsDefaults.showActiveFilterHint()
                if (ItemDatabase.isLoading()) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else if (collection.loadLists()!!.isEmpty()) {
                    presenter?.setButtonsEnabled(false, null)
                    if (!(AppSettings.preferences()?.getBoolean(
                            OneTimeFlag.FIRST_SYNC_PERFORMED.name, SettingsDefaults.firstSyncPerformed()
                        ) ?: SettingsDefaults.firstSyncPerformed())
                        && SyncManager.status == SyncManager.SyncStatus.SYNCHRONIZING
                    ) {
                        placeholderText?.setText(resources.getString(R.string.first_sync_placeholder_v2))
                    } else {
                        placeholderText?.setText(resources.getString(R.string.no_titles_loaded_on_device))
                    }
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.GONE)
                } else if (collection.loadLists()!!.filteredCount() == 0) {
                    presenter?.setButtonsEnabled(false, null)
                    placeholderText?.setText(filterSummary)
                    placeholderText?.setVisibility(View.VISIBLE)
                    resetFilterButton?.setVisibility(View.VISIBLE)
                } else if (showHint
                    && collection.loadLists()!!.filteredCount() < collection.loadLists()!!.totalCount()
                ) {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(true, filterMessage)
                } else {
                    placeholderText?.setVisibility(View.GONE)
                    resetFilterButton?.setVisibility(View.GONE)
                    presenter?.setButtonsEnabled(false, null)
                }
            }
        }
    }

    /**
     * Connecting, comparing and finalizing show the stretched indeterminate bar. Checking missing
     * box-set children shows a determinate bar of current out of total. Any other stage leaves the
     * bar as it is.
     */
    private fun updateSyncProgress(stage: SyncManager.ProfileStage, current: Int, total: Int) {
        if (stage == SyncManager.ProfileStage.CONNECTING_TO_SERVER) {
            setProgressState(true, total, current)
        } else if (stage == SyncManager.ProfileStage.COMPARING_PROFILES) {
            setProgressState(true, total, current)
        } else if (stage == SyncManager.ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN) {
            setProgressState(false, total, current)
        } else if (stage == SyncManager.ProfileStage.FINALIZING) {
            setProgressState(true, total, current)
        }
    }

    /**
     * This callback and the other SyncManager callbacks below run directly on the main looper;
     * from any other thread they post to this view's message queue, because views may be touched
     * only on the main thread.
     */
    override fun onProfileResult(
        result: SyncManager.ServerCallResult,
        params: SyncManager.ServerCallParams
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    /**
     * Also refreshes the placeholder, so that the first-sync text can appear as soon as a sync
     * starts.
     */
    override fun onSyncRequested(params: SyncManager.SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
            refreshPlaceholderVisibility()
        } else {
            post(Runnable {
                resetProgressBar()
                refreshPlaceholderVisibility()
            })
        }
    }

    /**
     * Determinate progress, with the arguments swapped into updateProgress's (max, progress)
     * order.
     */
    override fun onProgress(progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max, progress)
        } else {
            post(Runnable { updateProgress(max, progress) })
        }
    }

    override fun onPersonalDataResult(
        result: SyncManager.PersonalDataResult,
        params: SyncManager.PersonalDataRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    override fun onItemsAdded(
        result: SyncManager.ErrorResult,
        params: SyncManager.AddItemsRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    override fun onCoverResult(
        result: SyncManager.CoverResult,
        params: SyncManager.ItemIdListRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    override fun onProfileStage(
        stage: SyncManager.ProfileStage,
        progress: Int,
        max: Int
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateSyncProgress(stage, progress, max)
        } else {
            post(Runnable { updateSyncProgress(stage, progress, max) })
        }
    }

    /**
     * Any message result ends the progress display.
     */
    override fun onMessage(result: SyncManager.MessageResult, params: SyncManager.DownloadRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    override fun onSyncFinished(
        result: SyncManager.SyncResult,
        params: SyncManager.SyncRequest
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    /**
     * Start callbacks such as this one reset the bar to empty and make it visible.
     */
    override fun onItemListRequested(params: SyncManager.ItemIdListRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post(Runnable { resetProgressBar() })
        }
    }

    /**
     * Connecting shows the indeterminate bar and updating profiles shows determinate progress;
     * other update stages are ignored. The posted branch repeats the same when.
     */
    override fun onUpdateProgress(stage: SyncManager.UpdateStage, progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            when (stage) {
                SyncManager.UpdateStage.CONNECTING_TO_SERVER -> setProgressState(true, max, progress)
                SyncManager.UpdateStage.UPDATING_PROFILES -> setProgressState(false, max, progress)
                else -> {
                }
            }
        } else {
            post(Runnable {
                when (stage) {
                    SyncManager.UpdateStage.CONNECTING_TO_SERVER -> setProgressState(true, max, progress)
                    SyncManager.UpdateStage.UPDATING_PROFILES -> setProgressState(false, max, progress)
                    else -> {
                    }
                }
            })
        }
    }

    /**
     * Makes sure the header is shown and suppresses loading in the scroll helper. It then jumps to
     * position 1 and, one frame later, smooth-scrolls to position 0 so the header slides into
     * view. Nothing in this class turns the suppression back off, but the next load replaces the
     * scroll helper.
     */
    fun reloadWallAdapter() {
        val wallAdapter = recyclerView?.adapter as? CollectionWallAdapter
        if (wallAdapter != null && !wallAdapter.hasHeader()) {
            (recyclerView?.adapter as? CollectionWallAdapter)?.showHeader()
        }
        scrollHelper?.setLoadSuppressed(true)
        recyclerView?.post(object : Runnable {
            override fun run() {
                recyclerView?.layoutManager?.scrollToPosition(1)
                // Smooth-scroll back to the header (position 0)
                recyclerView?.post(object : Runnable {
                    override fun run() {
                        val scroller = object : LinearSmoothScroller(context) {
                            // -1 is LinearSmoothScroller.SNAP_TO_START, so the target's top aligns
                            // with the top of the list.
                            override fun getVerticalSnapPreference(): Int = -1
                        }
                        scroller.setTargetPosition(0)
                        recyclerView?.layoutManager?.startSmoothScroll(scroller)
                    }
                })
            }
        })
    }

    /**
     * A tap opens the item's details through the presenter, and a long press toggles its
     * selection.
     */
    override fun onItemClick(baseCollectionItem: MediaItem) {
        presenter?.openItemDetails(baseCollectionItem)
    }

    override fun onItemLongClick(baseCollectionItem: MediaItem) {
        presenter?.toggleItemSelection(baseCollectionItem)
    }

    /**
     * Hides the header of the attached adapter; the adapter itself stays attached.
     */
    override fun release() {
        (recyclerView?.adapter as? CollectionWallAdapter)?.hideHeader()
    }

    /**
     * If there is no current collection or RecyclerView, the adapter is not replaced, but the
     * scroll restore and the placeholder refresh still run.
     */
    override fun load() {
        val columnCount = AppSettings.columnCount(context)
        val collection = ItemDatabase.currentCollection()
        if (collection != null) {
            val view = recyclerView
            if (view != null) {
                // The adapter receives this view both as its item listener and as a WeakReference.
                val adapter = CollectionWallAdapter(this, collectionKind, view, collection, WeakReference(this))
                adapter.initDimensions(context)
                // A new layout manager is built for every adapter, using the column count read at
                // the start of load.
                view.layoutManager = CollectionWallViewLayoutManager(context, adapter, columnCount)
                (view.adapter as? CollectionWallAdapter)?.hideHeader()
                view.adapter = adapter
                // Removing the previous helper keeps repeated loads from stacking scroll
                // listeners.
                scrollHelper?.let { view.removeOnScrollListener(it) }
                scrollHelper = FabScrollListener(context, floatingButtons)
                view.addOnScrollListener(scrollHelper!!)
            }
        }
        // Precedence: currentItemPosition first, then searchText, then the saved anchor or the default.
        // The two restore paths are posted so they run after the new adapter and layout manager
        // are attached.
        if (currentItemPosition != null) {
            recyclerView?.post { restoreFavoritesScroll() }
        } else if (searchText != null) {
            recyclerView?.post { restoreCollectionScroll() }
        } else {
            // restoreScrollPosition posts its own scrolls, so it is called directly.
            restoreScrollPosition()
        }
        // The placeholder state is set at once, before any of the posted scrolls run.
        refreshPlaceholderVisibility()
        recyclerView?.post { updateFastScrollerVisibility() }
    }

    override fun onItemProgress(progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max, progress)
        } else {
            post(Runnable { updateProgress(max, progress) })
        }
    }

    /**
     * current is truncated by toInt, so 12.9 becomes 12. Connecting shows indeterminate progress
     * and the five listed synchronizing stages show determinate progress; other stages leave the
     * bar unchanged. For enum constants === and == give the same result.
     */
    override fun onStageProgress(stage: SyncManager.CollectionStage, current: Float, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (stage === SyncManager.CollectionStage.CONNECTING_TO_SERVER) {
                setProgressState(true, total, current.toInt())
            } else if (stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS
                || stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS
                || stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS
                || stage === SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION
                || stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS
            ) {
                setProgressState(false, total, current.toInt())
            }
        } else {
            post(Runnable {
                if (stage === SyncManager.CollectionStage.CONNECTING_TO_SERVER) {
                    setProgressState(true, total, current.toInt())
                } else if (stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS
                    || stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS
                    || stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS
                    || stage === SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION
                    || stage === SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS
                ) {
                    setProgressState(false, total, current.toInt())
                }
            })
        }
    }

    /**
     * Not an override, unlike the callbacks around it, but it follows the same main-thread or post
     * pattern.
     */
    fun onProfileUpdateFinished(
        result: SyncManager.ServerCallResult,
        params: SyncManager.ServerCallParams
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            post({ this.hideProgressBar() })
        }
    }

    /**
     * onFinishInflate calls it, and it is public, so callers can reapply it after the view mode or
     * background setting changes.
     */
    fun updateBackgroundVisibility() {
        if (AppSettings.viewMode(collectionKind) == AppSettings.ListViewMode.WALL
            && AppSettings.isWallBackgroundEnabled()
        ) {
            backgroundContainer?.setVisibility(View.VISIBLE)
        } else {
            backgroundContainer?.setVisibility(View.GONE)
        }
    }

    override fun onProfileStarted(params: SyncManager.ServerCallParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post(Runnable { resetProgressBar() })
        }
    }

    /**
     * Uses the last visible item as the anchor and measures the gap between the list's bottom and
     * that item's bottom. A list 1800 px tall with the child's bottom at 1700 gives (position,
     * 100); a child that reaches past the bottom gives a negative offset. If the layout manager is
     * not a CollectionWallViewLayoutManager, both lookups are null and the result is null.
     */
    override fun getVisiblePosition(): Pair<Int, Int>? {
        val firstPosition = (recyclerView?.layoutManager as? CollectionWallViewLayoutManager)?.findFirstVisibleItemPosition()
        // At the very top no anchor is kept. A null scrollPosition makes restoreScrollPosition take
        // its default path instead of restoring an offset.
        if (firstPosition != null && firstPosition == 0) {
            return null
        }
        val lastPosition = (recyclerView?.layoutManager as? CollectionWallViewLayoutManager)?.findLastVisibleItemPosition()
        if (lastPosition != null) {
            val child = recyclerView?.layoutManager?.findViewByPosition(lastPosition)
            if (child != null) {
                val offset = (recyclerView?.height ?: 0) - child.bottom
                return Pair(lastPosition, offset)
            }
        }
        return null
    }

    /**
     * Updates the buttons panel with the same rule as refreshView, then hands the item, which may
     * be null, to the adapter's animation update.
     */
    override fun refreshItem(item: MediaItem?) {
        buttonsPanel?.setVisibility(
            when (collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS ->
                    if ((ItemDatabase.currentCollection()?.loadMovieCollections()?.getCount() ?: 0) > 0) View.GONE
                    else View.VISIBLE
                else -> View.GONE
            }
        )
        (recyclerView?.adapter as? CollectionWallAdapter)?.updateItemAnimations(item)
    }

    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post(Runnable { resetProgressBar() })
        }
    }

    /**
     * While SyncManager is uploading shared preferences the progress bar is forced visible;
     * otherwise it is hidden, even if a sync had shown it. While ItemDatabase is loading,
     * placeholderView takes the RecyclerView's place.
     */
    override fun refreshView() {
        buttonsPanel?.setVisibility(
            when (collectionKind) {
                CollectionKind.MOVIE_COLLECTIONS ->
                    if ((ItemDatabase.currentCollection()?.loadMovieCollections()?.getCount() ?: 0) > 0) View.GONE
                    else View.VISIBLE
                else -> View.GONE
            }
        )
        if (SyncManager.status == SyncManager.SyncStatus.UPLOADING_SHARED_PREFERENCES) {
            progressBar?.setVisibility(View.VISIBLE)
        } else {
            progressBar?.setVisibility(View.INVISIBLE)
        }
        refreshPlaceholderVisibility()
        if (ItemDatabase.isLoading()) {
            recyclerView?.setVisibility(View.GONE)
            placeholderView?.setVisibility(View.VISIBLE)
        } else {
            recyclerView?.setVisibility(View.VISIBLE)
            placeholderView?.setVisibility(View.GONE)
        }
    }

    /**
     * Keeps no bundle state. The scroll anchor moves through getVisiblePosition and
     * scrollPosition.
     */
    override fun restoreState(bundle: Bundle?) {
    }

    override fun onProgressChanged(progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max, progress)
        } else {
            post(Runnable { updateProgress(max, progress) })
        }
    }

    override fun onPersonalDataStarted(params: SyncManager.PersonalDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post(Runnable { resetProgressBar() })
        }
    }

    override fun onPersonalDataRequested(params: SyncManager.DownloadRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post(Runnable { resetProgressBar() })
        }
    }

    override fun onProfileUpdate(params: SyncManager.ServerCallParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetProgressBar()
        } else {
            post(Runnable { resetProgressBar() })
        }
    }

    /**
     * Refreshes the placeholder first, then hides the header and detaches the adapter, so the list
     * holds no items until the next load creates a new adapter.
     */
    fun hideCollection() {
        refreshPlaceholderVisibility()
        recyclerView?.setVisibility(View.GONE)
        (recyclerView?.adapter as? CollectionWallAdapter)?.hideHeader()
        recyclerView?.adapter = null
        placeholderView?.setVisibility(View.VISIBLE)
    }

    override fun saveState(outState: Bundle) {
    }

    /**
     * The name is not used; only the progress values are shown.
     */
    override fun onErrorMessage(name: String?, progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max, progress)
        } else {
            post(Runnable { updateProgress(max, progress) })
        }
    }

    /**
     * Resetting is delegated entirely to presenter.onCollectionSwitched.
     */
    private fun resetFilter() {
        presenter?.onCollectionSwitched()
    }

    /**
     * Registered in onFinishInflate; it removes itself on the first layout pass and does nothing
     * else.
     */
    override fun onGlobalLayout() {
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    /**
     * While the fast-scroller handle is held the floating buttons are hidden, and they reappear on
     * release.
     */
    override fun onEngaged() {
        floatingButtons?.onHide()
    }

    override fun onReleased() {
        floatingButtons?.onShow()
    }

    /**
     * Binds every child view by id. Until this runs, the other methods find null views and their
     * safe calls do nothing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        buttonsPanel = findViewById(R.id.movie_collections_buttons_panel)
        discoverButton = findViewById(R.id.discover_collections_button)
        discoverButton?.setOnClickListener { presenter?.openDiscoverCollections() }
        progressBar = findViewById(R.id.progress_bar)

        placeholderView = findViewById(R.id.loading_placeholder_progress)
        backgroundContainer = findViewById(R.id.wall_view_background_container)
        backgroundImage = findViewById(R.id.wall_view_background)
        placeholderText = findViewById(R.id.text_placeholder)
        resetFilterButton = findViewById(R.id.reset_filter_button)
        val spannable = SpannableString(resources.getString(R.string.reset))
        // The underline covers the whole "reset" text.
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        resetFilterButton?.setText(spannable)
        resetFilterButton?.setOnClickListener { resetFilter() }
        recyclerView = findViewById(R.id.recycler_view)
        // Tells RecyclerView that changes to its adapter's contents never change its own size, so
        // those changes need no full relayout.
        recyclerView?.setHasFixedSize(true)
        fastScroller = findViewById(R.id.recycler_view_fast_scroller)
        fastScroller?.setHandleStateListener(this)
        // The background image and its visibility are set only here and in explicit calls to
        // updateBackgroundVisibility.
        updateBackgroundImage()
        updateBackgroundVisibility()
        viewTreeObserver.addOnGlobalLayoutListener(this)
    }
}
