/*
 * Uploads a movie collection to the server as XML in a background AsyncTask and reports the result
 * on the UI thread. onPreExecute shows a wait dialog, and doInBackground runs uploadCollection.
 * That step builds the XML with buildCollectionXml, uploads it under a random file name and passes
 * that name to a second call that contributes the file to the collection. It then deletes the
 * local collection, reloads it from the server and saves it. The fields errorMessage and
 * movieStats carry results from the background step to onPostExecute, which shows an error dialog,
 * shows a creation message, or re-shows the fragment.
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
import dk.alvelor.mymovies4forandroidfree.R
import api.response.GenericApiResponseParser
import app.movies.MovieCollectionItem
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID
import org.xmlpull.v1.XmlSerializer

/**
 * The fragment is held through a WeakReference, so a task that is still running does not keep it
 * alive. Every UI step has to cope with it being gone.
 */
class CollectionUploadTask(
    private val fragmentRef: WeakReference<Fragment>,
    private val movieCollection: MovieCollectionItem
) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Set on the background thread and read in onPostExecute. A null or empty value is taken as
     * success there.
     */
    private var errorMessage: String? = null
    /**
     * Key/value result of the contribute call. Only "SynchronizedDate" and "MovieCollectionID" are
     * read from it.
     */
    private var movieStats: HashMap<String, String>? = null

    /**
     * Writes the whole MovieCollection document in a fixed element order: Global,
     * LanguageSpecific, AlternativeLanguagePart, CountrySpecific, NeutralPart, Movies and
     * Personal. Most elements are fixed literals, and only a few come from the collection.
     */
    private fun buildCollectionXml(movieCollection: MovieCollectionItem): String {
        val serial: XmlSerializer = Xml.newSerializer()
        val writer = StringWriter()
        val ns = ""

        try {
            serial.setOutput(writer)
            // Writes an XML declaration with UTF-8 encoding and standalone set to yes.
            serial.startDocument("UTF-8", true)
            serial.startTag(ns, "MovieCollection")
            serial.startTag(ns, "Global")
            serial.startTag(ns, "Adult").text(movieCollection.adult.toString()).endTag(ns, "Adult")
            serial.startTag(ns, "OriginalTitle").text(movieCollection.originalTitle3 ?: "").endTag(ns, "OriginalTitle")
            serial.startTag(ns, "Id").text(movieCollection.idOnServer.toString()).endTag(ns, "Id")
            serial.startTag(ns, "AddId").text("").endTag(ns, "AddId")
            serial.startTag(ns, "FoundInWebService")
            // Written as the inverse of wishlisted: a wishlisted collection gives "False", any
            // other gives "True".
            if (movieCollection.wishlisted) {
                serial.text("False")
            } else {
                serial.text("True")
            }
            serial.endTag(ns, "FoundInWebService")

            serial.startTag(ns, "IsLocalOnly").text("False").endTag(ns, "IsLocalOnly")
            serial.startTag(ns, "Personal").text("True").endTag(ns, "Personal")
            serial.startTag(ns, "DataChanged").text("").endTag(ns, "DataChanged")
            serial.startTag(ns, "Locked").text("").endTag(ns, "Locked")
            serial.startTag(ns, "ActorsComplete").text("False").endTag(ns, "ActorsComplete")
            serial.endTag(ns, "Global")

            serial.startTag(ns, "LanguageSpecific")
            serial.startTag(ns, "DescriptionSource").text(movieCollection.tagline ?: "").endTag(ns, "DescriptionSource")
            serial.startTag(ns, "Language").text(movieCollection.language.name.toString()).endTag(ns, "Language")
            serial.startTag(ns, "LanguageCode").text(movieCollection.language.mCode.toString()).endTag(ns, "LanguageCode")
            serial.startTag(ns, "Title").text(movieCollection.sortTitle ?: "").endTag(ns, "Title")
            serial.startTag(ns, "SortTitle").text(movieCollection.originalTitle ?: "").endTag(ns, "SortTitle")
            serial.startTag(ns, "AlternativeTitles").endTag(ns, "AlternativeTitles")
            // cdsect puts the description in a CDATA section, so characters such as < or & in it
            // are written without escaping.
            serial.startTag(ns, "Description").also { it.cdsect(movieCollection.description ?: "") }.endTag(ns, "Description")
            serial.startTag(ns, "Alternative").text("False").endTag(ns, "Alternative")
            serial.startTag(ns, "DataChanged").text("").endTag(ns, "DataChanged")
            serial.endTag(ns, "LanguageSpecific")

            serial.startTag(ns, "AlternativeLanguagePart")
            serial.startTag(ns, "DescriptionSource").text("").endTag(ns, "DescriptionSource")
            serial.startTag(ns, "Language").text("Neutral").endTag(ns, "Language")
            serial.startTag(ns, "LanguageCode").text("neu").endTag(ns, "LanguageCode")
            serial.startTag(ns, "Title").text("").endTag(ns, "Title")
            serial.startTag(ns, "SortTitle").text("").endTag(ns, "SortTitle")
            serial.startTag(ns, "AlternativeTitles").endTag(ns, "AlternativeTitles")
            serial.startTag(ns, "Description").also { it.cdsect("") }.endTag(ns, "Description")
            serial.startTag(ns, "Alternative").text("True").endTag(ns, "Alternative")
            serial.startTag(ns, "DataChanged").text("").endTag(ns, "DataChanged")
            serial.endTag(ns, "AlternativeLanguagePart")

            serial.startTag(ns, "CountrySpecific")
            serial.startTag(ns, "Country").text(movieCollection.country.mInnerName.toString()).endTag(ns, "Country")
            serial.startTag(ns, "Website").text(movieCollection.countryWebsite ?: "").endTag(ns, "Website")
            serial.startTag(ns, "Alternative").text("False").endTag(ns, "Alternative")
            serial.startTag(ns, "DataChanged").text("").endTag(ns, "DataChanged")
            serial.endTag(ns, "CountrySpecific")

            serial.startTag(ns, "NeutralPart")
            serial.startTag(ns, "Country").text("").endTag(ns, "Country")
            serial.startTag(ns, "ReleaseDate").text("").endTag(ns, "ReleaseDate")
            serial.startTag(ns, "Rating").text("-1").endTag(ns, "Rating")
            serial.startTag(ns, "RatingCause").text("").endTag(ns, "RatingCause")
            serial.startTag(ns, "Website").text("").endTag(ns, "Website")
            serial.startTag(ns, "Alternative").text("True").endTag(ns, "Alternative")
            serial.startTag(ns, "DataChanged").text("").endTag(ns, "DataChanged")
            serial.endTag(ns, "NeutralPart")

            serial.startTag(ns, "Movies")
            // Writes one Movie element per child, holding its idOnServer, in childMovies order. An
            // empty list still gives an empty Movies element.
            for (movie in movieCollection.childMovies) {
                serial.startTag(ns, "Movie").text(movie.idOnServer).endTag(ns, "Movie")
            }
            serial.endTag(ns, "Movies")

            serial.startTag(ns, "Personal")
            serial.startTag(ns, "Country").text(movieCollection.country.mInnerName.toString()).endTag(ns, "Country")
            serial.startTag(ns, "LanguageCode").text(movieCollection.language.mCode.toString()).endTag(ns, "LanguageCode")
            serial.startTag(ns, "CollectionNumber").text(movieCollection.crew.collectionNumber.toString()).endTag(ns, "CollectionNumber")
            serial.startTag(ns, "UserRating").text("0").endTag(ns, "UserRating")
            serial.startTag(ns, "Location").also { it.cdsect("") }.endTag(ns, "Location")
            serial.startTag(ns, "LentTo").text("").endTag(ns, "LentTo")
            serial.startTag(ns, "LentDue").text("").endTag(ns, "LentDue")
            serial.startTag(ns, "LocalTrailer").also { it.cdsect("") }.endTag(ns, "LocalTrailer")
            serial.startTag(ns, "Watched").text("False").endTag(ns, "Watched")
            serial.startTag(ns, "ExcludeOnline").text("False").endTag(ns, "ExcludeOnline")
            serial.startTag(ns, "ExcludeMobile").text("False").endTag(ns, "ExcludeMobile")
            serial.startTag(ns, "InvisibleToFriends").text("False").endTag(ns, "InvisibleToFriends")
            serial.startTag(ns, "Title").text("").endTag(ns, "Title")
            serial.startTag(ns, "SortTitle").text("").endTag(ns, "SortTitle")
            serial.startTag(ns, "Group").text(movieCollection.crew.group.name).endTag(ns, "Group")
            serial.startTag(ns, "Added").endTag(ns, "Added")
            serial.startTag(ns, "Notes").also { it.cdsect("") }.endTag(ns, "Notes")
            serial.startTag(ns, "Tags").also { it.cdsect("") }.endTag(ns, "Tags")
            serial.startTag(ns, "DataChanged").text("").endTag(ns, "DataChanged")
            serial.endTag(ns, "Personal")

            serial.endTag(ns, "MovieCollection")
            serial.endDocument()

            return writer.toString()
        } catch (e: Exception) {
        }

        // Reached only when a serializer call throws. The exception is dropped and an empty string
        // is returned, which uploadCollection sends as the body unchanged.
        return ""
    }

    private fun uploadCollection(vararg params: Unit) {
        // This random UUID string is the link between the two calls. It is the upload's filename
        // and later the contribute call's xmlfile.
        val remoteCollectionFileName = UUID.randomUUID().toString()
        val collectionXml = buildCollectionXml(movieCollection)

        // Upload the collection XML as a file under a random name
        val uploadApiCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApiCall.addParam("filename", remoteCollectionFileName)
        uploadApiCall.executeWithBody(collectionXml)

        // On this branch the upload call's error text is stored and the contribute, delete and
        // reload steps are all skipped.
        if (!uploadApiCall.hasError()) {
            errorMessage = uploadApiCall.error
            return
        }

        // Ask the server to take over the uploaded file as collection data
        val contributeUploadedCollectionApiCall = ApiCall(ApiEndpoint.ContributeMovieCollectionData)
        contributeUploadedCollectionApiCall.addParam("xmlfile", remoteCollectionFileName)
        contributeUploadedCollectionApiCall.addParam("moviecollectionid", movieCollection.idOnServer)
        contributeUploadedCollectionApiCall.execute()

        // Same pattern as the upload check: this branch stores the contribute call's error and
        // stops before the local delete.
        if (!contributeUploadedCollectionApiCall.hasError()) {
            errorMessage = contributeUploadedCollectionApiCall.error
            return
        }

        // Unchecked cast; it presumes this endpoint's parser yields a string map. A parser of any
        // other class would throw a ClassCastException here.
        val uploadCollectionParser = contributeUploadedCollectionApiCall.parser as GenericApiResponseParser<HashMap<String, String>>
        movieStats = uploadCollectionParser.result

        // The local copy lets Kotlin smart-cast to non-null, which it cannot do on the mutable
        // field.
        val movieStats = this.movieStats

        if (movieStats != null && movieStats.containsKey("SynchronizedDate")) {
            AppSettings.setSynchronizedDate(movieStats["SynchronizedDate"])
        }

        // The local copy is removed before the reload, so the collection saved from the server's
        // response is the one kept locally.
        // A created collection has no id until the service's reply names it
        val collectionId = movieCollection.idOnServer.ifEmpty { movieStats?.get("MovieCollectionID").orEmpty() }
        ItemDatabase.deleteMovieCollection(collectionId)

        Integer.parseInt(AppSettings.getSyncFrequency())

        // Reload the collection from the server and store it locally
        val loadMovieCollectionParams = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
        loadMovieCollectionParams.addParam("moviecollectionid", collectionId)
        loadMovieCollectionParams.addParam("languagecode", movieCollection.language.mCode)
        loadMovieCollectionParams.addParam("country", movieCollection.country.mInnerName)
        loadMovieCollectionParams.addParam("loadtype", "CreateMovieCollection")
        loadMovieCollectionParams.execute()

        // When hasError() returns true, a non-null parsed collection is saved, and a failed save's
        // message becomes errorMessage. A null result leaves errorMessage as it was.
        if (loadMovieCollectionParams.hasError()) {
            val parser = loadMovieCollectionParams.parser as GenericApiResponseParser<MovieCollectionItem?>

            parser.result?.let { movieCollection ->
                val collectionSaveError = movieCollection.saveToDatabase()

                if (collectionSaveError != null) {
                    errorMessage = collectionSaveError
                    return
                }

                errorMessage = null
                return
            }
        } else {
            // On this branch the reload call's own error text becomes the message shown.
            errorMessage = loadMovieCollectionParams.error
        }

        return
    }

    /**
     * Runs off the UI thread and touches no views, only the two fields and the database.
     */
    override fun doInBackground(vararg params: Unit): Unit {
        uploadCollection(*params)
    }

    /**
     * AsyncTask runs this on the UI thread after doInBackground, so the fields it reads are
     * already final.
     */
    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        val fragment = fragmentRef.get()
        // The fragment may have been collected or detached, or its activity may be another class.
        // In any of these cases the task ends with no dialog closed or shown.
        val applicationActivity = fragment?.activity as? MainBaseActivity

        if (applicationActivity == null) {
            return
        }

        applicationActivity.dismissProgressDialog()

        // TextUtils.isEmpty treats null and "" alike, so either one counts as success.
        if (!TextUtils.isEmpty(errorMessage)) {
            AlertDialog.Builder(applicationActivity)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show()
            return
        }

        // Reached only on success, so the collection kind is recorded only after a completed
        // upload.
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)

        // A collection that already had a server id is an update and simply re-shows the fragment.
        // An empty id means it was just created, so a confirmation is shown first.
        if (!TextUtils.isEmpty(movieCollection.idOnServer)) {
            applicationActivity.onFragmentShown(fragmentRef.get())
            return
        }

        val messageText = applicationActivity.getString(R.string.title_was_created_successfully)

        AlertDialog.Builder(applicationActivity)
            .setMessage(String.format(messageText, movieCollection.sortTitle))
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                // The reference is read again at click time, so the value passed may be null if
                // the fragment has since been collected.
                applicationActivity.onFragmentShown(fragmentRef.get())
            }.create()
            .show()
    }

    /**
     * Runs on the UI thread before doInBackground. With no live fragment or a different activity
     * class, no wait dialog is shown.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentRef.get()
        val applicationActivity = fragment?.activity as? MainBaseActivity

        if (applicationActivity != null) {
            applicationActivity.showWaitDialog()
        }
    }
}
