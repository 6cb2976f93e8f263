/*
 * Sends a missing-movie report for one IMDb id on a background thread, with the activity's wait
 * dialog shown meanwhile. onPreExecute shows the dialog and doInBackground runs the call.
 * onPostExecute closes the dialog, then searches for the movie again, shows a notice that the
 * report was submitted, or shows the error text. The fragment is held weakly, so if it or its
 * MainBaseActivity is gone when a callback runs, that callback's UI steps are skipped.
 */
package app.report

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.ui.additem.SearchItemFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Reports a missing movie to the server in the background.
 */
 class ReportMovieTask(
    private val fragmentRef: WeakReference<SearchItemFragment?>,
    private val movieImdbId: String,
) : AsyncTask<Void?, Void?, ApiCall>() {
    /**
     * Blocking network call; the params are ignored, and informexists is always sent as the
     * literal True.
     */
    private fun sendReport(vararg params: Void?): ApiCall {
        val apiCall = ApiCall(ApiEndpoint.ReportMissingMovie)
        apiCall.addParam("imdbid", movieImdbId)
        apiCall.addParam("informexists", "True")
        apiCall.execute()
        return apiCall
    }

    override fun doInBackground(vararg params: Void?): ApiCall {
        return sendReport(*params)
    }

    override fun onPostExecute(apiCallResult: ApiCall) {
        super.onPostExecute(apiCallResult)
        val fragment: SearchItemFragment? = fragmentRef.get()
        val activity: MainBaseActivity? = fragment?.activity as? MainBaseActivity
        // Without a live MainBaseActivity, nothing is dismissed or shown.
        if (activity == null) {
            return
        }
        activity.dismissProgressDialog()

        // When hasError() returns true, the parsed map's exists entry decides between searching
        // again and showing the notice.
        if (apiCallResult.hasError()) {
            val apiParser = apiCallResult.parser as GenericApiResponseParser<HashMap<String, String>>
            val parsedValue = apiParser.result
            // Case-insensitive: exists values True or true trigger the search; a missing key or
            // any other value shows the notice.
            val exists = parsedValue.containsKey("exists") && "True".equals(
                parsedValue["exists"]!!,
                ignoreCase = true
            )
            if (exists) {
                // The fragment is read again from the weak reference; if it has been cleared by
                // now, no search runs.
                fragmentRef.get()?.searchByMovieImdbId(movieImdbId)
            } else {
                val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.report_submitted_title)
                    .setMessage(activity.getString(R.string.report_submitted_prompt))
                    .setCancelable(false)
                    .setPositiveButton(
                        activity.getString(R.string.ok)
                    ) { dialog, which -> dismissDialogOnClick(dialog, which) }
                builder.create().show()
            }
        } else {
            // The call's error text becomes the dialog message.
            val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.report_not_submitted_title)
                .setMessage(apiCallResult.error)
                .setCancelable(false)
                .setPositiveButton(
                    activity.getString(R.string.ok)
                ) { dialog, which -> dismissErrorDialog(dialog, which) }
            builder.create().show()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val fragment: SearchItemFragment? = fragmentRef.get()
        val activity: MainBaseActivity? = fragment?.activity as? MainBaseActivity
        if (activity == null) {
            return
        }
        activity.showWaitDialog()
    }

    companion object {
        /**
         * Both handlers only dismiss. The dialogs can't be cancelled, so OK is the only way to
         * close them.
         */
        private fun dismissErrorDialog(di: DialogInterface, `when`: Int) {
            di.dismiss()
        }

        private fun dismissDialogOnClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }
}
