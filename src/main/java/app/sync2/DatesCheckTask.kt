/*
 * Checks in the background whether a stored media item is out of date with the server. AsyncTask
 * runs doInBackground off the main thread, and doInBackground hands off to checkDates. checkDates
 * picks a dates endpoint by item type and sends the item's server id, plus a language code and
 * country for every type except discs. It then loads the local change-date fields and compares
 * each date the server returns with its local counterpart. The resulting TaskResult goes to
 * onPostExecute on the main thread, which passes it through deliverResult to the optional
 * listener. Server errors, field-loading errors and caught exceptions are reported through the
 * result's message rather than thrown.
 */
package app.sync2

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.Disc2
import app.movies.ItemField
import app.movies.MediaItem
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.util.MediaUtils

/**
 * Holds one item and an optional listener for the whole run; as an AsyncTask it can be executed
 * only once, so each check needs a new instance.
 */
class DatesCheckTask(
        private val item: MediaItem,
        private val listener: ResultListener?
) : AsyncTask<Unit, Void, DatesCheckTask.TaskResult>() {

    /**
     * Receives the finished result on the main thread; with a null listener the result is simply
     * dropped.
     */
    fun interface ResultListener {
        fun onResult(result: TaskResult)
    }

    /**
     * Outcome of one check. Changed stays false and message stays null when every compared date
     * matches, and changed true means at least one date differs. A non-null message means the
     * check stopped early with the item's field-loading text, the API error or an exception's
     * message.
     */
    class TaskResult {
        var message: String? = null
        var changed = false
        var checked = false
            private set
    }

    /**
     * Runs on AsyncTask's worker thread; the vararg params are passed along to checkDates, which
     * does not read them.
     */
    override fun doInBackground(vararg params: Unit): TaskResult {
        return checkDates(*params)
    }

    /**
     * Called from onPostExecute, so the listener runs on the main thread; the superclass hook is
     * invoked before the listener.
     */
    protected fun deliverResult(result: TaskResult) {
        super.onPostExecute(result)
        this.listener?.onResult(result)
    }

    override fun onPostExecute(result: TaskResult) {
        deliverResult(result)
    }

    // Asks the server for the item's change dates; any difference from the local dates marks the item as changed.
    protected fun checkDates(vararg params: Unit): TaskResult {
        // A fresh result starts with changed false and no message, which is exactly what every
        // early return for matching dates hands back.
        val result = TaskResult()
        // The casts on item and on the response parser sit inside this try, so a
        // ClassCastException, like any other Exception thrown here, becomes result.message instead
        // of escaping the worker thread.
        try {
            when (item.itemType) {
                ItemType.DISC -> {
                    val apiEndpoint = ApiCall(ApiEndpoint.CheckDiscTitleDates)
                    apiEndpoint.addParam("titleid", this.item.idOnServer)
                    apiEndpoint.execute()
                    if (apiEndpoint.isSuccessful()) {
                        // Local fields are loaded only after the server answered successfully; a
                        // non-empty returned string is treated as an error and ends the check with
                        // changed left false.
                        val s = this.item.loadFieldValues(arrayListOf(ItemField.DATA_CHANGED, ItemField.COVERS_CHANGED, ItemField.COVERS_LOCKED, ItemField.LANGUAGE_DATA_CHANGED, ItemField.DATA_LOCKED))
                        if (!TextUtils.isEmpty(s)) {
                            result.message = s
                            return result
                        }
                        // The response is read as a map from date names to strings, and each
                        // string is turned into milliseconds before it is compared.
                        val apiRespParser = apiEndpoint.parser as GenericApiResponseParser<HashMap<String, String>>
                        val values = apiRespParser.result
                        val dataChanged = MediaUtils.parseDateMillis(values["DataChanged"])
                        val coverChanged = MediaUtils.parseDateMillis(values["CoverChanged"])
                        // Both pairs must be equal for the disc to count as unchanged. For
                        // example, DataChanged parsed as 5000 and dbId also 5000, but CoverChanged
                        // 7000 against a cover updatedAt of 6000, falls through and marks the disc
                        // changed.
                        if ((this.item as Disc2).dbId == dataChanged && (this.item as Disc2).cover.updatedAt == coverChanged) {
                            return result
                        }
                        result.changed = true
                        return result
                    }
                    // Unlike the other branches this one does not return here; control leaves the
                    // when and reaches the shared return below with only the error message set.
                    result.message = apiEndpoint.error
                }
                ItemType.MOVIE -> {
                    val apiCall = ApiCall(ApiEndpoint.CheckMovieDates)
                    apiCall.addParam("movieid", item.idOnServer)
                    // Besides the id, the request carries the item's language code and its
                    // country's inner name.
                    var s: String = (this.item as Movie).language.mCode
                    apiCall.addParam("languagecode", s)
                    s = (this.item as Movie).country.mInnerName
                    apiCall.addParam("country", s)
                    apiCall.execute()
                    if (apiCall.isSuccessful()) {
                        // Five local dates are loaded, one for each server date compared below.
                        val fieldValues = this.item.loadFieldValues(arrayListOf(ItemField.DATA_CHANGED, ItemField.COUNTRY_DATA_CHANGED, ItemField.COUNTRY_NEUTRAL_DATA_CHANGED, ItemField.LANGUAGE_DATA_CHANGED, ItemField.LANGUAGE_ENGLISH_DATA_CHANGED))
                        if (!TextUtils.isEmpty(fieldValues)) {
                            result.message = fieldValues
                            return result
                        }
                        val apiRespParser = apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
                        val values = apiRespParser.result
                        val globalChanged = MediaUtils.parseDateMillis(values["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDateMillis(values["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDateMillis(values["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDateMillis(values["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDateMillis(values["EnglishLanguageChanged"])
                        // Each of the five server dates must equal its local field. A single
                        // mismatch sets changed to true, for example LanguageChanged 9000 against
                        // a stored languageDataChanged of 8000 while the other four are equal.
                        if ((this.item as Movie).dbId == globalChanged && (this.item as Movie).countryDataChanged == countryChanged && (this.item as Movie).countryNeutralDataChanged == neutralCountryChanged && (this.item as Movie).languageDataChanged == languageChanged && (this.item as Movie).englishDataChanged == englishLanguageChanged) {
                            return result
                        }
                        result.changed = true
                        return result
                    }
                    // A failed call reports the API's error text and leaves changed false, so
                    // changed alone does not tell a caller whether the item was compared.
                    result.message = apiCall.error
                    return result
                }
                ItemType.MOVIE_COLLECTION -> {
                    // Same flow as the movie branch, differing only in the endpoint, the id
                    // parameter name and the collection's own field names such as
                    // countryDataChangedNeutral.
                    val apiCall3 = ApiCall(ApiEndpoint.CheckMovieCollectionDates)
                    apiCall3.addParam("moviecollectionid", this.item.idOnServer)
                    var expression: String = (this.item as MovieCollectionItem).language.mCode
                    apiCall3.addParam("languagecode", expression)
                    expression = (this.item as MovieCollectionItem).country.mInnerName
                    apiCall3.addParam("country", expression)
                    apiCall3.execute()
                    if (apiCall3.isSuccessful()) {
                        val fieldValues = this.item.loadFieldValues(arrayListOf(ItemField.DATA_CHANGED, ItemField.COUNTRY_DATA_CHANGED, ItemField.COUNTRY_NEUTRAL_DATA_CHANGED, ItemField.LANGUAGE_DATA_CHANGED, ItemField.LANGUAGE_ENGLISH_DATA_CHANGED))
                        if (!TextUtils.isEmpty(fieldValues)) {
                            result.message = fieldValues
                            return result
                        }
                        val apiRespParser = apiCall3.parser as GenericApiResponseParser<HashMap<String, String>>
                        val values = apiRespParser.result
                        val globalChanged = MediaUtils.parseDateMillis(values["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDateMillis(values["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDateMillis(values["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDateMillis(values["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDateMillis(values["EnglishLanguageChanged"])
                        if ((this.item as MovieCollectionItem).dbId == globalChanged && (this.item as MovieCollectionItem).countryDataChanged == countryChanged && (this.item as MovieCollectionItem).countryDataChangedNeutral == neutralCountryChanged && (this.item as MovieCollectionItem).languageDataChanged == languageChanged && (this.item as MovieCollectionItem).languageEnglishDataChanged == englishLanguageChanged) {
                            return result
                        }
                        result.changed = true
                        return result
                    }
                    result.message = apiCall3.error
                    return result
                }
                ItemType.TV_SERIES -> {
                    // Series are compared on the same five dates as movies; the episode branch
                    // below calls this same endpoint.
                    val apiCall3 = ApiCall(ApiEndpoint.CheckTVSeriesDates)
                    apiCall3.addParam("seriesid", this.item.idOnServer)
                    var expression: String = (this.item as TvSeries).language.mCode
                    apiCall3.addParam("languagecode", expression)
                    expression = (this.item as TvSeries).country.mInnerName
                    apiCall3.addParam("country", expression)
                    apiCall3.execute()
                    if (apiCall3.isSuccessful()) {
                        val fieldValues = this.item.loadFieldValues(arrayListOf(ItemField.DATA_CHANGED, ItemField.COUNTRY_DATA_CHANGED, ItemField.COUNTRY_NEUTRAL_DATA_CHANGED, ItemField.LANGUAGE_DATA_CHANGED, ItemField.LANGUAGE_ENGLISH_DATA_CHANGED))
                        if (!TextUtils.isEmpty(fieldValues)) {
                            result.message = fieldValues
                            return result
                        }
                        val resp = apiCall3.parser as GenericApiResponseParser<HashMap<String, String>>
                        val values = resp.result
                        val globalChanged = MediaUtils.parseDateMillis(values["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDateMillis(values["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDateMillis(values["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDateMillis(values["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDateMillis(values["EnglishLanguageChanged"])
                        if ((this.item as TvSeries).dbId == globalChanged && (this.item as TvSeries).countryDataChanged == countryChanged && (this.item as TvSeries).countryNeutralDataChanged == neutralCountryChanged && (this.item as TvSeries).languageDataChanged == languageChanged && (this.item as TvSeries).languageEnglishDataChanged == englishLanguageChanged) {
                            return result
                        }
                        result.changed = true
                        return result
                    }
                    result.message = apiCall3.error
                    return result
                }
                ItemType.TV_SERIES_EPISODE -> {
                    // Episodes are checked against the dates of their series
                    val apiCall3 = ApiCall(ApiEndpoint.CheckTVSeriesDates)
                    // A null seriesItemId is sent as an empty string rather than aborting the
                    // check.
                    apiCall3.addParam("seriesid", (this.item as TvSeriesEpisode).seriesItemId ?: "")
                    // Language and country are read through MediaItem directly, without the
                    // episode cast used for the id.
                    var s2b: String = this.item.language.mCode
                    apiCall3.addParam("languagecode", s2b)
                    s2b = this.item.country.mInnerName
                    apiCall3.addParam("country", s2b)
                    apiCall3.execute()
                    if (apiCall3.isSuccessful()) {
                        // The answer holds the series' dates, so they are compared with the stored series' own.
                        val series = TvSeries((this.item as TvSeriesEpisode).seriesItemId ?: "")
                        // The series object is built from the id alone, and the five dates loaded
                        // here are what the comparison below reads; the episode's own date fields
                        // are not read.
                        val expression = series.loadFieldValues(arrayListOf(ItemField.DATA_CHANGED, ItemField.COUNTRY_DATA_CHANGED, ItemField.COUNTRY_NEUTRAL_DATA_CHANGED, ItemField.LANGUAGE_DATA_CHANGED, ItemField.LANGUAGE_ENGLISH_DATA_CHANGED))
                        if (!TextUtils.isEmpty(expression)) {
                            result.message = expression
                            return result
                        }
                        val apiRespParser = apiCall3.parser as GenericApiResponseParser<HashMap<String, String>>
                        val values = apiRespParser.result
                        val globalChanged = MediaUtils.parseDateMillis(values["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDateMillis(values["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDateMillis(values["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDateMillis(values["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDateMillis(values["EnglishLanguageChanged"])
                        // The comparison uses series rather than the episode, so an episode
                        // reports changed whenever any of its series' dates differ from the
                        // server's.
                        if (series.dbId == globalChanged && series.countryDataChanged == countryChanged && series.countryNeutralDataChanged == neutralCountryChanged && series.languageDataChanged == languageChanged && series.languageEnglishDataChanged == englishLanguageChanged) {
                            return result
                        }
                        result.changed = true
                        return result
                    }
                    result.message = apiCall3.error
                    return result
                }
                else -> {
                    TODO("Not implemented for ${this.item.itemType}")
                }
            }
            // Reached only by the disc branch after a failed call, because every other branch
            // returns on its own.
            return result
        } catch (e: Exception) {
            // Any caught exception, including a failed cast of item to the subtype its itemType
            // names, ends here with changed false and the exception's message, which may itself be
            // null.
            result.message = e.message
            return result
        }
    }
}
