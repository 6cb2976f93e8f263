/*
 * Serves as the neutral button of the fallback-search dialog: it dismisses the dialog and opens
 * the missing-title report for the scanned barcode, which the first search's callback holds.
 */
package app.batchscan;

import android.content.DialogInterface;

class ReportClickListener
    implements DialogInterface.OnClickListener
{

    final SearchAgainCallback searchAgainCallback;

    ReportClickListener(SearchAgainCallback searchAgainCallback)
    {
        this.searchAgainCallback = searchAgainCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        BarcodeSearchCallback searchCallback = searchAgainCallback.searchCallback;
        searchCallback.fragment.reportMissingTitle(searchCallback.barcode);
    }
}
