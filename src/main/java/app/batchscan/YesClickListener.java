/*
 * Serves as the Yes button of the fallback-search dialog. It dismisses the dialog and passes the
 * filtered discs to handleDiscsFound with Country.ANY and fromOtherCountries TRUE, so multi-scan
 * shows them as results from other countries and records their count under ANY.
 */
package app.batchscan;

import android.content.DialogInterface;

import app.movies.Country;

import java.util.ArrayList;

class YesClickListener
    implements DialogInterface.OnClickListener
{

    final SearchAgainCallback searchAgainCallback;
    final ArrayList discs;

    YesClickListener(SearchAgainCallback searchAgainCallback, ArrayList discs)
    {
        this.searchAgainCallback = searchAgainCallback;
        this.discs = discs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        BarcodeSearchCallback searchCallback = searchAgainCallback.searchCallback;
        searchCallback.fragment.handleDiscsFound(Country.ANY, searchCallback.barcode, discs, Boolean.TRUE);
    }
}
