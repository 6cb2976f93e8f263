/*
 * Reports a TV series to the server by its IMDb id while a wait dialog is shown. onPreExecute
 * shows the dialog, doInBackground runs the call and passes it on whole, and onPostExecute
 * dismisses the dialog. It then either searches for the series in the fragment, confirms that the
 * report was submitted, or shows the server's error. The fragment is held through a weak reference
 * so the task does not keep a closed screen alive, and if the fragment or its activity is gone the
 * result is dropped.
 */
package app.report

import app.ui.additem.SearchItemFragment
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import api.response.GenericApiResponseParser
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class ReportMissingTvSeriesTask(
    private val fragmentWeakRef: WeakReference<SearchItemFragment>,
    private val tvSeriesImdbId: String
) : AsyncTask<Void, Void, ApiCall>() {

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }

    override fun doInBackground(vararg params: Void?): ApiCall {
        val apiCall = ApiCall(ApiEndpoint.ReportMissingTVSeries).apply {
            addParam("imdbid", tvSeriesImdbId)
            addParam("informexists", "True")
        }
        apiCall.execute()
        // The call object itself is the result, so onPostExecute can read its success state, its
        // parsed map and its error text.
        return apiCall
    }

    override fun onPostExecute(apiCall: ApiCall?) {
        super.onPostExecute(apiCall)

        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.let { activity ->
            activity.dismissProgressDialog()
            // Dialogs are built only once a live MainBaseActivity has been found, because each one
            // needs it as its context.
            if (apiCall!!.isSuccessful()) {
                val result = (apiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                // The server tells whether the series is already known
                val exists = result.containsKey("exists") && "True".equals(result["exists"]!!, ignoreCase = true)
                if (exists) {
                    fragmentWeakRef.get()?.searchByTvSeriesImdbId(tvSeriesImdbId)
                } else {
                    // Non-cancelable, so the user has to tap OK to close it.
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.report_submitted_title)
                        .setMessage(activity.getString(R.string.report_submitted_prompt))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.ok)) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }
                        .create().show()
                }
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.report_not_submitted_title)
                    .setMessage(apiCall.error)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.ok)) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }
                    .create().show()
            }
        }
    }
}
