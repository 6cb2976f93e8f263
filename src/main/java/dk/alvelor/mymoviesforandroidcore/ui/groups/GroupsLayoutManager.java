/*
 * Grid layout manager for the groups screen that only passes the context and span count to
 * GridLayoutManager.
 */
package dk.alvelor.mymoviesforandroidcore.ui.groups;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GroupsLayoutManager extends GridLayoutManager {
    public GroupsLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
