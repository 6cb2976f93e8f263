/*
 * Grid layout manager for the watched events editor that only passes the context and span count to
 * GridLayoutManager.
 */
package dk.alvelor.mymoviesforandroidcore.ui.personalization.calrolia;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class WatchedEventsEditorLayoutManager extends GridLayoutManager {
    public WatchedEventsEditorLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
