/*
 * Uses scroll events to hide or show floating buttons through the optional callback, to pause
 * adapter loads during very fast scrolls and resume them otherwise, and to request the next page
 * when the last item is visible. The pause limit lives in the companion object, so all instances
 * share it.
 */
package app.lists2

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.image.DataToViewsLoader
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.connectedlists.ConnectedListsLayoutManager

class FabScrollListener(context: Context, private val threshold: Int, private val callback: FloatingButtonsGroupView.FloatingButtonsListener?) : RecyclerView.OnScrollListener() {

    private var scrolledDown: Boolean = false

    init {
        screenHeightPixels = context.resources.displayMetrics.heightPixels * 2
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // With threshold 20, dy 30 hides the buttons, dy -30 shows them, and any dy from -20 to 20
        // changes nothing.
        if (dy > threshold) {
            if (!scrolledDown) {
                callback?.hideButtons()
            }
        } else if (dy < -threshold) {
            callback?.showButtons()
        }
        // dy is the distance of a single scroll step, so a jump of two screen heights or more
        // pauses loading.
        if (dy < screenHeightPixels) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        } else {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.pause()
        }

        val layoutManager = recyclerView.layoutManager as? ConnectedListsLayoutManager
        val lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: 0
        // This is the index of the last adapter item. On an empty adapter it is -1, which equals
        // RecyclerView.NO_POSITION, so a page is requested then as well.
        val totalItemCount = (recyclerView.adapter?.itemCount ?: 0) - 1

        if (lastVisibleItem == totalItemCount) {
            (recyclerView.adapter as? CollectionDetailAdapter)?.loadNextPage()
        }
    }

    companion object {
        private var screenHeightPixels = 0
    }
}
