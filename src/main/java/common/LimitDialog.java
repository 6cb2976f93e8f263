package common;

import android.app.Activity;
import android.app.AlertDialog;

import dk.alvelor.mymovies4forandroidfree.R;

/**
 * Tells the user that the free edition's title limit is reached. The listener learns whether
 * the dialog was confirmed or dismissed.
 */
public class LimitDialog {

    public interface Listener {
        void onClosed(boolean confirmed);
    }

    private final AlertDialog.Builder builder;

    public LimitDialog(Activity activity, int titleResId, final Listener listener) {
        builder = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(R.string.limit_reached_prompt_new)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.onClosed(true);
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) listener.onClosed(false);
                });
    }

    public void show() {
        builder.show();
    }
}
