/*
 * A horizontal, non-reversed grid fixed at one span, so items form a single row scrolling
 * sideways; callers cannot change the span.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.split;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CollectionSplitViewLayoutManager extends GridLayoutManager {
    public CollectionSplitViewLayoutManager(Context context) {
        super(context, 1, GridLayoutManager.HORIZONTAL, false);
    }
}
