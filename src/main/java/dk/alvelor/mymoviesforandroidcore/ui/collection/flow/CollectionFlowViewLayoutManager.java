/*
 * A grid that scrolls horizontally in normal, non-reversed order, so the caller's span count sets
 * the number of rows, not columns.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.flow;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CollectionFlowViewLayoutManager extends GridLayoutManager {
    public CollectionFlowViewLayoutManager(Context context, int spanCount) {
        super(context, spanCount, GridLayoutManager.HORIZONTAL, false);
    }
}
