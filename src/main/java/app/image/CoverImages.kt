package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.database.DataFolders
import app.movies.CoverImage
import app.movies.DiscType
import dk.alvelor.mymovies4forandroidfree.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cover and image helpers: loading a bitmap from a URL or a file, saving, composing a cover on
 * its disc case, blurring and freeing bitmaps.
 */
object CoverImages {

    /**
     * Height over width of a DVD case cover is about 1.41, a Blu-ray one about 1.15; covers with a
     * smaller ratio than this are the wide (high-definition case or tablet) kind.
     */
    private const val WIDE_RATIO = 1.3

    /**
     * Loads the image at url (http or https) or at a file path. With scale, the bitmap is scaled
     * to width x height when both are above 0. Null when nothing could be read.
     */
    @JvmStatic
    fun downloadBitmap(url: String?, scale: Boolean, width: Int, height: Int): Bitmap? {
        if (url.isNullOrEmpty()) return null
        val bitmap = try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                    else connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } else if (File(url).exists()) {
                BitmapFactory.decodeFile(url)
            } else null
        } catch (e: Exception) {
            null
        } ?: return null
        if (!scale || width <= 0 || height <= 0 || (bitmap.width == width && bitmap.height == height)) return bitmap
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
        if (scaled != bitmap) bitmap.recycle()
        return scaled
    }

    /** Writes the bitmap as a JPEG file; null on success, else the error. */
    fun saveBitmapToFile(bitmap: Bitmap?, filePath: String?): String? {
        if (bitmap == null || filePath.isNullOrEmpty()) return "Nothing to save."
        return try {
            File(filePath).parentFile?.mkdirs()
            FileOutputStream(filePath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    fun recycleImage(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
    }

    /** Takes the bitmap off the view and frees it. */
    @JvmStatic
    fun recycleImage(view: ImageView?) {
        val drawable = view?.drawable as? BitmapDrawable
        view?.setImageBitmap(null)
        recycleImage(drawable?.bitmap)
    }

    /** The stored front cover file of the item, or null. */
    fun findFrontCover(itemId: String?): String? =
        if (itemId.isNullOrEmpty()) null else DataFolders.findCoverPath(itemId, CoverImage.CoverSide.FRONT)

    /** True for the wide covers of high-definition cases (and tablet layouts). */
    @JvmStatic
    fun isWideOrTablet(size: Point?): Boolean =
        size != null && size.x > 0 && size.y > 0 && size.y.toDouble() / size.x < WIDE_RATIO

    fun isNotWide(size: Point?): Boolean = !isWideOrTablet(size)

    /**
     * Draws the cover into a width x height bitmap: high-definition disc types on their case
     * background, with the cover below the case's top band; other types fill the whole area.
     */
    fun composeCover(context: Context?, cover: Bitmap?, discType: DiscType, width: Int, height: Int): Bitmap? {
        if (cover == null || cover.isRecycled || width <= 0 || height <= 0) return null
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val background = when (discType) {
            DiscType.HD_DVD -> R.drawable.bg_hddvd
            DiscType.BLU_RAY -> R.drawable.bg_blu_ray
            DiscType._4K_ULTRA_HD -> R.drawable.bg_4k_ultra_hd
            else -> 0
        }
        val drawable = if (background != 0 && context != null) ContextCompat.getDrawable(context, background) else null
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            val top = (0.1214 * height).toInt()
            canvas.drawBitmap(cover, null, Rect(0, top, width, top + (0.8643 * height).toInt()), paint)
        } else {
            canvas.drawBitmap(cover, null, Rect(0, 0, width, height), paint)
        }
        return result
    }

    /** A box blur of the bitmap with the given radius, as a new bitmap. */
    fun fastBlur(source: Bitmap?, radius: Int): Bitmap? {
        if (source == null || source.isRecycled) return null
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        if (radius < 1) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        // Horizontal pass, then vertical pass, each averaging a window of 2 * radius + 1 pixels.
        blurPass(pixels, out, w, h, radius, 1, w)
        blurPass(out, pixels, h, w, radius, w, 1)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    private fun blurPass(src: IntArray, dst: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                for (k in maxOf(0, i - radius)..minOf(length - 1, i + radius)) {
                    val p = src[base + k * step]
                    a += p ushr 24; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff; n++
                }
                dst[base + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}

/** The same as CoverImages.downloadBitmap for this URL or file path. */
fun String.downloadBitmap(scale: Boolean, width: Int, height: Int): Bitmap? =
    CoverImages.downloadBitmap(this, scale, width, height)
