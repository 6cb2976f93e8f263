/*
 * Grid layout manager for the movie and series type editor that only passes the context and span
 * count to GridLayoutManager.
 */
package dk.alvelor.mymoviesforandroidcore.ui.personalization.movieandseriestype;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class MovieAndSeriesTypeEditorLayoutManager extends GridLayoutManager {
    public MovieAndSeriesTypeEditorLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
