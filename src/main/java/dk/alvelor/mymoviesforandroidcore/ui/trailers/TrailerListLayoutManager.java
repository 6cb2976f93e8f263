package dk.alvelor.mymoviesforandroidcore.ui.trailers;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager for the trailer list; callers pass 1 (one column).
 */
public final class TrailerListLayoutManager extends GridLayoutManager {

    public TrailerListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
