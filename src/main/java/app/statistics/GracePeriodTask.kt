/*
 * Asks the API to open a grace period for the statistics feature, saves its end time, then shows
 * the statistics. onPreExecute puts up a progress dialog, doInBackground makes the call and writes
 * preferences off the main thread, and onPostExecute removes the dialog and shows either the error
 * or the statistics. The background step returns null on success and the API's error text on
 * failure.
 */
package app.statistics

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import settings.SettingKey
import statistics.StatisticsFragment
import java.lang.ref.WeakReference

/**
 * Asynchronously creates the grace period for the statistics feature.
 *
 * @param fragmentWeakRef WeakReference to the hosting fragment
 */

class GracePeriodTask(private val fragmentWeakRef: WeakReference<StatisticsFragment>) :
    AsyncTask<Unit, Void, String?>() {

    /** Requests a grace period from the API. */
    private fun fetchGracePeriod(vararg params: Unit?): String? {
        val api = ApiCall(ApiEndpoint.CreateGracePeriodForFeature)
        api.addParam("featurename", "Android4Statistics")
        api.execute()

        // A failed call returns its error text and skips the preferences write, so any end time
        // saved earlier stays as it was.
        if (!api.isSuccessful()) {
            return api.error
        }

        val parser = api.parser as GenericApiResponseParser<java.util.HashMap<String, String>>
        val result = parser.getResult()

        // A missing or unparseable end date falls back to the fragment's default end rather than
        // failing the task.
        val gracePeriod =
            MediaUtils.parseDateMillis(result["FeatureGracePeriodEnd"])
                ?: StatisticsFragment.Companion.defaultGracePeriodEnd()

        // commit blocks until the write finishes, which this background thread can afford. With
        // null preferences nothing is saved, yet null, meaning success, is still returned.
        AppSettings.preferences
            ?.edit()
            ?.putLong(
                SettingKey.STATISTICS_GRACE_PERIOD_ENDS.name,
                gracePeriod
            )
            ?.commit()

        return null
    }

    /** Dismisses progress UI and displays any error returned by the API. */
    private fun handleGracePeriod(error: String?) {
        var activity: MainBaseActivity?
        activity = fragmentWeakRef.get()?.getActivity() as? MainBaseActivity
        activity?.dismissProgressDialog()

        // TextUtils.isEmpty treats both null and an empty string as no error, so an empty error
        // text also leads to the statistics.
        if (!TextUtils.isEmpty(error)) {
            activity = fragmentWeakRef.get()?.getActivity() as? MainBaseActivity
            activity?.showErrorMessage(error)
        } else {
            fragmentWeakRef.get()?.getInfoDialog()?.dismiss()
            fragmentWeakRef.get()?.showStatistics()
        }
    }

    override fun doInBackground(vararg params: Unit?): String? {
        return fetchGracePeriod(*params)
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        handleGracePeriod(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentWeakRef.get()?.getActivity() as? MainBaseActivity
        if (activity != null) {
            activity.showProgressDialog(fragmentWeakRef.get()?.getString(R.string.creating_grace_period))
        }
    }
}
