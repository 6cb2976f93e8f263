/*
 * Sends a movie to the service as an XML contribution and then reloads the stored copy into the
 * local database, using an AsyncTask. onPreExecute shows a wait dialog, doInBackground runs
 * uploadMovie, and onPostExecute hands off to showResult, which dismisses the dialog and reports
 * the outcome. uploadMovie serializes the movie with buildMovieXml, uploads that XML under a
 * random file name, asks the service to contribute that file, records the returned
 * SynchronizedDate, replaces the local row and saves the reloaded movie. The background steps put
 * their outcome in resultMessage and responseMap, and showResult reads resultMessage on the main
 * thread. The fragment is held only weakly, so both UI steps first check that it and its
 * MainBaseActivity still exist.
 */
package app.collection4

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Xml
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.database.ListState
import dk.alvelor.mymovies4forandroidfree.R
import api.response.GenericApiResponseParser
import app.movies.Movie
import app.util.MediaUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import org.xmlpull.v1.XmlSerializer
import settings.AppSettings
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Built for one movie and one fragment; as an AsyncTask it can be executed once, so every upload
 * needs a new instance.
 */
class MovieUploadTask(
    fragmentWeakRef: WeakReference<Fragment>,
    private val movie: Movie
) : AsyncTask<Unit, Void?, Unit>() {

    /**
     * get() returns null once the fragment has been collected, so every UI step checks the result
     * before touching the activity.
     */
    private val fragmentRef = fragmentWeakRef

    /**
     * Error or info message to show after the upload
     */
    private var resultMessage: String? = null

    /**
     * Holds the contribute call's reply parsed as a string map, from which SynchronizedDate and,
     * for a created movie, MovieID are read; it stays null if uploadMovie returns before that call
     * succeeds.
     */
    private var responseMap: HashMap<String, String>? = null

    /**
     * Writes into a StringWriter through the XmlPull serializer, one startTag/text/endTag triple
     * per element with an empty namespace. Each tag must be closed by name in reverse order of
     * opening, or the serializer throws. Null string fields are written as empty text through ?:
     * "", so the element is present either way.
     */
    private fun buildMovieXml(movie: Movie): String {
        val s: XmlSerializer = Xml.newSerializer()
        val writer = StringWriter()
        s.setOutput(writer)
        // The standalone flag adds standalone='yes' to the declaration; UTF-8 is only declared
        // here, because the writer collects characters rather than bytes.
        s.startDocument("UTF-8", true)
        s.startTag("", "Movie")

        // Global
        run {
            // Holds the values that do not depend on language or country. Numbers and Booleans go
            // through toString, so Adult and ActorsComplete come out as lowercase "true"/"false".
            // Flags written by hand below use "True"/"False" instead.
            s.startTag("", "Global")

            run {
                s.startTag("", "Rating")
                s.text("0")
                s.endTag("", "Rating")

                s.startTag("", "Runningtime")
                s.text(movie.position.toString())
                s.endTag("", "Runningtime")

                s.startTag("", "Status")
                s.text(movie.status ?: "")
                s.endTag("", "Status")

                s.startTag("", "Adult")
                s.text(movie.adult.toString())
                s.endTag("", "Adult")

                s.startTag("", "ActorsComplete")
                s.text(movie.cast.isComplete.toString())
                s.endTag("", "ActorsComplete")

                s.startTag("", "Budget")
                s.text(movie.budget.toString())
                s.endTag("", "Budget")

                s.startTag("", "Revenue")
                s.text(movie.revenue.toString())
                s.endTag("", "Revenue")

                s.startTag("", "Year")
                s.text(movie.productionYear.toString())
                s.endTag("", "Year")

                s.startTag("", "OriginalTitle")
                s.text(movie.originalTitle2 ?: "")
                s.endTag("", "OriginalTitle")

                // For a movie not yet on the server, idOnServer is empty and so is this element.
                s.startTag("", "Id")
                s.text(movie.idOnServer.toString())
                s.endTag("", "Id")

                s.startTag("", "MovieCollectionId")
                s.text("")
                s.endTag("", "MovieCollectionId")

                s.startTag("", "AddId")
                s.text("")
                s.endTag("", "AddId")

                s.startTag("", "FoundInWebService")
                if (movie.wishlisted) {
                    s.text("False")
                } else {
                    s.text("True")
                }
                s.endTag("", "FoundInWebService")

                s.startTag("", "IsLocalOnly")
                s.text("False")
                s.endTag("", "IsLocalOnly")

                s.startTag("", "Personal")
                // isPrivate becomes the capitalized "True"/"False" form rather than
                // Boolean.toString.
                if (movie.isPrivate) {
                    s.text("True")
                } else {
                    s.text("False")
                }
                s.endTag("", "Personal")

                s.startTag("", "DataChanged")
                s.text("")
                s.endTag("", "DataChanged")

                s.startTag("", "Locked")
                s.text("")
                s.endTag("", "Locked")
            }

            s.endTag("", "Global")
        }

        // LanguageSpecific
        run {
            // Carries the movie's own language, titles and texts. Each alternative title becomes
            // its own Title child, and an empty list leaves an empty AlternativeTitles element.
            s.startTag("", "LanguageSpecific")

            s.startTag("", "DescriptionSource")
            s.text(movie.tagline ?: "")
            s.endTag("", "DescriptionSource")

            s.startTag("", "Language")
            s.text(movie.language.name.toString())
            s.endTag("", "Language")

            s.startTag("", "LanguageCode")
            s.text(movie.language.mCode.toString())
            s.endTag("", "LanguageCode")

            s.startTag("", "Title")
            s.text(movie.title ?: "")
            s.endTag("", "Title")

            s.startTag("", "SortTitle")
            s.text(movie.sortTitle ?: "")
            s.endTag("", "SortTitle")

            s.startTag("", "AlternativeTitles")
            for (title in movie.alternativeTitles) {
                s.startTag("", "Title")
                s.text(title)
                s.endTag("", "Title")
            }
            s.endTag("", "AlternativeTitles")

            s.startTag("", "Description")
            // Written as a CDATA section, so characters such as < and & in the description go out
            // without entity escaping, unlike the text() fields.
            s.cdsect(movie.description ?: "")
            s.endTag("", "Description")

            s.startTag("", "Tagline")
            s.text(movie.tagline2 ?: "")
            s.endTag("", "Tagline")

            s.startTag("", "Alternative")
            s.text("False")
            s.endTag("", "Alternative")

            s.startTag("", "YoutubeTrailerId")
            s.text(movie.youtubeTrailer ?: "")
            s.endTag("", "YoutubeTrailerId")

            s.startTag("", "DataChanged")
            s.text("")
            s.endTag("", "DataChanged")

            s.endTag("", "LanguageSpecific")
        }

        // AlternativeLanguagePart
        run {
            // Nothing in this block comes from the movie: it is a fixed Neutral/neu placeholder
            // marked Alternative True, with every other field empty.
            s.startTag("", "AlternativeLanguagePart")

            s.startTag("", "DescriptionSource")
            s.text("")
            s.endTag("", "DescriptionSource")

            s.startTag("", "Language")
            s.text("Neutral")
            s.endTag("", "Language")

            s.startTag("", "LanguageCode")
            s.text("neu")
            s.endTag("", "LanguageCode")

            s.startTag("", "Title")
            s.text("")
            s.endTag("", "Title")

            s.startTag("", "SortTitle")
            s.text("")
            s.endTag("", "SortTitle")

            s.startTag("", "AlternativeTitles")
            s.endTag("", "AlternativeTitles")

            s.startTag("", "Description")
            s.cdsect("")
            s.endTag("", "Description")

            s.startTag("", "Tagline")
            s.text("")
            s.endTag("", "Tagline")

            s.startTag("", "Alternative")
            s.text("True")
            s.endTag("", "Alternative")

            s.startTag("", "YoutubeTrailerId")
            s.text("")
            s.endTag("", "YoutubeTrailerId")

            s.startTag("", "DataChanged")
            s.text("")
            s.endTag("", "DataChanged")

            s.endTag("", "AlternativeLanguagePart")
        }

        // CountrySpecific
        run {
            // Values tied to the movie's country; the same mInnerName is also sent as the country
            // parameter when the movie is reloaded.
            s.startTag("", "CountrySpecific")

            s.startTag("", "Country")
            s.text(movie.country.mInnerName.toString())
            s.endTag("", "Country")

            s.startTag("", "ReleaseDate")
            val countryReleaseDate = movie.countryReleaseDate
            // Locale.US keeps the AM/PM marker and digits in ASCII whatever the device language
            // is. The time is taken in UTC, where a picked day is kept as its midnight. Minutes are
            // not zero-padded: 5 March 2021 14:07:09 gives "3/5/2021 2:7:09 PM". No date picked
            // leaves the element empty.
            if (MediaUtils.isValidTimeMillis(countryReleaseDate)) s.text(
                SimpleDateFormat(
                    "M/d/yyyy h:m:ss a",
                    Locale.US
                ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(movie.countryReleaseDate)
            )
            s.endTag("", "ReleaseDate")

            s.startTag("", "Rating")
            // Sends the parental rating's position number, not its text; the text goes in
            // RatingCause.
            s.text(movie.parentalRating.position.toString())
            s.endTag("", "Rating")

            s.startTag("", "RatingCause")
            s.text(movie.parentalRating.description ?: "")
            s.endTag("", "RatingCause")

            s.startTag("", "Website")
            s.text(movie.countryWebsite ?: "")
            s.endTag("", "Website")

            s.startTag("", "Alternative")
            s.text("False")
            s.endTag("", "Alternative")

            s.startTag("", "DataChanged")
            s.text("")
            s.endTag("", "DataChanged")

            s.endTag("", "CountrySpecific")
        }

        // NeutralPart
        run {
            // Mirrors CountrySpecific with every field empty, except Rating -1 and Alternative
            // True.
            s.startTag("", "NeutralPart")

            s.startTag("", "Country")
            s.text("")
            s.endTag("", "Country")

            s.startTag("", "ReleaseDate")
            s.text("")
            s.endTag("", "ReleaseDate")

            s.startTag("", "Rating")
            s.text("-1")
            s.endTag("", "Rating")

            s.startTag("", "RatingCause")
            s.text("")
            s.endTag("", "RatingCause")

            s.startTag("", "Website")
            s.text("")
            s.endTag("", "Website")

            s.startTag("", "Alternative")
            s.text("True")
            s.endTag("", "Alternative")

            s.startTag("", "DataChanged")
            s.text("")
            s.endTag("", "DataChanged")

            s.endTag("", "NeutralPart")
        }

        // Genres
        run {
            s.startTag("", "Genres")

            // One Genre element per entry, in the collection's iteration order; no genres gives an
            // empty Genres element.
            for (genre in movie.tags.genres) {
                s.startTag("", "Genre")
                s.text(genre)
                s.endTag("", "Genre")
            }

            s.endTag("", "Genres")
        }

        // RemoteIDs
        run {
            s.startTag("", "RemoteIDs")

            // Each map entry becomes one element, with the key as an attribute and the value as
            // text: an entry "x" to "123" gives <RemoteID SiteName="x">123</RemoteID>, and a null
            // value gives empty text.
            for (entry in movie.remoteIds) {
                s.startTag("", "RemoteID")
                s.attribute("", "SiteName", entry.key)
                s.text(entry.value ?: "")
                s.endTag("", "RemoteID")
            }

            s.endTag("", "RemoteIDs")
        }

        // ProductionCompanies
        run {
            s.startTag("", "ProductionCompanies")

            for (productionCompany in movie.productionCompanies) {
                s.startTag("", "Company")
                s.text(productionCompany)
                s.endTag("", "Company")
            }

            s.endTag("", "ProductionCompanies")
        }

        // ProductionCountries
        run {
            s.startTag("", "ProductionCountries")

            for (country in movie.productionCountries) {
                s.startTag("", "Country")
                // Countries are named by mInnerName, as in the Country elements above.
                s.text(country.mInnerName)
                s.endTag("", "Country")
            }

            s.endTag("", "ProductionCountries")
        }

        // SpokenLanguages
        run {
            s.startTag("", "SpokenLanguages")

            for (language in movie.spokenLanguages) {
                s.startTag("", "Language")
                // Spoken languages go by name, while LanguageCode elsewhere uses mCode.
                s.text(language.name)
                s.endTag("", "Language")
            }

            s.endTag("", "SpokenLanguages")
        }

        // Personal
        run {
            // Only Country, LanguageCode, CollectionNumber, Type and Group come from the movie.
            // The rest are fixed defaults: Booleans "False", Price and Value "0.00", UserRating
            // "0", and empty text or CDATA. Elements such as Added, Categories, Path and PathType
            // are opened and closed with no content at all.
            s.startTag("", "Personal")

            s.startTag("", "Country")
            s.text(movie.country.mInnerName.toString())
            s.endTag("", "Country")

            s.startTag("", "LanguageCode")
            s.text(movie.language.mCode.toString())
            s.endTag("", "LanguageCode")

            s.startTag("", "CollectionNumber")
            s.text(movie.crew.collectionNumber.toString())
            s.endTag("", "CollectionNumber")

            s.startTag("", "UserRating")
            s.text("0")
            s.endTag("", "UserRating")

            s.startTag("", "Location")
            s.cdsect("")
            s.endTag("", "Location")

            s.startTag("", "LentTo")
            s.text("")
            s.endTag("", "LentTo")

            s.startTag("", "LentDue")
            s.text("")
            s.endTag("", "LentDue")

            s.startTag("", "LocalTrailer")
            s.cdsect("")
            s.endTag("", "LocalTrailer")

            s.startTag("", "Watched")
            s.text("False")
            s.endTag("", "Watched")

            s.startTag("", "ExcludeOnline")
            s.text("False")
            s.endTag("", "ExcludeOnline")

            s.startTag("", "ExcludeMobile")
            s.text("False")
            s.endTag("", "ExcludeMobile")

            s.startTag("", "InvisibleToFriends")
            s.text("False")
            s.endTag("", "InvisibleToFriends")

            s.startTag("", "Title")
            s.text("")
            s.endTag("", "Title")

            s.startTag("", "SortTitle")
            s.text("")
            s.endTag("", "SortTitle")

            s.startTag("", "Type")
            s.text(movie.crew.type ?: "")
            s.endTag("", "Type")

            s.startTag("", "Group")
            s.text(movie.crew.group.name)
            s.endTag("", "Group")

            s.startTag("", "Added")
            s.endTag("", "Added")

            s.startTag("", "DiscConnected")
            s.text("False")
            s.endTag("", "DiscConnected")

            s.startTag("", "OnlyDiscConnected")
            s.text("False")
            s.endTag("", "OnlyDiscConnected")

            s.startTag("", "Online")
            s.text("False")
            s.endTag("", "Online")

            s.startTag("", "Categories")
            s.endTag("", "Categories")

            s.startTag("", "PurchaseDate")
            s.text("")
            s.endTag("", "PurchaseDate")

            s.startTag("", "Price")
            s.text("0.00")
            s.endTag("", "Price")

            s.startTag("", "PurchasePlace")
            s.text("")
            s.endTag("", "PurchasePlace")

            s.startTag("", "ValuePerDate")
            s.text("")
            s.endTag("", "ValuePerDate")

            s.startTag("", "Value")
            s.text("0.00")
            s.endTag("", "Value")

            s.startTag("", "Condition")
            s.text("")
            s.endTag("", "Condition")

            s.startTag("", "Notes")
            s.cdsect("")
            s.endTag("", "Notes")

            s.startTag("", "Tags")
            s.cdsect("")
            s.endTag("", "Tags")

            s.startTag("", "Path")
            s.endTag("", "Path")

            s.startTag("", "PathType")
            s.endTag("", "PathType")

            s.startTag("", "DataChanged")
            s.text("")
            s.endTag("", "DataChanged")

            s.startTag("", "DunePaths")
            s.cdsect("")
            s.endTag("", "DunePaths")

            s.startTag("", "PlayerPaths")
            s.cdsect("")
            s.endTag("", "PlayerPaths")

            s.startTag("", "CalroLia")
            s.endTag("", "CalroLia")

            s.endTag("", "Personal")
        }

        // Persons
        run {
            s.startTag("", "Persons")

            // One Person per cast member, with the person type's value as the type attribute. Role
            // is filled from nickname, and null ID, name or nickname gives empty text.
            for (person in movie.cast.persons) {
                s.startTag("", "Person")
                s.attribute("", "type", person.type.value)

                s.startTag("", "ID")
                s.text(person.id ?: "")
                s.endTag("", "ID")

                s.startTag("", "Name")
                s.text(person.fullName ?: "")
                s.endTag("", "Name")

                s.startTag("", "Role")
                s.text(person.nickname ?: "")
                s.endTag("", "Role")

                s.endTag("", "Person")
            }

            s.endTag("", "Persons")
        }

        s.endTag("", "Movie")
        // endDocument closes any open tags and flushes the serializer, so the writer must be read
        // only after this call.
        s.endDocument()

        return writer.toString()
    }

    /**
     * Runs on the worker thread and touches no UI; its outcome reaches showResult only through
     * resultMessage. The casts of the parsers are unchecked, so each assumes the endpoint's parser
     * yields the stated type.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun uploadMovie(vararg params: Unit?) {
        // A random UUID string such as "3f2b…-…" names the uploaded file and is passed again as
        // xmlfile in the contribute call, which is how the second call finds the XML from the
        // first.
        val filename = UUID.randomUUID().toString()
        val movieXml = buildMovieXml(movie)

        // First upload the xml on the server
        val apiCall = ApiCall(ApiEndpoint.UploadFileV2)
        apiCall.addParam("filename", filename)
        // The serialized XML is sent as the request body under the filename parameter.
        apiCall.executeWithBody(movieXml)
        if (!apiCall.hasError()) {
            resultMessage = apiCall.error
            return
        }

        // Contribute the movie
        val contributeCall =
            ApiCall(ApiEndpoint.ContributeMovieData)
        // movieid is empty for a movie that does not exist on the server yet; the service's reply
        // then supplies the id through MovieID.
        contributeCall.addParam("xmlfile", filename)
        contributeCall.addParam("movieid", movie.idOnServer)
        contributeCall.execute()
        if (!contributeCall.hasError()) {
            resultMessage = contributeCall.error
            return
        }

        // A "nochange" note ends the work here. Its message becomes resultMessage, so showResult
        // shows it in a dialog, and the local database is left as it was.
        if (contributeCall.note == "nochange") {
            resultMessage = contributeCall.message
            return
        }

        // Store synchronizedDate
        val parser =
            contributeCall.parser as GenericApiResponseParser<HashMap<String, String>>
        // The parser result may be null, so both the SynchronizedDate and MovieID lookups guard
        // against it.
        responseMap = parser.result
        if (responseMap != null &&
            responseMap!!.containsKey("SynchronizedDate")
        ) {
            // The date string is stored in the session as received, without parsing.
            AppSettings.getSession().synchronizedDate = responseMap!!["SynchronizedDate"]
        }

        // A created movie has no id until the service's reply names it
        val movieId = movie.idOnServer.ifEmpty { responseMap?.get("MovieID").orEmpty() }
        // Delete old movie from database
        ItemDatabase.getInstance().deleteMovieByIdOnServer(movieId)

        // Load the movie from the server
        val actorLimit = Integer.parseInt(AppSettings.getSession().actorLimit)
        // The reload asks for the same language code and country that were sent, and for the actor
        // limit taken from the session. That limit is parsed with Integer.parseInt just above,
        // which throws NumberFormatException if the setting is not numeric.
        val loadCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
        loadCall.addParam("movieid", movieId)
        loadCall.addParam("languagecode", movie.language.mCode)
        loadCall.addParam("country", movie.country.mInnerName)
        loadCall.addParam("actorlimit", actorLimit.toString())
        loadCall.addParam("loadtype", "CreateMovie")
        loadCall.execute()
        if (loadCall.hasError()) {
            // Save the movie in the database
            val movieResult = (loadCall.parser as GenericApiResponseParser<Movie>).result
            if (movieResult != null) {
                // The limit used in the request is applied again to the parsed cast before saving.
                // Any non-empty string that saveToDatabase returns becomes resultMessage and is
                // shown as a dialog.
                movieResult.cast.setActorLimit(actorLimit)
                resultMessage = movieResult.saveToDatabase()
            }
        } else {
            resultMessage = loadCall.error
        }
    }

    /**
     * Show result
     */
    protected fun showResult(result: Unit?) {
        super.onPostExecute(result)
        // If the fragment was collected or detached, or its activity is not a MainBaseActivity,
        // mainBaseActivity is null and nothing further happens.
        val activity: FragmentActivity? = fragmentRef.get()?.activity
        val mainBaseActivity = activity as? MainBaseActivity

        if (mainBaseActivity != null) {
            // This pairs with showWaitDialog in onPreExecute and runs before any result dialog
            // appears.
            mainBaseActivity.dismissProgressDialog()

            // Any non-empty resultMessage, whether an error or the "nochange" message, is shown
            // with a single OK button. setCancelable(false) means back or an outside tap cannot
            // dismiss it.
            if (!TextUtils.isEmpty(resultMessage)) {
                // An error occured
                val alertDialogBuilder = AlertDialog.Builder(mainBaseActivity)
                alertDialogBuilder.setMessage(resultMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null)
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } else {
                // Reached only when resultMessage is null or empty.
                ItemDatabase.getInstance().addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)

                // An empty idOnServer means the movie was created rather than edited. The success
                // message puts movie.title into the string resource through String.format, and
                // onFragmentShown runs only after OK is tapped.
                if (TextUtils.isEmpty(movie.idOnServer)) {
                    // New movie was created
                    val alertDialogBuilder = AlertDialog.Builder(mainBaseActivity)
                    val message = String.format(
                        mainBaseActivity.getString(
                            R.string.title_was_created_successfully
                        ), movie.title
                    )
                    alertDialogBuilder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(
                            R.string.ok,
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // The fragment is looked up again when the button is tapped, so a
                                // null may reach onFragmentShown if the fragment has been
                                // collected by then.
                                mainBaseActivity.onFragmentShown(fragmentRef.get())
                            })
                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                } else {
                    // For an edited movie, there is no confirmation dialog, and the fragment is
                    // reported at once.
                    mainBaseActivity.onFragmentShown(fragmentRef.get())
                }
            }
        }
    }

    /**
     * Runs on the main thread after doInBackground returns and delegates to showResult.
     */
    override fun onPostExecute(result: Unit) {
        showResult(result)
    }

    /**
     * Runs on the main thread before the background work starts; the wait dialog appears only when
     * the fragment's activity is a MainBaseActivity.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentRef.get()?.activity
        if (activity is MainBaseActivity) {
            val mainBaseActivity = activity
            mainBaseActivity.showWaitDialog()
        }
    }

    /**
     * Runs on a worker thread, so the network calls and database writes in uploadMovie stay off
     * the main thread.
     */
    override fun doInBackground(vararg params: Unit?): Unit {
        uploadMovie(*params)
    }
}
