/*
 * A GridLayoutManager subclass with no behaviour of its own; it forwards the context and column
 * count unchanged.
 */
package dk.alvelor.mymoviesforandroidcore.ui.reviews;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class ReviewsListLayoutManager extends GridLayoutManager {

    public ReviewsListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
