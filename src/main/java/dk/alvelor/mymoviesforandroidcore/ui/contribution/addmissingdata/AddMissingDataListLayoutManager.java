/*
 * Grid layout manager for a RecyclerView that only forwards the context and span count to
 * GridLayoutManager, with no added behavior.
 */
package dk.alvelor.mymoviesforandroidcore.ui.contribution.addmissingdata;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class AddMissingDataListLayoutManager extends GridLayoutManager {

    public AddMissingDataListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

}
