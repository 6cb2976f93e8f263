/*
 * Lets the user attach front and back cover images to a contribution, either one at a time through
 * gallery requests on the fragment or from a single full scan that is split into two. The chosen
 * file paths are kept in frontCoverPath and backCoverPath, decoded to the cover dimensions for
 * display, saved and restored through a Bundle, and returned by toData. Every change to a cover or
 * a confirmation checkbox recomputes isAllConfirmed and passes it to the fragment's tintMenuTitle.
 * When restoreState runs before bindViews, bindViews decodes the restored paths again.
 */
package app.contribute

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.image.CoverImages
import app.movies.ContributionField
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import ui.dialogs.ErrorDialog

class CoversEditor(
    context: Context,
    private val barcode: String?,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.COVERS) {

    private var importScanButton: Button? = null
    
    /**
     * Four confirmations that, together with both cover paths being non-empty, must all be true
     * before isAllConfirmed returns true.
     */
    private var barcodeConfirm: CheckBox? = null
    private var coversCleanConfirm: CheckBox? = null
    private var onlyCoverConfirm: CheckBox? = null
    private var scannedCoversConfirm: CheckBox? = null

    private var frontCoverView: ImageView? = null
    private var backCoverView: ImageView? = null
    private var frontCoverLabel: TextView? = null
    private var backCoverLabel: TextView? = null
    private var frontRemoveButton: LinearLayout? = null
    private var backRemoveLayout: LinearLayout? = null

    /**
     * The decode target size is read from dimens in bindViews, and both load methods pass it to
     * decodeSampledBitmap, so it is 0 until bindViews has run.
     */
    private var coverWidth: Int = 0
    private var coverHeight: Int = 0

    /**
     * An empty string means no cover in that slot; these paths are what saveState writes and what
     * toData reports.
     */
    private var frontCoverPath: String? = ""
    private var backCoverPath: String? = ""

    override fun getLayoutRes(): Int =
        R.layout.contribute_covers

    /**
     * The front path is carried in sortKey and the back path in countryCode of the returned item.
     */
    override fun toData(): MissingDataItem {
        val result = MissingDataItem()
        result.sortKey = frontCoverPath
        result.countryCode = backCoverPath
        return result
    }

    override fun bindViews(editorView: View) {
        importScanButton = editorView.findViewById(R.id.import_full_cover_scan)
        importScanButton?.setOnClickListener { view -> onImportScanClicked(view) }
        barcodeConfirm = editorView.findViewById(R.id.barcode_confirm)
        coversCleanConfirm = editorView.findViewById(R.id.covers_are_clean_confirm)
        onlyCoverConfirm = editorView.findViewById(R.id.only_cover_confirm)
        scannedCoversConfirm = editorView.findViewById(R.id.scanned_covers_confirm)
        coverWidth = resources.getDimension(R.dimen.create_title_cover_width).toInt()
        coverHeight = resources.getDimension(R.dimen.create_title_cover_height).toInt()
        frontCoverView = editorView.findViewById(R.id.cover)
        frontCoverLabel = editorView.findViewById(R.id.cover_label)
        frontRemoveButton = editorView.findViewById(R.id.cover_remove)
        editorView.findViewById<RelativeLayout>(R.id.cover_container).setOnClickListener { view -> onFrontCoverClicked(view) }
        backCoverView = editorView.findViewById(R.id.cover_back)
        backCoverLabel = editorView.findViewById(R.id.cover_back_label)
        backRemoveLayout = editorView.findViewById(R.id.cover_back_remove)
        editorView.findViewById<RelativeLayout>(R.id.cover_back_container).setOnClickListener { view -> onBackCoverClicked(view) }

        // The confirmation text is a format string filled with the barcode given to the
        // constructor.
        val format = context.getString(R.string.contribute_covers_checkbox_confirm_barcode)
        barcodeConfirm!!.text = String.format(format, barcode)
        barcodeConfirm!!.setOnCheckedChangeListener { buttonView, isChecked -> onBarcodeConfirmChanged(buttonView, isChecked) }
        coversCleanConfirm!!.setOnCheckedChangeListener { buttonView, isChecked -> onCoversCleanChanged(buttonView, isChecked) }
        onlyCoverConfirm!!.setOnCheckedChangeListener { buttonView, isChecked -> onOnlyCoverChanged(buttonView, isChecked) }
        scannedCoversConfirm!!.setOnCheckedChangeListener { buttonView, isChecked -> onScannedCoversChanged(buttonView, isChecked) }

        // Paths set before binding, for example by restoreState, are decoded again so the newly
        // bound views show them.
        if (!TextUtils.isEmpty(frontCoverPath)) {
            loadFrontCover(frontCoverPath)
        }
        if (!TextUtils.isEmpty(backCoverPath)) {
            loadBackCover(backCoverPath)
        }
    }

    /**
     * Both cover views are also handed to CoverImages.recycleImage, so their bitmaps are released
     * together with the base class's images.
     */
    override fun releaseImages() {
        super.releaseImages()
        CoverImages.recycleImage(frontCoverView)
        CoverImages.recycleImage(backCoverView)
    }

    /**
     * Only non-empty paths are written, so a missing key on restore means that slot has no cover.
     */
    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        if (!TextUtils.isEmpty(frontCoverPath)) {
            outState.putString("mCoverFrontPath", frontCoverPath)
        }
        if (!TextUtils.isEmpty(backCoverPath)) {
            outState.putString("mCoverBackPath", backCoverPath)
        }
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        // Each key is removed once it has been read, so its value is taken from this bundle only
        // once.
        if (savedInstanceState.containsKey("mCoverFrontPath")) {
            frontCoverPath = savedInstanceState.getString("mCoverFrontPath", "")
            savedInstanceState.remove("mCoverFrontPath")
        }
        if (savedInstanceState.containsKey("mCoverBackPath")) {
            backCoverPath = savedInstanceState.getString("mCoverBackPath", "")
            savedInstanceState.remove("mCoverBackPath")
        }
    }

    private fun onImportScanClicked(view: View) {
        fragmentRef.get()?.requestGalleryPermissionBackdrop()
    }

    /**
     * The remove overlay's visibility doubles as the has-cover flag. When it is gone, a tap asks
     * the fragment for a gallery pick; when it is visible, a tap clears the front cover.
     */
    private fun onFrontCoverClicked(view: View) {
        if (frontRemoveButton!!.visibility == View.GONE) {
            fragmentRef.get()?.requestGalleryPermissionSecondary()
        } else {
            clearFrontCover()
        }
    }

    private fun onBackCoverClicked(view: View) {
        if (backRemoveLayout!!.visibility == View.GONE) {
            fragmentRef.get()?.requestGalleryPermissionCover()
        } else {
            clearBackCover()
        }
    }

    /**
     * All four checkbox handlers ignore which box changed and recompute isAllConfirmed, so the
     * menu tint reflects the whole current state.
     */
    private fun onBarcodeConfirmChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
    }

    private fun onCoversCleanChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
    }

    private fun onOnlyCoverChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
    }

    private fun onScannedCoversChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
    }

    /**
     * Resets the path, releases the bitmap and shows the label again, then re-tints. The tint
     * turns off because one path is now empty.
     */
    private fun clearFrontCover() {
        frontCoverPath = ""
        CoverImages.recycleImage(frontCoverView)
        frontCoverLabel!!.visibility = View.VISIBLE
        frontRemoveButton!!.visibility = View.GONE
        fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
    }

    private fun clearBackCover() {
        backCoverPath = ""
        CoverImages.recycleImage(backCoverView)
        backCoverLabel!!.visibility = View.VISIBLE
        backRemoveLayout!!.visibility = View.GONE
        fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
    }

    fun loadFrontCover(path: String?) {
        // previousPath lets a failed decode fall back to the cover already on screen.
        val previousPath = frontCoverPath
        frontCoverPath = path
        // An empty or null path is stored and the method returns without touching the views.
        if (TextUtils.isEmpty(path)) {
            return
        }
        val result = MediaUtils.decodeSampledBitmap(frontCoverPath, coverWidth, coverHeight)
        if (result.isError) {
            // If a cover is already shown, its old path is kept, so front.jpg stays when bad.jpg
            // fails to decode. Otherwise the path becomes empty, and isAllConfirmed treats the
            // slot as missing.
            frontCoverPath = if (frontRemoveButton!!.visibility == View.VISIBLE) previousPath else ""
            ErrorDialog(context as Activity, "Error opening front cover image: " + result.message)
        } else {
            // The old bitmap is recycled before the new one is set. The label is then hidden and
            // the remove overlay shown, which marks the slot as filled for onFrontCoverClicked.
            CoverImages.recycleImage(frontCoverView)
            frontCoverView!!.setImageBitmap(result.value as Bitmap)
            frontCoverLabel!!.visibility = View.GONE
            frontRemoveButton!!.visibility = View.VISIBLE
            fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
        }
    }

    /**
     * Mirrors loadFrontCover for the back slot, including the fallback to the displayed path when
     * decoding fails.
     */
    fun loadBackCover(path: String?) {
        val previousPath = backCoverPath
        backCoverPath = path
        if (TextUtils.isEmpty(path)) {
            return
        }
        val result = MediaUtils.decodeSampledBitmap(backCoverPath, coverWidth, coverHeight)
        if (result.isError) {
            backCoverPath = if (backRemoveLayout!!.visibility == View.VISIBLE) previousPath else ""
            ErrorDialog(context as Activity, "Error opening back cover image: " + result.message)
        } else {
            CoverImages.recycleImage(backCoverView)
            backCoverView!!.setImageBitmap(result.value as Bitmap)
            backCoverLabel!!.visibility = View.GONE
            backRemoveLayout!!.visibility = View.VISIBLE
            fragmentRef.get()?.tintMenuTitle(isAllConfirmed())
        }
    }

    // Splits a full cover scan into front and back images
    fun loadCovers(path: String?) {
        // A null result from splitIdCardImages shows the fragment's full-scan warning and loads
        // nothing. Otherwise the pair's first path goes to the front and the second to the back,
        // and each is decoded and error-checked on its own.
        val covers = MediaUtils.splitIdCardImages(path)
        if (covers == null) {
            fragmentRef.get()?.showFullCoverScanWarning()
        } else {
            loadFrontCover(covers.first as String)
            loadBackCover(covers.second as String)
        }
    }

    // Both covers present and every confirmation checkbox ticked
    private fun isAllConfirmed(): Boolean = !(TextUtils.isEmpty(frontCoverPath) || TextUtils.isEmpty(backCoverPath)) && barcodeConfirm!!.isChecked && coversCleanConfirm!!.isChecked && onlyCoverConfirm!!.isChecked && scannedCoversConfirm!!.isChecked
}
