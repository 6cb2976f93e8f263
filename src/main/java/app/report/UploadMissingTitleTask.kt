/*
 * Uploads the images of a missing-title report and then the report itself on a background thread,
 * and hands one error message, or null, to a weakly held listener. The front and back covers are
 * required. Each gets a random UUID as its server file name, is scaled to fit 1250 px, is written
 * as a JPEG to the temp folder, and is then uploaded. The two optional scans take the same path
 * but are only re-encoded, not scaled. The first failure stores a message in errorMessage and ends
 * the run; the final call sends the generated names, stored back in reportData, with the metadata.
 */
package app.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.DataFolders
import app.pelberex.MissingTitleFragment
import app.util.MediaUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID
import kotlin.math.floor

class UploadMissingTitleTask(
    private val listenerRef: WeakReference<UploadListener?>,
    private val reportData: MissingTitleFragment.ReportData,
) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Longest side allowed for covers, in pixels; the sampled decode also uses it.
     */
    private val maxImageSize = 1250
    /**
     * Written by upload on the background thread and read in onPostExecute on the main thread;
     * null means no error was recorded.
     */
    private var errorMessage: String? = null

    /**
     * Re-encodes at full resolution as JPEG quality 85. Returns null on success or an error text;
     * exceptions are caught and turned into their message.
     */
    private fun downsampleImage(path: String, destPath: String): String? {
        try {
            // use closes the input stream even if decoding throws; decodeStream returns null for
            // data it can't decode.
            val bitmap = FileInputStream(path).use { fs -> BitmapFactory.decodeStream(fs, null, null) }
            if (bitmap != null) {
                val fos = FileOutputStream(destPath)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                fos.close()
                bitmap.recycle()
            } else {
                return "Failed to decode bitmap from file"
            }
        } catch (ex: Exception) {
            return ex.message
        }

        return null
    }

    private fun resizeImage(path: String, destPath: String): String? {
        try {
            // The sampled decode keeps very large files from being loaded at full size; the exact
            // scaling below then finishes the fit.
            val result = MediaUtils.decodeSampledBitmap(path, maxImageSize, maxImageSize)
            if (result.isError) {
                return result.message
            }

            val bitmap: Bitmap = result.value as Bitmap

            val newWidth: Int
            val newHeight: Int
            // Fits the longer side to 1250, keeps the aspect ratio and rounds the other side down.
            // For example, 2000x1500 becomes 1250x937 (1500*1250/2000 = 937.5), and 1000x3000
            // becomes 416x1250. A square image takes the height branch. Images already within 1250
            // keep their size.
            if (bitmap.width > maxImageSize || bitmap.height > maxImageSize) {
                if (bitmap.width > bitmap.height) {
                    newWidth = maxImageSize
                    newHeight = floor(bitmap.height.toDouble() * newWidth.toFloat() / bitmap.width.toFloat()).toInt()
                } else {
                    newHeight = maxImageSize
                    val ratio = newHeight.toFloat() / bitmap.height.toFloat()
                    newWidth = floor(bitmap.width.toDouble() * ratio).toInt()
                }
            } else {
                newWidth = bitmap.width
                newHeight = bitmap.height
            }

            // A new ARGB_8888 bitmap is drawn even when the size is unchanged, so the output is
            // always re-encoded.
            val resized = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resized)
            val paint = Paint()
            // Filtering smooths the result when the source is scaled into the destination rect.
            paint.setFilterBitmap(true)
            canvas.drawBitmap(
                bitmap,
                null,
                Rect(0, 0, newWidth, newHeight),
                paint
            )
            // The decoded source is recycled once it has been drawn, before the resized copy is
            // written.
            bitmap.recycle()

            val fos = FileOutputStream(destPath)
            resized.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            fos.close()
            resized.recycle()
        } catch (ex: Exception) {
            return ex.message
        }

        return null
    }

    private fun uploadFile(remoteFileName: String, localFilePath: String): String? {
        try {
            val apiCall = ApiCall(ApiEndpoint.UploadFileV2)
            apiCall.addParam("filename", remoteFileName)
            apiCall.executeWithFile(File(localFilePath))
            // Returns null when hasError() is true, and otherwise the call's error text;
            // exceptions become their message. upload stops on any non-null return.
            return if (apiCall.hasError()) null else apiCall.error
        } catch (e: Exception) {
            return e.message
        }
    }

    /**
     * Each step sets errorMessage and returns early, so the first failure skips the remaining
     * images and the final report call.
     */
    private fun upload(vararg params: Unit) {
        // here we create UUIDs which will play role of filenames on the server-side
        reportData.frontImageName = UUID.randomUUID().toString()

        // image files
        if (TextUtils.isEmpty(reportData.frontImagePath)) {
            // A blank front path ends the run before anything is uploaded, though frontImageName
            // has already been assigned.
            errorMessage = "Can't upload front cover: path to it is null"
            return
        }
        val frontCoverImage = File(reportData.frontImagePath)
        if (!frontCoverImage.exists()) {
            errorMessage =
                "Can't upload front cover: file is missing, path: " + reportData.frontImagePath
            return
        }
        // The temp name is the source name plus .jpg, e.g. cover.png becomes cover.png.jpg; the
        // server name is the UUID, not this name.
        var path = DataFolders.getTempFolder() + File.separator + frontCoverImage.name + ".jpg"
        var formatError = resizeImage(reportData.frontImagePath, path)
        if (formatError != null) {
            errorMessage = "Can't resize front cover before upload: $formatError"
            return
        }
        // Uploaded under the UUID generated above, not under the temp file's name.
        formatError = uploadFile(reportData.frontImageName, path)
        if (formatError != null) {
            errorMessage = "Can't upload front cover: $formatError"
            return
        }

        // The back cover is required in the same way as the front; a failure from here on comes
        // after the front has already been uploaded.
        reportData.backImageName = UUID.randomUUID().toString()
        if (TextUtils.isEmpty(reportData.backImagePath)) {
            errorMessage = "Can't upload back cover: path to it is null"
            return
        }
        val backCoverImage = File(reportData.backImagePath)
        if (!backCoverImage.exists()) {
            errorMessage =
                "Can't upload back cover: file is missing, path: " + reportData.backImagePath
            return
        }
        path = DataFolders.getTempFolder() + File.separator + backCoverImage.name + ".jpg"
        formatError = resizeImage(reportData.backImagePath, path)
        if (formatError != null) {
            errorMessage = "Can't resize back cover before upload: $formatError"
            return
        }
        formatError = uploadFile(reportData.backImageName, path)
        if (formatError != null) {
            errorMessage = "Can't upload back cover: $formatError"
            return
        }

        // scan files
        if (!TextUtils.isEmpty(reportData.firstImagePath)) {
            // Scans are optional: a blank path skips this whole step and leaves firstImageName as
            // it was.
            reportData.firstImageName = UUID.randomUUID().toString()
            val frontScan = File(reportData.firstImagePath)
            if (!frontScan.exists()) {
                errorMessage =
                    "Can't upload front cover scan: file is missing, path: " + reportData.firstImagePath
                return
            }
            path = DataFolders.getTempFolder() + File.separator + frontScan.name + ".jpg"
            // Scans are only re-encoded as JPEG at their full size, not scaled to 1250.
            formatError = downsampleImage(reportData.firstImagePath, path)
            if (formatError != null) {
                errorMessage = "Can't down sample front cover scan before upload: $formatError"
                return
            }
            formatError = uploadFile(reportData.firstImageName, path)
            if (formatError != null) {
                errorMessage = "Can't upload front cover scan: $formatError"
                return
            }
        }

        // Same optional path as the first scan, for the second one.
        if (!TextUtils.isEmpty(reportData.secondImagePath)) {
            reportData.secondImageName = UUID.randomUUID().toString()
            val backScan = File(reportData.secondImagePath)
            if (!backScan.exists()) {
                errorMessage =
                    "Can't upload back cover scan: file is missing, path: " + reportData.secondImagePath
                return
            }
            path = DataFolders.getTempFolder() + File.separator + backScan.name + ".jpg"
            formatError = downsampleImage(reportData.secondImagePath, path)
            if (formatError != null) {
                errorMessage = "Can't down sample back cover scan before upload: $formatError"
                return
            }
            formatError = uploadFile(reportData.secondImageName, path)
            if (formatError != null) {
                errorMessage = "Can't upload back cover scan: $formatError"
                return
            }
        }

        // final metadata
        val apiCall = ApiCall(ApiEndpoint.ReportPelbeRexTitle)
        // Sends the metadata with the server names of the uploaded files; the scan names are sent
        // as they stand in reportData, even when no scan was uploaded.
        apiCall.addParam("title", reportData.title)
        apiCall.addParam("barcode", reportData.barcode)
        apiCall.addParam("type", reportData.typeId)
        apiCall.addParam("country", reportData.countryInnerName)
        apiCall.addParam("frontcoverfile", reportData.frontImageName)
        apiCall.addParam("backcoverfile", reportData.backImageName)
        apiCall.addParam("frontcoverimagefile", reportData.firstImageName)
        apiCall.addParam("backcoverimagefile", reportData.secondImageName)
        apiCall.execute()
        // When hasError() returns true, a non-empty first element of the parsed pair becomes
        // errorMessage and an empty one gives null; otherwise the call's error text is used.
        if (apiCall.hasError()) {
            val parser =
                apiCall.parser as GenericApiResponseParser<Pair<String?, HashMap<String, String>?>>
            val pair = parser.result
            errorMessage = if (TextUtils.isEmpty(pair.first)) {
                null
            } else {
                pair.first
            }
        } else {
            errorMessage = apiCall.error
        }
    }

    /**
     * Ignores its params and calls upload with none.
     */
    override fun doInBackground(vararg params: Unit?) {
        upload()
    }

    /**
     * Runs on the main thread; if the listener has been collected, the result is dropped.
     */
    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        val listener: UploadListener? = listenerRef.get()
        listener?.onUploadResult(errorMessage)
    }

    /**
     * A null errorMessage means every step finished without a recorded error.
     */
    interface UploadListener {
        fun onUploadResult(errorMessage: String?)
    }
}
