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
import app.movies.AudioTrack
import app.movies.Disc2
import app.movies.Subtitle
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import org.xmlpull.v1.XmlSerializer
import settings.AppSettings
import java.io.File
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Contributes one disc title: its data as an uploaded XML document (ContributeDiscTitleData),
 * then, when they changed, its front and back covers (ContributeDiscTitleCovers), and reloads the
 * server's copy into the local database. A disc without a server id is created; the reply names
 * its new id. contribution is true when a disc of the catalogue is corrected (it is in the
 * collection already, so its movies are not added again) and false when the user's own disc is
 * created or edited. The fragment is held weakly, like the other upload tasks.
 */
class ContributeDiscTask(
    private val fragmentRef: WeakReference<Fragment>,
    private val disc: Disc2,
    private val frontCoverPath: String?,
    private val backCoverPath: String?,
    private val contribution: Boolean,
    private val coverChanged: Boolean
) : AsyncTask<Unit, Unit, Unit>() {

    /** Error or info message to show after the upload; empty means success. */
    private var resultMessage: String? = null

    private fun buildDiscXml(disc: Disc2): String {
        val s: XmlSerializer = Xml.newSerializer()
        val writer = StringWriter()
        val ns = ""
        s.setOutput(writer)
        s.startDocument("UTF-8", true)
        s.startTag(ns, "Title")

        s.startTag(ns, "Global")
        s.startTag(ns, "Id").text(disc.idOnServer).endTag(ns, "Id")
        s.startTag(ns, "Barcode").text(disc.barcode ?: "").endTag(ns, "Barcode")
        s.startTag(ns, "ReleaseCountry").text(disc.releaseCountry.mInnerName).endTag(ns, "ReleaseCountry")
        s.startTag(ns, "ImdbId").text(disc.imdbId ?: "").endTag(ns, "ImdbId")
        s.startTag(ns, "ProductionYear").text(disc.productionYear.toString()).endTag(ns, "ProductionYear")
        s.startTag(ns, "ReleaseDate").text(disc.releaseDate.toString()).endTag(ns, "ReleaseDate")
        s.startTag(ns, "RunningTime").text(disc.position.toString()).endTag(ns, "RunningTime")
        s.startTag(ns, "AspectRatio").text(disc.aspectRatio ?: "").endTag(ns, "AspectRatio")
        s.startTag(ns, "VideoStandard").text(disc.videoStandard.label).endTag(ns, "VideoStandard")
        s.startTag(ns, "MediaType").text(disc.mediaType ?: "").endTag(ns, "MediaType")
        s.startTag(ns, "Edition").text(disc.edition ?: "").endTag(ns, "Edition")
        s.startTag(ns, "ExtraFeatures").text(disc.extraFeatures ?: "").endTag(ns, "ExtraFeatures")
        s.startTag(ns, "Is3d").text(disc.is3d.toString()).endTag(ns, "Is3d")
        s.startTag(ns, "Mastered4K").text(disc.mastered4K.toString()).endTag(ns, "Mastered4K")
        s.startTag(ns, "CountAs").text(disc.countAs.toString()).endTag(ns, "CountAs")
        s.startTag(ns, "ParentalRating").text(disc.parentalRating.position.toString()).endTag(ns, "ParentalRating")
        s.startTag(ns, "ParentalRatingCause").text(disc.parentalRating.description ?: "").endTag(ns, "ParentalRatingCause")
        s.startTag(ns, "Personal").text(if (disc.isPrivate) "True" else "False").endTag(ns, "Personal")
        // its digital copies by their labels, "|" between them, as the add-missing-data screen sends its DigitalCopy
        s.startTag(ns, "DigitalCopy").text(disc.digitalCopies.joinToString("|")).endTag(ns, "DigitalCopy")
        // its cover's type, and whether it has a slip cover, as the add-missing-data screen sends CoverType and SlipCover
        s.startTag(ns, "CoverType").text(disc.cover.type ?: "").endTag(ns, "CoverType")
        s.startTag(ns, "SlipCover").text(if (disc.cover.isSlipCover) "True" else "False").endTag(ns, "SlipCover")
        s.endTag(ns, "Global")

        s.startTag(ns, "LanguageSpecific")
        // a disc keeps its title in sortTitle, its sort title in originalTitle and its original title in originalTitle4
        s.startTag(ns, "Title").text(disc.sortTitle ?: "").endTag(ns, "Title")
        s.startTag(ns, "SortTitle").text(disc.originalTitle ?: "").endTag(ns, "SortTitle")
        s.startTag(ns, "OriginalTitle").text(disc.originalTitle4 ?: "").endTag(ns, "OriginalTitle")
        s.startTag(ns, "Description")
        s.cdsect(disc.description ?: "")
        s.endTag(ns, "Description")
        s.endTag(ns, "LanguageSpecific")

        s.startTag(ns, "DiscTypes")
        for (discType in disc.discTypes) s.startTag(ns, "DiscType").text(discType.label).endTag(ns, "DiscType")
        s.endTag(ns, "DiscTypes")
        // the discs, each as the add-missing-data screen's Discs editor writes it
        s.startTag(ns, "Discs")
        for (d in disc.physicalDiscs) {
            s.startTag(ns, "Disc").attribute(ns, "BonusDisc", d.isBonusDisc.toString()).attribute(ns, "DigitalCopy", d.isDigitalCopy.toString())
            s.startTag(ns, "Name").text(d.name ?: "").endTag(ns, "Name")
            s.startTag(ns, "DoubleSided").text(if (d.isDoubleSided) "True" else "False").endTag(ns, "DoubleSided")
            s.startTag(ns, "DiscIdSideA").text(d.discIdSideA.value ?: "").endTag(ns, "DiscIdSideA")
            s.startTag(ns, "DiscIdSideB").text(d.discIdSideB.value ?: "").endTag(ns, "DiscIdSideB")
            s.endTag(ns, "Disc")
        }
        s.endTag(ns, "Discs")
        s.startTag(ns, "Genres")
        for (genre in disc.tags.genres) s.startTag(ns, "Genre").text(genre).endTag(ns, "Genre")
        s.endTag(ns, "Genres")
        s.startTag(ns, "Studios")
        for (studio in disc.studios) s.startTag(ns, "Studio").text(studio.name ?: "").endTag(ns, "Studio")
        s.endTag(ns, "Studios")
        s.startTag(ns, "RegionCodes")
        for (regionCode in disc.regionCodes) s.startTag(ns, "RegionCode").text(regionCode).endTag(ns, "RegionCode")
        s.endTag(ns, "RegionCodes")
        // its subtitles and audio tracks, each by its language or its kind, as the add-missing-data screen sends them (and Disc2 stores their names), one with nothing picked left out
        s.startTag(ns, "Subtitles")
        for (t in disc.subtitles.tracks) if (t.kind != Subtitle.SubtitleKind.UNDEFINED) s.startTag(ns, "Subtitle").attribute(ns, "Language", if (t.kind == Subtitle.SubtitleKind.LANGUAGE) t.language.displayName else t.kind.label).endTag(ns, "Subtitle")
        s.endTag(ns, "Subtitles")
        s.startTag(ns, "AudioTracks")
        for (t in disc.audioTracks) if (t.isComplete()) s.startTag(ns, "AudioTrack").attribute(ns, "Language", if (t.kind == AudioTrack.AudioKind.LANGUAGE) t.language.displayName else t.kind.label)
            .attribute(ns, "Type", t.type.label).attribute(ns, "Channels", t.channels.label).endTag(ns, "AudioTrack")
        s.endTag(ns, "AudioTracks")

        // The owner's part: only collection number and group come from the disc.
        s.startTag(ns, "Personal")
        s.startTag(ns, "CollectionNumber").text(disc.crew.collectionNumber.toString()).endTag(ns, "CollectionNumber")
        s.startTag(ns, "Group").text(disc.crew.group.label).endTag(ns, "Group")
        s.endTag(ns, "Personal")

        s.endTag(ns, "Title")
        s.endDocument()
        return writer.toString()
    }

    /** Uploads a local image under a fresh name; null when there is none or the upload failed. */
    private fun uploadImage(path: String?): String? {
        if (TextUtils.isEmpty(path)) return ""
        val filename = UUID.randomUUID().toString() + ".jpg"
        val apiCall = ApiCall(ApiEndpoint.UploadFileV2)
        apiCall.addParam("filename", filename)
        apiCall.executeWithFile(File(path!!))
        if (!apiCall.hasError()) {
            resultMessage = apiCall.error
            return null
        }
        return filename
    }

    private fun contribute() {
        var titleId = disc.idOnServer

        val filename = UUID.randomUUID().toString()
        val uploadCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadCall.addParam("filename", filename)
        uploadCall.executeWithBody(buildDiscXml(disc))
        if (!uploadCall.hasError()) {
            resultMessage = uploadCall.error
            return
        }

        val contributeCall = ApiCall(ApiEndpoint.ContributeDiscTitleData)
        contributeCall.addParam("xmlfile", filename)
        contributeCall.addParam("titleid", titleId)
        contributeCall.addParam("barcode", disc.barcode ?: "")
        contributeCall.addParam("country", disc.releaseCountry.mInnerName)
        contributeCall.addParam("personal", disc.isPrivate.toString())
        contributeCall.addParam("addmovies", (!contribution).toString())
        contributeCall.execute()
        if (!contributeCall.hasError()) {
            resultMessage = contributeCall.error
            return
        }
        @Suppress("UNCHECKED_CAST")
        val response = (contributeCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
        response?.get("SynchronizedDate")?.let { AppSettings.setSynchronizedDate(it) }
        // A created disc gets its id from the server.
        response?.get("TitleID")?.let { titleId = it }

        if (coverChanged) {
            val frontCoverFile = uploadImage(frontCoverPath) ?: return
            val backCoverFile = uploadImage(backCoverPath) ?: return
            val coversCall = ApiCall(ApiEndpoint.ContributeDiscTitleCovers)
            coversCall.addParam("titleid", titleId)
            coversCall.addParam("frontcoverfile", frontCoverFile)
            coversCall.addParam("backcoverfile", backCoverFile)
            coversCall.execute()
            if (!coversCall.hasError()) {
                resultMessage = coversCall.error
                return
            }
        }

        // Reload the disc from the server
        val actorLimit = AppSettings.getSession().actorLimit
        val loadCall = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
        loadCall.addParam("titleid", titleId)
        loadCall.addParam("loadtype", "CreateTitle")
        loadCall.addParam("actorlimit", actorLimit)
        loadCall.addParam("completedata", "true")
        loadCall.execute()
        if (!loadCall.hasError()) {
            resultMessage = loadCall.error
            return
        }
        @Suppress("UNCHECKED_CAST")
        val loaded = (loadCall.parser as GenericApiResponseParser<Disc2>).result
        ItemDatabase.deleteDiscByIdOnServer(titleId)
        resultMessage = loaded?.saveToDatabase()
    }

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }

    override fun doInBackground(vararg params: Unit) {
        contribute()
    }

    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        val activity = fragmentRef.get()?.activity as? MainBaseActivity ?: return
        activity.dismissProgressDialog()
        if (!TextUtils.isEmpty(resultMessage)) {
            AlertDialog.Builder(activity)
                .setMessage(resultMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show()
            return
        }
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        if (TextUtils.isEmpty(disc.idOnServer)) {
            // A new disc was created
            AlertDialog.Builder(activity)
                .setMessage(String.format(activity.getString(R.string.title_was_created_successfully), disc.sortTitle))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    activity.onFragmentShown(fragmentRef.get())
                })
                .create()
                .show()
        } else {
            activity.onFragmentShown(fragmentRef.get())
        }
    }
}
