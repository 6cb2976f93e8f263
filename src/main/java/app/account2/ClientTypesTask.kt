/*
 * Runs the GetUserPriorPurchaseStatus API call on AsyncTask's background thread and passes its
 * outcome to an optional callback on the main thread, as a message plus a list of ApplicationType.
 * With a null callback the call still runs, but its result is dropped.
 */
package app.account2

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.ApplicationType

class ClientTypesTask(private val callback: ClientTypesCallback?) : AsyncTask<Unit, Unit, ApiCall>() {

    fun interface ClientTypesCallback {
        fun onResult(message: String?, clientTypes: ArrayList<ApplicationType>)
    }

    override fun doInBackground(vararg params: Unit): ApiCall {
        val apiCall = ApiCall(ApiEndpoint.GetUserPriorPurchaseStatus)
        apiCall.execute()
        return apiCall
    }

    override fun onPostExecute(performedApiCall: ApiCall) {
        super.onPostExecute(performedApiCall)
        if (performedApiCall.hasError()) {
            // The cast assumes this endpoint's parser yields a list of ApplicationType.
            callback?.onResult(null, (performedApiCall.parser as GenericApiResponseParser<ArrayList<ApplicationType>>).result)
        } else {
            callback?.onResult(performedApiCall.error, ArrayList())
        }
    }
}
