/*
 * Sends a user's report of incorrect data about one media item, optionally with an evidence image,
 * and passes an error text or null to an optional callback. When imagePath is set, the image is
 * decoded, re-encoded as a JPEG in the temp folder under a random id and uploaded; that id is then
 * sent as evidenceimages with the report. The report call is chosen by item type, and the task
 * stops at the first step whose hasError() returns false.
 */
package app.sync2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.DataFolders
import app.movies.ItemType
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

class ReportIncorrectDataTask(
    private val item: MediaItem,
    private val description: String,
    private val imagePath: String?,
    private val callback: ResultCallback?
) : AsyncTask<Unit, Unit, String?>() {

    interface ResultCallback {
        fun onResult(result: String?)
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Unit?): String? {
        // Stays empty when there is no image, which keeps evidenceimages out of every report call.
        var fileId = ""

        // --- Upload the image, if present ---
        if (!TextUtils.isEmpty(imagePath)) {
            // The same random id names the temp file, the uploaded file and the evidence
            // reference, linking the report to the upload.
            fileId = UUID.randomUUID().toString()
            val tempPath: String
            try {
                // Re-encode the image as a JPEG copy in the temp folder
                tempPath = DataFolders.getTempFolder() + File.separator + fileId + ".jpg"
                val options = BitmapFactory.Options()
                // Decodes the full bitmap rather than only its dimensions, since its pixels are
                // compressed below.
                options.inJustDecodeBounds = false
                // decodeStream returns null for data it cannot decode. That null is turned into
                // an exception here, and the catch returns that exception's message.
                val bitmap = FileInputStream(imagePath).use { BitmapFactory.decodeStream(it, null, options) }
                    ?: throw IllegalArgumentException("The image could not be decoded")
                // Writes a JPEG at quality 85 whatever the source format was; use closes the
                // stream even if compress throws.
                FileOutputStream(tempPath).use { compressOutput ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, compressOutput)
                }
                // The bitmap is no longer needed once written, so its pixel memory is released
                // right away.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            } catch (ex: Exception) {
                // Any failure in decoding or writing ends the task with the exception's message,
                // before anything is uploaded.
                return ex.message
            }

            // Now upload it to the API
            val call = ApiCall(ApiEndpoint.UploadFileV2)
            call.addParam("filename", fileId)
            call.executeWithFile(File(tempPath))
            // The report is sent only when the upload passes this check.
            if (!call.hasError()) {
                return call.error
            }
        }

        // --- Now handle the description ---
        when (item.itemType) {
            // Movies, collections and TV items send country and language along with the
            // description; the language is sent by its name.
            ItemType.MOVIE -> {
                val call = ApiCall(ApiEndpoint.ReportMovieElementIncorrectData)
                call.addParam("type", "Movie")
                call.addParam("movieid", item.idOnServer)
                call.addParam("country", (item as Movie).country.mInnerName)
                call.addParam("language", item.language.name)
                call.addParam("description", description)
                if (!TextUtils.isEmpty(fileId)) call.addParam("evidenceimages", fileId)
                call.execute()
                if (!call.hasError()) return call.error
            }
            ItemType.MOVIE_COLLECTION -> {
                val call = ApiCall(ApiEndpoint.ReportMovieCollectionElementIncorrectData)
                call.addParam("type", "MovieCollection")
                call.addParam("moviecollectionid", item.idOnServer)
                call.addParam("country", (item as MovieCollectionItem).country.mInnerName)
                call.addParam("language", item.language.name)
                call.addParam("description", description)
                if (!TextUtils.isEmpty(fileId)) call.addParam("evidenceimages", fileId)
                call.execute()
                if (!call.hasError()) return call.error
            }
            ItemType.TV_SERIES -> {
                val call = ApiCall(ApiEndpoint.ReportTVElementIncorrectData)
                call.addParam("type", "TVSerie")
                call.addParam("id", item.idOnServer)
                call.addParam("country", (item as TvSeries).country.mInnerName)
                call.addParam("language", item.language.name)
                call.addParam("description", description)
                if (!TextUtils.isEmpty(fileId)) call.addParam("evidenceimages", fileId)
                call.execute()
                if (!call.hasError()) return call.error
            }
            // Episodes use the same endpoint as series and differ only by the type TVEpisode.
            ItemType.TV_SERIES_EPISODE -> {
                val call = ApiCall(ApiEndpoint.ReportTVElementIncorrectData)
                call.addParam("type", "TVEpisode")
                call.addParam("id", item.idOnServer)
                call.addParam("country", (item as TvSeriesEpisode).country.mInnerName)
                call.addParam("language", item.language.name)
                call.addParam("description", description)
                if (!TextUtils.isEmpty(fileId)) call.addParam("evidenceimages", fileId)
                call.execute()
                if (!call.hasError()) return call.error
            }
            // Disc reports carry only the title id, the description and the optional evidence.
            ItemType.DISC -> {
                val call = ApiCall(ApiEndpoint.ReportDiscTitleIncorrectData)
                call.addParam("titleid", item.idOnServer)
                call.addParam("description", description)
                if (!TextUtils.isEmpty(fileId)) call.addParam("evidenceimages", fileId)
                call.execute()
                if (!call.hasError()) return call.error
            }
            else -> TODO("Not implemented for ${item.itemType}")
        }

        // Reached after the upload, if any, and the report call have both passed their checks.
        return null
    }

    /**
     * Delivers doInBackground's result on the UI thread; with no callback it is dropped.
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // Call the callback with result
        callback?.onResult(result)
    }
}
