/*
 * Sends a user's contribution for a missing data field of a movie, disc title or collection to the
 * server on a background thread, then reports the outcome to a fragment. runContribution picks one
 * path from the field and the item type. Image fields upload each local file under a fresh UUID
 * name, then post a contribution call that refers to those names. Other fields post an XML body
 * built by buildContributionXml, and disc covers are first scaled down and rewritten as JPEG by
 * resizeImageFile and resizeBitmap. Each path returns an error text or null, kept in errorMessage,
 * which showResult reads with serverMessage on the main thread.
 */
package app.sync2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.AsyncTask
import android.text.TextUtils

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import app.movies.AudioTrack
import app.movies.ItemType
import app.movies.Country
import app.movies.Language
import app.movies.ContributionField
import app.movies.Movie
import app.movies.MovieRelease
import app.movies.Subtitle

import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem

import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import api.response.GenericApiResponseParser

import app.result.ErrorResult
import app.result.Result
import app.result.SuccessResult

import app.subscription.SubscriptionManager

import app.util.AppUtils
import app.util.MediaUtils

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.math.floor

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The fragment is held weakly, so a fragment that is gone by the time a callback runs simply gets
 * no dialog or result; contributionData fields are reused per field type, for example sortKey as a
 * file path for image uploads.
 */
