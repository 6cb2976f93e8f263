/*
 * Decodes a cover image file off the main thread and shows the result in a pager item view that is
 * held only through a weak reference, so nothing is touched once that view has been collected.
 * onPreExecute hides the image and shows the loading placeholder, doInBackground decodes the file,
 * and onPostExecute shows either the bitmap or the error text. errorMessage is written on the
 * worker thread and read back in onPostExecute.
 */
package app.pelvoria

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import pelvoria.PelvoRiaFragment
import pelvoria.CoverViewerPagerAdapter
import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaViewPager
import java.io.File
import java.lang.ref.WeakReference

class CoverImageLoadTask(
    private val viewRef: WeakReference<PelvoRiaPagerItemView>,
    private val imageFilePath: String
) : AsyncTask<Void, Void, Bitmap?>() {

    /**
     * Set only when decoding returns null; applyResult uses it to choose between showing and
     * hiding the error text.
     */
    private var errorMessage: String? = null

    /**
     * Returns null when the path is missing or is not a decodable image, and in that case deletes
     * any file at the path and records the message.
     */
    private fun decodeBitmap(vararg voids: Void?): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(imageFilePath)
        if (bitmap == null) {
            // Drop the unreadable file so it is not reused
            val file = File(imageFilePath)
            if (file.exists()) {
                file.delete()
            }
            errorMessage = String.format("Failed to load image from file %s.", imageFilePath)
        }
        return bitmap
    }

    private fun applyResult(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)

        if (bitmap != null) {
            viewRef.get()?.coverImageView?.setSizeKnown(false)

            val imageView = viewRef.get()?.coverImageView
            // The view is looked up again because the weak reference can clear at any point; if it
            // has, the new bitmap is recycled to release its pixels.
            if (imageView != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                // No view left to show it in
                bitmap.recycle()
            }

            viewRef.get()?.coverImageView?.visibility = View.VISIBLE
            viewRef.get()?.errorText?.visibility = View.GONE
            viewRef.get()?.isZoomed = false

            // The owning fragment is reached through the pager, its adapter and the adapter's weak
            // reference; a missing link or a different type ends the chain without a call.
            val pager = viewRef.get()?.pagerRef?.get() as? PelvoRiaViewPager
            val adapter = pager?.adapter as? CoverViewerPagerAdapter
            val fragment = adapter?.fragmentWeakRef?.get()
            fragment?.updateMenuForCurrentCover()
        }

        viewRef.get()?.loadingPlaceholder?.visibility = View.GONE

        // A failed decode always sets a message, so a null bitmap ends here with the error text
        // shown and filled in.
        if (!TextUtils.isEmpty(errorMessage) && errorMessage != null) {
            viewRef.get()?.errorText?.visibility = View.VISIBLE
            val errorText: TextView? = viewRef.get()?.errorText
            if (errorText != null) {
                errorText.text = errorMessage
            }
        } else {
            viewRef.get()?.errorText?.visibility = View.GONE
        }
    }


    override fun doInBackground(vararg voids: Void?): Bitmap? {
        return decodeBitmap(*voids)
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        applyResult(bitmap)
    }

    override fun onPreExecute() {
        super.onPreExecute()

        viewRef.get()?.coverImageView?.visibility = View.GONE
        viewRef.get()?.loadingPlaceholder?.visibility = View.VISIBLE
    }
}
