package dk.alvelor.mymoviesforandroidcore.ui.personalization.calrolia;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager with the given span count and no added behaviour.
 */
public final class CalroLiaEditorLayoutManager extends GridLayoutManager {
    public CalroLiaEditorLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
