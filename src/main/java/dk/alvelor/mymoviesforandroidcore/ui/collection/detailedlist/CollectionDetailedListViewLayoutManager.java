/*
 * A plain vertical GridLayoutManager whose column count comes entirely from the span count the
 * caller passes in.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.detailedlist;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CollectionDetailedListViewLayoutManager extends GridLayoutManager {
    public CollectionDetailedListViewLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
