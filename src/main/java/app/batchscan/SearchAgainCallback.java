/*
 * Handles the search that BarcodeSearchCallback starts without a country when the chosen country
 * gave no permitted titles. It hides the progress the first search left shown, then applies the
 * fragment's parental filter. With no survivors it opens the not-found dialog. With survivors it
 * opens a non-cancelable dialog titled with the original country, whose buttons use them, resume
 * scanning or report the title. A failed call shows the activity's error dialog, which resumes
 * scanning when dismissed.
 */
package app.batchscan;

import android.app.AlertDialog;

import api.response.GenericApiResponseParser;
import app.api.ApiCall;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;

class SearchAgainCallback implements ApiCall.Callback
{

    final BarcodeSearchCallback searchCallback;

    SearchAgainCallback(BarcodeSearchCallback searchCallback)
    {
        this.searchCallback = searchCallback;
    }

    @Override
    public void onFinished(ApiCall response)
    {
        if(searchCallback.fragment.isUnavailable())
            return;
        if(searchCallback.fragment.getActivity() != null)
            ((MainBaseActivity)searchCallback.fragment.getActivity()).hideProgress();
        if(response.isSuccessful())
        {
            ArrayList discs = (ArrayList)((GenericApiResponseParser)response.getParser()).getResult();
            ArrayList allowedDiscs = searchCallback.fragment.filterByParentalControls(discs);
            if(allowedDiscs.isEmpty())
            {
                searchCallback.fragment.showNotFoundDialog(searchCallback.barcode);
            } else
            {
                ((MainBaseActivity)searchCallback.fragment.getActivity()).cancelToast();
                AlertDialog.Builder builder = new AlertDialog.Builder(searchCallback.fragment.getActivity());
                String title = searchCallback.fragment.getString(R.string.search_again_title);
                AlertDialog dialog = builder.setTitle(title + " (" + searchCallback.fragment.getString(searchCallback.country.nameResId) + ")").setMessage(R.string.search_again_prompt).setCancelable(false).create();
                // -1, -2 and -3 are the positive, negative and neutral buttons, and each listener
                // keeps this callback to reach the fragment and barcode.
                dialog.setButton(-1, searchCallback.fragment.getString(R.string.yes), new YesClickListener(this, allowedDiscs));
                dialog.setButton(-2, searchCallback.fragment.getString(R.string.no), new NoClickListener(this));
                dialog.setButton(-3, searchCallback.fragment.getString(R.string.report_missing_title), new ReportClickListener(this));
                dialog.show();
            }
        } else
        {
            ((MainBaseActivity)searchCallback.fragment.getActivity()).showError(response.getError(), new SearchAgainDismissListener(this));
        }
    }
}
