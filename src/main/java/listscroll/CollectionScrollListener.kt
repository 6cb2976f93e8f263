/*
 * Reacts to scrolling of the collection list. It hides or shows the floating buttons depending on
 * scroll direction, once a step exceeds minScrollDelta. It pauses the adapter's loading when a
 * single scroll step is at least twice the screen height, and resumes loading on smaller steps or
 * when scrolling stops. It also asks the adapter for more items once the last item is visible.
 */
package listscroll

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.image.DataToViewsLoader
import dk.alvelor.mymoviesforandroidcore.ui.collection.detailedlist.CollectionDetailedListViewLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView

class CollectionScrollListener(context: Context, private val minScrollDelta: Int, private val listener: FloatingButtonsGroupView.FabStateListener?) : RecyclerView.OnScrollListener() {

    private var buttonsHidden = false

    init {
        // Stored in the companion, so all instances share it and each new instance overwrites it;
        // with a 1920 px screen it becomes 3840.
        doubleScreenHeight = context.resources.displayMetrics.heightPixels * 2
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        super.onScrolled(recyclerView, dx, dy)

        // With minScrollDelta 10: dy 15 hides, dy -15 shows, and dy 5 changes nothing.
        if (dy > minScrollDelta) {
            if (!buttonsHidden) listener?.onHide()
        } else if (dy < -minScrollDelta) {
            listener?.onShow()
        }

        // Compares one step's delta, not the total distance; any upward step (negative dy) resumes
        // loading.
        if (dy < doubleScreenHeight) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        } else {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.pause()
        }

        val layoutManager = recyclerView.layoutManager as? CollectionDetailedListViewLayoutManager
        // Holds the last visible position; 0 when the layout manager is of another type.
        val firstVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: 0
        val maxNumberOfItems = recyclerView.adapter?.itemCount ?: 0
        // Requests more only when the final adapter position is visible; for example, with 20
        // items, position 19.
        if (firstVisibleItem == maxNumberOfItems - 1) {
            (recyclerView.adapter as? CollectionListAdapter)?.requestMore()
        }
    }

    companion object {
        /**
         * Scroll delta (twice the screen height) from which the adapter's loading is paused
         */
        private var doubleScreenHeight = 0
    }
}
