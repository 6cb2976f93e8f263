/*
 * Serializes a TitleListItem to XML and uploads it on a background thread in two API calls. The
 * XML is first sent as a file under a random UUID name, and then a second call names that file
 * together with the list's server id. On success the returned SynchronizedDate is saved to the
 * session and the list poster is fetched. Any error is kept in uploadError, and onPostExecute
 * hands it and the list to the listener, but only if the listener is still reachable.
 */
package app.sync3

import android.os.AsyncTask
import android.util.Xml
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ListHelper
import app.movies.Language
import app.movies.TitleListItem
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.UUID
import org.xmlpull.v1.XmlSerializer
import settings.AppSettings

/**
 * The listener is held weakly, so if it has been collected by the time the task finishes, no
 * callback is made.
 */
class ListUploadTask(private val listenerRef: WeakReference<UploadListener>, private val list: TitleListItem) :
    AsyncTask<Unit, Void, Unit>() {

    /**
     * error is null when every step succeeded.
     */
    interface UploadListener {
        fun onListSynchronized(error: String?, list: TitleListItem)
    }

    /**
     * Written on the background thread in uploadList and read on the main thread in deliverResult
     * after the background work has finished.
     */
    private var uploadError: String? = null

    /**
     * Builds the document in a fixed element order, starting with the Global and LanguageSpecific
     * parts; fields with no value are written as elements with empty text.
     */
    private fun buildListXml(item: TitleListItem): String {
        val serializer: XmlSerializer = Xml.newSerializer()
        val writer = StringWriter()
        serializer.setOutput(writer)
        serializer.startDocument("UTF-8", true)
        serializer.run {
            startTag("", "List")
            startTag("", "Global")
            startTag("", "Id")
            text(item.idOnServer)
            endTag("", "Id")
            startTag("", "AddId"); text(""); endTag("", "AddId")
            // Derived from wishlisted: a wishlisted list writes "False", any other list writes
            // "True".
            startTag("", "FoundInWebService")
            if (item.wishlisted) {
                text("False")
            } else {
                text("True")
            }
            endTag("", "FoundInWebService")
            // A second Global element nested inside the outer Global, carrying the multilingual
            // flag.
            startTag("", "Global")
            text(if (item.isMultilinguistic) "True" else "False")
            endTag("", "Global")
            startTag("", "Ranked")
            text(if (item.isRanked) "True" else "False")
            endTag("", "Ranked")
            startTag("", "Personal")
            text(if (item.isPrivate) "True" else "False")
            endTag("", "Personal")
            startTag("", "DataChanged"); text(""); endTag("", "DataChanged")
            startTag("", "Locked"); text(""); endTag("", "Locked")
            endTag("", "Global")
            startTag("", "LanguageSpecific")
            startTag("", "Language"); text(item.status.displayName.toString()); endTag("", "Language")
            startTag("", "LanguageCode"); text(item.status.code.toString()); endTag("", "LanguageCode")
            startTag("", "Title"); text(item.sortTitle ?: ""); endTag("", "Title")
            startTag("", "SortTitle"); text(item.originalTitle ?: ""); endTag("", "SortTitle")
            startTag("", "Tags")
            for (tag in item.tags2) {
                startTag("", "Tag")
                // Tags and descriptions go out as CDATA sections rather than escaped text.
                serializer.cdsect(tag)
                endTag("", "Tag")
            }
            endTag("", "Tags")
            startTag("", "Description")
            serializer.cdsect(item.description ?: "")
            endTag("", "Description")
            startTag("", "DataChanged"); text(""); endTag("", "DataChanged")
            endTag("", "LanguageSpecific")
        }

        // The English part is added only for a list that is multilingual, public and not in
        // English; a public multilingual Danish list gets both language parts, while an English
        // one gets only the main part. Missing English fields become empty strings.
        if (item.isMultilinguistic && item.isPublic && item.status != Language.ENGLISH) {
            val title = item.englishTitle ?: ""
            val sortTitle = item.englishSortTitle ?: ""
            val description = item.englishDescription ?: ""
            serializer.run {
                startTag("", "AlternativeLanguagePart")
                startTag("", "Language"); text("English"); endTag("", "Language")
                startTag("", "LanguageCode"); text("en"); endTag("", "LanguageCode")
                startTag("", "Title"); text(title); endTag("", "Title")
                startTag("", "SortTitle"); text(sortTitle); endTag("", "SortTitle")
                startTag("", "Tags")
                for (tag in item.englishTags) {
                    startTag("", "Tag")
                    serializer.cdsect(tag)
                    endTag("", "Tag")
                }
                endTag("", "Tags")
                startTag("", "Description")
                serializer.cdsect(description)
                endTag("", "Description")
                startTag("", "DataChanged"); text(""); endTag("", "DataChanged")
                endTag("", "AlternativeLanguagePart")
            }
        }

        serializer.run {
            startTag("", "Movies")
            // One Movie element per child movie, holding that movie's server id.
            for (movie in item.childMovies) {
                startTag("", "Movie")
                text(movie.idOnServer)
                endTag("", "Movie")
            }
            endTag("", "Movies")
            // The Personal block uses fixed defaults except for LanguageCode, CollectionNumber and
            // Group, which come from the item.
            startTag("", "Personal")
            startTag("", "LanguageCode"); text(item.status.code.toString()); endTag("", "LanguageCode")
            startTag("", "CollectionNumber")
            text(item.crew.collectionNumber.toString())
            endTag("", "CollectionNumber")
            startTag("", "UserRating"); text("0"); endTag("", "UserRating")
            startTag("", "Location"); serializer.cdsect(""); endTag("", "Location")
            startTag("", "LentTo"); text(""); endTag("", "LentTo")
            startTag("", "LentDue"); text(""); endTag("", "LentDue")
            startTag("", "LocalTrailer"); serializer.cdsect(""); endTag("", "LocalTrailer")
            startTag("", "Watched"); text("False"); endTag("", "Watched")
            startTag("", "ExcludeOnline"); text("False"); endTag("", "ExcludeOnline")
            startTag("", "ExcludeMobile"); text("False"); endTag("", "ExcludeMobile")
            startTag("", "InvisibleToFriends"); text("False"); endTag("", "InvisibleToFriends")
            startTag("", "Title"); text(""); endTag("", "Title")
            startTag("", "SortTitle"); text(""); endTag("", "SortTitle")
            startTag("", "Group"); text(item.crew.group.name); endTag("", "Group")
            startTag("", "Added"); endTag("", "Added")
            startTag("", "Notes"); serializer.cdsect(""); endTag("", "Notes")
            startTag("", "Tags"); serializer.cdsect(""); endTag("", "Tags")
            startTag("", "DataChanged"); text(""); endTag("", "DataChanged")
            endTag("", "Personal")
            endTag("", "List")
        }
        // endDocument closes any tags still open and flushes the output, so the writer holds the
        // complete document afterwards.
        serializer.endDocument()
        return writer.toString()
    }

    /**
     * Runs off the main thread; the Unit params carry nothing.
     */
    override fun doInBackground(vararg params: Unit) {
        uploadList(*params)
    }

    protected fun uploadList(vararg params: Unit) {
        // The random name links the uploaded file to the contribute call that follows.
        val tempFileName = UUID.randomUUID().toString()
        val content = buildListXml(list)
        val uploadApi = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApi.addParam("filename", tempFileName)
        uploadApi.executeWithBody(content)
        // Each step stops at the first failure and keeps that failure's error, so the later calls
        // are skipped.
        if (!uploadApi.isSuccessful()) {
            uploadError = uploadApi.error
            return
        }

        val syncApi = ApiCall(ApiEndpoint.ContributeListData)
        syncApi.addParam("xmlfile", tempFileName)
        syncApi.addParam("listid", list.idOnServer)
        syncApi.execute()
        if (!syncApi.isSuccessful()) {
            uploadError = syncApi.error
            return
        }

        // The cast assumes this endpoint's parser produces a string-to-string map.
        @Suppress("UNCHECKED_CAST")
        val result = (syncApi.parser as GenericApiResponseParser<HashMap<String, String>>).result
        // The synchronization date is stored only when the response contains it.
        if (result.containsKey("SynchronizedDate")) {
            AppSettings.AppSession.setSynchronizedDate(result.get("SynchronizedDate"))
        }

        // This local value shadows the field; a non-null poster error replaces the field, while
        // null leaves it null, since the earlier failures already returned.
        val uploadError = ListHelper.fetchListPoster(list.idOnServer, list.status)
        if (uploadError != null) {
            this.uploadError = uploadError
        }
    }

    /**
     * Runs on the main thread after doInBackground has finished.
     */
    override fun onPostExecute(result: Unit) {
        deliverResult(result)
    }

    protected fun deliverResult(result: Unit) {
        super.onPostExecute(result)
        val listener = listenerRef.get()
        listener?.onListSynchronized(uploadError, list)
    }
}
