/*
 * Edits a single custom disc item (Disc2), either a new one or one passed in, and submits it
 * through a sync. onCreate reads the mode and the disc from the arguments, or builds a default
 * disc. onCreateView binds the views and copies the disc's values into them. From then on, text
 * watchers and picker callbacks write each change straight into the disc object, and the update
 * methods render it back with a shared placeholder/colour pattern. Sub-screens opened through
 * MainBaseActivity return their results as a pending bundle, which the handlers called from
 * onResume read. Cover images come from camera or gallery intents behind runtime permission
 * requests. Submitting starts a sync tagged CREATE_CUSTOM_DISC, and the matching onSyncFinished
 * callback launches ContributeDiscTask.
 */
package cytenix

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import android.graphics.Bitmap

import app.movies.Country
import app.movies.CoverImage
import app.movies.AudioTrack
import app.movies.Disc
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ContributionField
import app.movies.ItemType
import app.movies.MovieRelease
import app.movies.Studio
import app.movies.Subtitle
import app.movies.VideoFormat

import app.itemdetails.ItemDetailsField as DetailField

import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem as AddMissingDataFieldItem

import app.ui.EditTextFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils

import app.api.SyncManager

import app.collection2.GroupConfigManager
import app.collection2.MovieGroup

import app.collection4.ContributeDiscTask

import app.database.DataFolders
import app.database.ItemDatabase

import app.image.CoverImages

import app.subscription.SubscriptionManager

import app.util.BarcodeChecksum
import app.util.MediaUtils

import groups.GroupsFragment

import ui.dialogs.DialogHelper

import imdb.ImdbIdSearchFragment

import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Registers itself as a SyncManager listener in onResume and removes itself in onPause, so the
 * sync callbacks below only reach it while it is resumed.
 */
class CyteNixFragment : ScreenFragment(), SyncManager.SyncListener {

    /**
     * Names of these constants are written into SyncRequest.itemId; onSyncFinished compares itemId
     * with CREATE_CUSTOM_DISC.name to recognise the sync that this form's submit started, as
     * opposed to any other sync the listener hears about.
     */
    enum class CustomDiscAction {
        CREATE_CUSTOM_DISC,
        EDIT_CUSTOM_DISC
    }

    /**
     * Keys into the fragment arguments bundle, used by their name; readArguments reads Mode as a
     * Mode and Disc as a Disc2, falling back to defaults when either is missing or of the wrong
     * type.
     */
    enum class Argument {
        Mode,
        Disc
    }

    /**
     * Create and Edit differ in the menu label and screen title, in whether populateFields looks
     * up stored cover files for the disc, and in whether the one-time warning dialog is shown on
     * resume.
     */
    enum class Mode {
        Create,
        Edit
    }

    /**
     * Permission request codes. onRequestPermissionsResult maps each code back to the side and the
     * action, camera or gallery, that it must resume once the permission is granted;
     * requestPickImage belongs to the full cover scan import rather than to one side.
     */
    private val requestCameraBack = 1
    private val requestCameraFront = 2
    private val requestStorageBack = 3
    private val requestStorageFront = 4
    private val requestPickImage = 5
    /**
     * Activity request codes for startActivityForResult, dispatched in onActivityResult. Capture
     * codes expect the camera app to have written the file at capturePath; pick codes hand the
     * result intent to MediaUtils.prepareImageFromDevice; pickScanCover feeds a single image that
     * is split into both covers.
     */
    private val captureFrontCover = 10
    private val captureBackCover = 11
    private val pickFrontCover = 12
    private val pickBackCover = 13
    private val pickScanCover = 14
    /**
     * View references set by bindViews. All are nullable and most writes use safe calls, so update
     * methods that run before the view exists, or after it is gone, change nothing on screen.
     */
    private var discTypeIcon: ImageView? = null
    private var discTypeText: TextView? = null
    private var countryFlag: ImageView? = null
    private var countryText: TextView? = null
    private var runningTimeEdit: EditText? = null
    private var countAsEdit: EditText? = null
    private var productionYearEdit: EditText? = null
    private var releaseDateText: TextView? = null
    private var aspectRatioText: TextView? = null
    private var videoStdText: TextView? = null
    private var parentalRatingText: TextView? = null
    private var ratingCauseEdit: EditText? = null
    private var genresText: TextView? = null
    private var mediaTypeText: TextView? = null
    private var discsText: TextView? = null
    private var descriptionText: TextView? = null
    private var extraFeaturesText: TextView? = null
    private var regionCodesText: TextView? = null
    private var subtitlesText: TextView? = null
    private var audioTracksText: TextView? = null
    private var coverTypeText: TextView? = null
    private var studiosText: TextView? = null
    private var collectionNumberEdit: EditText? = null
    private var groupText: TextView? = null
    private var groupImage: ImageView? = null
    private var digitalCopiesText: TextView? = null
    private var titleEdit: EditText? = null
    private var originalTitleEdit: EditText? = null
    private var sortTitleEdit: EditText? = null
    private var editionEdit: EditText? = null
    private var barcodeEdit: EditText? = null
    private var imdbEdit: EditText? = null
    private var blurayThreeDRow: TableRow? = null
    private var blurayThreeDSeparatorRow: TableRow? = null
    private var blurayThreeDCheck: CheckBox? = null
    private var masteredIn4KRow: TableRow? = null
    private var masteredIn4KSeparatorRow: TableRow? = null
    private var masteredIn4KCheck: CheckBox? = null
    private var inheritedCastCheck: CheckBox? = null
    /**
     * Local path of the front cover shown in the form; null or empty means no cover. It is
     * restored from saved state in onCreate, replaced in Edit mode by populateFields, and handed
     * to ContributeDiscTask when the submit sync finishes.
     */
    private var frontCover: ImageView? = null
    private var frontCoverPath: String? = null
    private var backCover: ImageView? = null
    private var backCoverPath: String? = null
    /**
     * Path of the file the camera app was told to write to. It is set in takePhoto before the
     * camera launches and saved across recreation, because onActivityResult reads it with !! after
     * the activity returns, possibly into a new fragment instance.
     */
    private var capturePath: String? = null
    private var frontCoverLabel: TextView? = null
    private var frontCoverRemoveLabel: LinearLayout? = null
    private var backCoverLabel: TextView? = null
    private var backCoverRemoveLabel: LinearLayout? = null
    private var scrollContainer: ScrollView? = null
    /**
     * Vertical scroll offset, taken from the scroll container in onPause and applied again at the
     * end of onResume; it is also saved and restored through the instance state bundle.
     */
    private var scrollPosition = 0
    private var importCoverScanButton: Button? = null
    /**
     * Handed out unchanged by getResultBundle, which the base screen uses as this screen's result.
     */
    private var pendingState: Bundle? = null
    private var mode = Mode.Create
    /**
     * Long date style in the device locale, but fixed to UTC so a release date stored as midnight
     * UTC shows that same calendar day everywhere. Without the UTC zone, a date picked as 7 May
     * and stored as 00:00 UTC would format as 6 May on a device five hours behind UTC.
     */
    private val dateFormat = java.text.DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * The item being edited. readArguments sets it once in onCreate, and every watcher, picker
     * callback and result handler changes it in place. Many methods read it with !!, which relies
     * on readArguments always producing a non-null value.
     */
    private var disc: Disc2? = null
    private var formChanged = false
    /**
     * Set by each code path that replaces, clears or splits a cover image; it is passed together
     * with formChanged into ContributeDiscTask when the submit sync finishes.
     */
    private var coverChanged = false
    /**
     * Created in onPrepareOptionsMenu. updateDoneMenuEnabled toggles it whenever the title or the
     * collection number changes, so it stays null until the menu has been built.
     */
    private var doneMenuItem: MenuItem? = null
    /**
     * Keeps showCreateTitleWarning from showing again on every onResume. It is saved in the
     * instance state so that a rotation does not bring the dialog back.
     */
    private var descriptionDialogWasShown = false

