/*
 * A plain vertical GridLayoutManager; the span count passed in by the caller decides the number of
 * columns shown.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.list;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CollectionListViewLayoutManager extends GridLayoutManager {
    public CollectionListViewLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
