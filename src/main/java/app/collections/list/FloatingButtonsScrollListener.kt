/*
 * Drives floating buttons and adapter loading from list scrolling. A step down by more than
 * hideThreshold pixels asks the listener to hide the buttons, a step up by more shows them, and
 * smaller steps change nothing. Steps reaching flingThreshold pause a
 * DataToViewsLoader.LoadControl adapter; smaller steps or an idle list resume it.
 */
package app.collections.list

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.image.DataToViewsLoader
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView

class FloatingButtonsScrollListener(context: Context, private val hideThreshold: Int, private val listener: FloatingButtonsGroupView.FabStateListener?) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        if (dy > hideThreshold) {
            if (!suppressHide) {
                listener?.onHide()
            }
        } else if (dy < -hideThreshold) {
            listener?.onShow()
        }

        val adapter = recyclerView.adapter as? DataToViewsLoader.LoadControl
        // Upward steps are negative and so always resume; on a 1920-pixel-high screen a 4000-pixel
        // step pauses.
        if (dy < flingThreshold) {
            adapter?.resume()
        } else {
            adapter?.pause()
        }
    }

    private var suppressHide: Boolean = false

    companion object {
        // Scroll distance per step above which adapter loading is paused (twice the screen height)
        private var flingThreshold: Int = 0
    }

    init {
        // Companion state is shared by all instances, so the most recently built one sets it.
        flingThreshold = context.resources.displayMetrics.heightPixels * 2
    }
}
