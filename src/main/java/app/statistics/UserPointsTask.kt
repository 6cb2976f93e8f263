/*
 * Loads the user's point totals and the statistics grace period end, saves them to preferences,
 * then shows the statistics. onPreExecute swaps the charts for a placeholder, doInBackground makes
 * the call and writes the values, and onPostExecute shows any error and then the statistics. The
 * background step returns the API's error text on failure and an empty string on success.
 */
package app.statistics

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.util.MediaUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import settings.SettingKey
import statistics.StatisticsFragment
import java.lang.ref.WeakReference

/**
 * Asynchronously loads the user's points and the statistics grace period.
 *
 * @param fragmentWeakRef WeakReference to the hosting fragment
 */
class UserPointsTask(private val fragmentWeakRef: WeakReference<StatisticsFragment>) :
    AsyncTask<Unit, Void, String?>() {

    /** Fetches the user point totals and grace period status from the API. */
    private fun fetchUserPoints(vararg params: Unit): String? {
        val api = ApiCall(ApiEndpoint.CheckUserPointsAndGraceForFeature)
        api.addParam("featurename", "Android4Statistics")
        api.execute()

        // On failure nothing is written, so totals saved earlier stay in preferences.
        if (!api.isSuccessful()) {
            return api.error
        }

        val parser = api.parser as GenericApiResponseParser<HashMap<String, String>>
        val result = parser.getResult()
        // Each total defaults to 0 when its key is missing or not an integer, so "12" gives 12 but
        // "12a" gives 0.
        val userPoints = result["UserPoints"]?.toIntOrNull() ?: 0
        val userPointsMonth = result["UserPointsMonth"]?.toIntOrNull() ?: 0
        val userPointsYear = result["UserPointsYear"]?.toIntOrNull() ?: 0
        val gracePeriodEnds = MediaUtils.parseDateMillis(result["FeatureGracePeriodEnd"])
            ?: StatisticsFragment.Companion.defaultGracePeriodEnd()
        // All five values share one editor and one commit, so they are saved together. With null
        // preferences none are saved, yet success is still returned.
        AppSettings.preferences?.edit()
            ?.putInt(SettingKey.USER_POINTS.name, userPoints)
            ?.putInt(SettingKey.USER_MONTH_POINTS.name, userPointsMonth)
            ?.putInt(SettingKey.USER_YEAR_POINTS.name, userPointsYear)
            ?.putLong(
                SettingKey.STATISTICS_GRACE_PERIOD_ENDS.name,
                gracePeriodEnds
            )
            ?.putString(
                SettingKey.LAST_TIME_USER_POINTS_FOR_STATISTICS_TAKEN.name,
                MediaUtils.calendarKey
            )
            ?.commit()

        // An empty string, like null, counts as no error for TextUtils.isEmpty in
        // handleUserPoints.
        return ""
    }

    /** Shows errors if they occur, then the statistics. */
    private fun handleUserPoints(error: String?) {
        val fragment = fragmentWeakRef.get()
        // A cleared reference or an unavailable fragment ends the task with no UI work at all.
        if (fragment == null || fragment.isUnavailable()) {
            return
        }

        if (!TextUtils.isEmpty(error)) {
            val activity = fragment.getActivity() as? MainBaseActivity
            activity?.showErrorMessage(error)
        }

        // Reached on both paths, so the statistics are shown even after an error message.
        fragment.showStatistics()
    }

    /**
     * Null params are dropped so the rest fit the non-null vararg that fetchUserPoints takes.
     */
    override fun doInBackground(vararg params: Unit?): String? = fetchUserPoints(*params.filterNotNull().toTypedArray())

    override
    fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        handleUserPoints(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentWeakRef.get()
        fragment?.getPlaceholderLayout()?.visibility = View.VISIBLE
        fragment?.getChartsLayout()?.visibility = View.GONE
    }
}
