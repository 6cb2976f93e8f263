/*
 * A plain vertical GridLayoutManager; the span count passed in by the caller decides the number of
 * columns shown.
 */
package dk.alvelor.mymoviesforandroidcore.ui.additem.search.items;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class SearchItemListLayoutManager extends GridLayoutManager {
    public SearchItemListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
