package dk.alvelor.mymoviesforandroidcore.ui.ixlenia;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager for connected items; it adds nothing to GridLayoutManager beyond a fixed
 * span count.
 */
public final class IxleNiaLayoutManager extends GridLayoutManager {

    public IxleNiaLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

}
