/*
 * Grid layout manager that installs a WallSpanSizeLookup when it is created, so each wall item's
 * span is decided from the adapter's view type at that position.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.collection.wall.CollectionWallAdapter

class CollectionWallViewLayoutManager(context: Context?, adapter: CollectionWallAdapter, spanCount: Int) :
        GridLayoutManager(context, spanCount) {
    init {
        setSpanSizeLookup(WallSpanSizeLookup(adapter, context))
    }
}
