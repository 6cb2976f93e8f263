/*
 * Shows the image at imagePath in a zoomable view next to an extra-features text field. Typing
 * toggles the menu-title tint and the image view's laid-out flag according to whether the text is
 * empty. releaseImages passes the image view to CoverImages.recycleImage. toData returns the typed
 * text in coverPath.
 */
package app.contribute

import android.content.Context
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.image.CoverImages
import app.movies.ContributionField
import app.popup.ZoomImageView
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class ExtraFeaturesEditor(
    context: Context,
    private val imagePath: String?,
    fragmentRef: WeakReference<*>
) : ContributeEditor(context, fragmentRef, ContributionField.EXTRA_FEATURES) {

    private var extraFeaturesView: EditText? = null
    private var imageView: ZoomImageView? = null

    override fun getLayoutRes(): Int = R.layout.contribute_disc_extra_features

    override fun bindViews(editorView: View) {
        setupView(editorView)
    }

    private fun setupView(view: View) {
        val valueView = view.findViewById<EditText>(R.id.extra_features_value)
        extraFeaturesView = valueView
        valueView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The watcher is added before imageView is created, so any text change before then
                // is ignored; this includes the tint update.
                if (imageView == null) return
                if (s.isEmpty()) {
                    // Emptying the text calls setLaidOut(false) on the image view, and any text
                    // calls setLaidOut(true).
                    imageView?.setLaidOut(false)
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                } else {
                    imageView?.setLaidOut(true)
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })

        val imgContainer = view.findViewById<RelativeLayout>(R.id.image_container)
        imageView = ZoomImageView(context)
        // The file is decoded at full size, with no sampling; if it cannot be decoded, bm is null
        // and the view shows no image.
        val bm = BitmapFactory.decodeFile(imagePath)
        imageView?.setImageBitmap(bm)
        // Zooming is capped at 10 times the base scale.
        imageView?.setMaxScale(10f)
        val imgLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // With MATCH_PARENT in both directions the view fills the container, and the rule centers
        // it within it.
        imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        imageView?.layoutParams = imgLayoutParams
        imgContainer.addView(imageView)
    }

    override fun releaseImages() {
        super.releaseImages()
        // After this call the image view's bitmap should not be used again.
        CoverImages.recycleImage(imageView)
    }

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            // The !! assumes bindViews has run, because extraFeaturesView is assigned only there.
            coverPath = extraFeaturesView!!.text.toString()
        }
    }
}
