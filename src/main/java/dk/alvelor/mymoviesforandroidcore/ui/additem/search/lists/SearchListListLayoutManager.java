/*
 * A plain vertical GridLayoutManager; the span count passed in by the caller decides the number of
 * columns shown.
 */
package dk.alvelor.mymoviesforandroidcore.ui.additem.search.lists;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class SearchListListLayoutManager extends GridLayoutManager {
    public SearchListListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
