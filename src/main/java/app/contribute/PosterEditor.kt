/*
 * Collects a poster contribution made of a language picked from a drop-down, a poster image chosen
 * from the gallery and a confirmation checkbox. Each change recomputes isInputValid and passes it
 * to the fragment's tintMenuTitle, so the menu title shows whether all three parts are present.
 * The image path lives in posterPath and is saved and restored through the state Bundle under
 * "mPosterPath". bindViews redraws the image when the path was restored before the views existed.
 * toData puts the language code in coverPath and the image path in sortKey.
 */
package app.contribute

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.image.CoverImages
import app.movies.ContributionField
import app.movies.Language
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference
import ui.dialogs.DialogHelper
import ui.dialogs.ErrorDialog

/** Poster field (language + poster image + confirm checkbox) */
class PosterEditor (context: Context, fragment: WeakReference<AddMissingDataFieldFragment>, missingDataField: ContributionField) : app.contribute.ContributeEditor(context, fragment, missingDataField) {
    private lateinit var languageValue :TextView
    private lateinit var confirmCheckBox:CheckBox
    private           var thumbWidth   = 0
    private           var thumbHeight  = 0
    private lateinit var posterView    :ImageView
    private lateinit var posterLabel   :TextView
    private lateinit var posterRemoveContainer :LinearLayout
    private           var posterPath   = ""

    /**
     * Valid only when the language tag holds a non-empty code, the box is checked and posterPath
     * is non-empty. The two views come in as arguments, but the path is read from the field.
     */
    private fun isInputValid(languageValue: TextView, confirmCheckBox: CheckBox) : Boolean {
        return languageValue.tag != null && languageValue.tag is String
                && !TextUtils.isEmpty(languageValue.tag as String)
                && confirmCheckBox.isChecked
                && !TextUtils.isEmpty(posterPath)
    }

    /**
     * Undoes setPosterPath: it forgets the path, releases the shown bitmap through CoverImages,
     * shows the placeholder label again and hides the remove control.
     */
    private fun clearPoster() {
        posterPath = ""
        CoverImages.recycleImage(posterView)
        posterLabel.visibility           = View.VISIBLE
        posterRemoveContainer.visibility = View.GONE
        fragmentRef.get()?.tintMenuTitle(isInputValid(languageValue, confirmCheckBox))
    }

    /**
     * Must run after bindViews, since the lateinit views and the thumb size are set there. The
     * path is stored before decoding, so it is kept even when the image fails to open. In that
     * case an error dialog is shown on the context, which must be an Activity; the previous image
     * stays and the title is not retinted.
     */
    fun setPosterPath(path:String) {
        posterPath = path
        if (TextUtils.isEmpty(posterPath)) return
        // Decodes a bitmap sampled down toward the thumb dimensions instead of the full-size
        // image.
        val result = MediaUtils.decodeSampledBitmap(posterPath, thumbWidth, thumbHeight)
        if (result.isError) ErrorDialog(context as Activity, "Error opening poster image: ${result.message}")
        else {
            CoverImages.recycleImage(posterView)
            posterView.setImageBitmap(result.value as Bitmap?)
            posterLabel.visibility           = View.GONE
            posterRemoveContainer.visibility = View.VISIBLE
            fragmentRef.get()?.tintMenuTitle(isInputValid(languageValue, confirmCheckBox))
        }
    }

    override fun toData(): MissingDataItem {
        val item = MissingDataItem()
        // Throws if no language was picked, because a null tag cannot be cast to String.
        item.coverPath = languageValue.tag as String
        item.sortKey   = posterPath
        return item
    }

    override fun getLayoutRes(): Int { return R.layout.contribute_poster }

    override fun bindViews(view: View) {
        languageValue   = view.findViewById(R.id.language_value)
        confirmCheckBox = view.findViewById(R.id.theater_poster_confirm)
        // Only the TV series and movie collection fields swap the checkbox text; other fields keep
        // the text from the layout.
        if (missingDataField === ContributionField.TVSERIESPOSTER) {
            confirmCheckBox.text = context.getString(R.string.contribute_poster_checkbox_confirm_tvseries_poster)
        } else if (missingDataField === ContributionField.MOVIECOLLECTIONPOSTER) {
            confirmCheckBox.text = context.getString(R.string.contribute_poster_checkbox_confirm_moviecollection_poster)
        }

        view.findViewById<LinearLayout>(R.id.language_container).setOnClickListener {
            // A missing or empty tag becomes "", and that is what findByCode receives when
            // choosing the preselected language.
            val currentCode = when (val tag = languageValue.tag) {
                is String -> if (!TextUtils.isEmpty(tag)) tag else ""
                else      -> ""
            }
            DialogHelper.showLanguageFilterDropDown(context, Language.findByCode(currentCode), true) { language ->
                languageValue.text = Language.getDisplayName(context, language)
                languageValue.tag  = language.code
                fragmentRef.get()?.tintMenuTitle(isInputValid(languageValue, confirmCheckBox))
            }
        }
        // This is the same view as confirmCheckBox, so every toggle retints the title.
        view.findViewById<CheckBox>(R.id.theater_poster_confirm)
            .setOnCheckedChangeListener { _, _ -> fragmentRef.get()?.tintMenuTitle(isInputValid(languageValue, confirmCheckBox)) }

        thumbWidth           = resources.getDimension(R.dimen.poster_thumb_image_width).toInt()
        thumbHeight          = resources.getDimension(R.dimen.poster_thumb_image_height).toInt()
        val posterContainer  = view.findViewById<RelativeLayout>(R.id.poster_container)
        posterView           = view.findViewById(R.id.poster)
        posterLabel          = view.findViewById(R.id.poster_label)
        posterRemoveContainer = view.findViewById(R.id.poster_remove)
        // The remove container is visible only while a poster is shown. A tap therefore either
        // asks the fragment for gallery access or clears the current poster.
        posterContainer.setOnClickListener { if (posterRemoveContainer.visibility == View.GONE) {
            fragmentRef.get()?.requestGalleryPermissionPoster()
        }
        else clearPoster() }
        // Redraws a path that restoreState filled in before the views were bound.
        if (!TextUtils.isEmpty(posterPath)) setPosterPath(posterPath)
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        // An empty path is not saved, so restoreState then leaves posterPath unchanged.
        if (!TextUtils.isEmpty(posterPath)) outState.putString("mPosterPath", posterPath)
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        if (savedInstanceState.containsKey("mPosterPath")) {
            posterPath = savedInstanceState.getString("mPosterPath", "")
            // The key is taken out of the bundle once it has been read.
            savedInstanceState.remove("mPosterPath")
        }
    }

}
