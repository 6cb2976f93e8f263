/*
 * Grid layout manager for the categories editor that only passes the context and span count to
 * GridLayoutManager.
 */
package dk.alvelor.mymoviesforandroidcore.ui.personalization.categories;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CategoriesEditorLayoutManager extends GridLayoutManager {
    public CategoriesEditorLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
