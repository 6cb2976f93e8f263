/*
 * Parses an XML reply into a DOM and reads status flags from the first Response element's
 * attributes. Any failure is recorded in resultCode and errorMessage rather than thrown. parseXml
 * stores the raw text before parsing, and the image, token and document fields hold the rest of
 * the reply for subclasses.
 */
package app.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import api.response.ResultCode
import okhttp3.ResponseBody
import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

/**
 * resultCode stays NO_ERROR unless parsing fails or the server reports a "failed" status.
 * Open: the typed reply parsers (api.response.GenericApiResponseParser) are handed the same
 * document, image, body and token.
 */
open class ApiResponse {
    var resultCode = ResultCode.NO_ERROR
    var errorMessage: String? = null
    var status: String? = null
        /**
         * status, noChangeMessage, syncedDate and both flags are written only by parseXml, and
         * each keeps its previous value when its attribute is absent.
         */
        private set
    var noChangeMessage: String? = null
        private set
    var syncedDate: String? = null
        private set
    var isValidationFailed = false
        private set
    var isPasswordChanged = false
        private set
    open var document: Document? = null
    open var token: String? = null
    open var image: Bitmap? = null
    /**
     * Read-only alias of image.
     */
    val bitmap: Bitmap? get() = image
    /** The raw XML text of the reply. */
    open var body: String? = null

    fun decodeImage(body: ResponseBody) {
        // BitmapFactory.decodeStream returns null for data it cannot decode, which leaves image
        // null.
        this.image = BitmapFactory.decodeStream(body.byteStream())
    }

    fun parseXml(data: String?) {
        // Null or empty input fails before parsing and leaves body and document as they were.
        if (TextUtils.isEmpty(data)) {
            this.resultCode = ResultCode.FAILED_PARSE_XML_TO_DOM
            this.errorMessage = "Returned body string is empty."
            return
        }
        // body is stored before parsing, so the raw text is kept even when parsing then fails.
        this.body = data
        try {
            val factory = DocumentBuilderFactory.newInstance()
            try {
                // Rejects any DOCTYPE declaration; a parser without this feature throws
                // ParserConfigurationException, which is swallowed, and parsing goes on without
                // the feature.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (ignored: ParserConfigurationException) {
                // the platform parser does not support this feature
            }
            factory.isExpandEntityReferences = false
            document = factory.newDocumentBuilder().parse(InputSource(StringReader(data)))
            // getElementsByTagName searches the whole tree in document order, so the first
            // Response element anywhere is used, nested or not.
            val childNodes = document!!.getElementsByTagName("Response")
            if (childNodes.length == 0) {
                this.resultCode = ResultCode.FAILED_PARSE_XML_TO_DOM
                this.errorMessage = "Missing Response node."
                return
            }
            val node = childNodes.item(0)
            val synchronizedDateAttrib = node.attributes.getNamedItem("SynchronizedDate")
            if (synchronizedDateAttrib != null) {
                syncedDate = synchronizedDateAttrib.textContent
            }
            val statusAttr = node.attributes.getNamedItem("status")
            // The also block sets status whenever the attribute exists, even to an empty string,
            // before the emptiness check runs.
            if (statusAttr != null && !TextUtils.isEmpty(statusAttr.textContent.also { status = it })) {
                if ("failed" == status!!.lowercase(Locale.ROOT)) {
                    this.resultCode = ResultCode.MYMOVIES_SERVICE_ERROR
                    this.errorMessage = node.firstChild.nodeValue
                }
                if ("nochange" == status!!.lowercase(Locale.getDefault())) {
                    this.noChangeMessage = node.firstChild.nodeValue
                }
            }
            val validationAttr = node.attributes.getNamedItem("validationfailed")
            if (validationAttr != null && !TextUtils.isEmpty(validationAttr.textContent)) {
                // Only the value true, in any letter case, sets the flag; any other non-empty
                // value clears it.
                this.isValidationFailed = "true" == validationAttr.textContent.lowercase(Locale.getDefault())
            }
            val passwordChangedAttr = node.attributes.getNamedItem("passwordchanged")
            if (passwordChangedAttr != null && !TextUtils.isEmpty(passwordChangedAttr.textContent)) {
                this.isPasswordChanged = "true" == passwordChangedAttr.textContent.lowercase(Locale.getDefault())
            }
        } catch (ex: Exception) {
            // Every exception, including malformed XML and the no-child case, maps to
            // FAILED_PARSE_XML_TO_DOM; document may already be set when the failure comes after
            // parsing.
            this.resultCode = ResultCode.FAILED_PARSE_XML_TO_DOM
            this.errorMessage = ex.message
        }
    }

}
