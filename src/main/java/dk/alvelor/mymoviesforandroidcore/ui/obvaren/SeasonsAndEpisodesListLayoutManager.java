/*
 * A GridLayoutManager subclass that adds no behaviour; it passes the context and column count
 * straight to the grid.
 */
package dk.alvelor.mymoviesforandroidcore.ui.obvaren;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class SeasonsAndEpisodesListLayoutManager extends GridLayoutManager {

    public SeasonsAndEpisodesListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
