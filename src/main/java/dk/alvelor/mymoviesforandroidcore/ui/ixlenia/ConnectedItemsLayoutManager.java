/*
 * Grid layout manager for a RecyclerView that hands the context and span count to
 * GridLayoutManager unchanged.
 */
package dk.alvelor.mymoviesforandroidcore.ui.ixlenia;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class ConnectedItemsLayoutManager extends GridLayoutManager {

    public ConnectedItemsLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

}
