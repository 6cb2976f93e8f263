package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.collection.wall.CollectionWallAdapter
import settings.AppSettings

/**
 * This class computes span sizes for items in the CollectionWallAdapter, based on their view type.
 */
class WallSpanSizeLookup(private val adapter: CollectionWallAdapter, private val context: Context?) : GridLayoutManager.SpanSizeLookup() {
    /**
     * View types 1, 2 and 3 take the span count from AppSettings, and every other type takes one
     * cell.
     */
    override fun getSpanSize(position: Int): Int {
        // A span size larger than this manager's spanCount makes GridLayoutManager throw, so the
        // AppSettings value must not exceed it.
        return when (adapter.getItemViewType(position)) {
            1 -> AppSettings.getSpanCount(context!!)
            2 -> AppSettings.getSpanCount(context!!)
            3 -> AppSettings.getSpanCount(context!!)
            else -> 1
        }
    }
}
