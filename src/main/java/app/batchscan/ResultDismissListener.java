package app.batchscan;

import android.content.DialogInterface;

/**
 * On dismissal of the first search's error dialog, calls picker.resumeScanning().
 */
class ResultDismissListener
    implements DialogInterface.OnDismissListener
{

    final BarcodeSearchCallback searchCallback;

    ResultDismissListener(BarcodeSearchCallback searchCallback)
    {
        this.searchCallback = searchCallback;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        searchCallback.fragment.picker.resumeScanning();
    }
}
