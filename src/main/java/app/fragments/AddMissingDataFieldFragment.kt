/*
 * Lets the user edit one missing data field of a collection item and either hand the result back
 * to the host or upload it as a contribution. onCreate reads the arguments and restores saved
 * state. onCreateView builds the editor that matches missingDataField2 and fills it with any
 * initial data. The action bar then offers either Done, which packs the editor's data into
 * resultBundle and returns to the host, or Contribute, which snapshots the data into
 * contributionData and runs a chain of dialogs. That chain can include an evidence image from
 * camera or gallery and an optional message, and it ends in ContributeDataFieldAsyncTask. Gallery
 * and camera picks pass through permission requests, onRequestPermissionsResult and
 * onActivityResult, which route each image back to the editor or into evidenceImagePath.
 */
package app.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.api.*
import app.contribute.AspectRatioEditor
import app.contribute.AudioTracksEditor
import app.contribute.BackdropEditor
import app.contribute.BluRay3DEditView
import app.contribute.BudgetEditor
import app.contribute.CastEditor
import app.contribute.ContributeEditor
import app.contribute.CountAsEditor
import app.contribute.CoverTypeEditor
import app.contribute.CoversEditor
import app.contribute.CrewEditor
import app.contribute.DescriptionEditor
import app.contribute.DigitalCopyEditor
import app.contribute.DiscEditor
import app.contribute.EditMissingParentalRatingView
import app.contribute.EditionEditor
import app.contribute.ExtraFeaturesEditor
import app.contribute.GenresEditor
import app.contribute.HighDynamicRangeEditor
import app.contribute.MediaTypeEditView
import app.contribute.MovieContributeEditor
import app.contribute.MovieListEditor
import app.contribute.OriginalTitleEditor
import app.contribute.PosterEditor
import app.contribute.ProductionCompaniesEditView
import app.contribute.ProductionCountriesEditor
import app.contribute.RegionCodesEditor
import app.contribute.ReleaseDateEditor
import app.contribute.RevenueEditor
import app.contribute.RunningTimeEditor
import app.contribute.SpokenLanguagesEditor
import app.contribute.StatusEditor
import app.contribute.StudiosEditor
import app.contribute.SubtitlesEditor
import app.contribute.TaglineEditor
import app.contribute.TitleEditor
import app.contribute.VideoFormatEditor
import app.contribute.WebsiteEditor
import app.contribute.YearEditor
import app.contribute.YoutubeTrailerEditor
import app.database.DataFolders
import app.movies.ContributionField
import app.movies.Country
import app.movies.Language
import app.movies.ItemType
import app.movies.MovieRelease as PhysicalDisc
import app.sync2.ContributeDataFieldAsyncTask
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.util.MediaUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import ui.dialogs.DialogHelper

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID

/**
 * Fragment screen that hosts a single ContributeEditor. Selectable's isSelected answers with the
 * editor's isRequired, and the ScreenFragment overrides supply the title, screen id and result
 * bundle to the host.
 */
class AddMissingDataFieldFragment : ScreenFragment(), Selectable {

    /**
     * Stays null until Done is pressed or a contribution result dialog is confirmed; the host
     * reads it through getResultBundle. After Done it holds the Data and MissingDataFieldType
     * keys, and after a contribution result it is an empty Bundle.
     */
    private var resultBundle: Bundle? = null
    /**
     * The enum names, via .name, are the keys that saveAndNavigateBack writes into resultBundle.
     */
    enum class SaveStateKey { Data, MissingDataFieldType }
    /**
     * The enum names, via .name, are the argument keys read in readArguments.
     * MissingDataFieldType, ItemCollectionType and ItemCountry are cast to non-null types, so
     * creating the fragment throws if any of them is absent. ItemLanguage is needed in the same
     * way for MOVIE, TV_SERIES, MOVIE_COLLECTION and TITLE_LIST items.
     */
    enum class ArgumentKey {
        MissingDataFieldType,
        ItemIdOnServer,
        ItemCollectionType,
        ItemCountry,
        ItemLanguage,

        /**
         * Read only for DISC items, and then only if present; it must hold a serialized ArrayList
         * of MovieRelease, which this code calls PhysicalDisc.
         */
        DiscItemPhysicalDiscs,
        DiscItemBarcode,
        /**
         * Read as a boolean for DISC items, and a missing key becomes false.
         */
        DiscItemIsBluRay,
        /**
         * For DISC items the path, which may be null, goes to DescriptionEditor and
         * ExtraFeaturesEditor.
         */
        DiscItemBackCoverFilePath,
        /**
         * Defaults to true when the key is absent; it controls both the help menu item and the
         * help drop-down shown on first resume.
         */
        ShowHelp,
        /**
         * Defaults to false. When false, the action bar shows Contribute in place of Done.
         */
        ShowDoneButton,
        /**
         * Optional MissingDataItem that the editor receives once, through applyData, right after
         * it is inflated.
         */
        InitialData,
        /**
         * Optional Bundle that reaches the editor's onCreated unchanged.
         */
        MissingDataFieldSpecificArguments,
    }

    /**
     * Holds the Done item or the Contribute item, depending on showDoneButton.
     * onPrepareOptionsMenu replaces it each time the menu is rebuilt, and tintMenuTitle acts on
     * whichever item is current.
     */
    private var doneMenuItem: MenuItem? = null

    /**
     * Parent view into which the active editor inflates its own layout.
     */
    private var editViewsContainer: RelativeLayout? = null
    /**
     * Assigned in initFragmentView and replaced each time the view is recreated. It is null before
     * onCreateView, which is why the lifecycle callbacks and menu code reach it through ?.
     */
    private var contributionEditor: ContributeEditor? = null

