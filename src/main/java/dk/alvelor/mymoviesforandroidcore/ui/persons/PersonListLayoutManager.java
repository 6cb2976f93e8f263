package dk.alvelor.mymoviesforandroidcore.ui.persons;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager for the person list; callers pass 1 (one column).
 */
public final class PersonListLayoutManager extends GridLayoutManager {

    public PersonListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
