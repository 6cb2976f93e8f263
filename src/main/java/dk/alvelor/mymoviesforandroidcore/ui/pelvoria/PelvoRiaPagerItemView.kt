/*
 * Shows one cover in a pager page and loads it in the background once the page has been laid out.
 * onFinishInflate finds the placeholder, image and error views and registers a one-shot layout
 * listener whose callback calls loadCover. setCoverData must run before that layout so the load
 * task gets its inputs. As the image's zoom listener, the view turns paging off on the parent
 * pager while zoomed, and can offer to reload a full-size cover before zooming.
 */
package dk.alvelor.mymoviesforandroidcore.ui.pelvoria

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import pelvoria.CoverViewerPagerAdapter
import app.pelvoria.CoverImageLoadTask
import app.pelvoria.CoverLoadTask
import app.movies.CoverImage.CoverSide
import app.movies.CoverImage.CoverSize
import app.movies.ItemType
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class PelvoRiaPagerItemView(
        context: Context,
        attrs: AttributeSet
) : RelativeLayout(context, attrs), ViewTreeObserver.OnGlobalLayoutListener, ZoomableImageView.ZoomListener {
    var loadingPlaceholder: LinearLayout? = null
        private set
    var coverImageView: ZoomableImageView? = null
        private set
    var errorText: TextView? = null
        private set
    private var title: String? = null
    private var subtitle: String? = null
    private var zoomPromptDialog: AlertDialog? = null
    var isZoomed = false
    private var mirrored = false
    /**
     * Held weakly; when it is null or cleared, the paging toggle is skipped and loadCover uses the
     * front cover side.
     */
    var pagerRef: WeakReference<PelvoRiaViewPager>? = null
        private set
    var itemType = ItemType.UNDEFINED
    private var coverType = CoverSize.UNDEFINED

    private fun showZoomPrompt() {
        // Only one prompt exists at a time; the dismiss listener clears the field so a later zoom
        // attempt can ask again.
        if (zoomPromptDialog != null) {
            return
        }
        zoomPromptDialog = AlertDialog.Builder(context!!)
                .setTitle(R.string.load_zoomable_title)
                .setMessage(R.string.load_zoomable_prompt)
                .setCancelable(false)
                .setOnDismissListener { zoomPromptDialog = null }
                .setPositiveButton(R.string.yes) { _, _ ->
                    coverType = CoverSize.FULL_SIZE
                    // With coverType now FULL_SIZE, onZoomBegin stops refusing, so the next zoom
                    // on the reloaded cover is allowed.
                    loadCover()
                }
                .setNegativeButton(R.string.no, null)
                .create()
        zoomPromptDialog!!.show()
    }

    override fun onZoomBegin(view: ZoomableImageView?): Boolean {
        // Zoom is refused only for covers loaded by subtitle (empty title) whose size is below
        // FULL_SIZE, a comparison that follows the order of the CoverSize values.
        return if (TextUtils.isEmpty(title) && coverType < CoverSize.FULL_SIZE) {
            showZoomPrompt()
            // We don't allow the zoom since the full-size cover is not loaded yet
            false
        } else true
    }

    override fun onZoomChanged(zoomed: Boolean) {
        // Paging is off while zoomed so that drags pan the image instead of switching pages.
        pagerRef?.get()?.pagingEnabled = !zoomed
    }

    fun setCoverData(pagerRef: WeakReference<PelvoRiaViewPager>?,
                     title: String?, subtitle: String?,
                     itemType: ItemType,
                     coverType: CoverSize,
                     mirrored: Boolean) {
        this.pagerRef = pagerRef
        this.title = title
        this.subtitle = subtitle
        this.itemType = itemType
        this.coverType = coverType
        this.mirrored = mirrored
    }

    fun loadCover() {
        if (TextUtils.isEmpty(title)) {
            // Falls back to the front side when the pager is gone or its adapter is not a
            // CoverViewerPagerAdapter.
            val coverSide = (pagerRef?.get()?.adapter as? CoverViewerPagerAdapter)?.coverSide
                    ?: CoverSide.FRONT
            // An empty title means subtitle must be non-null here, since it is read with !!.
            CoverLoadTask(WeakReference(this), subtitle!!, itemType, coverType, coverSide, mirrored)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            CoverImageLoadTask(WeakReference(this), title!!)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        errorText = findViewById(R.id.error_text)
        loadingPlaceholder = findViewById(R.id.loading_placeholder)
        coverImageView = (findViewById<ZoomableImageView>(R.id.cover_image_view)
                ?.also { it.setZoomListener(this) })
        coverImageView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        // Removed first so the cover loads once, not on every later layout pass.
        coverImageView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        loadCover()
    }
}
