/*
 * Pauses the adapter's image loading while a RecyclerView moves quickly sideways, and resumes it
 * on slow movement or when scrolling stops. The speed threshold is fixed at construction, and
 * neither call has any effect unless the adapter implements DataToViewsLoader.LoadControl.
 */
package app.collection.split

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.image.DataToViewsLoader
import dk.alvelor.mymovies4forandroidfree.R

class FullCoverScrollListener(context: Context): RecyclerView.OnScrollListener() {

    private var spanCount: Int = 0

    init {
        // The threshold is one cover's width in pixels: the shorter screen side, minus
        // columnCount+1 dividers, split across the columns. For example, 1080 with divider 8 and 3
        // columns gives 1048/3, floored to 349.
        val width = Math.min(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
        val itemWidth = (width - context.resources.getDimension(R.dimen.full_cover_divider) * (SplitCollectionAdapter.columnCount+1))/SplitCollectionAdapter.columnCount
        spanCount = Math.floor(itemWidth.toDouble()).toInt()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if(ItemDatabase.hasDataSource()) return
        if(recyclerView.adapter == null) return

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        if(Math.abs(dx) < spanCount) {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.resume()
        }
        else {
            (recyclerView.adapter as? DataToViewsLoader.LoadControl)?.pause()
        }
    }

}