    /**
     * Creates a unique jpg name in the camera folder and wraps it in a FileProvider content URI so
     * the camera app can write to it. The authority string must match a declared FileProvider, or
     * getUriForFile throws. onActivityResult later copies the raw capture to another new file with
     * its orientation fixed.
     */
    private fun takePhoto(side: CoverImage.CoverSide) {
        val imageFile = File(
            DataFolders.getCameraFolder() + File.separator,
            UUID.randomUUID().toString() + ".jpg"
        )
        val photoPath: Uri = FileProvider.getUriForFile(
            requireActivity(),
            "dk.alvelor.mymovies4forandroidfree.fileprovider",
            imageFile
        )

        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath)
        // Both sides store the same capturePath; only the request code tells onActivityResult
        // which cover the photo is meant for.
        when (side) {
            CoverImage.CoverSide.FRONT -> {
                capturePath = imageFile.path
                startActivityForResult(captureIntent, captureFrontCover)
            }
            CoverImage.CoverSide.BACK -> {
                capturePath = imageFile.path
                startActivityForResult(captureIntent, captureBackCover)
            }
        }
    }

    /**
     * Opens the system image picker. The result intent carries no side information, so the side
     * travels in the request code, pickFrontCover or pickBackCover.
     */
    private fun pickImage(side: CoverImage.CoverSide) {
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        when (side) {
            CoverImage.CoverSide.FRONT -> {
                startActivityForResult(pickIntent, pickFrontCover)
            }
            CoverImage.CoverSide.BACK -> {
                startActivityForResult(pickIntent, pickBackCover)
            }
        }
    }

    /**
     * Opens the shared text editor tagged EXTRA_FEATURES. handleTextEditorResult uses that tag to
     * route the edited text back into disc.extraFeatures and refresh its row.
     */
    private fun openExtraFeaturesEditor() {
        val tag = DetailField.EXTRA_FEATURES
        val text = disc?.extraFeatures ?: ""
        openTextEditor(tag, text, R.string.details_extra_features)
    }

    /**
     * Sets the path to empty rather than null and recycles the shown bitmap. It then swaps the
     * labels, which is what the container's click listener in bindViews checks: with the remove
     * label gone, the next tap opens the source chooser instead of clearing. The labels are read
     * with !!, so this must only run once views are bound.
     */
    private fun clearFrontCover() {
        frontCoverPath = ""
        CoverImages.recycleImage(frontCover)

        frontCoverLabel!!.visibility = View.VISIBLE
        frontCoverRemoveLabel!!.visibility = View.GONE
        coverChanged = true
    }

    /**
     * Same as clearFrontCover for the back side, with the same label toggle that the back cover
     * container's click listener depends on.
     */
    private fun clearBackCover() {
        backCoverPath = ""
        CoverImages.recycleImage(backCover)
        backCoverLabel!!.visibility = View.VISIBLE
        backCoverRemoveLabel!!.visibility = View.GONE
        coverChanged = true
    }

    /**
     * Opens a date dialog whose result is stored as midnight UTC of the chosen day.
     */
    private fun openReleaseDatePicker() {
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Starts the dialog on the stored release date when MediaUtils.isValidTimeMillis accepts
        // it; otherwise the dialog opens on today's date as seen in UTC.
        if (MediaUtils.isValidTimeMillis(disc?.releaseDate)) {
            now.timeInMillis = disc?.releaseDate ?: 0L
        }
        DatePickerDialog(
            requireActivity(),
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                val dt = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month, dayOfMonth) }

                // dt holds the picked day at 00:00 UTC, because clear() wiped the current time
                // before set(). For example, picking 7 May 2020 stores 1588809600000. Both the
                // picker's month and Calendar.set count from 0, so the month passes through
                // unchanged.
                disc?.releaseDate = dt.timeInMillis
                updateReleaseDate()
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Shows the formatted date in the primary text colour, or the not-required placeholder in the
     * dimmer colour when the value is null or rejected by isValidTimeMillis. Most update methods
     * below follow this same placeholder-or-value, dim-or-primary pattern.
     */
    private fun updateReleaseDate() {
        if (MediaUtils.isValidTimeMillis(disc?.releaseDate)) {
            releaseDateText?.text = dateFormat.format(Date(disc?.releaseDate ?: 0L))
            releaseDateText?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_1Color
                )
            )
        } else {
            releaseDateText?.text = getString(R.string.not_required)
            releaseDateText?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_3Color
                )
            )
        }
    }

    /**
     * The dialog is always opened with an empty initial ratio, not the current one. Its callback
     * stores the chosen ratio in the disc and redraws the label.
     */
    private fun openAspectRatioPicker() {
        DialogHelper.showAspectRatioDialog(context, "") { ratio ->
            disc?.aspectRatio = ratio
            updateAspectRatioText()
        }
    }

    /**
     * A null or empty ratio shows the dim placeholder; any other text is shown as it is stored.
     */
    private fun updateAspectRatioText() {
        if (TextUtils.isEmpty(disc?.aspectRatio)) {
            aspectRatioText?.setTextColor(
                ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_3Color
                )
            )
            aspectRatioText?.setText(R.string.not_required)
        } else {
            aspectRatioText?.setTextColor(
                ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_1Color
                )
            )
            aspectRatioText?.text = disc?.aspectRatio
        }
    }

    // Uses a country specific rating label when the resources have one, else the plain number
    private fun getParentalRatingText(rating: Int, country: Country): String {
        // The resource name is built from the country code and the number. Code "XX" with rating
        // 12 looks up "parent_rating_XX12". A country without its own set falls back to the
        // United States set, as the rating picker does.
        var stringResId = requireContext().resources.getIdentifier(
            "parent_rating_" + country.compactName + rating,
            "string",
            requireContext().packageName
        )
        if (stringResId == 0) stringResId = requireContext().resources.getIdentifier(
            "parent_rating_" + Country.UNITED_STATES.compactName + rating,
            "string",
            requireContext().packageName
        )
        // If neither lookup finds a resource (getIdentifier returns 0 for both), the bare number
        // is shown; for example, rating 15 with no matching string for either country shows "15".
        return if (stringResId == 0) {
            rating.toString()
        } else {
            requireContext().getString(stringResId)
        }
    }

    /**
     * A position of -1 means no rating has been chosen, and openCountryPicker clears the rating
     * before calling this. Any other position goes through getParentalRatingText with the release
     * country, so the same number can read differently after a country change.
     */
    private fun updateParentalRatingText() {
        if (disc?.parentalRating?.position == -1) {
            parentalRatingText?.setTextColor(
                ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_3Color
                )
            )
            parentalRatingText?.setText(R.string.not_required)
        } else {
            parentalRatingText?.setTextColor(
                ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_1Color
                )
            )
            parentalRatingText?.text = getParentalRatingText(
                disc!!.parentalRating.position,
                disc?.releaseCountry ?: Country.UNDEFINED
            )
        }
    }

    /**
     * Gives the dialog the release country, so the ratings offered belong to that country, and the
     * current position, with 0 when there is none.
     */
    private fun openParentalRatingPicker() {
        DialogHelper.showParentalRatingDialog(
            context,
            disc?.releaseCountry ?: Country.UNDEFINED,
            disc?.parentalRating?.position ?: 0
        ) { rating, text ->
            disc?.parentalRating?.position = rating
            // The rating text goes into the same description field that the rating cause box
            // writes, so picking a rating replaces whatever cause was typed, and later typing in
            // that box replaces the rating text.
            disc?.parentalRating?.description = text
            updateParentalRatingText()
        }
    }

    /**
     * Opens the standard picker on the current format, or UNDEFINED when the disc has none, and
     * redraws the row with the chosen format.
     */
    private fun openVideoStandardPicker() {
        DialogHelper.showVideoStandardDialog(
            context,
            disc?.videoStandard ?: VideoFormat.UNDEFINED
        ) { videoFormat ->
            disc?.videoStandard = videoFormat
            updateVideoStandard()
        }
    }

    /**
     * UNDEFINED shows the dim placeholder; any other format shows its label in the primary colour.
     */
    private fun updateVideoStandard() {
        val value = disc?.videoStandard
        if (value == VideoFormat.UNDEFINED) {
            videoStdText?.text = getString(R.string.not_required)
            videoStdText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            videoStdText?.text = disc?.videoStandard?.label
            videoStdText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Unlike most rows there is no placeholder state: the flag is always made visible and the text
     * uses the primary colour, with the empty string resource when there is no country.
     */
    private fun updateCountryView() {
        countryFlag?.visibility = View.VISIBLE
        val country = disc?.releaseCountry
        countryFlag?.setImageResource(country?.flagResId ?: -1)

        countryText?.text = getString(country?.nameResId ?: R.string.empty_string)
        countryText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * Icon and label come from the disc's primary disc type. The Blu-ray-only rows are toggled
     * here, so every change of type must call this method to keep them in step.
     */
    private fun updateDiscTypeView() {
        discTypeIcon?.visibility = View.VISIBLE

        discTypeIcon?.setImageDrawable(
            ThemeUtils.getThemedIcon(
                requireContext(),
                disc?.primaryDiscType?.iconResId
                    ?: -1
            )
        )

        discTypeText?.text = disc?.primaryDiscType?.label
        discTypeText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))

        val formatText = disc?.primaryDiscType?.label

        // The string comparison is exact, so any other label, including a differently spelled one,
        // hides the rows. Hiding them leaves is3d and mastered4K in the disc exactly as they were.
        if (formatText.equals("Blu-ray")) {
            // The 3D and 4K options only apply to Blu-ray
            blurayThreeDRow?.visibility = View.VISIBLE
            blurayThreeDSeparatorRow?.visibility = View.VISIBLE
            masteredIn4KRow?.visibility = View.VISIBLE
            masteredIn4KSeparatorRow?.visibility = View.VISIBLE
        } else {
            blurayThreeDRow?.visibility = View.GONE
            blurayThreeDSeparatorRow?.visibility = View.GONE
            masteredIn4KRow?.visibility = View.GONE
            masteredIn4KSeparatorRow?.visibility = View.GONE
        }
    }

    /**
     * Opens the country list on the current country, with UNDEFINED when there is none, and
     * applies the choice immediately.
     */
    private fun openCountryPicker() {
        val country = disc?.releaseCountry ?: Country.UNDEFINED

        DialogHelper.showCountryParentalDropDown(
            context,
            country,
            false
        ) { selectedCountry ->
            disc?.releaseCountry = selectedCountry
            updateCountryView()
            // A new country clears the parental rating, because the rating label is looked up per
            // country in getParentalRatingText and the old number could mean something else. The
            // rating row is redrawn after the clear.
            disc?.parentalRating?.clear()
            updateParentalRatingText()
        }
    }

    /**
     * The selection replaces the whole discTypes list with a one-element list holding the chosen
     * type, then redraws the type row and the Blu-ray-only rows.
     */
    private fun openMediaTypePicker() {
        DialogHelper.showCountryFilterDropDown(
            context,
            disc?.primaryDiscType ?: DiscType.UNDEFINED,
            false
        ) { result ->
            disc?.discTypes?.clear()
            disc?.discTypes?.add(result)
            updateDiscTypeView()
        }
    }

    /**
     * Runs from onResume. It acts only when the activity has a pending result from the EDIT_TEXT
     * screen and takes that bundle.
     */
    private fun handleTextEditorResult() {
        val mainActivity = activity as? MainBaseActivity
        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.EDIT_TEXT)) {
            val bundle = mainActivity.takePendingBundle()
            if (bundle != null) {
                // A cancelled edit leaves the disc as it was.
                if (bundle.getBoolean(EditTextFragment.EditTextResult.Cancelled.name)) {
                    return
                }
                val text = bundle.getString(EditTextFragment.EditTextResult.ResultText.name)

                // The Tag echoed back from openTextEditor selects the field to update. Any other
                // tag, or none, leaves the disc unchanged.
                when (bundle.getSerializable(EditTextFragment.EditTextResult.Tag.name) as DetailField?) {
                    DetailField.DESCRIPTION -> {
                        disc?.description = text
                        updateDescriptionText()
                    }

                    DetailField.EXTRA_FEATURES -> {
                        disc?.extraFeatures = text
                        updateExtraFeaturesText()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Passes the field tag, current text and title to the EDIT_TEXT screen. The same tag key comes
     * back in the result, which lets one editor screen serve both the description and the extra
     * features.
     */
    private fun openTextEditor(tag: DetailField, text: String, titleStringResId: Int) {
        val args = Bundle().apply {
            putSerializable(EditTextFragment.EditTextArguments.Tag.name, tag)
            putString(EditTextFragment.EditTextArguments.InitialText.name, text)
            putInt(
                EditTextFragment.EditTextArguments.FragmentTitleStringResId.name,
                titleStringResId
            )
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.EDIT_TEXT, args)
    }

    /**
     * Null or empty text shows the dim placeholder; anything else is shown in full in the primary
     * colour.
     */
    private fun updateDescriptionText() {
        val value = disc?.description
        if (TextUtils.isEmpty(value)) {
            descriptionText?.text = getString(R.string.not_required)
            descriptionText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            descriptionText?.text = disc?.description
            descriptionText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Same rendering as updateDescriptionText, applied to extraFeatures.
     */
    private fun updateExtraFeaturesText() {
        val value = disc?.extraFeatures
        if (TextUtils.isEmpty(value)) {
            extraFeaturesText?.text = getString(R.string.not_required)
            extraFeaturesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            extraFeaturesText?.text = disc?.extraFeatures
            extraFeaturesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Writing the edit box fires the IMDb watcher from bindViews, which stores the same value back
     * into the disc, with empty text becoming null.
     */
    private fun updateImdbText() {
        imdbEdit?.let {
            it.setText(disc?.imdbId ?: "")
        }
    }

    /**
     * Opens the IMDb id search in the mode for fetching a movie id. handleGetImdbIdResult reads
     * the chosen id when this screen resumes.
     */
    private fun openImdbSearch() {
        val args = Bundle().apply {
            putSerializable(ImdbIdSearchFragment.ArgumentKey.Mode.name, ImdbIdSearchFragment.Mode.GETTING_MOVIE_IMDB_ID)
            putInt(ImdbIdSearchFragment.ArgumentKey.Title.name, R.string.create_title)
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GET_IMDB_ID, args)
    }

    /**
     * Null and empty are both treated as unset and show the dim placeholder.
     */
    private fun updateMediaTypeText() {
        if (disc?.mediaType == null || disc?.mediaType?.length == 0) {
            mediaTypeText?.text = getString(R.string.not_required)
            mediaTypeText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            mediaTypeText?.text = disc?.mediaType
            mediaTypeText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Opens the shared missing-data editor for MEDIA_TYPE. Like the other list editors below, it
     * sends an empty server id, DISC as the collection type, the release country, no help and a
     * done button. The disc must be non-null here because of the !! reads.
     */
    private fun openMediaTypeEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.MEDIA_TYPE
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        // The editor item has no media type slot, so the text rides in coverPath; the MEDIA_TYPE
        // branch of handleAddMissingDataResult reads it back from the same slot.
        allData.coverPath = disc!!.mediaType

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)
        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Sends the current group as a one-element preselection list, with MovieGroup.UNDEFINED when
     * the disc has none. handleGroupsResult keeps only the first group returned.
     */
    private fun openGroupsPicker() {
        val args = Bundle()

        val groupCodes = arrayListOf(disc?.personalData?.group ?: MovieGroup.UNDEFINED)

        args.putSerializable(GroupsFragment.Argument.SelectedGroups.name, groupCodes)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GROUPS, args)
    }

    /**
     * Opens the shared editor for GENRES. Genre ids from tags.terms are sent as the initial data.
     */
    private fun openGenresEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.GENRES
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        // Genre ids travel in the item's people list; the GENRES branch of
        // handleAddMissingDataResult copies people back into tags.terms.
        allData.people.addAll(disc!!.tags.terms)

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Opens the shared editor for the physical discs. It is the only editor here that sends no
     * InitialData item; the discs go under their own key instead.
     */
    private fun openDiscsEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.DISCS
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        // Each physical disc is converted with toRelease for the editor. The result comes back as
        // relatedItems and is turned back into discs with Disc.of, so the two conversions must
        // stay matched.
        val allData: ArrayList<MovieRelease> = ArrayList()
        // The editor's physical disc (MovieRelease) is the disc item's Disc under another name.
        for (release in disc!!.physicalDiscs) {
            allData.add(release.toRelease())
        }

        // Sent under DiscItemPhysicalDiscs rather than InitialData.
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.DiscItemPhysicalDiscs.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Opens the shared editor for the cover type. The type and the slip cover flag are both packed
     * into one editor item, as described below.
     */
    private fun openCoverTypeEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.COVER_TYPE
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        allData.coverPath = disc!!.cover.type
        // The editor item has no boolean slot, so the slip cover flag travels as text in
        // backCoverPath and the cover type in coverPath. handleAddMissingDataResult reads them
        // back the same way.
        allData.backCoverPath = if (disc!!.cover.isSlipCover) "True" else "False"

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Digital copy names go out in the people list and come back in the same list, replacing
     * disc.digitalCopies as a whole.
     */
    private fun openDigitalCopyEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.DIGITAL_COPY
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        allData.people.addAll(disc!!.digitalCopies)

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Opens the shared editor for the audio tracks.
     */
    private fun openAudioTracksEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.AUDIO_TRACKS
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        // subItems gets a new list holding the same track objects, so adding or removing entries
        // in the editor does not change disc.audioTracks until the result is applied. On return,
        // each subItem is cast back to AudioTrack.
        allData.subItems = ArrayList(disc!!.audioTracks)

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Opens the shared editor for the subtitles.
     */
    private fun openSubtitlesEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.SUBTITLES
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        // Subtitles travel in the item's ratings slot through copyFrom. The SUBTITLES result
        // copies back both the tracks and the changed flag, which updateSubtitles uses to tell an
        // explicit "no subtitles" apart from an unset value.
        allData.ratings.copyFrom(disc!!.subtitles)

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Region codes go out and come back as plain strings in the people list, replacing
     * disc.regionCodes as a whole.
     */
    private fun openRegionCodesEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.REGION_CODES
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )


        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        allData.people.addAll(disc!!.regionCodes)

        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Opens the shared editor for the studios. Only the studio names are sent.
     */
    private fun openStudiosEditor() {
        val args = Bundle()

        // Argument.FieldType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name,
            ContributionField.STUDIOS
        )

        // Argument.ItemIdOnServer
        args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")

        // Argument.CollectionType
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name,
            ItemType.DISC
        )

        // Argument.ItemCountry
        args.putSerializable(
            AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name,
            disc!!.releaseCountry
        )

        // Argument.ShowHelp
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)

        // Argument.ShowDoneButton
        args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

        val allData = AddMissingDataFieldItem()

        for (studio in disc!!.studios) {
            // Each studio must have a non-null name, or the !! throws. On return, each name is
            // wrapped in a fresh Studio, so fields other than the name are not carried through the
            // editor.
            allData.people.add(studio.name!!)

        }
        args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, allData)

        (activity as? MainBaseActivity)?.openFragmentWithArgs(
            NavigationHelper.Screen.ADD_MISSING_DATA_FIELD,
            args
        )
    }

    /**
     * Opens the shared text editor tagged DESCRIPTION, starting from the current description or an
     * empty string.
     */
    private fun openDescriptionEditor() {
        val tag = DetailField.DESCRIPTION
        val text = disc?.description ?: ""
        openTextEditor(tag, text, R.string.details_description)
    }

    /**
     * Runs from onResume. It applies a result from the GROUPS screen unless that result is marked
     * cancelled.
     */
    private fun handleGroupsResult() {
        val mainActivity = activity as? MainBaseActivity
        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.GROUPS)) {
            val bundle = mainActivity.takePendingBundle()
            if (bundle != null) {
                if (bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) {
                    return
                }

                try {
                    @Suppress("UNCHECKED_CAST")
                    val groups = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroups.name) as ArrayList<MovieGroup>

                    // Only the first group of the returned list is kept. An empty list, a missing
                    // value or a value of the wrong type throws inside the try and is shown as an
                    // error message instead of crashing the screen.
                    disc?.personalData?.group = groups[0]

                    updateGroupView()
                } catch (ex: Exception) {
                    mainActivity.showErrorMessage(ex.message)
                }
            }
        }
    }

    /**
     * Runs from onResume. It reads the edited item and its field type, then replaces the matching
     * part of the disc as a whole: each branch clears the disc's list before refilling it, so
     * entries removed in the editor are removed from the disc too.
     */
    private fun handleAddMissingDataResult() {
        val mainActivity = activity as? MainBaseActivity
        if (mainActivity == null || !mainActivity.hasPendingFragment(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD)) {
            return
        }
        // Both casts below are non-null, so a pending bundle must contain both the Data item and
        // the field type, or this throws.
        val bundle = mainActivity.takePendingBundle() ?: return

        @Suppress("DEPRECATION")
        val newItem =
            bundle.getSerializable(AddMissingDataFieldFragment.SaveStateKey.Data.name) as AddMissingDataFieldItem
        val fieldType =
            bundle.getSerializable(AddMissingDataFieldFragment.SaveStateKey.MissingDataFieldType.name) as ContributionField

        // Each branch both updates the disc and redraws its own row; the row never sees the editor
        // item directly.
        when (fieldType) {
            ContributionField.GENRES -> {
                disc?.tags?.terms?.clear()
                for (genre in newItem.people) {
                    disc?.tags?.terms?.add(genre)
                }
                updateGenresText()
            }

            // Each returned MovieRelease becomes a Disc through Disc.of, the reverse of the
            // toRelease step in openDiscsEditor.
            ContributionField.DISCS -> {
                disc?.physicalDiscs?.clear()
                for (release in newItem.relatedItems) {
                    disc?.physicalDiscs?.add(Disc.of(release as MovieRelease))
                }
                updateDiscsCount()
            }

            ContributionField.AUDIO_TRACKS -> {
                disc?.audioTracks?.clear()
                for (track in newItem.subItems) {
                    disc?.audioTracks?.add(track as AudioTrack)
                }
                updateAudioTracksText()
            }

            // The changed flag is copied before the tracks. With an empty track list and changed
            // set, the row shows "No subtitles" instead of the placeholder.
            ContributionField.SUBTITLES -> {
                disc?.subtitles?.tracks?.clear()
                disc?.subtitles?.changed = newItem.ratings.changed
                for (track in newItem.ratings.tracks) {
                    disc?.subtitles?.tracks?.add(track)
                }
                updateSubtitles()
            }

            ContributionField.REGION_CODES -> {
                disc?.regionCodes?.clear()
                for (regionCode in newItem.people) {
                    disc?.regionCodes?.add(regionCode)
                }
                updateRegionCodesText()
            }

            // New Studio objects are built from the returned names, so any other data the old
            // studios held is dropped.
            ContributionField.STUDIOS -> {
                disc?.studios?.clear()
                for (movieStudio in newItem.people) {
                    val studio = Studio()
                    studio.name = movieStudio
                    disc?.studios?.add(studio)
                }
                updateStudios()
            }

            ContributionField.DIGITAL_COPY -> {
                disc?.digitalCopies?.clear()
                for (digitalType in newItem.people) {
                    disc?.digitalCopies?.add(digitalType)
                }
                updateDigitalCopies()
            }

            // Results for these field types leave the disc unchanged.
            ContributionField.MOVIES,
            ContributionField.TV_EPISODES -> {
            }

            ContributionField.COVER_TYPE -> {
                disc?.cover?.type = newItem.coverPath
                // The slip cover flag comes back as text in backCoverPath. Only the exact string
                // "True" sets it; any other value, null included, clears it.
                disc?.cover?.isSlipCover = newItem.backCoverPath == "True"
                updateCoverTypeText()
            }

            ContributionField.MEDIA_TYPE -> {
                // Reads the media type back from the coverPath slot where openMediaTypeEditor put
                // it.
                disc?.mediaType = newItem.coverPath
                updateMediaTypeText()
            }

            else -> {
                TODO("Create custom Disc handleResumingAddMissingDataFieldFragment() not implemented for $fieldType")
            }
        }
    }

    /**
     * Runs from onResume. Unlike the other handlers it has no cancelled check, so any bundle
     * returned by GET_IMDB_ID overwrites the id; a missing id becomes null, and the box is then
     * cleared.
     */
    private fun handleGetImdbIdResult() {
        val mainActivity = activity as? MainBaseActivity
        if (mainActivity != null && mainActivity.hasPendingFragment(NavigationHelper.Screen.GET_IMDB_ID)) {
            val bundle = mainActivity.takePendingBundle()
            if (bundle != null) {
                val imdbId = bundle.getString(ImdbIdSearchFragment.ResultKey.ImdbId.name)

                disc?.imdbId = imdbId
                updateImdbText()
            }
        }
    }

    /**
     * In Create mode, shows a warning once per fragment lifetime, and again only if the saved flag
     * is lost. The dialog cannot be cancelled and has a single OK button. The flag is set right
     * after show(), not when the dialog is dismissed.
     */
    private fun showCreateTitleWarning() {
        if (mode != Mode.Create) {
            return
        }
        if (descriptionDialogWasShown) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.create_title)
            .setMessage(R.string.create_title_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create().show()
        descriptionDialogWasShown = true
    }

    /**
     * Always makes the icon visible and uses the primary colour. The display name falls back to
     * UNDEFINED's name when the disc has no group.
     */
    private fun updateGroupView() {
        groupImage?.visibility = View.VISIBLE
        groupImage?.setImageDrawable(disc?.personalData?.group?.getThemedIcon(requireContext()))
        groupText?.text =
            GroupConfigManager.getDisplayName(context, disc?.personalData?.group ?: MovieGroup.UNDEFINED)
        groupText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
    }

    /**
     * Only an empty, non-null list shows the placeholder. Otherwise each genre id is looked up in
     * the localized pairs from getLocalizedGenres (first is the id, second the shown name), and
     * ids without a match are skipped. For example, ids [a, b] matching Drama and Comedy give
     * "Drama, Comedy"; if no id matches, the row shows empty text in the primary colour.
     */
    private fun updateGenresText() {
        if (disc?.tags?.terms?.isEmpty() == true) {
            genresText?.text = getString(R.string.not_required)
            genresText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            val genres = disc?.tags?.terms ?: ArrayList()
            val allGenres = ItemDatabase.getLocalizedGenres(requireContext())
            var concatenatedGenreNames = ""
            for (genreId in genres) {
                for (entry in allGenres) {
                    val genreText = entry.second
                    if (genreId == entry.first) {
                        concatenatedGenreNames += "$genreText, "
                        break
                    }
                }
            }
            // Drops the last ", " added by the loop: "Drama, Comedy, " has length 15, so the
            // substring keeps the first 13 characters.
            if (!TextUtils.isEmpty(concatenatedGenreNames)) {
                concatenatedGenreNames = concatenatedGenreNames.substring(
                    0,
                    concatenatedGenreNames.length - 2
                )
            }
            genresText?.text = concatenatedGenreNames
            genresText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * No physical discs shows the "required" placeholder, matching validateAndSubmit, which
     * refuses to submit without one. Otherwise the count is shown, for example "2".
     */
    private fun updateDiscsCount() {
        if (disc?.physicalDiscs?.isEmpty() == true) {
            discsText?.text = getString(R.string.required)
            discsText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            discsText?.text = disc?.physicalDiscs?.size.toString()
            discsText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Joins studio names with ", " and trims the trailing separator in the same way as
     * updateGenresText, for example "A, B, " becomes "A, B".
     */
    private fun updateStudios() {
        if (disc?.studios?.isEmpty() == true) {
            studiosText?.text = getString(R.string.not_required)
            studiosText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            var concatenatedStudioNames = ""
            for (studio in disc?.studios!!) {
                concatenatedStudioNames += studio.name + ", "
            }
            if (!TextUtils.isEmpty(concatenatedStudioNames)) {
                concatenatedStudioNames = concatenatedStudioNames.substring(
                    0,
                    concatenatedStudioNames.length - 2
                )
            }
            studiosText?.text = concatenatedStudioNames
            studiosText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Three states. An empty list that was never marked changed shows the placeholder. The changed
     * flag shows "No subtitles", whatever the list holds. Otherwise each track is labelled by its
     * kind: OTHER uses the kind's label, UNDEFINED uses the not-specified string, and any other
     * kind uses the language name.
     */
    private fun updateSubtitles() {
        if (disc?.subtitles?.tracks?.isEmpty() == true
            && disc?.subtitles?.changed == false
        ) {
            subtitlesText?.text = getString(R.string.not_required)
            subtitlesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else if (disc?.subtitles?.changed == true) {
            // This fixed text is not a string resource, so it is not translated like the other
            // labels.
            subtitlesText?.text = "No subtitles"
            subtitlesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        } else {
            subtitlesText?.text = TextUtils.join(
                ", ",
                disc?.subtitles!!.tracks.map { requireContext().getString(if (it.kindValue == Subtitle.SubtitleKind.OTHER) it.kindValue.labelRes else if (it.kindValue == Subtitle.SubtitleKind.UNDEFINED) R.string.not_specified else it.languageValue.nameResId) }
            )
            subtitlesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Exactly one code equal to "NoRegionCode" is shown as its localized label. Any other list is
     * joined as raw codes, including a list that mixes "NoRegionCode" with others; for example,
     * [A, B] gives "A, B".
     */
    private fun updateRegionCodesText() {
        if (disc?.regionCodes?.isEmpty() == true) {
            regionCodesText?.text = getString(R.string.not_required)
            regionCodesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            val concatenatedRegionNames =
                if (disc?.regionCodes?.size == 1 && disc?.regionCodes?.get(0) == "NoRegionCode") {
                    requireContext().getString(R.string.region_code_type_no_region_code)
                } else {
                    TextUtils.join(", ", disc?.regionCodes!!)
                }
            regionCodesText?.text = concatenatedRegionNames
            regionCodesText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * LANGUAGE tracks are labelled with the language name; every other kind uses the kind's own
     * label. Labels are joined with ", ".
     */
    private fun updateAudioTracksText() {
        if (disc?.audioTracks?.isEmpty() == true) {
            audioTracksText?.text = getString(R.string.not_required)
            audioTracksText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            audioTracksText?.text = TextUtils.join(
                ", ",
                disc?.audioTracks!!.map { requireContext().getString(if (it.kind == AudioTrack.AudioKind.LANGUAGE) it.language.nameResId else it.kind.resId) }
            )
            audioTracksText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Digital copy entries are joined as stored with ", "; an empty list shows the placeholder.
     */
    private fun updateDigitalCopies() {
        if (disc?.digitalCopies?.isEmpty() == true) {
            digitalCopiesText?.text = getString(R.string.not_required)
            digitalCopiesText?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_3Color
                )
            )
        } else {
            digitalCopiesText?.text = TextUtils.join(", ", disc?.digitalCopies!!)
            digitalCopiesText?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_1Color
                )
            )
        }
    }

    /**
     * A non-null but empty type with no slip cover skips the placeholder branch and shows empty
     * text in the primary colour.
     */
    private fun updateCoverTypeText() {
        var text = disc?.cover?.type
        // "Not required" is shown only when there is no type and no slip cover.
        if (text == null && disc?.cover?.isSlipCover == false) {
            coverTypeText?.text = getString(R.string.not_required)
            coverTypeText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
        } else {
            text = disc?.cover?.type

            // A slip cover with an empty type shows just the slip cover label. A type such as
            // "Digipak" becomes "Digipak (<slip cover label>)".
            if (disc?.cover?.isSlipCover == true) {
                if (text.isNullOrEmpty())
                    text = getString(R.string.slip_cover)
                else
                    text += " (${getString(R.string.slip_cover)})"
            }
            coverTypeText?.text = text
            coverTypeText?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
        }
    }

    /**
     * Splits one scanned image holding both covers into two files through
     * MediaUtils.splitIdCardImages. A null result means it could not be split: a warning is shown
     * and both covers stay as they were.
     */
    private fun loadScannedCover(fullImagePath: String) {
        val result = MediaUtils.splitIdCardImages(fullImagePath)
        if (result == null) {
            val builder = AlertDialog.Builder(
                context
            )
            builder
                .setMessage(R.string.dialog_message_full_cover_scan_warning)
                .setTitle(R.string.import_full_cover_scan)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null).create().show()
        } else {
            // The first component is used as the front and the second as the back. Both images are
            // redrawn before coverChanged is set.
            frontCoverPath = result.component1()
            loadFrontCover()

            backCoverPath = result.component2()
            updateBackCoverImage()
            coverChanged = true
        }
    }

    /**
     * Recycles the current bitmap first. An empty path then shows the add label; otherwise the
     * file is decoded at reduced size and shown, with the remove label.
     */
    private fun loadFrontCover() {
        CoverImages.recycleImage(frontCover)
        if (TextUtils.isEmpty(frontCoverPath)) {
            frontCoverLabel?.visibility = View.VISIBLE
            frontCoverRemoveLabel?.visibility = View.GONE
        } else {
            // The decode target is the cover view's size from dimension resources, so
            // MediaUtils.decodeSampledBitmap can load a reduced bitmap instead of a full-size
            // photo.
            val targetWidth =
                resources.getDimension(R.dimen.create_title_cover_width).toInt()
            val targetHeight =
                resources.getDimension(R.dimen.create_title_cover_height).toInt()
            val result =
                MediaUtils.decodeSampledBitmap(frontCoverPath!!, targetWidth, targetHeight)
            // On a decode error the message is shown, but the labels are not switched back, even
            // though recycleImage has already run on the view.
            if (result.isError) {
                (activity as? MainBaseActivity)
                    ?.showErrorMessage("Error loading front cover image: " + result.message)
            } else {
                frontCover?.setImageBitmap(result.value as Bitmap?)
                frontCoverLabel?.visibility = View.GONE
                frontCoverRemoveLabel?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same steps as loadFrontCover for the back cover: recycle, then show the add label for an
     * empty path or decode at cover size.
     */
    private fun updateBackCoverImage() {
        CoverImages.recycleImage(backCover)
        if (TextUtils.isEmpty(backCoverPath)) {
            backCoverLabel?.visibility = View.VISIBLE
            backCoverRemoveLabel?.visibility = View.GONE
        } else {
            val targetWidth =
                resources.getDimension(R.dimen.create_title_cover_width).toInt()
            val targetHeight =
                resources.getDimension(R.dimen.create_title_cover_height).toInt()
            val result =
                MediaUtils.decodeSampledBitmap(backCoverPath!!, targetWidth, targetHeight)
            if (result.isError) {
                (activity as? MainBaseActivity)
                    ?.showErrorMessage("Error loading back cover image: " + result.message)
            } else {
                backCover?.setImageBitmap(result.value as Bitmap?)
                backCoverLabel?.visibility = View.GONE
                backCoverRemoveLabel?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * With a camera, asks whether to use the camera or the photo library; without one, goes
     * straight to the library flow. Each path checks its runtime permission and either acts at
     * once or requests the permission with a side-specific code, which onRequestPermissionsResult
     * turns back into the same action.
     */
    private fun chooseCoverSource(side: CoverImage.CoverSide) {
        val pkgManager = requireActivity().packageManager
        val hasCamera = pkgManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA)
        if (hasCamera) {
            val builder = AlertDialog.Builder(
                activity
            )
            builder
                .setTitle(R.string.get_cover_from)
                .setMessage(R.string.get_cover_from_prompt)
                .setCancelable(true)
                .setPositiveButton(
                    getString(R.string.camera)
                ) { _, _ ->
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // requestPermissions only exists from API 23. On older versions nothing is
                        // requested, and the tap does nothing when the check fails.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val requestCode: Int =
                                when (side) {
                                    CoverImage.CoverSide.FRONT -> {
                                        requestCameraFront
                                    }
                                    CoverImage.CoverSide.BACK -> {
                                        requestCameraBack
                                    }
                                }
                            requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                requestCode
                            )
                        }
                    } else {
                        takePhoto(side)
                    }
                }
                .setNegativeButton(
                    getString(R.string.photo_library)
                ) { _, _ ->
                    val readExternalRequestCode: Int
                    // From Android 13 (TIRAMISU), reading images needs READ_MEDIA_IMAGES; older
                    // versions need the external storage permissions instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.READ_MEDIA_IMAGES
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            readExternalRequestCode = when (side) {
                                CoverImage.CoverSide.FRONT -> {
                                    requestStorageFront
                                }

                                CoverImage.CoverSide.BACK -> {
                                    requestStorageBack
                                }
                            }
                            requestPermissions(
                                arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                                readExternalRequestCode
                            )
                        } else {
                            pickImage(side)
                        }
                    } else {
                        // Before Android 13, read and write external storage are requested
                        // together, under the same side-specific code.
                        if (ContextCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                readExternalRequestCode =
                                    when (side) {
                                        CoverImage.CoverSide.FRONT -> {
                                            requestStorageFront
                                        }

                                        CoverImage.CoverSide.BACK -> {
                                            requestStorageBack
                                        }
                                    }
                                requestPermissions(
                                    arrayOf(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ),
                                    readExternalRequestCode
                                )
                            }
                        } else {
                            pickImage(side)
                        }
                    }
                }.create().show()
        } else {
            // Without a camera, the library flow below repeats the negative-button branch above,
            // with the same permission checks and request codes.
            val readExternalRequestCode: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_MEDIA_IMAGES
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    readExternalRequestCode = when (side) {
                        CoverImage.CoverSide.FRONT -> {
                            requestStorageFront
                        }

                        CoverImage.CoverSide.BACK -> {
                            requestStorageBack
                        }
                    }
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                        readExternalRequestCode
                    )
                } else {
                    pickImage(side)
                }
            } else {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        readExternalRequestCode =
                            when (side) {
                                CoverImage.CoverSide.FRONT -> {
                                    requestStorageFront
                                }
                                CoverImage.CoverSide.BACK -> {
                                    requestStorageBack
                                }
                            }
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            readExternalRequestCode
                        )
                    }
                } else {
                    pickImage(side)
                }
            }
        }
    }

    /**
     * Runs from the done menu item. The first three checks return silently: an empty sortTitle, a
     * negative collection number (the watcher stores -1 for text that does not parse) or an empty
     * physical disc list. updateDoneMenuEnabled disables the item for an empty title or a number
     * of 0 or less.
     */
    private fun validateAndSubmit() {
        if (TextUtils.isEmpty(disc?.sortTitle)) {
            return
        }
        // A missing disc or personal data counts as -1 here and stops the submit.
        if ((disc?.personalData?.collectionNumber ?: -1) < 0) {
            return
        }

        if (disc?.physicalDiscs?.isEmpty() == true) {
            return
        }

        // Check imdbid
        if (!TextUtils.isEmpty(disc?.imdbId)) {
            val imdbId = disc?.imdbId ?: ""
            // Checked only when an id was entered. It must be "tt" followed by 7 or 8 digits;
            // otherwise a titled message is shown and nothing is submitted.
            if (!isValidImdbId(imdbId)) {
                (activity as? MainBaseActivity)?.showMessageWithTitle(
                    getString(R.string.wrong_imdb_promt_2),
                    getString(
                        R.string.wrong_imdb_title
                    )
                )
                return
            }
        }

        // Check barcode
        if (!TextUtils.isEmpty(disc?.barcode)) {
            // A non-empty barcode must pass BarcodeChecksum.isValidBarcode; otherwise a titled
            // message is shown and nothing is submitted.
            if (!BarcodeChecksum.isValidBarcode(disc?.barcode)) {
                (activity as? MainBaseActivity)?.showMessageWithTitle(
                    getString(R.string.input_barcode),
                    getString(
                        R.string.wrong_barcode_title
                    )
                )
                return
            }
        }

        if (SubscriptionManager.isPlusUser()) {
            (activity as? MainBaseActivity)?.showMessageWithTitle(
                getString(R.string.limit_reached_prompt_new),
                getString(
                    R.string.limit_reached_title
                )
            )
            return
        }

        // An IMDb id that is non-empty and not "tt0000000", with inherited cast unticked, brings
        // up a recommendation. Both buttons start the same sync, but Yes first ticks the box,
        // whose listener sets cast.hasCastInfo.
        if (!TextUtils.isEmpty(disc?.imdbId) && disc?.imdbId != "tt0000000") {
            if (inheritedCastCheck?.isChecked == false) {
                // This dialog cannot be cancelled, so one of its buttons always starts the sync.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_title_recommend_inherited_cast_and_crew)
                    .setMessage(R.string.dialog_message_recommend_inherited_cast_and_crew)
                    .setCancelable(false)
                    .setPositiveButton(
                        getString(R.string.yes)
                    ) { _, _ ->
                        inheritedCastCheck?.isChecked = true
                        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
                        request.itemId = CustomDiscAction.CREATE_CUSTOM_DISC.name
                        SyncManager.startSync(request)
                    }
                    .setNegativeButton(R.string.cancel)
                    { _, _ ->
                        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
                        request.itemId = CustomDiscAction.CREATE_CUSTOM_DISC.name
                        SyncManager.startSync(request)
                    }.create().show()
                return
            }
        }

        // A submit only starts a sync tagged CREATE_CUSTOM_DISC. ContributeDiscTask is launched
        // later, in onSyncFinished, when that sync reports back.
        if (disc != null) {
            val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
            request.itemId = CustomDiscAction.CREATE_CUSTOM_DISC.name
            SyncManager.startSync(request)
        }
    }

    /**
     * Enabled only for a non-empty sortTitle and a collection number above 0; for example, "0", ""
     * (stored as -1) or no title all disable it.
     */
    private fun updateDoneMenuEnabled() {
        doneMenuItem?.isEnabled = (!TextUtils.isEmpty(disc?.sortTitle)
                && (disc?.personalData?.collectionNumber ?: 0) > 0)
    }

    /**
     * Copies disc values into the bound views. Setting edit text fires the watchers from
     * bindViews, which write the same values back into the disc. The title is set before the sort
     * title because the title watcher copies into the sort title box while originalTitle equals
     * sortTitle.
     */
    private fun populateFields(discItem: Disc2) {
        if (this.mode == Mode.Edit) {
            // In Edit mode, cover paths come from stored cover files for idOnServer, replacing any
            // paths restored from saved state. In Create mode, restored paths are kept and shown.
            frontCoverPath = DataFolders.findCoverPath(discItem.idOnServer, CoverImage.CoverSide.FRONT)
            backCoverPath = DataFolders.findCoverPath(discItem.idOnServer, CoverImage.CoverSide.BACK)
        }
        loadFrontCover()
        updateBackCoverImage()
        this.collectionNumberEdit?.setText(discItem.personalData.collectionNumber.toString())
        updateGroupView()
        this.titleEdit?.setText(discItem.sortTitle)
        this.originalTitleEdit?.setText(discItem.originalTitle4)
        this.sortTitleEdit?.setText(discItem.originalTitle)
        this.editionEdit?.setText(discItem.edition)
        this.barcodeEdit?.setText(discItem.barcode)
        updateCountryView()
        updateDiscTypeView()
        this.blurayThreeDCheck?.isChecked = discItem.is3d
        // A value of 0 or less leaves the box empty. The empty text then makes the watcher store
        // -1, so a position of 0 reads as -1 once the form is populated; countAs and
        // productionYear below behave the same way.
        if (discItem.position > 0) {
            runningTimeEdit?.setText(discItem.position.toString())
        } else {
            runningTimeEdit?.setText(null)
        }
        if (discItem.countAs > 0) {
            countAsEdit?.setText(discItem.countAs.toString())
        } else {
            countAsEdit?.setText(null)
        }
        if (discItem.productionYear > 0) {
            productionYearEdit?.setText(discItem.productionYear.toString())
        } else {
            productionYearEdit?.setText(null)
        }
        updateReleaseDate()
        updateAspectRatioText()
        updateVideoStandard()
        this.masteredIn4KCheck?.isChecked = discItem.mastered4K
        updateParentalRatingText()
        ratingCauseEdit?.setText(discItem.parentalRating.description)
        updateGenresText()
        updateMediaTypeText()
        updateCoverTypeText()
        updateDigitalCopies()
        updateStudios()
        updateDiscsCount()
        imdbEdit?.setText(discItem.imdbId)
        inheritedCastCheck?.isChecked = discItem.cast.hasCastInfo
        updateDescriptionText()
        updateExtraFeaturesText()
        updateAudioTracksText()
        updateSubtitles()
        updateRegionCodesText()
    }

    /**
     * Builds the starting disc for Create mode: private, DVD as its type and one empty physical
     * disc, so the required disc count is already met.
     */
    private fun createDefaultDisc(): Disc2 {
        val newDisc = Disc2("")

        newDisc.isPrivate = true
        // Takes the next free collection number from ItemDatabase, so a fresh form passes the
        // done-item check without any input.
        newDisc.personalData.collectionNumber = ItemDatabase.nextCollectionNum
        newDisc.personalData.group = MovieGroup.OWNED_FOR_KEEPS

        // Matches the device locale's country name in English; for example, a default locale for
        // Great Britain gives "United Kingdom" to Country.fromName. A name that gives UNDEFINED
        // falls back to UNITED_STATES.
        val localCountry =
            Country.fromName(Locale.getDefault().getDisplayCountry(Locale.US))

        newDisc.releaseCountry =
            if (localCountry == Country.UNDEFINED) Country.UNITED_STATES else localCountry

        newDisc.discTypes.clear()
        newDisc.discTypes.add(DiscType.DVD)

        // Add one disc
        newDisc.physicalDiscs.clear()
        // A single blank physical disc is added, so the disc count starts at 1.
        newDisc.physicalDiscs.add(Disc())

        return newDisc
    }

    /**
     * matches() requires the whole string to fit: "tt1234567" and "tt12345678" pass, while
     * "tt123456" (six digits), "TT1234567" and "tt1234567 " fail.
     */
    private fun isValidImdbId(value: String): Boolean {
        return Regex("tt[0-9]{7,8}").matches(value)
    }

    /**
     * Reads the arguments before the saved state, so mode and disc exist when onCreateView
     * populates the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        readArguments()

        // Saved state restores only the dialog flag, the scroll offset and the three image paths.
        // The disc itself is rebuilt by readArguments every time.
        if (savedInstanceState != null) {
            descriptionDialogWasShown =
                savedInstanceState.getBoolean("descriptionDialogWasShown", false)
            scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
            frontCoverPath = savedInstanceState.getString("frontCoverPath", null)
            backCoverPath = savedInstanceState.getString("backCoverPath", null)
            capturePath = savedInstanceState.getString("capturePath", null)
        }
    }

    /**
     * Cancelled or failed picks and captures are ignored. For camera captures, the cover path
     * changes only on success.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that is not RESULT_OK returns straight after the super call, leaving every path
        // and view unchanged.
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK != resultCode)
            return
        // For camera results, the raw photo at capturePath is rewritten to a second new file with
        // its orientation fixed. fixImageOrientation returns empty text on success and an error
        // message otherwise, and only on success does the cover path point to the new file.
        if (requestCode == captureFrontCover) {
            val newPath =
                DataFolders.getCameraFolder() + File.separator + UUID.randomUUID()
                    .toString() + ".jpg"
            val fixResult =
                MediaUtils.fixImageOrientation(capturePath!!, newPath)
            if (TextUtils.isEmpty(fixResult)) {
                frontCoverPath = newPath
                coverChanged = true
                loadFrontCover()
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(fixResult)
            }
        } else if (requestCode == captureBackCover) {
            // Same orientation step as the front capture, ending in the back cover path.
            val newPath =
                DataFolders.getCameraFolder() + File.separator + UUID.randomUUID()
                    .toString() + ".jpg"
            val fixResult =
                MediaUtils.fixImageOrientation(capturePath!!, newPath)
            if (TextUtils.isEmpty(fixResult)) {
                backCoverPath = newPath
                coverChanged = true
                updateBackCoverImage()
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(fixResult)
            }
        } else if (requestCode == pickFrontCover) {
            // prepareImageFromDevice turns the picked result into a local path string, which
            // becomes the cover path on success.
            val result =
                MediaUtils.prepareImageFromDevice(activity, data)
            if (result.isError) {
                (activity as? MainBaseActivity)?.showErrorMessage(result.message)
            } else {
                frontCoverPath = result.value as String?
                coverChanged = true
                loadFrontCover()
            }
        } else if (requestCode == pickBackCover) {
            val result =
                MediaUtils.prepareImageFromDevice(activity, data)
            if (result.isError) {
                (activity as? MainBaseActivity)?.showErrorMessage(result.message)
            } else {
                backCoverPath = result.value as String?
                coverChanged = true
                updateBackCoverImage()
            }
        } else if (requestCode == pickScanCover) {
            // The scan result must hold a non-null path string, because of the non-null cast.
            // loadScannedCover then splits it into the two covers.
            val result =
                MediaUtils.prepareImageFromDevice(activity, data)
            if (result.isError) {
                (activity as? MainBaseActivity)?.showErrorMessage(result.message)
            } else {
                loadScannedCover(result.value as String)
            }
        }
    }

    /**
     * Resumes the action that the request code stands for once permission is granted, or shows a
     * denial message. An interrupted request arrives with an empty grantResults and is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is checked below. For the storage requests that ask for read and
        // write together, only the read permission decides the outcome.
        if (grantResults.isEmpty()) return
        if (requestCode == requestCameraBack) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto(CoverImage.CoverSide.BACK)
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_camera_permission_denied))
            }
        } else if (requestCode == requestCameraFront) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto(CoverImage.CoverSide.FRONT)
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_camera_permission_denied))
            }
        } else if (requestCode == requestStorageBack) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(CoverImage.CoverSide.BACK)
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
            }
        } else if (requestCode == requestStorageFront) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage(CoverImage.CoverSide.FRONT)
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
            }
        } else if (requestCode == requestPickImage) {
            // After permission is granted for the scan import, opens the picker directly with the
            // scan request code, not through pickImage.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val pickIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(pickIntent, pickScanCover)

            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Each handler looks for a pending result from its own screen, so at most the one whose screen
     * returned changes anything. The warning dialog and the scroll restore run after the results
     * have been applied.
     */
    override fun onResume() {
        super.onResume()

        SyncManager.addListener(this)

        handleGetImdbIdResult()
        handleTextEditorResult()
        handleGroupsResult()
        handleAddMissingDataResult()
        showCreateTitleWarning()

        // Uses the offset saved in onPause, or the one restored in onCreate after recreation.
        scrollContainer?.scrollTo(0, scrollPosition)
    }

    /**
     * These keys must match those read in onCreate. capturePath is saved because the camera can
     * finish after this fragment has been recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("descriptionDialogWasShown", descriptionDialogWasShown)
        outState.putInt("scrollContainerPosition", scrollPosition)
        outState.putString("frontCoverPath", frontCoverPath)
        outState.putString("backCoverPath", backCoverPath)
        outState.putString("capturePath", capturePath)
    }

    /**
     * bindViews must run before populateFields, since populating writes into the bound views and
     * fires their listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.create_title, container, false)

        bindViews(view)

        // disc is set in onCreate by readArguments, so this check only matters if that step
        // changes.
        val currentDisc = this.disc
        if (currentDisc != null) {
            populateFields(currentDisc)
        }

        return view
    }

    /**
     * Stops sync callbacks while paused and records the scroll offset that onResume will apply
     * again.
     */
    override fun onPause() {
        super.onPause()

        SyncManager.removeListener(this)

        scrollPosition = scrollContainer?.scrollY ?: 0
    }

    /**
     * Missing or wrong-typed arguments fall back to Create and to a fresh default disc, so disc is
     * non-null after this call.
     */
    private fun readArguments() {
        mode = (arguments?.getSerializable(Argument.Mode.name) as? Mode) ?: Mode.Create

        disc = (arguments?.getSerializable(Argument.Disc.name) as? Disc2) ?: createDefaultDisc()
    }

    /**
     * Rebuilds the menu each time with one action item, labelled Create or Update depending on the
     * mode. The item is stored in doneMenuItem and its enabled state set straight away.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (activity == null)
            return

        // Clearing first keeps repeated prepare calls from adding a second done item.
        menu.clear()
        val done = when (mode) {
            Mode.Create -> getString(R.string.create)
            Mode.Edit -> getString(R.string.update)
        }
        menu.add(0, R.id.action_bar_btn_done, 0, done)
            .setOnMenuItemClickListener {
                validateAndSubmit()
                true
            }.also { doneMenuItem = it }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        updateDoneMenuEnabled()
    }

    /**
     * Finds each view and wires its listener. String watchers store null for empty text; number
     * watchers store -1 for text that does not parse. Picker rows open dialogs or editor screens
     * whose results return through the onResume handlers.
     */
    private fun bindViews(view: View) {
        scrollContainer = view.findViewById(R.id.scroll_container)

        frontCover = view.findViewById(R.id.front_cover)
        frontCover?.clipToOutline = true
        frontCoverLabel = view.findViewById(R.id.front_cover_label)
        frontCoverRemoveLabel = view.findViewById(R.id.front_cover_remove_label)

        view.findViewById<View>(R.id.front_cover_container)
            .setOnClickListener {
                // A visible remove label means a front cover is shown, so the tap clears it;
                // otherwise the tap starts choosing a source.
                if (frontCoverRemoveLabel?.visibility == View.GONE) {
                    chooseCoverSource(CoverImage.CoverSide.FRONT)
                } else {
                    clearFrontCover()
                }
            }
        backCover = view.findViewById(R.id.back_cover)
        backCover?.clipToOutline = true
        backCoverLabel = view.findViewById(R.id.back_cover_label)
        backCoverRemoveLabel = view.findViewById(R.id.back_cover_remove_label)
        view.findViewById<View>(R.id.back_cover_container)
            .setOnClickListener {
                // Same toggle as the front cover, here reading the back cover's remove label.
                if (backCoverRemoveLabel!!.visibility == View.GONE) {
                    chooseCoverSource(CoverImage.CoverSide.BACK)
                } else {
                    clearBackCover()
                }
            }
        importCoverScanButton =
            view.findViewById(R.id.import_full_cover_scan)
        // Picks a single image holding both covers. It uses the requestPickImage permission code,
        // so onRequestPermissionsResult can reopen the picker with pickScanCover.
        importCoverScanButton?.setOnClickListener {
            val pickIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_MEDIA_IMAGES
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                        requestPickImage
                    )
                } else {
                    startActivityForResult(pickIntent, pickScanCover)
                }
            } else if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        requestPickImage
                    )
                }
            } else {
                startActivityForResult(pickIntent, pickScanCover)
            }
        }
        collectionNumberEdit = view.findViewById(R.id.et_col_num)
        // The collection number drives both validation and the enabled state of the done item.
        collectionNumberEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Text that does not parse stores -1: "" or "12a" give -1, while "7" gives 7. The done
            // item is refreshed after every change.
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                try {
                    val value = text.toInt()
                    disc?.personalData?.collectionNumber = value
                } catch (ignore: Exception) {
                    disc?.personalData?.collectionNumber = -1
                }
                updateDoneMenuEnabled()
            }
        })
        groupImage = view.findViewById(R.id.group_img)
        groupText = view.findViewById(R.id.tv_group)
        view.findViewById<LinearLayout>(R.id.group_container)
            .setOnClickListener {
                openGroupsPicker()
            }
        titleEdit = view.findViewById(R.id.et_title)
        // Keeps sortTitle in step with the title box and, while they match, also keeps the sort
        // title box in step.
        titleEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Compares the values from before this change. While originalTitle still equals
                // sortTitle, the new title is also copied to originalTitle and the sort title box.
                // Once the user makes the sort box differ, titles no longer overwrite it; for
                // example, with both "Alien", typing "Aliens" updates both, but after the sort box
                // reads "Alien, The" it stays as it is.
                if (disc?.originalTitle == disc?.sortTitle) {
                    if (s?.isEmpty() == true) {
                        disc?.originalTitle = null
                    } else {
                        disc?.originalTitle = s.toString()
                    } // Update sort title
                    sortTitleEdit?.setText(disc?.originalTitle)
                }
                if (s?.isEmpty() == true) {
                    disc?.sortTitle = null
                } else {
                    disc?.sortTitle = s.toString()
                }
                updateDoneMenuEnabled()
            }
        })
        originalTitleEdit = view.findViewById(R.id.et_originalTitle)
        originalTitleEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Writes originalTitle4; empty text stores null.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isEmpty() == true) {
                    disc?.originalTitle4 = null
                } else {
                    disc?.originalTitle4 = s.toString()
                }
            }
        })
        sortTitleEdit = view.findViewById(R.id.et_sortTitle)
        sortTitleEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The sort title box writes originalTitle. The title watcher reads that field to
            // decide whether to keep the two in step.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isEmpty() == true) {
                    disc?.originalTitle = null
                } else {
                    disc?.originalTitle = s.toString()
                }
            }
        })
        editionEdit = view.findViewById(R.id.et_edition)
        editionEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Empty text clears edition to null.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isEmpty() == true) {
                    disc?.edition = null
                } else {
                    disc?.edition = s.toString()
                }
            }
        })
        barcodeEdit = view.findViewById(R.id.et_barcode)
        barcodeEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Stores the raw barcode text; its checksum is only tested in validateAndSubmit.
                if (s?.isEmpty() == true) {
                    disc?.barcode = null
                } else {
                    disc?.barcode = s.toString()
                }
            }
        })
        countryFlag = view.findViewById(R.id.country_flag)
        countryText = view.findViewById(R.id.tv_country)
        view.findViewById<LinearLayout>(R.id.country_container)
            .setOnClickListener {
                openCountryPicker()
            }
        discTypeIcon = view.findViewById(R.id.disc_type_icon)
        discTypeText = view.findViewById(R.id.tv_type)
        view.findViewById<LinearLayout>(R.id.type_container)
            .setOnClickListener {
                openMediaTypePicker()
            }
        blurayThreeDCheck = view.findViewById(R.id.blu_ray_3d)
        blurayThreeDRow = view.findViewById(R.id.blu_ray_3d_row)
        blurayThreeDSeparatorRow = view.findViewById(R.id.blu_ray_3d_separator_row)
        // This is the same view as blurayThreeDCheck, so setting isChecked in populateFields also
        // fires this listener and writes is3d.
        val bluray3D = view.findViewById<View>(R.id.blu_ray_3d) as CheckBox
        bluray3D.setOnCheckedChangeListener { _, _ ->
            if (bluray3D.isChecked) {
                disc?.is3d = true
            } else {
                disc?.is3d = false
            }
        }
        runningTimeEdit = view.findViewById(R.id.et_runningTime)
        runningTimeEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Text that does not parse stores -1, for example an empty box or "90m"; "120" stores
            // 120.
            override fun afterTextChanged(s: Editable?) {
                try {
                    val position = s.toString().toInt()
                    disc?.position = position
                } catch (ignore: Exception) {
                    disc?.position = -1
                }
            }
        })
        countAsEdit = view.findViewById(R.id.et_countAs)
        countAsEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Same parse-or-minus-one rule as the running time, for countAs.
            override fun afterTextChanged(s: Editable?) {
                try {
                    val countAs = s.toString().toInt()
                    disc?.countAs = countAs
                } catch (ignore: Exception) {
                    disc?.countAs = -1
                }
            }
        })
        productionYearEdit = view.findViewById(R.id.et_productionYear)
        productionYearEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Same parse-or-minus-one rule, for productionYear.
            override fun afterTextChanged(s: Editable?) {
                try {
                    val productionYear = s.toString().toInt()
                    disc?.productionYear = productionYear
                } catch (ignore: Exception) {
                    disc?.productionYear = -1
                }
            }
        })
        releaseDateText = view.findViewById(R.id.tv_releaseDate)
        view.findViewById<LinearLayout>(R.id.releaseDate_container)
            .setOnClickListener {
                openReleaseDatePicker()
            }
        aspectRatioText = view.findViewById(R.id.tv_aspectRatio)
        view.findViewById<LinearLayout>(R.id.aspectRatio_container)
            .setOnClickListener {
                openAspectRatioPicker()
            }
        videoStdText = view.findViewById(R.id.tv_videoStd)
        view.findViewById<LinearLayout>(R.id.videoStd_container)
            .setOnClickListener {
                openVideoStandardPicker()
            }
        masteredIn4KCheck = view.findViewById(R.id.mastered_in_4k)
        masteredIn4KRow = view.findViewById(R.id.mastered_in_4k_row)
        masteredIn4KSeparatorRow = view.findViewById(R.id.mastered_in_4k_separator_row)
        val masteredIn4K = view.findViewById<View>(R.id.mastered_in_4k) as CheckBox
        // Same view as masteredIn4KCheck; any change of its checked state, by the user or in code,
        // writes mastered4K.
        masteredIn4K.setOnCheckedChangeListener { _, _ ->
            if (masteredIn4K.isChecked) {
                disc?.mastered4K = true
            } else {
                disc?.mastered4K = false
            }
        }
        parentalRatingText = view.findViewById(R.id.tv_parentalRaiting)
        view.findViewById<LinearLayout>(R.id.parentalRaiting_container)
            .setOnClickListener {
                openParentalRatingPicker()
            }
        ratingCauseEdit = view.findViewById(R.id.rating_cause)
        ratingCauseEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Writes the same description field that openParentalRatingPicker sets, so whichever
            // of the two changed it last wins.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isEmpty() == true) {
                    disc?.parentalRating?.description = null
                } else {
                    disc?.parentalRating?.description = s.toString()
                }
            }
        })
        discsText = view.findViewById(R.id.discs)
        view.findViewById<LinearLayout>(R.id.discs_container)
            .setOnClickListener {
                openDiscsEditor()
            }
        // The search icon opens the IMDb search; its result lands in the edit box below through
        // handleGetImdbIdResult and updateImdbText.
        view.findViewById<ImageView>(R.id.search_IMDB)
            .setOnClickListener {
                openImdbSearch()
            }
        imdbEdit = view.findViewById(R.id.et_IMDB)
        imdbEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Stores the raw id text, with null for empty. Its format is only checked in
            // validateAndSubmit.
            override fun afterTextChanged(s: Editable?) {
                if (s?.isEmpty() == true) {
                    disc?.imdbId = null
                } else {
                    disc?.imdbId = s.toString()
                }
            }
        })
        inheritedCastCheck =
            view.findViewById(R.id.inherited_cast_and_crew)
        val inheritedCastAndCrew = view.findViewById<View>(R.id.inherited_cast_and_crew) as CheckBox
        // Ticking without a usable IMDb id, empty or "tt0000000", explains why and unticks the
        // box. A usable id sets cast.hasCastInfo.
        inheritedCastAndCrew.setOnCheckedChangeListener { _, _ ->
            if (inheritedCastAndCrew.isChecked) {
                if (TextUtils.isEmpty(disc?.imdbId)
                    || disc?.imdbId == "tt0000000"
                ) {
                    AlertDialog.Builder(context)
                        .setMessage(R.string.dialog_message_inherited_cast_and_crew)
                        .setTitle(R.string.inherited_cast_and_crew)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), null).create().show()
                    // Unticking here fires this listener again on the unchecked path, which sets
                    // hasCastInfo to false.
                    inheritedCastAndCrew.isChecked = false
                } else {
                    disc?.cast?.hasCastInfo = true
                }
            } else {
                disc?.cast?.hasCastInfo = false
            }
        }
        descriptionText = view.findViewById(R.id.tv_description)
        view.findViewById<LinearLayout>(R.id.description_container)
            .setOnClickListener {
                openDescriptionEditor()
            }
        extraFeaturesText = view.findViewById(R.id.tv_extraFeatures)
        view.findViewById<LinearLayout>(R.id.extraFeatures_container)
            .setOnClickListener {
                openExtraFeaturesEditor()
            }
        mediaTypeText = view.findViewById(R.id.media_type)
        view.findViewById<LinearLayout>(R.id.media_type_container)
            .setOnClickListener {
                openMediaTypeEditor()
            }
        coverTypeText = view.findViewById(R.id.cover_type)
        view.findViewById<LinearLayout>(R.id.cover_type_container)
            .setOnClickListener {
                openCoverTypeEditor()
            }
        digitalCopiesText = view.findViewById(R.id.digital_copies)
        view.findViewById<LinearLayout>(R.id.digital_copies_container)
            .setOnClickListener {
                openDigitalCopyEditor()
            }
        genresText = view.findViewById(R.id.genres)
        view.findViewById<LinearLayout>(R.id.genres_container)
            .setOnClickListener {
                openGenresEditor()
            }
        studiosText = view.findViewById(R.id.studios)
        view.findViewById<LinearLayout>(R.id.studios_container)
            .setOnClickListener {
                openStudiosEditor()
            }
        subtitlesText = view.findViewById(R.id.subtitles)
        view.findViewById<LinearLayout>(R.id.subtitles_container)
            .setOnClickListener {
                openSubtitlesEditor()
            }
        audioTracksText = view.findViewById(R.id.audio_tracks)
        view.findViewById<LinearLayout>(R.id.audio_tracks_container)
            .setOnClickListener {
                openAudioTracksEditor()
            }
        regionCodesText = view.findViewById(R.id.region_codes)
        view.findViewById<LinearLayout>(R.id.region_codes_container)
            .setOnClickListener {
                openRegionCodesEditor()
            }
    }

    /**
     * The title follows the mode read in onCreate.
     */
    override fun getTitleResId(): Int = when (mode) {
            Mode.Create -> R.string.create_title
            Mode.Edit -> R.string.edit_title
        }

    /**
     * Identifies this screen to the navigation helper, apart from the EDIT_TEXT, GROUPS,
     * GET_IMDB_ID and ADD_MISSING_DATA_FIELD screens whose results it reads.
     */
    override fun getScreen() = NavigationHelper.Screen.CREATE_DISC_TITLE

    /**
     * Shows a progress dialog when a sync is requested. The work is posted to the UI thread, and
     * availability is checked both before and inside the posted block, since the fragment can
     * become unavailable in between.
     */
    override fun onSyncRequested(request: SyncManager.SyncRequest) {
        super.onSyncRequested(request)
        // Skips posting when the fragment is already unavailable.
        if (!isUnavailable) {
            activity?.runOnUiThread {
                if (isUnavailable) {
                    return@runOnUiThread
                }

                (activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
            }
        }
    }

    /**
     * Handles the end of a sync on the UI thread, with the same availability checks before and
     * inside the posted block as onSyncRequested.
     */
    override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
        super.onSyncFinished(result, params)
        if (isUnavailable) {
            return
        }

        activity?.runOnUiThread {
            if (isUnavailable) {
                return@runOnUiThread
            }

            // Only a sync with no message, not complete and tagged CREATE_CUSTOM_DISC starts the
            // contribute task; any other result just dismisses the progress dialog.
            if (TextUtils.isEmpty(result.message)
                && !result.isComplete
                && params.itemId == CustomDiscAction.CREATE_CUSTOM_DISC.name
            ) {
                // The task gets a weak reference to the fragment, the current disc object, and the
                // cover paths and change flags as they are at this moment.
                val fragmentReference = WeakReference<Fragment>(this)
                val currentDisc = disc!!
                val currentFrontCoverPath = frontCoverPath
                val currentBackCoverPath = backCoverPath
                val currentFormChanged = formChanged
                val currentCoverChanged = coverChanged
                val contributeTask = ContributeDiscTask(
                    fragmentReference,
                    currentDisc,
                    currentFrontCoverPath,
                    currentBackCoverPath,
                    currentFormChanged,
                    currentCoverChanged
                )
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                contributeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                (activity as? MainBaseActivity)?.dismissProgressDialog()
            }
        }
    }

    /**
     * Returns pendingState unchanged.
     */
    override fun getResultBundle(): Bundle? = pendingState
}
