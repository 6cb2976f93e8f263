/*
 * Loads movies for the trailers screen in a date window chosen by the saved tab and country, then
 * updates the fragment. onPreExecute shows only the loading view, and the background step runs the
 * call synchronously and collects results into found. onPostExecute then replaces the fragment's
 * items, clears its task reference, and shows either the list or the error. The fragment is held
 * weakly.
 */
package app.trailers

import android.os.AsyncTask
import android.view.View
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.Country
import app.movies.Movie
import settings.AppSettings
import settings.SettingKey
import settings.SettingsDefaults
import trailers.TrailersListFragment
import trailers.TrailersListFragment.TrailersTab
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ui.dialogs.ErrorDialog

class MoviesByPeriodTask(private val screenRef: WeakReference<TrailersListFragment>) : AsyncTask<Void, Void, ApiCall>() {

    private val found = ArrayList<Movie>()

    override fun onPreExecute() {
        super.onPreExecute()
        // The ?. followed by !! throws NullPointerException if the fragment has been collected,
        // rather than skipping the update.
        screenRef.get()?.getEmptyPlaceholder()!!.visibility = View.GONE
        screenRef.get()?.getTrailerList()!!.visibility = View.GONE
        screenRef.get()?.getLoadingPlaceholder()!!.visibility = View.VISIBLE
    }

    override fun doInBackground(vararg params: Void?): ApiCall {
        return loadMovies(*params)
    }

    protected fun loadMovies(vararg params: Void?): ApiCall {
        val appSettings = AppSettings
        val countryName = appSettings.getPreferences()?.getString(SettingKey.TrailersCountry.name, SettingsDefaults.getDefaultCountry().displayName)
                ?: SettingsDefaults.getDefaultCountry().displayName
        val country = Country.fromName(countryName)
        // The stored int is used as an ordinal index, so a value outside TrailersTab's range
        // throws; missing preferences or a missing key default to CURRENT.
        val checkedTab: TrailersTab = enumValues<TrailersTab>()[appSettings.getPreferences()?.getInt("trailersCheckedButton",
                TrailersTab.CURRENT.ordinal) ?: TrailersTab.CURRENT.ordinal]
        val fSort = when (checkedTab) {
            TrailersTab.CURRENT -> "DESC"
            TrailersTab.COMING_SOON -> "ASC"
        }
        val now = Date()
        // Locale.US keeps the yyyy-MM-dd output in ASCII digits whatever the device locale.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // CURRENT spans the 90 days up to today, and COMING_SOON spans tomorrow through 90 days
        // ahead; 90 days is added as 7,776,000 seconds.
        val dateFrom = when (checkedTab) {
            TrailersTab.CURRENT -> {
                val fromCal = Calendar.getInstance().apply { time = now }
                fromCal.add(Calendar.SECOND, -(90 * 24 * 60 * 60))
                dateFormatter.format(fromCal.time)
            }
            TrailersTab.COMING_SOON -> {
                val fromCal = Calendar.getInstance().apply { time = now }
                fromCal.add(Calendar.SECOND, +(1 * 24 * 60 * 60))
                dateFormatter.format(fromCal.time)
            }
        }
        val dateTo = when (checkedTab) {
            TrailersTab.CURRENT -> dateFormatter.format(now)
            TrailersTab.COMING_SOON -> {
                val toCal = Calendar.getInstance().apply { time = now }
                toCal.add(Calendar.SECOND, +(90 * 24 * 60 * 60))
                dateFormatter.format(toCal.time)
            }
        }
        // Each addParam throws IllegalArgumentException if ListMoviesByPeriod does not declare
        // that name.
        val call = ApiCall(ApiEndpoint.ListMoviesByPeriod)
        call.addParam("country", country.displayName)
        call.addParam("datefrom", dateFrom)
        call.addParam("dateto", dateTo)
        // Uses the country's first language; an empty languages list throws here.
        call.addParam("languagecode", country.languages[0].code)
        call.addParam("sortorder", fSort)
        call.execute()
        if (call.isSuccessful()) {
            // The unchecked cast throws if the endpoint has no parser or a parser of another type.
            val movies = (call.getParser() as GenericApiResponseParser<ArrayList<Movie>>).getResult()
            found.addAll(movies)
        }
        return call
    }

    override fun onPostExecute(apiCall: ApiCall) {
        super.onPostExecute(apiCall)
        // The list is replaced on the UI thread, so a failed call leaves it empty.
        screenRef.get()?.getItems()?.apply { clear(); addAll(found) }
        screenRef.get()?.setLoadTask(null)
        // The UI is updated only while the activity exists, is not finishing and the fragment is
        // not unavailable; a collected fragment passes the isUnavailable check, but its calls then
        // do nothing.
        if (screenRef.get()?.activity != null) {
            val activity = screenRef.get()?.activity
            if (!activity!!.isFinishing) {
                if (screenRef.get()?.isUnavailable != true) {
                    if (apiCall.isSuccessful()) {
                        screenRef.get()?.setupTrailerList()
                    } else {
                        // On failure the same error text goes to both an ErrorDialog and the
                        // empty-state view.
                        ErrorDialog(screenRef.get()?.activity, apiCall.getError())
                        screenRef.get()?.showEmptyState(apiCall.getError())
                    }
                }
            }
        }
    }

}
