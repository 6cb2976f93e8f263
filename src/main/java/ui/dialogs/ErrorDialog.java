package ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import dk.alvelor.mymovies4forandroidfree.R;

/**
 * Shows an error message with an OK button as soon as it is built. Nothing is shown without a
 * live activity.
 */
public class ErrorDialog {

    public ErrorDialog(Activity activity, String message) {
        this(activity, message, (String) null);
    }

    public ErrorDialog(Activity activity, String message, String title) {
        this(activity, message, title, null);
    }

    /** The listener runs when the dialog goes away. */
    public ErrorDialog(Activity activity, String message, DialogInterface.OnDismissListener onDismiss) {
        this(activity, message, null, onDismiss);
    }

    private ErrorDialog(Activity activity, String message, String title, DialogInterface.OnDismissListener onDismiss) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
