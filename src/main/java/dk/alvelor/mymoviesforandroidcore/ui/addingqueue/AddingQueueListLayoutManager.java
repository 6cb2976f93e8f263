/*
 * A GridLayoutManager in default vertical orientation; the caller's span count alone sets how many
 * columns it shows.
 */
package dk.alvelor.mymoviesforandroidcore.ui.addingqueue;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class AddingQueueListLayoutManager extends GridLayoutManager {
    public AddingQueueListLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
