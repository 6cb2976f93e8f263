/*
 * A GridLayoutManager subclass that adds nothing; the context and span count go directly to the
 * base grid.
 */
package dk.alvelor.mymoviesforandroidcore.ui.searchmovie;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class SearchMovieListLayoutManager extends GridLayoutManager {

    public SearchMovieListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
