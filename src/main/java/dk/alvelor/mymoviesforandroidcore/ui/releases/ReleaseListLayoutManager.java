package dk.alvelor.mymoviesforandroidcore.ui.releases;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager for the release list; callers pass 1 (one column).
 */
public final class ReleaseListLayoutManager extends GridLayoutManager {

    public ReleaseListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
