/*
 * A plain vertical GridLayoutManager; the span count passed in by the caller decides the number of
 * columns shown.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.search;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CollectionSearchListLayoutManager extends GridLayoutManager {
    public CollectionSearchListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
