/*
 * Loads, rotates, downsamples, rescales and splits images as JPEG files, and parses, formats and
 * checks dates held as strings or epoch milliseconds. Image methods report either a Result holding
 * a value or a message, or a nullable String where null means success. prepareImageFromDevice
 * resolves a picked image's path with getFilePathFromIntent and rewrites the image upright through
 * fixImageOrientation. resizeImageToFile chains decodeSampledBitmap, which uses
 * calculateInSampleSize, with cropBitmap. parseDateMillis delegates to parseDateMillisInZone,
 * which screens input with isValidDateString before trying its patterns.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.provider.MediaStore
import android.text.TextUtils
import app.database.DataFolders
import app.result.ErrorResult
import app.result.Result
import app.result.SuccessResult
import app.common.Pair
import kotlin.math.roundToInt
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object MediaUtils {
    @JvmField
    val instance = this


    /**
     * Despite the name, this scales rather than cuts. The whole source is drawn into a new
     * ARGB_8888 bitmap sized to fit within maxWidth by maxHeight with its aspect ratio kept.
     * Smaller images are copied at their own size and never enlarged. The caller is left to
     * recycle the source.
     */
    private fun cropBitmap(bitmap: Bitmap?, maxWidth: Int, maxHeight: Int): Result {
        if (bitmap == null) {
            return ErrorResult("Failed to crop image: source bitmap is null.")
        }

        return try {
            val bitmapWidth = bitmap.width
            var bitmapHeight = bitmap.height
            var rectWidth = maxWidth
            var rectHeight = maxHeight

            // Width is fitted first, then height. For 2000x1000 into 500x500, height becomes
            // floor(1000*500/2000)=250 with width 500, and 250 fits, giving 500x250. For 400x1000,
            // width stays 400, then scale 0.5 shrinks it to 200, giving 200x500.
            if (bitmapWidth > maxWidth) {
                bitmapHeight = Math.floor(bitmapHeight.toDouble() * maxWidth.toFloat() / bitmapWidth.toFloat()).toInt()
            } else {
                rectWidth = bitmapWidth
            }
            if (bitmapHeight > maxHeight) {
                val scale = maxHeight / bitmapHeight.toFloat()
                rectWidth = Math.floor(rectWidth * scale.toDouble()).toInt()
            } else {
                rectHeight = bitmapHeight
            }

            // A size that floors to 0, as with a 3000x1 source into 500x500, makes createBitmap
            // throw; the catch turns that into an ErrorResult.
            val backgroundBitmap = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(backgroundBitmap)
            val paint = Paint()
            paint.isFilterBitmap = true
            canvas.drawBitmap(bitmap, null, Rect(0, 0, rectWidth, rectHeight), paint)

            SuccessResult(backgroundBitmap)
        } catch (ex: Exception) {
            ErrorResult("Failed to crop image: " + ex.message + ".")
        }
    }

    /**
     * Resolves the Intent's content URI to a file path by reading the MediaStore DATA column of
     * the first row. A null intent, context, URI or cursor, or a missing column, each give an
     * ErrorResult.
     */
    private fun getFilePathFromIntent(context: Context?, data: Intent?): Result {
        if (data == null) {
            return ErrorResult("Failed to get file path from Intent data: intent is null")
        }
        if (context == null) {
            return ErrorResult("Failed to get file path from Intent data: context is null")
        }

        try {
            val selectedImageUri = data.data ?: return ErrorResult("Failed to get file path from Intent data: intent data is null")
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = context.contentResolver.query(selectedImageUri, filePathColumn, null, null, null)
                ?: return ErrorResult("Failed to get file path from Intent data: content resolver cursor is null")
            // The moveToFirst result is not checked. On an empty cursor getString throws, the
            // finally closes the cursor and the outer catch reports the message.
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            if (columnIndex < 0) {
                cursor.close()
                return ErrorResult("Failed to get file path from Intent data: column index is $columnIndex")
            }
            val filePath = try { cursor.getString(columnIndex) } finally { cursor.close() }

            return SuccessResult(filePath)
        } catch (ex: Exception) {
            return ErrorResult("Failed to get file path from Intent data: ${ex.message}")
        }
    }

    /**
     * Rejects null, empty, "null" in any case, "-1", and any string containing one of the listed
     * substrings anywhere. This means the text formatMillis returns for null is rejected, and
     * parseDateMillis turns it back into null.
     */
    private fun isValidDateString(dateStr: String?): Boolean {
        if (TextUtils.isEmpty(dateStr)) {
            return false
        }
        if (dateStr!!.contains("9999")) {
            return false
        }
        if (dateStr.contains("1753")) {
            return false
        }
        if (dateStr.contains("1900")) {
            return false
        }
        if (dateStr.contains("1/1/1970")) {
            return false
        }
        if (dateStr.contains("1-1-1970")) {
            return false
        }
        if ("1/1/1753 12:00:00 AM" == dateStr) {
            return false
        }
        if ("null".equals(dateStr, ignoreCase = true)) {
            return false
        }
        return if ("-1" == dateStr) {
            false
        } else true
    }

    /**
     * Returns 1 when both outHeight and outWidth are within the request; otherwise it returns the
     * smaller of the two rounded ratios. With outHeight 3000, outWidth 4000 and both requests 500,
     * the ratios are 6 and 8, so the result is 6. It can round to 0, for example with outHeight
     * 501, outWidth 100 and requests of 500, and BitmapFactory treats values of 1 or less as 1.
     */
    fun calculateInSampleSize(options: Options, reqHeight: Int, reqWidth: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val heightRatio = (height / reqWidth.toFloat()).roundToInt()
            val widthRatio = (width / reqHeight.toFloat()).roundToInt()
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }
        return inSampleSize
    }

    /**
     * Writes the source to the destination as a full-quality JPEG, turned upright by its EXIF
     * orientation. It returns null on success, or on failure a message naming both paths. The
     * destination is re-encoded even when no rotation is needed.
     */
    fun fixImageOrientation(sourceFilePath: String?, destinationFilePath: String?): String? {
        if (TextUtils.isEmpty(sourceFilePath)) {
            return "Error fixing image orientation: source file path is null"
        }

        if (TextUtils.isEmpty(destinationFilePath)) {
            return "Error fixing image orientation: destination file path is null"
        }

        try {
            val ei = ExifInterface(sourceFilePath!!)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var rotation = 0f
            // Only the three rotation tags change the output; mirrored and other orientation
            // values fall to else and are written unrotated. Matrix.postRotate turns clockwise by
            // the given degrees.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270f
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90f
                ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> rotation = 0f
                else -> rotation = 0f
            }

            if (rotation == 0f) {
                val sourceBitmap = BitmapFactory.decodeFile(sourceFilePath)
                if (sourceBitmap == null) {
                    return "Error fixing image orientation: opened source bitmap is null - only compressing. Source: $sourceFilePath. Destination: $destinationFilePath"
                }

                val stream = FileOutputStream(destinationFilePath)
                sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
                stream.close()
                sourceBitmap.recycle()
            } else {
                val sourceBitmap = BitmapFactory.decodeFile(sourceFilePath)
                if (sourceBitmap == null) {
                    return "Error fixing image orientation: opened source bitmap is null. Source: $sourceFilePath. Destination: $destinationFilePath"
                }

                val matrix = Matrix()
                matrix.postRotate(rotation)
                val rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, true)
                // The source is recycled before compression, so only the rotated copy stays in
                // memory while the file is written.
                sourceBitmap.recycle()
                val stream = FileOutputStream(destinationFilePath)
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
                stream.close()
                rotatedBitmap.recycle()
            }
        } catch (er: Error) {
            return "Error fixing image orientation: er: " + er.message + ". Source: " + sourceFilePath + ". Destination: " + destinationFilePath
        } catch (ex: Exception) {
            return "Error fixing image orientation: ex: " + ex.message + ". Source: " + sourceFilePath + ". Destination: " + destinationFilePath
        }

        return null
    }

    /**
     * Adds the platform's navigation_bar_height dimension, when that resource exists, to
     * displayMetrics.heightPixels. getIdentifier returns 0 when it does not exist, so nothing is
     * added.
     */
    fun getScreenHeight(context: Context): Int {
        val navigationBarId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        var navigationBarHeight = 0
        if (navigationBarId > 0) {
            navigationBarHeight = context.resources.getDimensionPixelSize(navigationBarId)
        }

        val screenHeight = context.resources.displayMetrics.heightPixels

        return screenHeight + navigationBarHeight
    }

    fun  parseDateMillis(dateStr: String?):Long? {
        return parseDateMillisInZone(dateStr, null)
    }

    /**
     * Tries three US-locale patterns in order and returns the first successful parse as epoch
     * millis, or null. A null timeZone keeps each formatter's default zone, and each empty catch
     * just moves on to the next pattern. The time pattern comes first because
     * SimpleDateFormat.parse(String) need not consume the whole text, so a date-only pattern would
     * accept a date with a time and drop the time. A dash-separated date fails the first pattern
     * and matches the second; a slash date without a time matches only the third.
     */
    fun  parseDateMillisInZone(dateStr: String?, timeZone: TimeZone?): Long? {
        if (!isValidDateString(dateStr)) {
            return null
        }

        val datePatternWithTime = "MM/dd/yyyy hh:mm:ss a"
        val sdfWithTime = SimpleDateFormat(datePatternWithTime, Locale.US)
        if (timeZone != null) {
            sdfWithTime.timeZone = timeZone
        }
        try {
            val date = sdfWithTime.parse(dateStr)
            return date!!.time
        } catch (e: Exception) {
        }

        val shortDatePattern = "MM-dd-yyyy"
        val sdfShort = SimpleDateFormat(shortDatePattern, Locale.US)
        if (timeZone != null) {
            sdfShort.timeZone = timeZone
        }
        try {
            val date = sdfShort.parse(dateStr)
            return date!!.time
        } catch (e: Exception) {
        }

        val datePatternUs = "MM/dd/yyyy"
        val sdfUs = SimpleDateFormat(datePatternUs, Locale.US)
        if (timeZone != null) {
            sdfUs.timeZone = timeZone
        }
        try {
            val date = sdfUs.parse(dateStr)
            return date!!.time
        } catch (e: Exception) {
        }

        return null
    }


    /**
     * Uses local time in the default zone and locale, 24-hour with milliseconds. A new formatter
     * per call means no SimpleDateFormat instance is shared between threads.
     */
    val currentTimestamp: String
        get() {
            val timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS"
            val sdf = SimpleDateFormat(timestampFormat)
            val now = Date()
            return sdf.format(now)
        }

    /**
     * Formats in the default time zone with US AM/PM markers and no leading zeros. parseDateMillis
     * still reads this form back, because parsing ignores the count of pattern letters.
     */
    fun formatMillis(timeMillis: Long?): String {
        if (timeMillis == null) {
            return "1/1/1970 12:00:00 AM"
        }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        val datePattern = "M/d/yyyy h:mm:ss a"
        val sdf = SimpleDateFormat(datePattern, Locale.US)

        return sdf.format(calendar.time)
    }

    /**
     * Returns midnight at the start of today in the default time zone, as epoch millis.
     */
    fun getTodayStartMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        return calendar.timeInMillis
    }

    /**
     * Calendar.MONTH is zero-based, so the fifth day of the third month gives "5.2." followed by
     * the year. The key changes once per local day.
     */
    val calendarKey: String
        get() {
            val calendar = Calendar.getInstance()
            val day = calendar[Calendar.DAY_OF_MONTH]
            val month = calendar[Calendar.MONTH]
            val year = calendar[Calendar.YEAR]
            return "$day.$month.$year"
        }

    /**
     * Accepts only non-null values above -3000000000000 that are neither 0 nor -1.
     */
    fun isValidTimeMillis(timeMillis: Long?): Boolean {
        return timeMillis != null
                && timeMillis > -3000000000000L
                && timeMillis != 0L
                && timeMillis != -1L
                && timeMillis != Long.MIN_VALUE
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels, and calculateInSampleSize turns those into a sample size. The
     * second pass decodes the pixels at that size. The first stream is consumed and closed by use,
     * so a new one is opened.
     */
    fun decodeSampledBitmap(filePath: String?, requiredHeight: Int, requiredWidth: Int): Result {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return ErrorResult("Can't open image from file:" + " path is null.")
            }

            val file = File(filePath!!)
            if (!file.exists()) {
                return ErrorResult("Can't open image from file:" + " path: '" + filePath + "', file is missing.")
            }

            val options = Options()
            options.inJustDecodeBounds = true
            var stream: InputStream? = FileInputStream(file)
            stream.use { BitmapFactory.decodeStream(it, null, options) }
            options.inSampleSize = calculateInSampleSize(options, requiredHeight, requiredWidth)
            options.inJustDecodeBounds = false
            stream = FileInputStream(file)
            val bitmap = stream.use { BitmapFactory.decodeStream(it, null, options) }

            // When BitmapFactory cannot decode the file it returns null, and that null is still
            // wrapped in a SuccessResult. resizeImageToFile passes it on to cropBitmap, which
            // reports it as an error.
            return SuccessResult(bitmap)
        } catch (ex: Exception) {
            return ErrorResult("Can't open image from file: path: '$filePath', error: ${ex.message}")
        }
    }

    /**
     * Copies the picked image, turned upright, to a new file with a random UUID name in the temp
     * folder and returns that path. Each failure message gets the same prefix.
     */
    fun prepareImageFromDevice(activity: Context?, data: Intent?): Result {
        try {
            val filePathResult = getFilePathFromIntent(activity, data)
            if (filePathResult.isError) {
                return ErrorResult("Failed to prepare image from device: ${filePathResult.message}")
            }
            val sourceFilePath = filePathResult.value as String?
            val imagePath = (DataFolders.getTempFolder()
                + File.separator + UUID.randomUUID().toString() + ".jpg")
            val error = fixImageOrientation(sourceFilePath, imagePath)
            if (error != null) {
                return ErrorResult("Failed to prepare image from device: $error")
            }
            return SuccessResult(imagePath)
        } catch (ex: Exception) {
            return ErrorResult("Failed to prepare image from device: ${ex.message}")
        }

    }

    /**
     * Returns null on success, or a message naming both paths. The sampled bitmap is fitted within
     * requiredWidth by requiredHeight through cropBitmap, whose parameters come in
     * width-then-height order, and saved as a JPEG at quality 85.
     */
    fun resizeImageToFile(sourceFilePath: String?, destinationFilePath: String?, requiredHeight: Int, requiredWidth: Int): String? {
        var sourceBitmap: Bitmap? = null
        var bitmap: Bitmap? = null
        try {
            var result = MediaUtils.decodeSampledBitmap(sourceFilePath, requiredHeight, requiredWidth)
            if (result.isError) {
                return "Can't resize image and save it to file:" +
                    " source path: " + (sourceFilePath ?: "") + ", destination path: " + (destinationFilePath ?: "") +
                    ", error: " + result.message
            } else {
                sourceBitmap = result.value as Bitmap?
            }

            result = MediaUtils.cropBitmap(sourceBitmap, requiredWidth, requiredHeight)

            // The sampled source is recycled as soon as the scaled copy exists, and the variable
            // is cleared. This way the catch never recycles it twice, and only one large bitmap
            // stays in memory.
            if (sourceBitmap != null && !sourceBitmap.isRecycled) {
                sourceBitmap.recycle()
            }
            sourceBitmap = null

            if (result.isError) {
                return "Can't resize image and save it to file:" +
                    " source path: " + (sourceFilePath ?: "") + ", destination path: " + (destinationFilePath ?: "") +
                    ", error: " + result.message
            }
            bitmap = result.value as Bitmap?
            val imageStream = FileOutputStream(destinationFilePath)
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 85, imageStream)
            imageStream.close()
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        } catch (ex: Exception) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled) {
                sourceBitmap.recycle()
            }
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }

            return ("Can't resize image and save it to file:" +
                " source path: " + (sourceFilePath ?: "") + ", destination path: " + (destinationFilePath ?: "") +
                ", error: " + ex.message)
        }

        return null
    }

    /**
     * Splits a side-by-side scan into two full-quality JPEG files in the temp folder, returned as
     * (right part, left part). It returns null for a null or missing path, a ratio outside both
     * windows, a failed decode or a FileNotFoundException. Any other exception reaches the caller.
     */
    fun splitIdCardImages(sourceImagePath: String?): Pair<String, String>? {
        if (sourceImagePath == null) {
            return null
        }

        val sourceImageFile = File(sourceImagePath)
        if (!sourceImageFile.exists()) {
            return null
        }

        try {
            val options = Options()
            options.inJustDecodeBounds = true
            val fis = FileInputStream(sourceImageFile)
            fis.use { BitmapFactory.decodeStream(it, null, options) }

            val height = options.outHeight
            val width = options.outWidth.toFloat()
            val widthHeightRatio = width / height

            // Only these two aspect ratios are split into a front and a back part
            val half: Float
            // For 1500x1000 the ratio is 1.5 and half is 1500*0.4708029 = 706.2, so the front
            // spans x 793 to 1499 and the back x 0 to 706. For 1800x1000 the ratio is 1.8 and half
            // is 857.5 from the height, so the front spans x 942 to 1799 and the back x 0 to 857.
            if (widthHeightRatio > 1.45 && widthHeightRatio < 1.53) {
                half = width * 0.4708029f
            } else if (widthHeightRatio > 1.76 && widthHeightRatio < 1.87) {
                half = height * 0.8575f
            } else {
                return null
            }

            val frontRect = Rect((width - half).toInt(), 0, (width - half).toInt() + half.toInt(), height)

            val backRect = Rect(0, 0, half.toInt(), height)

            // inSampleSize keeps its default, so this pass decodes the full-size pixels that both
            // rectangles were measured against.
            options.inJustDecodeBounds = false
            val fis2 = FileInputStream(sourceImageFile)
            val bitmap = fis2.use { BitmapFactory.decodeStream(it, null, options) }
                ?: return null

            val bitmapRight = Bitmap.createBitmap(bitmap, frontRect.left, frontRect.top, frontRect.width(), frontRect.height())
            val rightImagePath = DataFolders.getTempFolder() + File.separator + UUID.randomUUID() + ".jpg"
            val imageStream = FileOutputStream(rightImagePath)
            bitmapRight.compress(Bitmap.CompressFormat.JPEG, 100, imageStream)
            imageStream.close()


            val bitmapLeft = Bitmap.createBitmap(bitmap, backRect.left, backRect.top, backRect.width(), backRect.height())
            val leftImagePath = DataFolders.getTempFolder() + File.separator + UUID.randomUUID() + ".jpg"
            val imageStream2 = FileOutputStream(leftImagePath)
            bitmapLeft.compress(Bitmap.CompressFormat.JPEG, 100, imageStream2)
            imageStream2.close()

            // Both crops come from the same decoded bitmap, so all three are recycled only after
            // both files are written.
            bitmapRight.recycle()
            bitmapLeft.recycle()
            bitmap.recycle()

            return Pair(rightImagePath, leftImagePath)
        } catch (ex: FileNotFoundException) {
            return null
        }

    }

}
