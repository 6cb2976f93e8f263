/*
 * Grid layout manager for a RecyclerView that passes the context and span count to
 * GridLayoutManager and adds no behavior of its own.
 */
package dk.alvelor.mymoviesforandroidcore.ui.connectedlists;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class ConnectedListsLayoutManager extends GridLayoutManager {

    public ConnectedListsLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

}
