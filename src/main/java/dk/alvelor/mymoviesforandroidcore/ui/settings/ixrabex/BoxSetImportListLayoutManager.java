/*
 * Grid layout manager with the caller's span count and no behaviour beyond GridLayoutManager's
 * own.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings.ixrabex;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class BoxSetImportListLayoutManager extends GridLayoutManager {

    public BoxSetImportListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
