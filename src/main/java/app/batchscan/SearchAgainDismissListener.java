/*
 * Passed to the activity's showError with the fallback search's error, and reaches the picker
 * through SearchAgainCallback and the first search's callback it holds.
 */
package app.batchscan;

import android.content.DialogInterface;

/**
 * On dismissal of the second search's error dialog, calls picker.resumeScanning().
 */
class SearchAgainDismissListener
    implements DialogInterface.OnDismissListener
{

    final SearchAgainCallback searchAgainCallback;

    SearchAgainDismissListener(SearchAgainCallback searchAgainCallback)
    {
        this.searchAgainCallback = searchAgainCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        searchAgainCallback.searchCallback.fragment.picker.resumeScanning();
    }
}
