/*
 * Collects a backdrop contribution from four inputs: a content type and an alignment picked from
 * dropdown dialogs, a no-text artwork checkbox, and an image file. Each change to one of them
 * re-evaluates hasRequiredInput and tints the host fragment's menu title on or off. An image path
 * must pass the size check and a downsampled decode before its thumbnail is shown; a failure shows
 * an error dialog and resets the image. The path is saved and restored through the Bundle, and a
 * path already set when bindViews runs is applied there once the views exist.
 */
package app.contribute

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.image.CoverImages
import app.movies.BackdropAlignment
import app.movies.BackdropContentType
import app.movies.ContributionField
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import ui.dialogs.DialogHelper
import ui.dialogs.ErrorDialog

/**
 * Always edits ContributionField.MOVIEBACKDROP, whatever field is passed in.
 */
class BackdropEditor(
    context: Context,
    fragmentRef: WeakReference<*>,
    missingDataField: ContributionField
) : ContributeEditor(context, fragmentRef, ContributionField.MOVIEBACKDROP) {

    /**
     * The tag holds the selected content type's label and the text holds its localized name;
     * openContentPicker, hasRequiredInput and toData read only the tag.
     */
    private var contentValueView: TextView? = null
    /**
     * Same pattern as contentValueView, for the alignment: the tag carries the label and the text
     * shows the localized name.
     */
    private var alignmentValueView: TextView? = null
    private var noTextArtworkConfirm: CheckBox? = null
    private var backdropImage: ImageView? = null
    private var backdropLabel: TextView? = null
    private var backdropRemove: LinearLayout? = null
    /**
     * Target thumbnail size in pixels, taken from dimension resources in bindViews; both stay 0
     * until bindViews has run.
     */
    private var thumbWidth = 0
    private var thumbHeight = 0
    /**
     * An empty or null value means no image is picked; setBackdropPath sets it, resetBackdrop
     * clears it, and saveState and restoreState carry it across recreation.
     */
    private var backdropPath: String? = ""

    override fun getLayoutRes(): Int = R.layout.contribute_backdrop

    override fun bindViews(editorView: View) {
        contentValueView = editorView.findViewById(R.id.content_value)
        alignmentValueView = editorView.findViewById(R.id.alignment_value)
        noTextArtworkConfirm = editorView.findViewById(R.id.no_text_artwork_backdrop_confirm)

        val contentContainer = editorView.findViewById<LinearLayout>(R.id.content_container)
        contentContainer.setOnClickListener { v: View -> openContentPicker(v) }

        val alignmentContainer = editorView.findViewById<LinearLayout>(R.id.alignment_container)
        alignmentContainer.setOnClickListener { v: View -> openAlignmentPicker(v) }

        noTextArtworkConfirm?.setOnCheckedChangeListener { buttonView, isChecked ->
            onNoTextCheckedChanged(buttonView, isChecked)
        }

        // getDimension returns pixels as a Float, and toInt drops the fraction.
        thumbWidth = resources.getDimension(R.dimen.backdrop_thumb_image_width).toInt()
        thumbHeight = resources.getDimension(R.dimen.backdrop_thumb_image_height).toInt()

        val backdropContainer = editorView.findViewById<RelativeLayout>(R.id.backdrop_container)
        backdropContainer.setOnClickListener { v: View -> onBackdropContainerClick(v) }

        backdropImage = editorView.findViewById<View>(R.id.backdrop) as ImageView
        backdropLabel = editorView.findViewById<View>(R.id.backdrop_label) as TextView
        backdropRemove = editorView.findViewById<View>(R.id.backdrop_remove) as LinearLayout

        // A path set earlier, for example by restoreState, could not be shown before the views
        // existed, so it is applied now.
        if (!TextUtils.isEmpty(backdropPath)) {
            setBackdropPath(backdropPath)
        }
    }

    fun setBackdropPath(path: String?) {
        // The image is cleared when the size check or decoding fails. An empty path returns
        // before any view is touched.
        backdropPath = path
        if (TextUtils.isEmpty(backdropPath)) return
        if (!isValidBackdropSize(backdropPath)) {
            ErrorDialog(context as Activity, context.getString(R.string.dialog_wrong_picked_backdrop_image_size))
            resetBackdrop()
        } else {
            // The file is decoded scaled toward thumbWidth by thumbHeight, so it is not decoded at
            // full size.
            val decodeResult = MediaUtils.decodeSampledBitmap(backdropPath, thumbWidth, thumbHeight)
            if (decodeResult.isError) {
                ErrorDialog(context as Activity, "Error opening backdrop image: ${decodeResult.message}")
                resetBackdrop()
            } else {
                CoverImages.recycleImage(backdropImage)
                backdropImage!!.setImageBitmap(decodeResult.value as Bitmap?)
                // Hiding the label and showing the remove row is the state that
                // onBackdropContainerClick reads to choose between picking and removing.
                backdropLabel!!.visibility = View.GONE
                backdropRemove!!.visibility = View.VISIBLE
                // A valid image completes the input only when alignment, content type and the
                // checkbox are also set.
                if (hasRequiredInput) {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
                } else {
                    (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
                }
            }
        }
    }

    private fun openContentPicker(v: View) {
        // fromLabel turns the stored label back into the enum so the dialog can open on the
        // current choice; before the first pick the tag is null.
        val currentContentType = BackdropContentType.fromLabel(contentValueView?.tag as? String)
        DialogHelper.showLocalizedLanguageDropDown(context, currentContentType) { contentType ->
            onContentSelected(contentType)
        }
    }

    private fun onContentSelected(contentType: BackdropContentType) {
        contentValueView?.setText(context.getString(contentType.resId))
        // Storing the label in the tag is what hasRequiredInput and toData check, so the displayed
        // text alone does not count as a selection.
        contentValueView?.tag = contentType.label
        if (hasRequiredInput) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }
    }

    private fun openAlignmentPicker(v: View) {
        val currentAlignment = BackdropAlignment.fromLabel(alignmentValueView?.tag as? String)
        DialogHelper.showCountryDropDown(context, currentAlignment) { alignment ->
            onAlignmentSelected(alignment)
        }
    }

    private fun onAlignmentSelected(alignment: BackdropAlignment) {
        alignmentValueView?.setText(context.getString(alignment.resId))
        alignmentValueView?.tag = alignment.label
        if (hasRequiredInput) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }
    }

    private fun onNoTextCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (hasRequiredInput) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }
    }

    private fun onBackdropContainerClick(v: View) {
        // The remove row's visibility tells whether an image is shown: GONE means none, so the
        // click asks the fragment for gallery access; otherwise the click removes the image.
        if (backdropRemove!!.visibility == View.GONE) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.requestGalleryPermissionMovieAsset()
        } else {
            resetBackdrop()
        }
    }

    // Alignment, content type, the no-text confirmation and a picked image are all required.
    private val hasRequiredInput: Boolean
        get() = alignmentValueView!!.tag != null && alignmentValueView!!.tag is String &&
                !TextUtils.isEmpty(alignmentValueView!!.tag as String) &&
                contentValueView!!.tag != null && contentValueView!!.tag is String &&
                !TextUtils.isEmpty(contentValueView!!.tag as String) &&
                noTextArtworkConfirm!!.isChecked && !TextUtils.isEmpty(backdropPath)

    private fun resetBackdrop() {
        // Clearing the path makes hasRequiredInput false, so the check below always tints the menu
        // title off.
        backdropPath = ""
        CoverImages.recycleImage(backdropImage)
        backdropLabel!!.visibility = View.VISIBLE
        backdropRemove!!.visibility = View.GONE
        if (hasRequiredInput) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
        } else {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
        }
    }

    // Only 720p, 1080p and 2160p landscape images are accepted.
    private fun isValidBackdropSize(path: String?): Boolean {
        val backdropFile = File(path)
        // A missing file returns false without opening a stream.
        if (backdropFile.exists()) {
            try {
                val fileInputStream = FileInputStream(backdropFile)
                // With inJustDecodeBounds set, only the dimensions are read and no pixels are
                // allocated; an undecodable file leaves outWidth and outHeight at -1, so it is
                // rejected.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                fileInputStream.use { BitmapFactory.decodeStream(it, null, o) }
                val pictureHeight = o.outHeight
                val pictureWidth = o.outWidth

                // Width and height are checked as pairs: 1920 by 1080 passes, but a 1080 by 1920
                // portrait image or a 1920 by 1200 image fails.
                return if (pictureHeight == 720 && pictureWidth == 1280) {
                    true
                } else if (pictureHeight == 1080 && pictureWidth == 1920) {
                    true
                } else {
                    pictureHeight == 2160 && pictureWidth == 3840
                }
            } catch (_: FileNotFoundException) {
                return false
            }
        }
        return false
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        // An empty path is not stored, so restoreState leaves backdropPath at its current value.
        if (!TextUtils.isEmpty(backdropPath)) {
            outState.putString("backdropPath", backdropPath)
        }
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        if (savedInstanceState.containsKey("backdropPath")) {
            // The key is read with an empty default and then removed from the Bundle.
            backdropPath = savedInstanceState.getString("backdropPath", "")
            savedInstanceState.remove("backdropPath")
        }
    }

    override fun toData(): MissingDataItem {
        return MissingDataItem().apply {
            // Both picker tags must be set, because the casts need non-null Strings; the content
            // label goes to coverPath, the alignment label to backCoverPath, and the image path to
            // sortKey.
            coverPath = contentValueView?.tag as String
            backCoverPath = alignmentValueView?.tag as String
            sortKey = backdropPath
        }
    }
}
