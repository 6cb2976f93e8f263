/*
 * Hides or shows a panel of configuring buttons based on horizontal scroll movement, and pauses or
 * resumes item loading in the list's adapter when that adapter implements
 * DataToViewsLoader.LoadControl. Both thresholds are computed once in the constructor from screen
 * height and resources. Loading is resumed when scrolling stops, and on each scroll step it is
 * resumed or paused depending on how far the list moved.
 */
package app.fab

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.image.DataToViewsLoader
import dk.alvelor.mymovies4forandroidfree.R
import kotlin.math.abs
import settings.AppSettings

class FabScrollListener(context: Context, private val configuringButtonsPanel: RelativeLayout) : RecyclerView.OnScrollListener() {
    private val scrollThreshold: Int
    private val dragLimit: Int

    init {
        val heightPixels = context.resources.displayMetrics.heightPixels
        val interval = AppSettings.AppSession.flingThresholdDivisor()
        // Pixel distance per scroll step above which loading is paused; for example a 1920 px tall
        // screen with a divisor of 4 gives 480, and 480 / 1.40 truncates to 342.
        dragLimit = (heightPixels / interval / 1.40f).toInt()
        scrollThreshold = context.resources.getDimensionPixelOffset(R.dimen.fab_scroll_threshold)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // When a data source exists, non-idle states return here; without one they fall through,
        // but the when below acts only on IDLE, so only an idle state resumes loading.
        if (ItemDatabase.instance.hasDataSource() && newState != RecyclerView.SCROLL_STATE_IDLE) return
        if (recyclerView.adapter == null) return
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        when {
            // Moves within plus or minus scrollThreshold leave the panel's visibility as it is.
            dx > scrollThreshold -> {
                configuringButtonsPanel.visibility = View.GONE
            }
            dx < -scrollThreshold -> {
                configuringButtonsPanel.visibility = View.VISIBLE
            }
        }

        // Loading is paused while scrolling fast and resumed once it slows down
        val dragAmount = abs(dx)
        val limit = dragLimit
        val loadControl = recyclerView.adapter as? DataToViewsLoader.LoadControl
        if (dragAmount < limit) {
            loadControl?.resume()
        } else {
            loadControl?.pause()
        }
    }
}
