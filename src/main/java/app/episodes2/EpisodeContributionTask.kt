/*
 * Uploads a locally edited TV episode to the web service, then replaces the local copy with the
 * server's version. doInBackground serializes the episode with buildEpisodeXml, uploads it under a
 * random file name, asks the service to contribute that file for the episode, and then deletes and
 * reloads the episode in the database. A failing step stores its message in mErrorMessage and
 * stops the steps after it. onPreExecute and onPostExecute reach the activity only through the
 * weakly held fragment, showing a wait dialog before the work and a failure or success dialog
 * after it.
 */
package app.episodes2

import android.app.AlertDialog
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Xml
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.TvSeriesEpisode
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class EpisodeContributionTask(private val fragmentWeakRef: WeakReference<Fragment>, private val episode: TvSeriesEpisode) :
    AsyncTask<Unit, Unit, Unit>() {
    /**
     * Null means every step succeeded. It is set by a service error, by a "nochange" reply, by an
     * unparsable reload or by a database save error, and onPostExecute then shows it in place of
     * the success dialog.
     */
    private var mErrorMessage: String? = null
    private var mSyncResult: HashMap<String, String>? = null

    protected override fun doInBackground(vararg params: Unit) {
        // A fresh UUID names the uploaded file, so the second call can point at exactly this
        // upload through its xmlfile parameter.
        val finalRemotes = UUID.randomUUID().toString()
        val xml = buildEpisodeXml(episode)
        val call1 = ApiCall(ApiEndpoint.UploadFileV2)
        call1.addParam("filename", finalRemotes)
        call1.executeWithBody(xml)
        // Without the uploaded file the contribution call has nothing to reference, so a failed
        // upload ends the task here.
        if (!call1.isSuccessful()) {
            mErrorMessage = call1.getError()
            return
        }
        val call2 = ApiCall(ApiEndpoint.ContributeEpisodeData)
        call2.addParam("xmlfile", finalRemotes)
        call2.addParam("episodeid", episode.idOnServer)
        call2.execute()
        if (!call2.isSuccessful()) {
            mErrorMessage = call2.getError()
            return
        }
        // A "nochange" note means the service found nothing new. Its message is shown through the
        // error dialog, and the local episode is neither deleted nor reloaded.
        if (call2.getNote() == "nochange") {
            mErrorMessage = call2.getMessage()
            return
        }
        // The unchecked cast relies on this endpoint's parser yielding a map of strings. A null
        // result skips the date update and leaves a new episode's id as empty text.
        val parser = call2.getParser() as GenericApiResponseParser<HashMap<String, String>>
        val syncResult: HashMap<String, String>? = parser.getResult()
        mSyncResult = syncResult
        if (syncResult != null && syncResult.containsKey("SynchronizedDate")) {
            AppSettings.setSynchronizedDate(syncResult["SynchronizedDate"])
        }
        // The local copy is removed so that the episode reloaded below replaces it.
        // A created episode has no id until the service's reply names it
        val episodeId = episode.idOnServer.ifEmpty { syncResult?.get("EpisodeID").orEmpty() }
        ItemDatabase.deleteTvSeriesEpisode(episodeId)
        // The actor limit setting must parse as a decimal integer, or parseInt throws. The same
        // value caps the cast in the request and on the reloaded episode.
        val pageSize: Int = Integer.parseInt(AppSettings.getActorLimit())
        val call3 = ApiCall(ApiEndpoint.LoadEpisodeWithPersonalDataAndImage)
        call3.addParam("episodeid", episodeId)
        call3.addParam("languagecode", episode.language.mCode)
        call3.addParam("country", episode.country.mInnerName)
        call3.addParam("actorlimit", pageSize.toString())
        call3.addParam("loadtype", "CreateEpisode")
        call3.execute()
        if (call3.isSuccessful()) {
            val parser3 = call3.getParser() as GenericApiResponseParser<TvSeriesEpisode?>
            // This local episode shadows the field: from here on it is the server's reloaded copy,
            // not the one that was uploaded.
            val episode: TvSeriesEpisode? = parser3.getResult()
            if (episode != null) {
                episode.cast.setActorLimit(pageSize)
                // saveToDatabase reports failure by returning a message rather than throwing, so a
                // non-null value becomes the dialog text.
                val error: String? = episode.saveToDatabase()
                if (error != null) {
                    mErrorMessage = error
                }
            } else {
                mErrorMessage = "Error parsing XML response of LoadEpisodeWithPersonalDataAndImage command."
            }
        } else {
            mErrorMessage = call3.getError()
        }
    }

    /**
     * Builds the uploaded document: one Episode root holding Global, LanguageSpecific,
     * CountrySpecific, RemoteIDs and Persons in that order. Each startTag is paired with an endTag
     * of the same name, and nullable strings are written as empty text, so every element is
     * present.
     */
    private fun buildEpisodeXml(episode: TvSeriesEpisode): String {
        val serializer = Xml.newSerializer()
        val writer = StringWriter()
        serializer.setOutput(writer)
        // Writes a UTF-8, standalone="yes" prologue; the empty namespace on every tag gives plain
        // unprefixed element names.
        serializer.startDocument("UTF-8", true)
        serializer.startTag("", "Episode")

        // Write global data
        serializer.startTag("", "Global")
        run {
            serializer.startTag("", "WebServiceID")
            serializer.text(episode.idOnServer)
            serializer.endTag("", "WebServiceID")
            serializer.startTag("", "Personal")
            if (episode.isPrivate) {
                serializer.text("True")
            } else {
                serializer.text("False")
            }
            serializer.endTag("", "Personal")
            serializer.startTag("", "SeasonNumber")
            serializer.text(episode.seasonNumber.toString())
            serializer.endTag("", "SeasonNumber")
            serializer.startTag("", "EpisodeNumber")
            serializer.text(episode.episodeNumber.toString())
            serializer.endTag("", "EpisodeNumber")
            serializer.startTag("", "ProductionCode")
            serializer.text(episode.productionCode ?: "")
            serializer.endTag("", "ProductionCode")
            serializer.startTag("", "AbsoluteNumber")
            serializer.text(episode.absoluteNumber.toString())
            serializer.endTag("", "AbsoluteNumber")
            serializer.startTag("", "DVDDiscId")
            serializer.text(episode.dvdDiscId ?: "")
            serializer.endTag("", "DVDDiscId")
            serializer.startTag("", "DVDSeasonNumber")
            serializer.text(episode.dvdSeason ?: "")
            serializer.endTag("", "DVDSeasonNumber")
            serializer.startTag("", "DVDEpisodeNumber")
            serializer.text(episode.dvdEpisodeNumber ?: "")
            serializer.endTag("", "DVDEpisodeNumber")
            serializer.startTag("", "DVDChapter")
            serializer.text(episode.dvdChapter ?: "")
            serializer.endTag("", "DVDChapter")
            serializer.startTag("", "SerieWebServiceID")
            serializer.text(episode.seriesItemId)
            serializer.endTag("", "SerieWebServiceID")
            serializer.startTag("", "FoundInWebService")
            if (episode.wishlisted) {
                serializer.text("False")
            } else {
                serializer.text("True")
            }
            serializer.endTag("", "FoundInWebService")
        }
        serializer.endTag("", "Global")

        // Write language specific data
        serializer.startTag("", "LanguageSpecific")
        run {
            serializer.startTag("", "Language")
            serializer.text(episode.language.name)
            serializer.endTag("", "Language")
            serializer.startTag("", "LanguageCode")
            serializer.text(episode.language.mCode.toString())
            serializer.endTag("", "LanguageCode")
            serializer.startTag("", "Title")
            serializer.text(episode.sortTitle ?: "")
            serializer.endTag("", "Title")
            serializer.startTag("", "SortTitle")
            serializer.text(episode.originalTitle ?: "")
            serializer.endTag("", "SortTitle")
            serializer.startTag("", "Description")
            // The description goes into a CDATA section, so characters such as < and & reach the
            // service unescaped, whereas text() escapes them.
            serializer.cdsect(episode.description ?: "")
            serializer.endTag("", "Description")
            serializer.startTag("", "Alternative")
            serializer.text("False")
            serializer.endTag("", "Alternative")
        }
        serializer.endTag("", "LanguageSpecific")

        // Write country specific data
        serializer.startTag("", "CountrySpecific")
        run {
            serializer.startTag("", "Country")
            serializer.text(episode.country.mInnerName.toString())
            serializer.endTag("", "Country")
            serializer.startTag("", "FirstAired")
            val firstAired = episode.originalFirstAired
            // A null first-aired date leaves FirstAired as an empty element.
            if (firstAired != null) {
                // Uses US month/day/year order with a 12-hour clock and an AM/PM marker, in UTC;
                // month, day, hour and minute are not zero-padded.
                val format = SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                serializer.text(format.format(firstAired))
            }
            serializer.endTag("", "FirstAired")
            serializer.startTag("", "Alternative")
            serializer.text("False")
            serializer.endTag("", "Alternative")
        }
        serializer.endTag("", "CountrySpecific")

        // Write remotes
        serializer.startTag("", "RemoteIDs")
        // Each remote entry becomes one RemoteID whose siteName attribute is the map key; a null
        // value is sent as empty text.
        for ((key, value) in episode.remotes) {
            serializer.startTag("", "RemoteID")
            serializer.attribute("", "siteName", key)
            var str = value
            if (str == null) {
                str = ""
            }
            serializer.text(str)
            serializer.endTag("", "RemoteID")
        }
        serializer.endTag("", "RemoteIDs")

        // Write persons
        serializer.startTag("", "Persons")
        val cast = episode.cast
        // One Person element per credit, typed by its credit type's value; a missing keyword, name
        // or nickname becomes an empty element.
        for (credit in cast.persons) {
            serializer.startTag("", "Person")
            serializer.attribute("", "Type", credit.type.value)
            serializer.startTag("", "ID")
            serializer.text(credit.keyword ?: "")
            serializer.endTag("", "ID")
            serializer.startTag("", "Name")
            serializer.text(credit.fullName ?: "")
            serializer.endTag("", "Name")
            serializer.startTag("", "Role")
            serializer.text(credit.nickname ?: "")
            serializer.endTag("", "Role")
            serializer.endTag("", "Person")
        }
        serializer.endTag("", "Persons")
        serializer.endTag("", "Episode")
        serializer.endDocument()
        return writer.toString()
    }

    /**
     * The wait dialog appears only while the fragment is alive and attached to a MainBaseActivity;
     * otherwise the work runs with no dialog.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentWeakRef.get()
        var activity: FragmentActivity? = null
        if (fragment != null) {
            activity = fragment.activity
        }
        var main: MainBaseActivity? = null
        if (activity is MainBaseActivity) {
            main = activity
        }
        if (main != null) {
            main.showWaitDialog()
        }
    }

    /**
     * If the fragment or its activity is gone, no dialog is dismissed or shown and the outcome is
     * dropped, though database changes already made remain.
     */
    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        val fragment = fragmentWeakRef.get()
        var activity: FragmentActivity? = null
        if (fragment != null) {
            activity = fragment.activity
        }
        var main: MainBaseActivity? = null
        if (activity is MainBaseActivity) {
            main = activity
        }
        if (main != null) {
            main.dismissProgressDialog()
            if (!TextUtils.isEmpty(mErrorMessage)) {
                AlertDialog.Builder(main).setMessage(mErrorMessage).setCancelable(false)
                    .setPositiveButton(R.string.ok, null).create().show()
            } else {
                AlertDialog.Builder(main).setMessage(main.getString(R.string.contribution_succeeded))
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.ok
                    ) { dialogInterface, i ->
                        dialogInterface.dismiss()
                        // The fragment is read again when OK is tapped, so the reference may
                        // already be cleared and pass null.
                        main!!.onFragmentShown(fragmentWeakRef.get())
                    }.create().show()
            }
        }
    }
}
