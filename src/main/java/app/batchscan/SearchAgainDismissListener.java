package app.batchscan;

import android.content.DialogInterface;

/**
 * On dismissal of the second search's error dialog, calls picker.j().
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
        searchAgainCallback.searchCallback.fragment.picker.j();
    }
}
