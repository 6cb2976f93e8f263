package dk.alvelor.mymoviesforandroidcore.ui.statistics;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager for the statistics list; callers pass 1 (one column).
 */
public final class StatisticsListLayoutManager extends GridLayoutManager {

    public StatisticsListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
