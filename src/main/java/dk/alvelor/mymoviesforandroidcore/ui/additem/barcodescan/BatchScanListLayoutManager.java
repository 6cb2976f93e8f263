/*
 * A plain vertical GridLayoutManager; the span count passed in by the caller decides the number of
 * columns shown.
 */
package dk.alvelor.mymoviesforandroidcore.ui.additem.barcodescan;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class BatchScanListLayoutManager extends GridLayoutManager {
    public BatchScanListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
