/*
 * A GridLayoutManager in default vertical orientation; the caller's span count alone sets how many
 * columns it shows.
 */
package dk.alvelor.mymoviesforandroidcore.ui.comments;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class CommentsListLayoutManager extends GridLayoutManager {
    public CommentsListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
