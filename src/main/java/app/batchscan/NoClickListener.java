/*
 * Serves as the No button of the fallback-search dialog that SearchAgainCallback builds, reaching
 * the picker through that callback and the first search's callback it holds.
 */
package app.batchscan;

import android.content.DialogInterface;

/**
 * Dismisses without adding anything and calls picker.resumeScanning().
 */
class NoClickListener
    implements DialogInterface.OnClickListener
{

    final SearchAgainCallback searchAgainCallback;

    NoClickListener(SearchAgainCallback searchAgainCallback)
    {
        this.searchAgainCallback = searchAgainCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        searchAgainCallback.searchCallback.fragment.picker.resumeScanning();
    }
}
