/*
 * Turns a CollectionSettings object into an XML document and sends it to the UploadFileV2 endpoint
 * under a random UUID file name, which can then be passed on to a SetCollectionSettings call. All
 * network and XML work runs on the AsyncTask background thread and only sets errorMessage. The
 * listener is reached through a weak reference on the UI thread, first in onPreExecute and then in
 * deliverResult with the stored message. A task instance runs once, so the message never carries
 * over between uploads.
 */
package app.collection3

import android.os.AsyncTask
import android.util.Xml

import app.api.ApiCall
import app.api.ApiEndpoint

import api.response.CollectionSettings

import org.xmlpull.v1.XmlSerializer

import settings.BoxSetsPreferenceKey

import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.UUID

class UploadCollectionSettingsTask(
    private val onlineCollectionSettings: CollectionSettings,
    private val listenerRef: WeakReference<UploadListener?>,
) : AsyncTask<Unit, Unit, Unit?>() {
    /**
     * Written on the background thread and read in onPostExecute; a null value at that point is
     * what the listener receives as success.
     */
    private var errorMessage: String? = null
    override fun doInBackground(vararg params: Unit?) {
        uploadSettings(*params)
    }

    override fun onPostExecute(aVoid: Unit?) {
        deliverResult(aVoid)
    }

    /**
     * Produces one Collection element whose attributes hold the scalar settings, with a Groups
     * child listing each group. Nullable booleans count as false, so enabled = true with
     * showCategories = null yields Active="True" and ShowCategories="False".
     */
    private fun buildSettingsXml(settings: CollectionSettings): String {
        // Build online collection settings.
        val serializer: XmlSerializer = Xml.newSerializer()
        val stringWriter = StringWriter()
        try {
            serializer.setOutput(stringWriter)
            // The second argument makes the serializer write standalone="yes" in the XML
            // declaration.
            serializer.startDocument("UTF-8", true)
            serializer.startTag("", "Collection")
            serializer.attribute(
                "",
                "Active",
                if (settings.enabled == true) "True" else "False",
            )
            serializer.attribute(
                "",
                "Password",
                settings.password,
            )
            serializer.attribute(
                "",
                "SortBy",
                settings.sortBy,
            )
            serializer.attribute(
                "",
                "ShowCategories",
                if (settings.showCategories == true) "True" else "False",
            )
            serializer.attribute(
                "",
                "TVSeriesEpisodes",
                settings.episodesDisplay,
            )
            // The attribute name comes from the enum constant's name, so renaming that constant
            // changes the uploaded XML.
            serializer.attribute(
                "",
                BoxSetsPreferenceKey.TVSeriesOnDisc.name,
                settings.onDiscDisplay,
            )
            serializer.attribute(
                "",
                "ShowGroups",
                if (settings.showGroups == true) "True" else "False",
            )
            serializer.startTag("", "Groups")
            // Groups are written in enum declaration order, leaving out the three placeholder
            // values.
            for (group in app.collection2.MovieGroup.values()) {
                if (group != app.collection2.MovieGroup.UNDEFINED
                    && group != app.collection2.MovieGroup.DUMMY_ALL
                    && group != app.collection2.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL
                ) {
                    serializer.startTag("", "Group")
                    serializer.attribute("", "Name", group.label)
                    // A label missing from settings.groups, or mapped to null, is written as
                    // Include="False".
                    serializer.attribute(
                        "",
                        "Include",
                        if (settings.groups[group.label] == true) "True" else "False",
                    )
                    serializer.endTag("", "Group")
                }
            }
            serializer.endTag("", "Groups")
            serializer.endTag("", "Collection")
            serializer.endDocument()
        } catch (e: Exception) {
            // Only the message of the caught exception is kept; the original is not attached as a
            // cause, and the error leaves doInBackground instead of landing in errorMessage.
            throw Exception("Failed to generate online collection settings xml to upload: " + e.message + ".")
        }
        return stringWriter.toString()
    }

    /**
     * Called from [doInBackground]; uploads the settings, sets
     * [errorMessage] accordingly.
     * @param params unused.
     */
    protected fun uploadSettings(vararg params: Unit?) {
        val xml: String = buildSettingsXml(onlineCollectionSettings)
        // The same random name is used for both calls, which is what links the uploaded body to
        // the settings call.
        val filename: String = UUID.randomUUID().toString()
        val uploadCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadCall.addParam("filename", filename)
        uploadCall.executeWithBody(xml)
        if (uploadCall.hasError()) {
            val registerCall = ApiCall(ApiEndpoint.SetCollectionSettings)
            registerCall.addParam("filename", filename)
            registerCall.execute()
            errorMessage = if (registerCall.hasError()) {
                null
            } else {
                "Failed to register file with online collection settings: " + registerCall.error + "."
            }
        } else {
            errorMessage =
                "Failed to upload file with online collection settings: " + uploadCall.error + "."
        }
    }

    /**
     * Called from [onPostExecute]; reports to the listener.
     * @param aVoid the value passed into `onPostExecute`.
     */
    protected fun deliverResult(aVoid: Unit?) {
        super.onPostExecute(aVoid)
        // If the listener has been garbage collected, the result is dropped without notice.
        val listener: UploadListener? = listenerRef.get()
        listener?.onUploadFinished(errorMessage)
    }

    /**
     * Runs on the UI thread before doInBackground starts, so onUploadStarted always comes before
     * onUploadFinished.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val listener: UploadListener? = listenerRef.get()
        listener?.onUploadStarted()
    }

    interface UploadListener {
        /**
         * Called on the UI thread before uploading the settings on a background
         * thread.
         */
        fun onUploadStarted()

        /**
         * Called on the UI thread after settings have been uploaded or an
         * error has occurred.
         * @param errorMessage the error message, or `null` if no errors
         */
        fun onUploadFinished(errorMessage: String?)
    }

}
