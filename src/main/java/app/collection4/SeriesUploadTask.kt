/*
 * Uploads a TV series to the web service and then reloads it into the local database, all off the
 * main thread. The flow has four steps. buildSeriesXml turns the series into an XML document.
 * uploadAndLoadSeries uploads that document under a random file name, asks the service to apply
 * it, then fetches the series with personal data and its episodes and saves them locally. The
 * background step leaves its outcome in errorMessage and responseData. showResult reads them on
 * the main thread to show an alert or hand control back to the activity. onPreExecute shows a wait
 * dialog and showResult dismisses the progress dialog.
 */
package app.collection4

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Xml
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.database.ListState
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import api.response.GenericApiResponseParser
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import settings.AppSettings

/**
 * The fragment is held weakly, so the task never keeps it alive. Every use of the fragment or its
 * activity tolerates it being gone by the time a step runs.
 */
class SeriesUploadTask(
    private val fragmentWeakRef: WeakReference<Fragment>,
    private val tvseries: TvSeries
) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Set by at most one branch of uploadAndLoadSeries before it returns. showResult treats null
     * and "" alike as the success path.
     */
    private var errorMessage: String? = null
    /**
     * The contribute call's result map. It is read for SynchronizedDate and, when the series has
     * no server id yet, for SerieID.
     */
    private var responseData: HashMap<String, String>? = null

    override fun doInBackground(vararg voids: Unit): Unit {
        uploadAndLoadSeries()
        return Unit
    }

    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        showResult()
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // No dialog is shown if the fragment was collected, is detached, or its activity is not a
        // MainBaseActivity.
        val activity = fragmentWeakRef.get()?.activity as? MainBaseActivity
        activity?.showWaitDialog()
    }

    // ── XML Building ────────────────────────────────────────────────────────────

    private fun buildSeriesXml(series: TvSeries): String {
        // Elements are written in a fixed order under a single Series root. Nullable values are
        // written either as an empty element or as empty text, so every tag stays present and
        // balanced.
        val serializer = Xml.newSerializer()
        val writer = StringWriter()
        try {
            serializer.setOutput(writer)
            // Writes the XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true)
            serializer.startTag("", "Series")

            serializer.startTag("", "CollectionNumber")
            serializer.text(series.crew.collectionNumber.toString())
            serializer.endTag("", "CollectionNumber")

            serializer.startTag("", "Global")
            serializer.startTag("", "Id")
            serializer.text(series.idOnServer.toString())
            serializer.endTag("", "Id")

            serializer.startTag("", "Personal")
            // The service receives the booleans as the literal words True and False, not as true
            // or false.
            if (series.isPrivate) {
                serializer.text("True")
            } else {
                serializer.text("False")
            }
            serializer.endTag("", "Personal")

            serializer.startTag("", "OriginalRunningTime")
            serializer.text(series.position.toString())
            serializer.endTag("", "OriginalRunningTime")

            serializer.startTag("", "DiscRunningTime")
            serializer.text(series.discRunningTime.toString())
            serializer.endTag("", "DiscRunningTime")

            serializer.startTag("", "OriginalNetwork")
            // A null network leaves OriginalNetwork as an empty element rather than omitting it.
            series.originalNetwork?.let { serializer.text(it.toString()) }
            serializer.endTag("", "OriginalNetwork")

            serializer.startTag("", "OriginalStatus")
            serializer.text(series.status ?: "")
            serializer.endTag("", "OriginalStatus")

            serializer.startTag("", "FirstAired")
            series.originalFirstAired?.let {
                // Locale.US keeps the AM/PM marker and digits in ASCII whatever the device locale
                // is. Minutes and hours are not zero-padded, so 21:05:00 on 7 March 2021 becomes
                // "3/7/2021 9:5:00 PM". UTC is used, as the day is kept as its UTC midnight.
                val sdf = SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                serializer.text(sdf.format(it))
            }
            serializer.endTag("", "FirstAired")

            serializer.startTag("", "OriginalAirTime")
            series.originalAirTime?.let { serializer.text(it.toString()) }
            serializer.endTag("", "OriginalAirTime")

            serializer.startTag("", "OriginalCountry")
            serializer.text(series.originalCountry.mInnerName)
            serializer.endTag("", "OriginalCountry")

            serializer.startTag("", "FoundInWebService")
            if (series.wishlisted) {
                serializer.text("False")
            } else {
                serializer.text("True")
            }
            serializer.endTag("", "FoundInWebService")

            serializer.endTag("", "Global")

            serializer.startTag("", "LanguageSpecific")
            serializer.startTag("", "Language")
            serializer.text(series.language.name.toString())
            serializer.endTag("", "Language")

            serializer.startTag("", "LanguageCode")
            serializer.text(series.language.mCode.toString())
            serializer.endTag("", "LanguageCode")

            serializer.startTag("", "Title")
            serializer.text(series.sortTitle ?: "")
            serializer.endTag("", "Title")

            serializer.startTag("", "SortTitle")
            serializer.text(series.originalTitle ?: "")
            serializer.endTag("", "SortTitle")

            serializer.startTag("", "Description")
            // The description goes into a CDATA section, so characters such as < and & in it are
            // written without escaping.
            serializer.cdsect(series.description ?: "")
            serializer.endTag("", "Description")

            serializer.startTag("", "Alternative")
            serializer.text("False")
            serializer.endTag("", "Alternative")
            serializer.endTag("", "LanguageSpecific")

            serializer.startTag("", "CountrySpecific")
            serializer.startTag("", "Country")
            serializer.text(series.country.mInnerName.toString())
            serializer.endTag("", "Country")

            serializer.startTag("", "Network")
            series.countryNetwork?.let { serializer.text(it.toString()) }
            serializer.endTag("", "Network")

            serializer.startTag("", "Status")
            serializer.text(series.countryStatus ?: "")
            serializer.endTag("", "Status")

            serializer.startTag("", "FirstAired")
            series.countryFirstAired?.let {
                // Same format and UTC zone as the FirstAired element inside Global.
                val sdf = SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                serializer.text(sdf.format(it))
            }
            serializer.endTag("", "FirstAired")

            serializer.startTag("", "AirDay")
            serializer.text(series.countryAirDay.toString())
            serializer.endTag("", "AirDay")

            serializer.startTag("", "AirTime")
            series.countryAirTime?.let { serializer.text(it.toString()) }
            serializer.endTag("", "AirTime")

            serializer.startTag("", "RunningTime")
            serializer.text(series.countryRunningTime.toString())
            serializer.endTag("", "RunningTime")

            serializer.startTag("", "ParentalRating")
            serializer.startTag("", "Value")
            serializer.text(series.parentalRating.position.toString())
            serializer.endTag("", "Value")
            serializer.endTag("", "ParentalRating")
            serializer.endTag("", "CountrySpecific")

            // Genres
            serializer.startTag("", "Genres")
            // Writes one Genre element per entry. An empty list gives an empty Genres element.
            for (genre in series.tags.genres) {
                serializer.startTag("", "Genre")
                serializer.text(genre)
                serializer.endTag("", "Genre")
            }
            serializer.endTag("", "Genres")

            // RemoteIDs
            serializer.startTag("", "RemoteIDs")
            // Each map key becomes the siteName attribute, and a null value is written as empty
            // text.
            for ((key, value) in series.remoteIds) {
                serializer.startTag("", "RemoteID")
                serializer.attribute("", "siteName", key)
                serializer.text(value ?: "")
                serializer.endTag("", "RemoteID")
            }
            serializer.endTag("", "RemoteIDs")

            // Persons
            serializer.startTag("", "Persons")
            // The person's role value becomes the Type attribute. ID, Name and Role are always
            // present, with null fields written as empty text.
            for (person in series.cast.persons) {
                serializer.startTag("", "Person")
                serializer.attribute("", "Type", person.role.value)
                serializer.startTag("", "ID")
                serializer.text(person.keyword ?: "")
                serializer.endTag("", "ID")
                serializer.startTag("", "Name")
                serializer.text(person.fullName ?: "")
                serializer.endTag("", "Name")
                serializer.startTag("", "Role")
                serializer.text(person.nickname ?: "")
                serializer.endTag("", "Role")
                serializer.endTag("", "Person")
            }
            serializer.endTag("", "Persons")

            serializer.endTag("", "Series")
            serializer.endDocument()
            return writer.toString()
        } catch (_: Exception) {
            return ""
        }
    }

    // ── Upload & Load ───────────────────────────────────────────────────────────

    private fun uploadAndLoadSeries() {
        // The same random name is the upload's filename and, in step 2, the xmlfile parameter.
        // This is how the contribute call refers to the uploaded XML.
        val fileId = UUID.randomUUID().toString()
        val xmlData = buildSeriesXml(tvseries)

        // Step 1: Upload XML file
        val uploadCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadCall.addParam("filename", fileId)
        // Each call is executed and its state is read right after, so the steps run strictly one
        // after another on the background thread.
        uploadCall.executeWithBody(xmlData)

        if (!uploadCall.hasError()) {
            errorMessage = uploadCall.error
            return
        }

        // Step 2: ContributeSerieData
        val contributeCall = ApiCall(ApiEndpoint.ContributeSerieData)
        contributeCall.addParam("xmlfile", fileId)
        contributeCall.addParam("seriesid", tvseries.idOnServer)
        contributeCall.execute()

        if (!contributeCall.hasError()) {
            errorMessage = contributeCall.error
            return
        }

        // With a nochange note, the service's message is kept as errorMessage. showResult
        // therefore shows it in a dialog and skips the success path.
        if (contributeCall.note == "nochange") {
            errorMessage = contributeCall.message
            return
        }

        val contributeResponse = contributeCall.parser as GenericApiResponseParser<HashMap<String, String>>
        responseData = contributeResponse.result
        responseData?.let {
            // The synchronization date is stored only when the reply carries it.
            if (it.containsKey("SynchronizedDate")) {
                AppSettings.setSynchronizedDate(it["SynchronizedDate"])
            }
        }

        // Step 3: Load series (a created one has no id until the service's reply names it)
        val seriesId = tvseries.idOnServer.ifEmpty { responseData?.get("SerieID").orEmpty() }
        // Removes any local copy under this id before the freshly loaded series is saved.
        ItemDatabase.deleteTvSeries(seriesId)

        // The setting is stored as a string. For example, "15" becomes 15, which is sent as
        // actorlimit and applied to the cast of the series and of every episode.
        val maxNumberOfActors = Integer.parseInt(
            AppSettings.getMaxNumberOfActors()
        )

        val loadCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
        loadCall.addParam("seriesid", seriesId)
        loadCall.addParam("languagecode", tvseries.language.mCode)
        loadCall.addParam("country", tvseries.country.mInnerName)
        loadCall.addParam("actorlimit", maxNumberOfActors.toString())
        loadCall.addParam("loadtype", "CreateTVSeries")
        loadCall.execute()

        if (loadCall.hasError()) {
            // The parser's result is null when no series could be read from the reply. That case
            // takes the else branch with a fixed message.
            val loadResponse = loadCall.parser as GenericApiResponseParser<TvSeries?>
            val loadedSeries = loadResponse.result
            if (loadedSeries != null) {
                loadedSeries.cast.setActorLimit(maxNumberOfActors)
                // saveToDatabase returns a message on failure. Any message ends the task before
                // episodes are requested.
                val saveError = loadedSeries.saveToDatabase()
                if (saveError != null) {
                    errorMessage = saveError
                    return
                }

                // Now get episodes
                val episodesCall = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                // Episodes are requested with the id of the loaded series, and that id is also
                // stamped into each episode's seriesItemId.
                episodesCall.addParam("seriesid", loadedSeries.idOnServer)
                episodesCall.execute()

                if (episodesCall.hasError()) {
                    val episodesResponse = episodesCall.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>
                    var episodesError: String? = null
                    // The loop stops at the first episode whose save returns a non-empty message,
                    // and episodes saved before it stay in the database. If all are saved,
                    // errorMessage ends up null, which showResult treats as success.
                    for (episode in episodesResponse.result) {
                        episode.seriesItemId = loadedSeries.idOnServer
                        episode.cast.setActorLimit(maxNumberOfActors)
                        val epError = episode.saveToDatabase()
                        if (epError != null) {
                            episodesError = epError
                        }
                        if (!TextUtils.isEmpty(episodesError)) {
                            break
                        }
                    }
                    errorMessage = episodesError
                    return
                } else {
                    errorMessage = episodesCall.error
                    return
                }
            } else {
                // A fixed message is used here because the failure comes from reading the reply,
                // not from the call, so there is no call error to show.
                errorMessage = "Error parsing XML response of LoadSeriesWithPersonalData command."
                return
            }
        } else {
            errorMessage = loadCall.error
            return
        }
    }

    // ── Show Result ─────────────────────────────────────────────────────────────

    private fun showResult() {
        // Returns silently if the fragment was collected or detached, or the activity is not a
        // MainBaseActivity. In that case the progress dialog is not dismissed.
        val activity = fragmentWeakRef.get()?.activity ?: return
        val mainActivity = activity as? MainBaseActivity ?: return

        mainActivity.dismissProgressDialog()

        // TextUtils.isEmpty covers both null and "", matching how errorMessage is left on success.
        if (!TextUtils.isEmpty(errorMessage)) {
            val builder = AlertDialog.Builder(mainActivity)
            builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
            builder.create().show()
        } else {
            // Runs only on the success path, after the series is in the database.
            ItemDatabase.addCollectionKind(
                ListState.CollectionKind.REGULAR_COLLECTION
            )

            // Checks the object passed in, not the reloaded one. An empty id means the series was
            // newly created, so the user is told so before moving on.
            if (TextUtils.isEmpty(tvseries.idOnServer)) {
                val builder = AlertDialog.Builder(mainActivity)
                // The title goes into the resource's format placeholder. For example, a sortTitle
                // of "Lost" produces that title inside the created-successfully text.
                val message = String.format(
                    mainActivity.getString(R.string.title_was_created_successfully),
                    tvseries.sortTitle
                )
                builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Reads the weak reference again at click time, so the fragment handed
                        // over may be null if it was collected while the dialog was open.
                        mainActivity.onFragmentShown(fragmentWeakRef.get())
                    })
                builder.create().show()
            } else {
                // An existing series needs no confirmation, so the activity is told at once.
                mainActivity.onFragmentShown(fragmentWeakRef.get())
            }
        }
    }
}
