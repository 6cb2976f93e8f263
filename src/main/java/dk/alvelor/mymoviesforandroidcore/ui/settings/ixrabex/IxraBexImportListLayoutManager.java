package dk.alvelor.mymoviesforandroidcore.ui.settings.ixrabex;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class IxraBexImportListLayoutManager extends GridLayoutManager {

    public IxraBexImportListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