    /**
     * Reference to the upload task started by submitContribution.
     */
    private var submitTask : ContributeDataFieldAsyncTask? = null

    /**
     * Snapshot of the editor's data taken when Contribute is pressed. The message dialog and
     * submitContribution write into it before upload. It is saved in onSaveInstanceState, so it
     * survives the activity being recreated while the camera or gallery is open.
     */
    private var contributionData:MissingDataItem? = null

    /**
     * Chooses between Done mode, which returns the data to the host, and Contribute mode, which
     * uploads it.
     */
    private var showDoneButton:Boolean = false

    /**
     * Set to null once applied, so a later view recreation calls applyData(null) rather than
     * reapplying the argument data over the user's edits.
     */
    private var initialData:MissingDataItem? = null

    //Arguments specific to the missing data field being edited
    private var specificArguments:Bundle? = null

    /**
     * Saved across instance state, so the help drop-down in onResume appears at most once per
     * screen even after rotation.
     */
    private var helpShownOnStartup = false

    //startActivityForResult - request codes
    private val requestGalleryPickCover = 11
    /**
     * onActivityResult routes each code to a fixed target: 11 to CoversEditor.loadCovers, 12 to
     * CoversEditor.loadFrontCover, 13 to CoversEditor.loadBackCover, 17 to
     * PosterEditor.setPosterPath and 19 to BackdropEditor.setBackdropPath. Codes 14 and 15 instead
     * fill evidenceImagePath. The launchers send these codes: launchGalleryPickCover sends 13,
     * launchGalleryPickMovieAsset sends 19, launchGalleryPickSecondary sends 12 and
     * launchGalleryPickBackdrop sends 11.
     */
    private val requestGalleryPickMovieAsset = 12
    private val requestGalleryPickBackCover = 13
    private val requestCameraCapture = 14
    private val requestGalleryPickOther = 15

    private val requestGalleryPickPoster = 17

    private val requestGalleryPickSecondary = 19

    /**
     * Asked from the evidence-source dialog's camera button; a grant leads to launchCameraCapture.
     */
    private val requestCameraPermission = 20
    /**
     * Asked for the evidence image from the photo library; a grant leads to
     * launchGalleryPickOther.
     */
    private val requestStoragePermission = 21

    /**
     * Permission codes 22 to 26 each stand for one public gallery entry point, so a grant in
     * onRequestPermissionsResult can resume the same launcher. 22 resumes the poster pick, 23 the
     * movie asset pick, 24 the secondary pick, 25 the cover pick and 26 the backdrop pick. All
     * codes, from 11 to 26, must stay distinct, because each when in the result handlers matches
     * the first equal value.
     */
    private val requestStoragePermissionPoster = 22
    private val requestStoragePermissionSecondary = 23
    private val requestStoragePermissionMovie = 24
    private val requestStoragePermissionCover = 25
    private val requestStoragePermissionEvidence = 26

    /**
     * Chosen only from the arguments. It selects the editor class, the help text, the screen title
     * and the field sent with the upload.
     */
    private var missingDataField2: ContributionField = ContributionField.UNDEFINED
    /**
     * getString returns null when the key is absent, and submitContribution then fails on its !!
     * for the id.
     */
    private var itemIdOnServer:String? = ""
    /**
     * Drives which branch getMissingDataMessage uses and which extra arguments readArguments
     * reads. It is also passed to some editors and to the upload.
     */
    private var collectionItemType: ItemType = ItemType.UNDEFINED

    /**
     * Provides the country name used in the release date, parental rating and website help texts.
     * It is also handed to EditMissingParentalRatingView and the upload task.
     */
    private var itemCountry: Country = Country.UNDEFINED

    /**
     * Read only for MOVIE, TV_SERIES, MOVIE_COLLECTION and TITLE_LIST items, so for DISC items it
     * stays UNDEFINED in the help text and the upload.
     */
    private var itemLanguage: Language = Language.UNDEFINED

    /**
     * For DISC items this is passed to VideoFormatEditor; for other item types it stays false.
     */
    private var isBluRay = false

    private var backCoverFilePath: String? = ""

    private var barcode: String? = ""

    /**
     * Empty unless a DISC item supplies the PhysicalDiscs argument; it is passed to DiscEditor.
     */
    private var physicalDiscs = ArrayList<PhysicalDisc>()

    /**
     * Before the camera launches, this is the file the camera should write. After capture it
     * becomes the orientation-fixed copy, and after a gallery pick it becomes the prepared image
     * path. It is saved in instance state and copied into contributionData.languageCode at submit.
     */
    private var evidenceImagePath = ""

    private var showHelp = true

    /**
     * One Bundle object for the fragment's lifetime. The editor writes into it in onPause and
     * reads it back in onResume. It is not written to outState, so it carries state only across
     * pause and resume of this instance.
     */
    private var pendingStateBundle : Bundle = Bundle()

    /**
     * The keys must match those written in onSaveInstanceState. onCreate runs this after
     * readArguments, so the restored evidence path and contributionData take the place of the
     * defaults. With no saved state nothing changes, and contributionData is read only when its
     * key is present, because it is saved only when non-null.
     */
    private fun restoreState2( savedInstanceState : Bundle?) {
        if (savedInstanceState != null) {
            helpShownOnStartup =
                savedInstanceState.getBoolean("helpWasShownOnStartup", true)
            evidenceImagePath =
                savedInstanceState.getString("barcodeEvidenceImagePathForCoversContribution", "")
            if(savedInstanceState.containsKey("contributionData"))
            {
                contributionData = savedInstanceState.getSerializable("contributionData") as MissingDataItem
            }
        }
    }

