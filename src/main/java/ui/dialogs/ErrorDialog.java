package ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import dk.alvelor.mymovies4forandroidfree.R;

/**
 * Shows an error message with an OK button as soon as it is built. Nothing is shown without a
 * live activity.
 */
public class ErrorDialog {

    public ErrorDialog(Activity activity, String message) {
        this(activity, message, null);
    }

    public ErrorDialog(Activity activity, String message, String title) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
