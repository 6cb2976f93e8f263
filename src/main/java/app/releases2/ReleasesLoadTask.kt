package app.releases2

import android.os.AsyncTask
import android.view.View
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.Country
import app.movies.DiscType
import app.releases.ReleaseListFragment
import app.subscription.SubscriptionManager
import app.movies.Disc2
import settings.AppSettings
import settings.SettingsDefaults as DefaultSettingsHolder
import settings.SettingKey
import ui.dialogs.ErrorDialog
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Asynchronous fetch of releases from the API for the selected date range.
 *
 * @param fragmentWeakRef WeakReference to the hosting fragment
 */
class ReleasesLoadTask(private val fragmentWeakRef: WeakReference<ReleaseListFragment>) : AsyncTask<Void, Void, ApiCall>() {

    /**
     * While true, onPostExecute leaves the UI untouched, so a superseded or cancelled request
     * never overwrites the current list or shows an error.
     */
    private var keepQueryStateForErrorSituations = false
    private var startDate: Date? = null
    private var endDate: Date? = null
    /** The discs of this load's week, handed to the fragment only while this load is the current one. */
    private var fetched: List<Disc2> = emptyList()


    /** Marks an in-flight request as cancelled so results are ignored. */
    fun setCancelled(cancelled: Boolean) {
        this.keepQueryStateForErrorSituations = cancelled
    }


    /** Builds and executes the API call for releases in the date range. */
    private fun loadReleases(vararg params: Void?): ApiCall {
        // Locale.US keeps the zero-padded year-month-day digits ASCII on every device locale,
        // matching the form sent as datefrom and dateto.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // startDate and endDate are captured in onPreExecute, which runs before doInBackground.
        val releasesFirstDayString = dateFormat.format(startDate)
        val releasesLastDayString = dateFormat.format(endDate)

        val prefs = AppSettings.preferences
        val defaultCountry = DefaultSettingsHolder.COUNTRY
        // Falls back to the default country when no preferences object is available, not just when
        // the key is missing.
        val countryString = prefs?.getString(SettingKey.ReleasesCountry.name, defaultCountry.displayName) ?: defaultCountry.displayName
         val country = Country.fromName(countryString)

        val defaultType = DefaultSettingsHolder.TYPE_FILTER
        val typeFilterSetting: String? =  prefs?.getString(SettingKey.ReleasesDiscType.name, defaultType.label) ?: defaultType.label
        val discTypeFilter = DiscType.fromLabel(typeFilterSetting)

        val api = ApiCall(ApiEndpoint.ListDiscTitlesByPeriod)
        api.addParam("type", discTypeFilter.label)
        api.addParam("country", country.displayName)
        api.addParam("datefrom", releasesFirstDayString)
        api.addParam("dateto", releasesLastDayString)
        // The number of results requested depends on the user's subscription tier.
        api.addParam("results", SubscriptionManager.getUserTier().limit.toString())

        api.execute()

        if (api.isSuccessful()) {
            val parser = api.parser as GenericApiResponseParser<ArrayList<Disc2>>
            fetched = parser.getResult()
        }
        return api
    }

    /** Handles UI updates after fetching releases. */
    private fun handleReleases(apiCall: ApiCall) {
        if (keepQueryStateForErrorSituations) {
            return
        }
        // Checked first so no dialog or view update targets a finishing activity.
        val activity = fragmentWeakRef.get()?.getActivity()
        if (activity == null || activity.isFinishing) {
            return
        }

        val fragment = fragmentWeakRef.get()

        if (fragment?.isUnavailable() ?: false) {
            return
        }

        // Filled here, on the main thread, so a superseded week's late reply never reaches the list,
        // and a failed call leaves it empty instead of holding the releases of an earlier range.
        fragment?.releases?.clear()
        fragment?.releases?.addAll(fetched)
        if (apiCall.isSuccessful()) {
            fragment?.refreshReleaseList()
        } else {
            // A failure shows both an error dialog and the error text in the empty placeholder.
            ErrorDialog(fragment?.activity, apiCall.error)
            fragment?.showEmptyMessage(apiCall.error)
        }
    }

    override fun doInBackground(vararg params: Void?): ApiCall {
        return loadReleases(*params)
    }

    override fun onPostExecute(apiCall: ApiCall) {
        super.onPostExecute(apiCall)
        handleReleases(apiCall)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentWeakRef.get()
        // The list and empty message stay hidden and only the loading placeholder shows until
        // onPostExecute.
        fragment?.emptyPlaceholder!!.visibility = View.GONE
        fragment?.releaseList!!.visibility = View.GONE
        fragment?.loadingPlaceholder!!.visibility = View.VISIBLE

        // Refreshed before reading state so the request uses the range currently selected.
        fragment?.weekSelector?.updateSelectedDates();

        startDate = fragment?.weekSelector?.getState()?.startDate
        endDate = fragment?.weekSelector?.getState()?.endDate
        }
    }