    /**
     * First dialog of the COVERS contribution flow. Yes asks where the evidence image should come
     * from, and No skips straight to the optional message. The dialog cannot be cancelled, so one
     * of the two paths always runs.
     */
    private fun showEvidenceImageDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.contribute_covers_dialog_evidence_image_message)
            .setTitle(R.string.contribute_covers_dialog_evidence_image_title)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.yes)
            ) { _, _ -> showEvidenceImageSourceDialog() }
            .setNegativeButton(
                getString(R.string.no)
            ) { _, _ -> showUserMessageDialog() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Yes opens the message input, and No uploads immediately through submitContribution. Because
     * it cannot be cancelled, reaching this dialog always leads to an upload or to the input
     * dialog.
     */
    private fun showUserMessageDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.contribute_covers_dialog_user_message_title)
            .setMessage(R.string.contribute_covers_dialog_user_message_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> showMessageInputDialog() }
            .setNegativeButton(R.string.no) { _, _ -> submitContribution() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The typed text is written into contributionData.barcode before upload. Cancel closes the
     * dialog with no listener, so the flow ends there with nothing sent.
     */
    private fun showMessageInputDialog() {
        val builder = AlertDialog.Builder(activity)
        val input = EditText(activity)
        input.setHint(R.string.message)
        builder.setView(input)
        builder.setPositiveButton(R.string.contribute) { _, _ ->
            contributionData?.barcode = input.text.toString()
            submitContribution()
        }
        builder.setNegativeButton(R.string.cancel, null)
        // The buttons are fetched after show(), since they exist only once the dialog has been
        // created; the positive button is then disabled until text is typed.
        val dialog = builder.show()
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Any text of one character or more enables Contribute, whitespace included;
                // clearing the field disables it again.
                positiveButton.isEnabled = s.isNotEmpty()
            }
        })
    }

    /**
     * Needs contributionData, which is set in onContributeMenuClicked or restored from saved
     * state, and a non-null itemIdOnServer. Otherwise the !! calls throw before the task is
     * created. The evidence image path travels to the upload in contributionData.languageCode. The
     * task holds the fragment only through a WeakReference; showContributionResult is the public
     * method that turns an outcome into the closing dialog.
     */
    private fun submitContribution() {

        contributionData!!.languageCode = evidenceImagePath

        submitTask = ContributeDataFieldAsyncTask(
            WeakReference(this),
            this.itemIdOnServer!!,
            this.itemCountry,
            this.itemLanguage,
            this.collectionItemType,
            this.missingDataField2,
            contributionData!!
        )
        // THREAD_POOL_EXECUTOR lets this upload run alongside other AsyncTasks rather than
        // queueing on the default serial executor.
        submitTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Opens the system image picker on external images; the result returns with code 13 and goes
     * to CoversEditor.loadBackCover.
     */
    private fun launchGalleryPickCover() {
        val pictureActionIntent =
            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            pictureActionIntent,
            requestGalleryPickBackCover
        )
    }

    /**
     * On API 33 and above the check is for READ_MEDIA_IMAGES. Below that it is for
     * READ_EXTERNAL_STORAGE, and the request there asks for read and write together. If access is
     * already granted the picker opens at once; otherwise the answer returns with code 25, and
     * onRequestPermissionsResult reopens the picker after a grant. Below API 23 permissions are
     * granted at install, so the inner M check is only an API guard.
     */
    public fun requestGalleryPermissionCover() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    requestStoragePermissionCover
                )
            }
            else {
                launchGalleryPickCover()
            }
        } else if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    requestStoragePermissionCover
                )
            }
        } else {
            launchGalleryPickCover()
        }
    }

    /**
     * The picker result returns with code 19, which sends the image to
     * BackdropEditor.setBackdropPath.
     */
    private fun launchGalleryPickMovieAsset() {
        val pictureActionIntent =
            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            pictureActionIntent, requestGalleryPickSecondary
        )
    }

    /**
     * Same permission sequence as requestGalleryPermissionCover, with code 23; a grant resumes
     * launchGalleryPickMovieAsset.
     */
    public fun requestGalleryPermissionMovieAsset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    requestStoragePermissionSecondary
                )
            } else {
                launchGalleryPickMovieAsset()
            }
        } else if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        requestStoragePermissionSecondary
                    )
                }
            } else {
                launchGalleryPickMovieAsset()
            }
    }

    /**
     * The target file gets a random UUID name in the camera folder, so earlier captures are not
     * overwritten. The FileProvider URI lets the camera app write the full image there through
     * EXTRA_OUTPUT, and the authority must match a provider declared for the app. The path is
     * stored before launch, so onActivityResult, and a recreated fragment through saved state, can
     * find the file.
     */
    private fun launchCameraCapture() {
        val file = File(
            DataFolders.getCameraFolder() + File.separator,
            UUID.randomUUID().toString() + ".jpg"
        )
        val photoUri: Uri =
            FileProvider.getUriForFile(
                requireActivity(),
                "dk.alvelor.mymovies4forandroidfree.fileprovider",
                file
            )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        evidenceImagePath = file.path
        startActivityForResult(
            intent,
            requestCameraCapture
        )
    }

    /**
     * Gallery source for the evidence image; code 15 makes onActivityResult store the path and
     * continue to the message dialog.
     */
    private fun launchGalleryPickOther() {
        val pictureActionIntent =
            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(pictureActionIntent, requestGalleryPickOther)
    }

    /**
     * The picker result returns with code 12, which sends the image to
     * CoversEditor.loadFrontCover.
     */
    private fun launchGalleryPickSecondary() {
        val pictureActionIntent =
            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            pictureActionIntent,
            requestGalleryPickMovieAsset
        )
    }

    /**
     * Same permission sequence as requestGalleryPermissionCover, with code 24; a grant resumes
     * launchGalleryPickSecondary.
     */
    public fun requestGalleryPermissionSecondary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    requestStoragePermissionMovie
                )
            } else {
                launchGalleryPickSecondary()
            }
        } else if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    requestStoragePermissionMovie
                )
            }
        } else {
            launchGalleryPickSecondary()
        }
    }

    /**
     * The picker result returns with code 11, which sends the image to CoversEditor.loadCovers.
     */
    private fun launchGalleryPickBackdrop() {
        val pictureActionIntent =
            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            pictureActionIntent, requestGalleryPickCover
        )
    }

    /**
     * Same permission sequence as the other gallery entry points, with code 26; a grant resumes
     * launchGalleryPickBackdrop.
     */
    public fun requestGalleryPermissionBackdrop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    requestStoragePermissionEvidence
                )
            } else {
                launchGalleryPickBackdrop()
            }
        } else if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        requestStoragePermissionEvidence
                    )
                }
            } else {
                launchGalleryPickBackdrop()
            }
    }

    /**
     * The picker result returns with code 17, which sends the image to PosterEditor.setPosterPath.
     */
    private fun launchGalleryPickPoster() {
        val pictureActionIntent =
            Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            pictureActionIntent, requestGalleryPickPoster
        )
    }

    /**
     * Same permission sequence as the other gallery entry points, with code 22; a grant resumes
     * launchGalleryPickPoster.
     */
    public fun requestGalleryPermissionPoster() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_MEDIA_IMAGES
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    requestStoragePermissionPoster
                )
            } else {
                launchGalleryPickPoster()
            }
        } else if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    requestStoragePermissionPoster
                )
            }
        } else {
            launchGalleryPickPoster()
       }
    }

    /**
     * On devices with a camera the user picks camera or photo library. Each choice checks its
     * permission and either launches at once or waits for onRequestPermissionsResult with code 20
     * or 21. Without a camera the library path runs directly. The chooser can be cancelled, which
     * ends the flow with no upload. A denied permission shows an error and also ends the flow.
     */
    private fun showEvidenceImageSourceDialog() {
        if (requireActivity().packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA)
        ) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.get_evidence_image_from)
                .setMessage(R.string.get_evidence_image_from_prompt)
                .setCancelable(true)
                .setPositiveButton(
                    getString(R.string.camera)
                ) { _, _ ->
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.CAMERA
                        )
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                requestCameraPermission
                            )
                        }
                    } else {
                        launchCameraCapture()
                    }
                }
                .setNegativeButton(
                    getString(R.string.photo_library)
                ) { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.READ_MEDIA_IMAGES
                            )
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            requestPermissions(
                                arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                                requestStoragePermission
                            )
                        } else {
                            launchGalleryPickOther()
                        }
                    } else if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(
                                    arrayOf(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ),
                                    requestStoragePermission
                                )
                            }
                        } else {
                            launchGalleryPickOther()
                        }
                }
            val dialog = builder.create()
            dialog.show()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_MEDIA_IMAGES
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                        requestStoragePermission
                    )
                } else {
                    launchGalleryPickOther()
                }
            } else if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        requestStoragePermission
                    )
                }
            } else {
                launchGalleryPickOther()
            }
        }
    }

    /**
     * Builds the help text for the current field and item type. For MOVIE items some fields fill
     * format placeholders: TAGLINE and DESCRIPTION pass the language display name twice, and
     * WEBSITE passes the country name twice. For a country whose name resource reads "Denmark",
     * both placeholders in the WEBSITE text receive "Denmark". DISC uses discDescriptionResId
     * unformatted, TV_SERIES and MOVIE_COLLECTION use the unformatted movie text, and any other
     * type, TITLE_LIST included, gets an empty string.
     */
    private fun getMissingDataMessage(): String {
        var missingDataMessage = ""
        when (collectionItemType) {
            ItemType.MOVIE -> when (missingDataField2) {
                ContributionField.TITLE -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage = String.format(
                        missingDataMessage,
                        Language.getDisplayName(activity, itemLanguage)
                    )
                }

                ContributionField.TAGLINE -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage = String.format(
                        missingDataMessage,
                        Language.getDisplayName(activity, itemLanguage),
                        Language.getDisplayName(activity, itemLanguage)
                    )
                }

                ContributionField.DESCRIPTION -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage = String.format(
                        missingDataMessage,
                        Language.getDisplayName(activity, itemLanguage),
                        Language.getDisplayName(activity, itemLanguage)
                    )
                }

                ContributionField.RELEASE_DATE -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage =
                        String.format(missingDataMessage, getString(itemCountry.nameResId))
                }

                ContributionField.PARENTAL_RATING -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage =
                        String.format(
                            missingDataMessage,
                            getString(itemCountry.nameResId)
                        )
                }

                ContributionField.WEBSITE -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage = String.format(
                        missingDataMessage,
                        getString(itemCountry.nameResId),
                        getString(itemCountry.nameResId)
                    )
                }

                ContributionField.YOUTUBE_TRAILER_ID -> {
                    missingDataMessage =
                        getString(missingDataField2.movieDescriptionResId)
                    missingDataMessage = String.format(
                        missingDataMessage,
                        Language.getDisplayName(activity, itemLanguage)
                    )
                }

                else ->
                    missingDataMessage = getString(missingDataField2.movieDescriptionResId)
            }

            ItemType.DISC ->
                missingDataMessage = getString(missingDataField2.discDescriptionResId)
            ItemType.TV_SERIES,
            ItemType.MOVIE_COLLECTION,
            ->
                missingDataMessage = getString(missingDataField2.movieDescriptionResId)

            else ->
                missingDataMessage = ""
        }
        return missingDataMessage
    }

    private fun initFragmentView(view: View) {
        this.editViewsContainer =
            view.findViewById<View>(R.id.edit_views_container) as RelativeLayout
        // Setting a listener makes the container clickable, so taps on its empty area stop there
        // rather than reaching views behind it.
        this.editViewsContainer?.setOnClickListener(View.OnClickListener { })

        val ctx = requireContext()
        val weakReference = WeakReference(this)

        contributionEditor =
            when (missingDataField2) {
                ContributionField.TITLE -> TitleEditor(
                    ctx,
                    weakReference
                )

                ContributionField.TAGLINE -> TaglineEditor(
                    ctx,
                    weakReference
                )

                ContributionField.DESCRIPTION -> DescriptionEditor(
                    ctx,
                    collectionItemType,
                    backCoverFilePath,
                    weakReference
                )

                ContributionField.RELEASE_DATE -> ReleaseDateEditor(
                    ctx,
                    weakReference
                )

                ContributionField.PARENTAL_RATING -> EditMissingParentalRatingView(
                    ctx,
                    collectionItemType,
                    itemCountry,
                    weakReference
                )

                ContributionField.WEBSITE -> WebsiteEditor(ctx, weakReference)
                ContributionField.YOUTUBE_TRAILER_ID -> YoutubeTrailerEditor(
                    ctx,
                    weakReference
                )

                ContributionField.PRODUCTION_COUNTRIES -> ProductionCountriesEditor(
                    ctx,
                    weakReference
                )

                ContributionField.RUNNING_TIME -> RunningTimeEditor(
                    ctx,
                    weakReference
                )

                ContributionField.ASPECT_RATIO -> AspectRatioEditor(
                    ctx,
                    weakReference
                )

                ContributionField.COVER_TYPE -> CoverTypeEditor(ctx, weakReference)

                ContributionField.MEDIA_TYPE -> MediaTypeEditView(ctx, weakReference)

                ContributionField.PRODUCTION_YEAR -> YearEditor(ctx, weakReference)
                ContributionField.DIGITAL_COPY -> DigitalCopyEditor(
                    ctx,
                    weakReference
                )

                ContributionField.IS_BLU_RAY_3D -> BluRay3DEditView(
                    ctx,
                    weakReference
                )

                ContributionField.GENRES -> GenresEditor(ctx, weakReference)
                ContributionField.STUDIOS -> StudiosEditor(ctx, weakReference)

                ContributionField.VIDEO_FORMAT -> VideoFormatEditor(
                    ctx,
                    isBluRay,
                    weakReference
                )

                ContributionField.REGION_CODES -> RegionCodesEditor(
                    ctx,
                    weakReference
                )

                ContributionField.HIGH_DYNAMIC_RANGES -> HighDynamicRangeEditor(
                    ctx,
                    weakReference
                )

                ContributionField.COVERS -> CoversEditor(
                    ctx,
                    barcode,
                    weakReference
                )

                ContributionField.DISCS -> DiscEditor(
                    ctx,
                    physicalDiscs,
                    weakReference
                )

                ContributionField.EXTRA_FEATURES -> ExtraFeaturesEditor(
                    ctx,
                    backCoverFilePath,
                    weakReference
                )

                ContributionField.STATUS -> StatusEditor(
                    ctx,
                    collectionItemType,
                    weakReference
                )

                ContributionField.BUDGET -> BudgetEditor(
                    ctx,
                    weakReference
                )

                ContributionField.REVENUE -> RevenueEditor(
                    ctx,
                    weakReference
                )
                ContributionField.SPOKEN_LANGUAGES -> SpokenLanguagesEditor(
                    ctx,
                    weakReference
                )
                // The poster and backdrop editors are shared by movie, TV series and movie
                // collection fields; the field passed in tells each instance which one it edits.
                ContributionField.MOVIEPOSTER -> PosterEditor(
                    ctx,
                    weakReference,
                    ContributionField.MOVIEPOSTER
                )

                ContributionField.MOVIEBACKDROP -> BackdropEditor(
                    ctx,
                    weakReference,
                    ContributionField.MOVIEBACKDROP
                )


                ContributionField.TVSERIESPOSTER -> PosterEditor(
                    ctx,
                    weakReference,
                    ContributionField.TVSERIESPOSTER
                )
                ContributionField.TVSERIESBACKDROP -> BackdropEditor(
                    ctx,
                    weakReference,
                    ContributionField.TVSERIESBACKDROP
                )
                ContributionField.CAST -> CastEditor(
                    ctx,
                    weakReference
                )
                ContributionField.CREW -> CrewEditor(
                    ctx,
                    weakReference
                )
                ContributionField.PRODUCTION_COMPANIES -> ProductionCompaniesEditView(
                    ctx,
                    weakReference
                )
                ContributionField.EDITION -> EditionEditor(
                    ctx,
                    weakReference
                )

                ContributionField.MOVIES -> MovieContributeEditor(
                    ctx,
                    weakReference
                )

                ContributionField.MOVIECOLLECTIONPOSTER -> PosterEditor(
                    ctx,
                    weakReference,
                    ContributionField.MOVIECOLLECTIONPOSTER
                )
                ContributionField.MOVIECOLLECTIONBACKDROP -> BackdropEditor(
                    ctx,
                    weakReference,
                    ContributionField.MOVIECOLLECTIONBACKDROP
                )
                ContributionField.TV_SERIES -> MovieListEditor(
                    ctx,
                    weakReference
                )
                ContributionField.COUNT_AS -> CountAsEditor(
                    ctx,
                    weakReference
                )
                ContributionField.AUDIO_TRACKS -> AudioTracksEditor(
                    ctx,
                    weakReference
                )
                ContributionField.SUBTITLES -> SubtitlesEditor(
                    ctx,
                    weakReference
                )
                ContributionField.ORIGINAL_TITLE -> OriginalTitleEditor(
                    ctx,
                    weakReference
                )
                else -> TODO("AddMissingDataFieldFragment.initFragmentView() not implemented for $missingDataField2")
            }

        // The editor must be inflated before applyData and onCreated run, since those calls work
        // on its inflated views. The !! cannot fail here, because every path through the when
        // either assigns an editor or throws.
        contributionEditor!!.inflateInto(editViewsContainer!!)
        contributionEditor?.applyData(initialData)
        contributionEditor?.onCreated(specificArguments)
        initialData = null
    }

    /**
     * Takes a fresh snapshot of the editor's data each time Contribute is pressed, so edits made
     * after an earlier press are included.
     */
    private fun onContributeMenuClicked () {
        contributionData = contributionEditor?.toData()

        if (missingDataField2 == ContributionField.COVERS)
        {
            //Covers: ask for an evidence image first; the dialogs end in the contribution upload
            showEvidenceImageDialog()
        }
        else
        {
            // Every field except COVERS skips the evidence image and goes straight to the optional
            // message.
            showUserMessageDialog()
        }
    }

    /**
     * Done mode: stores the editor's current data, which may be null, and the field type under the
     * SaveStateKey names. returnToHost then passes this fragment to the activity's
     * onFragmentShown, and the host can read the bundle through getResultBundle.
     */
    private fun saveAndNavigateBack() {
        resultBundle = Bundle()
        resultBundle!!.putSerializable(SaveStateKey.Data.name, contributionEditor?.toData())
        resultBundle!!.putSerializable(SaveStateKey.MissingDataFieldType.name, missingDataField2)
        returnToHost()
    }

    private fun showHelpDialog() {
        DialogHelper.showInfoDropDown(activity, getMissingDataMessage(), getString(R.string.tap_to_close))
    }

    /**
     * The casts on field type, item type and country have no null fallback, so an absent key
     * throws during onCreate. For a DISC item, a missing IsBluRay key gives false, and a missing
     * back cover path or barcode gives null. For the movie-like types the language is required in
     * the same way, and any other item type reads no extra keys.
     */
    private fun readArguments() {
        val arguments = arguments

        missingDataField2 = arguments?.getSerializable(ArgumentKey.MissingDataFieldType.name) as ContributionField
        itemIdOnServer = arguments?.getString(ArgumentKey.ItemIdOnServer.name)
        collectionItemType = arguments?.getSerializable(ArgumentKey.ItemCollectionType.name) as ItemType
        itemCountry = arguments?.getSerializable(ArgumentKey.ItemCountry.name) as Country

        // The ?: fallback covers a null arguments Bundle, so help is shown and Done is hidden by
        // default.
        showHelp = arguments?.getBoolean(ArgumentKey.ShowHelp.name, true) ?: true
        showDoneButton = arguments?.getBoolean(ArgumentKey.ShowDoneButton.name, false) ?: false

        if (arguments != null && arguments.containsKey(ArgumentKey.InitialData.name)) {
            initialData = arguments.getSerializable(ArgumentKey.InitialData.name) as MissingDataItem
        }

        if (arguments != null && arguments.containsKey(ArgumentKey.MissingDataFieldSpecificArguments.name)) {
            specificArguments = arguments.getBundle(ArgumentKey.MissingDataFieldSpecificArguments.name)
        }

        when (collectionItemType) {
            ItemType.DISC -> {
                if (arguments != null && arguments.containsKey(ArgumentKey.DiscItemPhysicalDiscs.name)) {
                    physicalDiscs = arguments.getSerializable(ArgumentKey.DiscItemPhysicalDiscs.name)
                            as ArrayList<PhysicalDisc>
                }
                // Comparing to true turns the null from arguments?. into false.
                isBluRay = arguments?.getBoolean(ArgumentKey.DiscItemIsBluRay.name) == true
                backCoverFilePath = arguments?.getString(ArgumentKey.DiscItemBackCoverFilePath.name)
                barcode = arguments?.getString(ArgumentKey.DiscItemBarcode.name)
            }
            ItemType.MOVIE,
            ItemType.TV_SERIES,
            ItemType.MOVIE_COLLECTION,
            ItemType.TITLE_LIST,
            ->
                itemLanguage = arguments?.getSerializable(ArgumentKey.ItemLanguage.name) as Language
            else -> {}
        }

    }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first so the base fragment is set up before any state is read.
        super.onCreate(savedInstanceState)

        // Without this the fragment's onPrepareOptionsMenu would not be called, and neither help,
        // Done nor Contribute would appear.
        setHasOptionsMenu(true)

        // Must come before initFragmentView in onCreateView, which needs missingDataField2 and the
        // item data to choose and configure the editor.
        readArguments()

        // Runs after readArguments, so values saved before recreation take the place of the
        // argument defaults.
        restoreState2(savedInstanceState)
    }

    /**
     * Inflated without attaching to the container; the fragment manager adds the returned view. A
     * new editor is built each time the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contribute_parameter_fragment, container, false)
        initFragmentView(view)
        return view
    }

    override fun onDestroy() {
        // In the fragment lifecycle onDestroyView precedes onDestroy, so onStop reaches an editor
        // whose images were already released.
        super.onDestroy()
        contributionEditor?.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the editor drop its loaded images whenever the view goes away, including on
        // back-stack transitions where the fragment itself lives on.
        contributionEditor?.releaseImages()
    }

    /**
     * Hides the soft keyboard through the activity when it is a MainBaseActivity. The editor then
     * saves its state into pendingStateBundle, which onResume hands back.
     */
    override fun onPause() {
        super.onPause()

        (activity as? MainBaseActivity)?.hideKeyboard()
        contributionEditor?.saveState(pendingStateBundle)
    }

    /**
     * Returns early when detached, because getString and theme colours need the activity. The menu
     * is cleared and rebuilt on every call, so items are never added twice. The help item's title
     * is padded with spaces around the question mark.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) return

        menu.clear()

        if (showHelp) {
            menu.add(0, R.id.action_bar_btn_help, 0, "  ?  ")
                .setOnMenuItemClickListener {
                    showHelpDialog()
                    return@setOnMenuItemClickListener true
                }.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        if (showDoneButton) {
            doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener {
                    saveAndNavigateBack()
                    return@setOnMenuItemClickListener true
                }
            doneMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            // In Done mode tintMenuTitle ignores its argument, so Done is always enabled.
            tintMenuTitle(contributionEditor?.isModified() ?: false)
        } else {
            doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.contribute))
                .setOnMenuItemClickListener {
                   onContributeMenuClicked()
                    return@setOnMenuItemClickListener true
                }
            doneMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            // Contribute starts disabled and in text_4Color until the editor reports a change: an
            // untouched editor gives isModified false, so the item is greyed out. tintMenuTitle is
            // public, so the item can be re-tinted without rebuilding the menu.
            tintMenuTitle(contributionEditor?.isModified() ?: false)
        }
    }

    /**
     * Each permission code resumes the action that asked for it. Only the first entry of
     * grantResults is checked, so for the older read-and-write request the read result alone
     * decides. An empty array, as when the request is interrupted, gives null from firstOrNull and
     * counts as denied. A denial shows an error through MainBaseActivity; if the host is another
     * activity type, nothing is shown.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            requestCameraPermission -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchCameraCapture()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_camera_permission_denied))
                }
            }
            requestStoragePermission -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchGalleryPickOther()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            requestStoragePermissionPoster -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchGalleryPickPoster()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            requestStoragePermissionSecondary -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchGalleryPickMovieAsset()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            requestStoragePermissionMovie -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchGalleryPickSecondary()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            requestStoragePermissionCover -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchGalleryPickCover()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            requestStoragePermissionEvidence -> {
                if (grantResults.firstOrNull() ==
                    PackageManager.PERMISSION_GRANTED
                ) launchGalleryPickBackdrop()
                else {
                    val activityLocal = (activity as? MainBaseActivity)
                    activityLocal?.showErrorMessage(getString(R.string.dialog_storage_permission_denied))
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Informational dialog; OK has no listener and simply dismisses it.
     */
    fun showFullCoverScanWarning() {
        val builder = AlertDialog.Builder(context)
        builder
            .setMessage(R.string.dialog_message_full_cover_scan_warning)
            .setTitle(R.string.import_full_cover_scan)
            .setCancelable(true)
            .setPositiveButton(
                getString(R.string.ok),
                null
            )
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A null or empty errorMessage counts as success and shows the success string; any other text
     * is shown as given. Neither dialog can be cancelled, so OK is the only exit. OK sets an empty
     * resultBundle, which has none of the keys that Done writes, and returns to the host.
     */
    fun showContributionResult(errorMessage: String?) {
        if (TextUtils.isEmpty(errorMessage)) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.contribution_succeeded)
                .setCancelable(false)
                .setPositiveButton(
                    requireActivity().getString(R.string.ok)
                ) { dialog, id ->
                    resultBundle = Bundle()
                    returnToHost()
                    Unit
                }
            val alert = builder.create()
            alert.show()
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(
                    requireActivity().getString(R.string.ok)
                ) { dialog, id ->
                    resultBundle = Bundle()
                    returnToHost()
                    Unit
                }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Done is always enabled and drawn in text_1Color. Contribute is enabled only when enabled is
     * true and is drawn in text_4Color otherwise. The colour is applied as a span over the whole
     * title.
     */
    fun tintMenuTitle(enabled: Boolean) {
        if (showDoneButton) {
            doneMenuItem?.isEnabled = true
            // Building a new SpannableString from the title text drops any earlier span, so
            // repeated calls replace the colour rather than stacking spans. When doneMenuItem is
            // null, every ?. call is skipped and the string built here goes unused.
            val string = SpannableString(doneMenuItem?.title.toString())
            string.setSpan(
                ForegroundColorSpan(ThemeUtils.getThemeColor(activity, R.attr.text_1Color)),
                0,
                string.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            doneMenuItem?.title = string
        } else {
            // Example: enabled false disables Contribute and colours it with text_4Color; enabled
            // true enables it with text_1Color.
            doneMenuItem?.isEnabled = enabled
            val string = SpannableString(doneMenuItem?.title.toString())
            string.setSpan(
                ForegroundColorSpan(
                    ThemeUtils.getThemeColor(
                        activity,
                        if (enabled) R.attr.text_1Color else R.attr.text_4Color
                    )
                ),
                0,
                string.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            doneMenuItem?.title = string
        }
    }

    /**
     * The order is onAttach, the one-time help, restoreState from pendingStateBundle, then
     * onPause2. The editor is attached before it gets back the state it saved in onPause.
     */
    override fun onResume() {
        super.onResume()

        contributionEditor?.onAttach()

        // Example: on first resume with showHelp true and the flag false, the drop-down appears
        // and the flag becomes true. After rotation the restored flag is still true, so it does
        // not appear again.
        if (showHelp && !helpShownOnStartup) {
            helpShownOnStartup = true

            DialogHelper.showInfoDropDown(activity, getMissingDataMessage(), getString(R.string.tap_to_close))
        }

        contributionEditor?.restoreState(pendingStateBundle)
        contributionEditor?.onPause2()
    }

    /**
     * The screen title comes from the field being edited.
     */
    override fun getTitleResId(): Int = missingDataField2.titleResId

    /**
     * The keys must match restoreState2. contributionData is written only when non-null, which is
     * why restoreState2 checks containsKey before reading it. pendingStateBundle is not saved
     * here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("helpWasShownOnStartup", helpShownOnStartup)
        outState.putString("barcodeEvidenceImagePathForCoversContribution", evidenceImagePath)
        contributionData?.let { outState.putSerializable("contributionData", it) }

    }

    override fun getScreen(): Screen {
        return Screen.ADD_MISSING_DATA_FIELD
    }

    /**
     * Null until Done or a contribution result dialog sets it.
     */
    override fun getResultBundle(): Bundle? {
        return resultBundle
    }

    /**
     * False before onCreateView has created an editor.
     */
    override fun isSelected(): Boolean = contributionEditor?.isRequired() ?: false

    /**
     * Does nothing and yields null when the host activity is not a MainBaseActivity.
     */
    fun returnToHost() = (activity as? MainBaseActivity)?.onFragmentShown(this)

    /**
     * Any result other than RESULT_OK, such as a cancelled picker or camera, is ignored. In the
     * evidence flow that ends the contribution with no upload. prepareImageFromDevice returns an
     * object carrying isError, message and value; on success value is the prepared image path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        when(requestCode) {
        // Code 19 comes from launchGalleryPickMovieAsset. The as? cast means that if the current
        // editor is not a BackdropEditor, the picked image is dropped without an error.
        requestGalleryPickSecondary -> {
            val activityLocal = (activity as? MainBaseActivity)
            val uri = MediaUtils.prepareImageFromDevice(activity, data)
            if (uri.isError) {
                activityLocal?.showErrorMessage(uri.message)
            } else {
                (contributionEditor as? BackdropEditor)?.setBackdropPath(uri.value as String?)
            }
        }
        // Code 12 comes from launchGalleryPickSecondary, and the image becomes the front cover of
        // a CoversEditor.
        requestGalleryPickMovieAsset-> {
            val activityLocal = (activity as? MainBaseActivity)
            val uri = MediaUtils.prepareImageFromDevice(context, data)
            if (uri.isError) {
                activityLocal?.showErrorMessage(uri.message)
            } else {
                (contributionEditor as? CoversEditor)?.loadFrontCover(uri.value as String?)
            }
        }
        // Code 13 comes from launchGalleryPickCover, and the image becomes the back cover of a
        // CoversEditor.
        requestGalleryPickBackCover->
        {
            val activityLocal = (activity as? MainBaseActivity)
            val uri = MediaUtils.prepareImageFromDevice(context, data)
            if (uri.isError) {
                activityLocal?.showErrorMessage(uri.message)
            } else {
                (contributionEditor as? CoversEditor)?.loadBackCover(uri.value as String?)
            }
        }
        // With EXTRA_OUTPUT the camera writes to the file stored in evidenceImagePath.
        // fixImageOrientation then writes a corrected copy under a new UUID name, and the path is
        // switched to that copy before asking for a message. For example, a capture saved as
        // camera/A.jpg becomes camera/B.jpg, and B.jpg is the path uploaded.
        requestCameraCapture ->{
            val newPathToRotatedFile =
                (DataFolders.getCameraFolder() + File.separator
                +
                UUID.randomUUID()
                +
                ".jpg")
            MediaUtils.fixImageOrientation(evidenceImagePath, newPathToRotatedFile)
            evidenceImagePath = newPathToRotatedFile
            showUserMessageDialog()
        }
        requestGalleryPickOther -> {
            val activityLocal = (activity as? MainBaseActivity)
            val uri = MediaUtils.prepareImageFromDevice(context, data)
            if (uri.isError) {
                activityLocal?.showErrorMessage(uri.message)
            } else {
                // The non-null cast throws if a successful result carries no path.
                evidenceImagePath = uri.value as String

                showUserMessageDialog()
            }
        }
        requestGalleryPickPoster -> {
            val activityLocal = (activity as? MainBaseActivity)
            val uri = MediaUtils.prepareImageFromDevice(activity, data)
            if (uri.isError) {
                activityLocal?.showErrorMessage(uri.message)
            } else {
                (contributionEditor as? PosterEditor)?.setPosterPath(uri.value as String)
            }
        }
        // Code 11 comes from launchGalleryPickBackdrop, and the image goes to
        // CoversEditor.loadCovers.
        requestGalleryPickCover -> {
            val activityLocal = (activity as? MainBaseActivity)
            val uri = MediaUtils.prepareImageFromDevice(activity, data)
            if (uri.isError) {
                activityLocal?.showErrorMessage(uri.message)
            } else {
                (contributionEditor as? CoversEditor)?.loadCovers(uri.value as String?)
            }
        }
        }
    }
}
