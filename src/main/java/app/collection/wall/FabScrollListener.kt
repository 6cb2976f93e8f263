/*
 * Drives a wall list's header and floating buttons from RecyclerView scroll events.
 * onScrollStateChanged acts by state: a drag that starts with item 0 fully shown adds the adapter
 * header, and a settle that has left item 0 behind removes it. On idle, a partly visible item 0
 * triggers a snap to item 1, a fully shown item 0 hides the buttons, and any other position
 * removes the header. onScrolled hides or shows the buttons by the size of each vertical delta and
 * pauses or resumes image loading. pendingLoad links the two paths: it is set while the snap runs,
 * and TopSmoothScroller shows the buttons when the snap stops.
 */
package app.collection.wall

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.image.DataToViewsLoader
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallViewLayoutManager

/**
 * listener may be null; the header handling and the image-loading control still work without it.
 */
class FabScrollListener(
    context: Context,
    private val listener: FloatingButtonsGroupView.FabStateListener?,
) : RecyclerView.OnScrollListener() {

    /**
     * Two screen heights in pixels. onScrolled pauses loading when one delta reaches this, e.g. on
     * a 1920 px tall display a dy of 3840 or more.
     */
    private val screenHeightBuffer = context.resources.displayMetrics.heightPixels * 2
    /**
     * Minimum absolute dy, in pixels, for one onScrolled call to hide or show the buttons; smaller
     * moves leave them as they are.
     */
    private val scrollThreshold = context.resources.getDimensionPixelOffset(R.dimen.fab_scroll_threshold)
    /**
     * One shared scroller for the snap to item 1; its isRunning flag stops a second snap from
     * starting while one is in progress.
     */
    private val smoothScroller: RecyclerView.SmoothScroller = TopSmoothScroller(context)

    /**
     * True from the start of a snap until the next idle state; while it is true, downward deltas
     * don't hide the buttons.
     */
    private var pendingLoad = false
    /**
     * Set only through setLoadSuppressed; the first settle that would hide the header clears it
     * instead.
     */
    private var loadSuppressed = false

    private fun isFirstRowVisible(rv: RecyclerView): Boolean {
        val layoutManager = rv.layoutManager as CollectionWallViewLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()

        // the first item is only partly visible while the next one, i.e. 1, is fully visible
        return firstVisiblePosition == 0 && firstCompletelyVisiblePosition == 1
    }

    /**
     * True only when item 0 is entirely on screen, i.e. the list is scrolled fully to the top.
     */
    private fun isAtStart(rv: RecyclerView): Boolean {
        val layoutManager = rv.layoutManager as CollectionWallViewLayoutManager
        val firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        return firstCompletelyVisiblePosition == 0
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // Nothing happens while ItemDatabase reports a data source or no adapter is attached.
        if (ItemDatabase.hasDataSource()
            || recyclerView.adapter == null
        ) {
            return
        }

        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // idle - we are not touching the surface any more and finger flinging has ended

                pendingLoad = false
                // Modified collection settings turn off header handling in every state; null
                // settings count as unmodified.
                val isModified = ItemDatabase.collectionSettings?.modified ?: false
                if (isModified) {
                    return
                }

                val rvItemCount = recyclerView.adapter?.itemCount ?: 0
                if (rvItemCount > 0) {
                    // Hard cast: an adapter of any other type throws ClassCastException here.
                    val adapter = recyclerView.adapter as CollectionWallAdapter

                    if (adapter.hasHeader()) {
                        if (isFirstRowVisible(recyclerView)) {
                            // scroll on to the item following the partly visible first one
                            smoothScroller.targetPosition = 1
                            // If a snap is already running it is left alone, and pendingLoad stays
                            // false from the reset above.
                            if (smoothScroller.isRunning) {
                                return
                            }

                            // Set before the snap starts, so the onScrolled calls it produces
                            // don't hide the buttons.
                            pendingLoad = true
                            recyclerView.layoutManager!!.startSmoothScroll(smoothScroller)
                        } else if (isAtStart(recyclerView)) {
                            // the first item is fully visible
                            listener?.onHide()
                        } else {
                            (recyclerView.adapter as? CollectionWallAdapter)?.hideHeader()
                        }
                    }
                }
            }

            RecyclerView.SCROLL_STATE_DRAGGING -> {
                // dragging - we are touching the surface and scrolling is in progress
                val isModified = ItemDatabase.collectionSettings?.modified ?: false
                if (isModified) {
                    return
                }

                val rvItemCount = recyclerView.adapter?.itemCount ?: 0
                if (rvItemCount > 0) {
                    val adapter = recyclerView.adapter as CollectionWallAdapter
                    if (!adapter.hasHeader()) {
                        val layoutManager = recyclerView.layoutManager as CollectionWallViewLayoutManager
                        // The header is added back only when the drag begins with item 0 fully
                        // visible.
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            adapter.showHeader()
                        }
                    }
                }
            }

            RecyclerView.SCROLL_STATE_SETTLING -> {
                // settling - we are not touching the surface any more but finger flinging is still in progress

                val isModified = ItemDatabase.collectionSettings?.modified ?: false
                if (isModified) {
                    return
                }

                val adapter = recyclerView.adapter as CollectionWallAdapter
                if (adapter.hasHeader()) {
                    val layoutManager = recyclerView.layoutManager as CollectionWallViewLayoutManager
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    val firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()

                    // Hides only once item 0 is completely off screen. For example, first visible
                    // 2 and first complete 3 hides the header; first visible 0 and first complete
                    // 1 keeps it.
                    if (firstCompletelyVisiblePosition >= 1 && firstVisiblePosition != TOP_ITEM_POSITION) {
                        // A pending suppression cancels exactly one hide and is then cleared.
                        if (loadSuppressed) {
                            loadSuppressed = false
                        } else {
                            // adapter header is visible, but not at top, so we should hide it now
                            (recyclerView.adapter as CollectionWallAdapter).hideHeader()
                        }
                    }
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // A positive dy means the list moves toward later items. Past the threshold it hides the
        // buttons unless a snap is pending; a negative dy past the threshold shows them.
        if (dy > scrollThreshold) {
            if (!pendingLoad) {
                listener?.onHide()
            }
        } else if (dy < -scrollThreshold) {
            listener?.onShow()
        }

        // as? gives null for adapters without LoadControl, and then loading is left untouched.
        val layout = recyclerView.adapter as? DataToViewsLoader.LoadControl

        // Negative deltas are always below the buffer, so scrolling back always resumes loading;
        // only a very large forward step pauses it.
        if (dy < screenHeightBuffer) {
            layout?.resume()
        } else {
            layout?.pause()
        }
    }

    fun setLoadSuppressed(loadSuppressed: Boolean) {
        this.loadSuppressed = loadSuppressed
    }

    /**
     * Smooth scroller that snaps to the start and shows the floating buttons in onStop()
     * after calling super.onStop().
     */
    private inner class TopSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * SNAP_TO_START lines the target item's top up with the list's top, so item 1 ends flush
         * at the top and item 0 scrolls out.
         */
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }

        override fun onStop() {
            super.onStop()
            listener?.onShow()
        }
    }

    companion object {
        /**
         * Position of the first adapter item, used by the settling check.
         */
        const val TOP_ITEM_POSITION = 0
    }
}
