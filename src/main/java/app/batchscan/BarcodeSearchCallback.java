package app.batchscan;

import api.response.GenericApiResponseParser;
import app.api.ApiCall;
import app.api.ApiEndpoint;

import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.movies.Country;

import java.util.ArrayList;

/**
 * Handles the first barcode search and does nothing once the fragment is inactive. An empty
 * filtered result with ANY shows the not-found dialog. With a specific country it searches again
 * without one and leaves progress shown. Errors call picker.resumeScanning() on dismiss.
 */
class BarcodeSearchCallback implements ApiCall.Callback
{

    final BarcodeScannerFragment fragment;
    final Country country;
    final String barcode;

    BarcodeSearchCallback(BarcodeScannerFragment fragment, Country country, String barcode)
    {
        this.fragment = fragment;
        this.country = country;
        this.barcode = barcode;
    }

    @Override
    public void onFinished(ApiCall response)
    {
        // Checked before touching the fragment, since the response can arrive after it is gone.
        if(fragment.isUnavailable())
            return;
        if(response.isSuccessful())
        {
            ArrayList discs = (ArrayList)((GenericApiResponseParser)response.getParser()).getResult();
            ArrayList allowed = fragment.filterByParentalControls(discs);
            if(allowed.isEmpty())
            {
                if(country == Country.ANY)
                {
                    if(fragment.getActivity() != null)
                        ((MainBaseActivity)fragment.getActivity()).hideProgress();
                    fragment.showNotFoundDialog(barcode);
                } else
                {
                    // nothing found for the chosen country, search again without it
                    ApiCall request = new ApiCall(ApiEndpoint.SearchDiscTitleByBarcodeV2);
                    request.addParam("barcode", barcode);
                    request.addParam("type", "");
                    request.executeAsync(new SearchAgainCallback(this));
                }
            } else
            {
                if(fragment.getActivity() != null)
                    ((MainBaseActivity)fragment.getActivity()).hideProgress();
                fragment.onDiscsFound(country, barcode, allowed);
            }
        } else
        if(fragment.getActivity() != null)
        {
            ((MainBaseActivity)fragment.getActivity()).hideProgress();
            ((MainBaseActivity)fragment.getActivity()).showError(response.getError(), new ResultDismissListener(this));
        }
    }
}