class ContributeDataFieldAsyncTask(
    private val fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>,
    private val itemIdOnServer: String,
    private val itemCountry: Country,
    private val itemLanguage: Language,
    private val itemCollectionType: ItemType,
    private val missingDataField: ContributionField,
    private val contributionData: MissingDataItem
) :
    AsyncTask<Unit?, Unit?, Unit?>() {
    /**
     * Written by runContribution on the worker thread and read by showResult on the main thread;
     * null or empty means the contribution succeeded.
     */
    private var errorMessage: String? = null
    /**
     * Set only after a successful cover or missing-data call, from the "message" entry of the
     * response; the poster and backdrop paths leave it null.
     */
    private var serverMessage: String? = null

    /**
     * Runs on the main thread before doInBackground, showing the wait dialog only when the
     * fragment is still alive and its activity is a MainBaseActivity.
     */
    override fun onPreExecute() {
        val fragment = fragmentWeakRef.get()
        (fragment?.activity as? MainBaseActivity)?.showWaitDialog()
    }

    override fun doInBackground(vararg params: Unit?) {
        runContribution(*params)
    }

    /**
     * Image fields are matched first, so the item type only matters for the remaining fields; an
     * item type other than MOVIE or DISC yields a fixed error text, which showResult then
     * displays.
     */
    protected fun runContribution(vararg params: Unit?) {
        errorMessage = when (missingDataField) {
            ContributionField.COVERS -> uploadDiscCovers()
            ContributionField.MOVIEPOSTER,
            ContributionField.TVSERIESPOSTER,
            ContributionField.MOVIECOLLECTIONPOSTER -> uploadPoster()

            ContributionField.MOVIEBACKDROP,
            ContributionField.TVSERIESBACKDROP,
            ContributionField.MOVIECOLLECTIONBACKDROP -> uploadBackdrop()

            else -> {
                when (itemCollectionType) {
                    ItemType.MOVIE -> addMovieMissingData()
                    ItemType.DISC -> addDiscMissingData()
                    else -> {
                        "ContributeDataFieldAsyncTask.doInBackground not implemented for $itemCollectionType"
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread after runContribution has stored its outcome in the fields.
     */
    override fun onPostExecute(result: Unit?) {
        this.showResult(result)
    }

    private fun uploadBackdrop(): String? {
        // The UUID names the uploaded file on the server, and the same value is passed again as
        // "filename" so the contribute call can refer to the upload.
        val guid = UUID.randomUUID().toString()
        val uploadApiCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApiCall.addParam("filename", guid)
        // The file at contributionData.sortKey is sent as is, without the resizing applied to disc
        // covers.
        uploadApiCall.executeWithFile(File(contributionData.sortKey))
        // A failed upload stops here, so no contribution call ever refers to a file that was not
        // stored.
        if (!uploadApiCall.isSuccessful()) {
            return uploadApiCall.error
        }
        val apiCall: ApiCall
        if (missingDataField === ContributionField.MOVIEBACKDROP) {
            apiCall = ApiCall(ApiEndpoint.ContributeMovieImage)
        } else if (missingDataField === ContributionField.TVSERIESBACKDROP) {
            apiCall = ApiCall(ApiEndpoint.ContributeTVImage)
        } else if (missingDataField === ContributionField.MOVIECOLLECTIONBACKDROP) {
            apiCall = ApiCall(ApiEndpoint.ContributeMovieCollectionImage)
        } else {
            // Only the three backdrop fields pick an endpoint; any other field returns null after
            // the upload has already been made.
            return null
        }

        apiCall.addParam("elementid", itemIdOnServer)
        apiCall.addParam("usermessage", contributionData.barcode ?: "")
        // MOVIECOLLECTIONBACKDROP falls to the else branch and is sent as the plain "Backdrop"
        // type.
        val type = when (missingDataField) {
            ContributionField.MOVIEBACKDROP -> "MovieBackdrop"
            ContributionField.TVSERIESBACKDROP -> "SeriesBackdrop"
            else -> "Backdrop"
        }
        apiCall.addParam("type", type)
        apiCall.addParam("filename", guid)
        // coverPath travels as "subtype" and backCoverPath as "alignment"; a null in either is
        // sent as an empty string.
        apiCall.addParam("subtype", contributionData.coverPath ?: "")
        val alignment = contributionData.backCoverPath ?: ""
        apiCall.addParam("alignment", alignment)

        apiCall.execute()

        return if (!apiCall.isSuccessful()) {
            apiCall.error
        } else {
            null
        }
    }

    /**
     * Follows the same upload-then-contribute order as uploadBackdrop, but sends coverPath as
     * "languagecode" and has no subtype or alignment parameters.
     */
    private fun uploadPoster(): String? {
        val guid = UUID.randomUUID().toString()
        val uploadApiCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApiCall.addParam("filename", guid)
        uploadApiCall.executeWithFile(File(contributionData.sortKey))
        if (!uploadApiCall.isSuccessful()) {
            return uploadApiCall.error
        }
        val apiCall: ApiCall

        if (missingDataField === ContributionField.MOVIEPOSTER) {
            apiCall = ApiCall(ApiEndpoint.ContributeMovieImage)
        } else if (missingDataField === ContributionField.TVSERIESPOSTER) {
            apiCall = ApiCall(ApiEndpoint.ContributeTVImage)
        } else if (missingDataField === ContributionField.MOVIECOLLECTIONPOSTER) {
            apiCall = ApiCall(ApiEndpoint.ContributeMovieCollectionImage)
        } else {
            return null
        }

        apiCall.addParam("elementid", itemIdOnServer)
        apiCall.addParam("usermessage", contributionData.barcode ?: "")
        // MOVIECOLLECTIONPOSTER falls to the else branch and is sent as "Poster".
        val type = when (missingDataField) {
            ContributionField.MOVIEPOSTER -> "MoviePoster"
            ContributionField.TVSERIESPOSTER -> "SeriesPoster"
            else -> "Poster"
        }

        apiCall.addParam("type", type)
        apiCall.addParam("filename", guid)
        apiCall.addParam("languagecode", contributionData.coverPath ?: "")

        apiCall.execute()

        return if (!apiCall.isSuccessful()) {
            apiCall.error
        } else {
            null
        }
    }

    /**
     * Each image is resized in place before upload, and the first failure returns at once, so
     * later images are neither resized nor uploaded.
     */
    private fun uploadDiscCovers(): String? {
        var errorMessage = resizeImageFile(contributionData.sortKey)
        if (errorMessage != null) {
            return "Error uploading image 1: $errorMessage"
        }
        val guid1 = UUID.randomUUID().toString()
        val uploadApiCall1 = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApiCall1.addParam("filename", guid1)
        uploadApiCall1.executeWithFile(File(contributionData.sortKey))
        if (!uploadApiCall1.isSuccessful()) {
            return uploadApiCall1.error
        }

        // The back cover path comes from contributionData.countryCode and is handled exactly like
        // the front cover.
        errorMessage = resizeImageFile(contributionData.countryCode)
        if (errorMessage != null) {
            return "Error uploading image 2: $errorMessage"
        }
        val guid2 = UUID.randomUUID().toString()
        val uploadApiCall2 = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApiCall2.addParam("filename", guid2)
        uploadApiCall2.executeWithFile(File(contributionData.countryCode))
        if (!uploadApiCall2.isSuccessful()) {
            return uploadApiCall2.error
        }

        // The third image is optional; when languageCode is empty, guid3 stays empty and an empty
        // evidenceimage is sent.
        var guid3 = ""
        if (!TextUtils.isEmpty(contributionData.languageCode)) {
            errorMessage = resizeImageFile(contributionData.languageCode)
            if (errorMessage != null) {
                return "Error uploading image 3: $errorMessage"
            }
            guid3 = UUID.randomUUID().toString()
            val uploadApiCall3 = ApiCall(ApiEndpoint.UploadFileV2)
            uploadApiCall3.addParam("filename", guid3)
            uploadApiCall3.executeWithFile(File(contributionData.languageCode))
            if (!uploadApiCall3.isSuccessful()) {
                return uploadApiCall3.error
            }
        }

        // All GUIDs refer to files uploaded above, so this call must come after every upload has
        // succeeded.
        val apiCall = ApiCall(ApiEndpoint.ContributeDiscTitleCovers)
        apiCall.addParam("titleid", itemIdOnServer)
        apiCall.addParam("frontcoverfile", guid1)
        apiCall.addParam("backcoverfile", guid2)
        apiCall.addParam("evidenceimage", guid3)
        apiCall.addParam("usermessage", contributionData.barcode ?: "")

        apiCall.execute()

        return if (apiCall.isSuccessful()) {
            // On success the value returned by SyncManager.loadDiscTitle becomes this method's
            // result, so a non-null return from it is reported as the error.
            serverMessage = (apiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result["message"]

            SyncManager.loadDiscTitle(itemIdOnServer, true)
        } else {
            apiCall.error
        }
    }

    private fun addDiscMissingData(): String? {
        val apiCall = ApiCall(ApiEndpoint.PostAddDiscTitleMissingDataExtended)
        apiCall.addParam("titleid", itemIdOnServer)
        // The title id goes as a parameter and the contribution itself as the XML body.
        apiCall.executeWithBody(buildContributionXml())

        return if (apiCall.isSuccessful()) {
            serverMessage = (apiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result["message"]

            SyncManager.loadDiscTitle(itemIdOnServer, true)
        } else {
            apiCall.error
        }
    }

    private fun addMovieMissingData(): String? {
        val apiCall = ApiCall(ApiEndpoint.PostAddMovieMissingDataExtended)
        apiCall.addParam("movieid", itemIdOnServer)
        // Country and language travel with the movie id because the same values are handed to
        // SyncManager.loadMovie below.
        apiCall.addParam("country", itemCountry.mInnerName)
        apiCall.addParam("languagecode", itemLanguage.mCode)
        apiCall.executeWithBody(buildContributionXml())

        return if (apiCall.isSuccessful()) {
            serverMessage = (apiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result["message"]

            SyncManager.loadMovie(itemIdOnServer, itemCountry, itemLanguage)
        } else {
            apiCall.error
        }
    }

    /**
     * Produces a Contribution root with DataType, DataValue, DataType2, DataValue2, UserMessage
     * and Client children in that order; any exception while building it leaves the result as an
     * empty string, which is then posted as the body.
     */
    private fun buildContributionXml(): String {
        var contributionXml = ""

        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            val document = documentBuilder.newDocument()

            val rootElement = document.createElement("Contribution")
            document.appendChild(rootElement)

            var currentElement = document.createElement("DataType")
            currentElement.textContent = missingDataField.internalName
            rootElement.appendChild(currentElement)

            currentElement = document.createElement("DataValue")
            // For list fields a non-empty coverPath, or backCoverPath for SUBTITLES, acts only as
            // a flag for filling DataValue with child elements; otherwise coverPath itself becomes
            // its text.
            if (missingDataField === ContributionField.DISCS && !TextUtils.isEmpty(contributionData.coverPath)) {
                appendDiscs(document, currentElement)
            } else if (missingDataField === ContributionField.AUDIO_TRACKS && !TextUtils.isEmpty(contributionData.coverPath)) {
                appendAudioTracks(document, currentElement)
            } else if (missingDataField === ContributionField.SUBTITLES && !TextUtils.isEmpty(contributionData.backCoverPath)) {
                appendSubtitles(document, currentElement)
            } else if (missingDataField === ContributionField.MOVIES && !TextUtils.isEmpty(contributionData.coverPath)) {
                appendMovies(document, currentElement)
            } else {
                currentElement.textContent = contributionData.coverPath
            }

            rootElement.appendChild(currentElement)

            currentElement = document.createElement("DataType2")
            currentElement.textContent = missingDataField.fallbackKey
            rootElement.appendChild(currentElement)

            currentElement = document.createElement("DataValue2")
            // A null backCoverPath becomes an empty element rather than being left out.
            currentElement.textContent = if (contributionData.backCoverPath != null) contributionData.backCoverPath else ""
            rootElement.appendChild(currentElement)

            currentElement = document.createElement("UserMessage")
            currentElement.textContent = if (contributionData.barcode != null) contributionData.barcode else ""
            rootElement.appendChild(currentElement)

            currentElement = document.createElement("Client")
            // Combines tier and app version with one space, for example an inner name "Free" and
            // version "5.0" give "Free 5.0".
            currentElement.textContent = SubscriptionManager.getUserTier().innerName + " " + MyMoviesApp.versionName
            rootElement.appendChild(currentElement)

            contributionXml = AppUtils.documentToString(document)
        } catch (e: Exception) {
        }

        return contributionXml
    }

    /**
     * Entries are taken in order and the loop stops at the first UNDEFINED kind, so any entries
     * after it are never written.
     */
    private fun appendSubtitles(document: Document, element: Element) {
        val subtitles = contributionData.ratings.tracks

        for (subtitle in subtitles) {
            if (subtitle.kind === Subtitle.SubtitleKind.UNDEFINED) {
                break
            }
            val currentElement = document.createElement("Subtitle")
            if (subtitle.kind === Subtitle.SubtitleKind.LANGUAGE) {
                // The first character of the language name is upper-cased and the rest kept, so
                // "french" becomes "French"; an empty name would throw inside substring, ending up
                // in buildContributionXml's catch.
                currentElement.setAttribute(
                    "Language",
                    subtitle.language.name.substring(0, 1).uppercase(Locale.getDefault()) +
                        subtitle.language.name.substring(1)
                )
            } else {
                currentElement.setAttribute("Language", subtitle.kind.label)
            }
            element.appendChild(currentElement)
        }
    }

    private fun appendMovies(document: Document, element: Element) {
        val movieIDs = contributionData.genres

        for (item in movieIDs) {
            // Each entry is cast to Movie; a different type throws ClassCastException, which
            // buildContributionXml's catch turns into an empty body.
            val movieID = (item as Movie).idOnServer

            val currentElement = document.createElement("Movie")
            currentElement.setAttribute("ID", movieID)
            element.appendChild(currentElement)
        }
    }

    private fun appendDiscs(document: Document, element: Element) {
        val discs = contributionData.relatedItems as ArrayList<MovieRelease>

        for (disc in discs) {
            var subElement = document.createElement("Disc")
            // Boolean.toString writes "true" or "false" in lower case for these attributes, while
            // DoubleSided below is written as "True" or "False".
            subElement.setAttribute("BonusDisc", disc.isEnabled.toString())
            subElement.setAttribute("DigitalCopy", disc.isLocked.toString())

            var currentElement = document.createElement("Name")
            currentElement.textContent = disc.name
            subElement.appendChild(currentElement)

            currentElement = document.createElement("DoubleSided")
            if (disc.isHidden) {
                currentElement.textContent = "True"
            } else {
                currentElement.textContent = "False"
            }

            subElement.appendChild(currentElement)

            currentElement = document.createElement("DiscIdSideA")
            // A missing disc id on either side is written as an empty element, so every Disc
            // always has both DiscIdSideA and DiscIdSideB.
            if (disc.primaryCover.value != null) {
                currentElement.textContent = disc.primaryCover.value
            } else {
                currentElement.textContent = ""
            }
            subElement.appendChild(currentElement)

            currentElement = document.createElement("DiscIdSideB")
            if (disc.secondaryCover.value != null) {
                currentElement.textContent = disc.secondaryCover.value
            } else {
                currentElement.textContent = ""
            }
            subElement.appendChild(currentElement)
            element.appendChild(subElement)
        }
    }

    private fun appendAudioTracks(document: Document, element: Element) {
        for (audioTrack in contributionData.subItems as ArrayList<AudioTrack>) {
            // Tracks that are not complete are skipped entirely rather than written with partial
            // attributes.
            if (audioTrack.isComplete()) {
                val subElement = document.createElement("AudioTrack")
                // Both branches set Type and Channels; only the Language attribute differs, taking
                // the capitalised language name for LANGUAGE kinds and the kind label otherwise.
                if (audioTrack.kind === AudioTrack.AudioKind.LANGUAGE) {
                    subElement.setAttribute(
                        "Language",
                        audioTrack.language.name.substring(0, 1).uppercase(Locale.getDefault()) +
                            audioTrack.language.name.substring(1)
                    )
                    subElement.setAttribute("Type", audioTrack.type.label)
                    subElement.setAttribute("Channels", audioTrack.channels.label)
                } else {
                    subElement.setAttribute("Language", audioTrack.kind.label)
                    subElement.setAttribute("Type", audioTrack.type.label)
                    subElement.setAttribute("Channels", audioTrack.channels.label)
                }

                element.appendChild(subElement)
            }
        }
    }

    /**
     * The progress dialog is dismissed before either outcome is shown, and an empty error string
     * counts as success.
     */
    private fun showResult(result: Unit?) {
        val fragment = fragmentWeakRef.get()
        (fragment?.activity as? MainBaseActivity)?.dismissProgressDialog()

        if (!errorMessage.isNullOrEmpty()) {
            val fragment = fragmentWeakRef.get()
            (fragment?.activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        } else {
            // Passes serverMessage even when it is null, as it is after a poster or backdrop
            // upload.
            fragmentWeakRef.get()?.showContributionResult(serverMessage)
        }
    }

    // Scales the image file down and overwrites it as JPEG; returns an error text or null
    private fun resizeImageFile(path: String?): String? {
        // An empty path is rejected along with null, giving the same error text.
        if (path.isNullOrEmpty()) {
            return "Error resizing image file:" + " path is null"
        }

        // Decoding with the reference size as a target keeps the loaded bitmap small before the
        // exact scaling in resizeBitmap.
        val decodeBitmapResult = MediaUtils.decodeSampledBitmap(
            path,
            MyMoviesApp.referenceWidth,
            MyMoviesApp.referenceHeight
        )

        if (decodeBitmapResult.isError) {
            return "Error resizing image file:: " + decodeBitmapResult.message
        }

        val resizeBitmapResult = resizeBitmap(decodeBitmapResult.value as Bitmap?)

        // resizeBitmap recycles its source on success, so the isRecycled check avoids recycling
        // twice; on its failure paths the decoded bitmap is recycled here.
        val bitmap = decodeBitmapResult.value as Bitmap?
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }

        if (resizeBitmapResult.isError) {
            return "Error resizing image file: path: $path: " + resizeBitmapResult.message
        }

        try {
            // Opening the stream on the same path replaces the original file, so the later upload
            // sends the resized JPEG at quality 85.
            val out = FileOutputStream(path)

            val bitmap = resizeBitmapResult.value as Bitmap?
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 85, out)

            val bitmap1 = resizeBitmapResult.value as Bitmap?
            bitmap1?.recycle()
            out.close()
        } catch (e: Exception) {
            return "Error resizing image file: path: $path: " + e.message
        }

        return null
    }

    /**
     * Shrinks width first and then height, each time keeping the aspect ratio, and never enlarges.
     * Assuming a reference size of 1000x1500, a 2000x4000 source becomes 1000x2000, then the ratio
     * 0.75 gives 750x1500.
     */
    private fun resizeBitmap(source: Bitmap?): Result {
        if (source == null) {
            return ErrorResult("Error resizing bitmap:" + " source is null")
        }

        try {
            var newWidth = source.width
            var newHeight = source.height

            if (newWidth > MyMoviesApp.referenceWidth) {
                // floor rounds down, so the scaled side never exceeds the exact proportional
                // value.
                newHeight = floor(newHeight.toDouble() * MyMoviesApp.referenceWidth.toFloat() / newWidth.toFloat()).toInt()
                newWidth = MyMoviesApp.referenceWidth
            }
            if (newHeight > MyMoviesApp.referenceHeight) {
                val ratio = MyMoviesApp.referenceHeight.toFloat() / newHeight.toFloat()

                newWidth = floor(newWidth.toDouble() * ratio).toInt()
                newHeight = MyMoviesApp.referenceHeight
            }


            // create a mutable bitmap of the target size
            val bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            // draw the source scaled into the destination rect
            val tempPaint = Paint()
            // Filtering smooths the downscaled pixels when the source is drawn into the smaller
            // rectangle.
            tempPaint.isFilterBitmap = true
            canvas.drawBitmap(
                source,
                null,
                Rect(0, 0, newWidth, newHeight),
                tempPaint
            )

            // The source is recycled only on success; when an exception is thrown, recycling is
            // left to the caller.
            source.recycle()
            return SuccessResult(bitmap)
        } catch (e: Exception) {
            return ErrorResult("Error resizing bitmap: " + e.message)
        }
    }
}
