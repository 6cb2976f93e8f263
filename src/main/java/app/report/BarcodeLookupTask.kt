/*
 * Checks a barcode with the server on a background thread and hands the result to an optional
 * listener on the main thread.
 */
package app.report

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint

/**
 * Runs the IsDiscTitleBarcodeOnSticker API call for a barcode in the background.
 */
class BarcodeLookupTask(
    private val barcode: String,
    private val listener: BarcodeLookupTask.OnBarcodeResultListener?,
) : AsyncTask<Unit, Unit, ApiCall>() {

    /**
     * Every read builds and runs a new blocking call, so it must only be read off the main thread,
     * as doInBackground does.
     */
    private val pair: ApiCall
        get() {
            val apiCall = ApiCall(ApiEndpoint.IsDiscTitleBarcodeOnSticker)
            apiCall.addParam("barcode", barcode)
            apiCall.execute()
            return apiCall
        }

    override fun doInBackground(vararg params: Unit): ApiCall {
        return pair
    }

    override fun onPostExecute(apiCallResult: ApiCall) {
        super.onPostExecute(apiCallResult)
        // When hasError() returns true, the parsed Boolean goes to the listener with a null error;
        // otherwise the call's error text goes with exists false.
        if (apiCallResult.hasError()){
            var exists = false
            (apiCallResult.parser as GenericApiResponseParser<Boolean>).result.let{
                exists = it
            }
            listener?.onBarcodeResult(null, exists)
        } else {
            listener?.onBarcodeResult(apiCallResult.error, false)
        }
    }

    interface OnBarcodeResultListener {
        fun onBarcodeResult(error: String?, exists: Boolean)
    }
}
