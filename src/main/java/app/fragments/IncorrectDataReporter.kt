/*
 * Runs the dialog flow for reporting wrong data about a media item, and for opening the
 * add-missing-data screen. The public entry points `reportIncorrectData` and `checkAndReport`
 * usually start a `DatesCheckTask` first, then chain several dialogs: an update prompt, an
 * actor-limit warning, a language warning, the description dialog and an evidence-image choice,
 * ending in `ReportIncorrectDataTask`. The host fragment must forward its activity results and
 * permission results to `handleActivityResult` and `handlePermissionResult`, which claim request
 * codes 14, 15, 20 and 21. Instance fields carry the typed description, the pending image path,
 * and one slot per background task across these steps. Each task callback hides the wait dialog,
 * then stops if the fragment reports itself unavailable.
 */
package app.fragments

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.database.DataFolders
import app.movies.MediaItem
import app.movies.ItemType
import app.passcode.PasscodeFragment
import settings.SettingsDefaults
import app.sync2.DatesCheckTask
import app.sync2.LoadPersonalDataTask
import app.sync2.ReportIncorrectDataTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.util.AppUtils
import app.util.HelpUrls
import app.util.LocalizedStrings
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings
import java.io.File
import java.util.UUID

class IncorrectDataReporter {

	/**
	 * Shared by `checkAndReport` and `reportIncorrectData`, and non-null only while a check runs.
	 * A second call during that time shows the wait dialog but starts no new task; the running
	 * task's callback dismisses it.
	 */
	private var fetchTask: DatesCheckTask? = null
	private var submitTask: LoadPersonalDataTask? = null
	private var sendTask: ReportIncorrectDataTask? = null

	/**
	 * Set only when Done is pressed in the report dialog, and never reset here. Reopening the
	 * dialog, after a cancelled image pick or later, therefore pre-fills the last text.
	 */
	private var evidenceDescription: String = ""
	/**
	 * Holds the camera's target file while the camera runs, then the orientation-corrected copy or
	 * the gallery image path that is sent.
	 */
	private var pendingImagePath: String = ""

	/**
	 * Sends the report with the saved description and an optional image path; `src` is null when
	 * the user declines to add an image. An empty or null result counts as success and shows the
	 * thanks dialog, while any other text is shown as an error.
	 */
	private fun submitReport(fragment: Fragment, item: MediaItem, src: String?) {
		(fragment.requireActivity() as? MainBaseActivity)?.showWaitDialog()
		if (sendTask == null) {
			sendTask = ReportIncorrectDataTask(item, evidenceDescription, src, object : ReportIncorrectDataTask.ResultCallback {
				override fun onResult(result: String?) {
					sendTask = null
					(fragment.activity as? MainBaseActivity)?.dismissProgressDialog()
					// The wait dialog is dismissed before this check, so it is not left on screen
					// when the fragment has gone.
					if ((fragment as? ScreenFragment)?.isUnavailable == true) return
					if (!TextUtils.isEmpty(result)) {
						(fragment.requireActivity() as? MainBaseActivity)?.showErrorMessage(result)
					} else {
						showThanksDialog(fragment)
					}
				}
			})
			// Runs on the thread-pool executor rather than AsyncTask's default serial executor, so
			// it does not queue behind other AsyncTasks.
			sendTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}

	/**
	 * Passes the server id and item type under the enum constants' names, which the
	 * add-missing-data list reads back.
	 */
	private fun openAddMissingData(fragment: Fragment, item: MediaItem) {
		val bundle = Bundle()
		bundle.putString(AddMissingDataListFragment.ArgumentKey.ItemIdOnServer.name, item.idOnServer)
		bundle.putSerializable(AddMissingDataListFragment.ArgumentKey.ItemCollectionType.name, item.itemType)
		(fragment.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.ADD_MISSING_DATA_LIST, bundle)
	}

	/**
	 * Not cancelable, so only OK closes it.
	 */
	private fun showThanksDialog(fragment: Fragment) {
		AlertDialog.Builder(fragment.requireContext())
				.setMessage(fragment.getString(R.string.thank_for_report_promt))
				.setTitle(fragment.getString(R.string.thank_for_report_title))
				.setCancelable(false)
				.setPositiveButton(fragment.getString(R.string.ok)) { dialog, which -> dialog.dismiss() }
				.create()
				.show()
	}

	/**
	 * Yes opens a help page and ends the report flow, No continues to the report dialog, and
	 * Cancel ends the flow.
	 */
	private fun showLanguageWarning(fragment: Fragment, item: MediaItem) {
		AlertDialog.Builder(fragment.requireContext())
				.setMessage(R.string.report_incorrect_data_language_and_country_warning)
				.setCancelable(false)
				.setPositiveButton(R.string.yes) { dialog, which ->
					val bundle = Bundle()
					// The page address is built from the localized locale name and the profile's
					// language code.
					bundle.putString(
							"URL_TO_SHOW", HelpUrls.getInheritedLanguageDataUrl(
							LocalizedStrings.localizedLocaleName, AppSettings.profile.language.code
					)
					)
					// Disables back navigation inside the web view on the URL screen.
					bundle.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false)
					(fragment.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, bundle)
					dialog.dismiss()
				}
				.setNegativeButton(R.string.no) { dialog, which ->
					showReportDialog(fragment, item)
					dialog.dismiss()
				}
				.setNeutralButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
				.show()
	}

	/**
	 * Yes runs `LoadPersonalDataTask`; only an empty result invokes `callback`, which continues
	 * whichever flow the caller chose (add-missing-data or the actor-limit check). No ends the
	 * flow.
	 */
	private fun showUpdateRequired(fragment: Fragment, item: MediaItem, callback: AppUtils.Callback?) {
		AlertDialog.Builder(fragment.requireContext())
				.setTitle(R.string.profile_update_required)
				.setMessage(R.string.ask_update_title)
				.setCancelable(true)
				.setPositiveButton(R.string.yes) { dialog, which ->
					(fragment.activity as? MainBaseActivity)?.showWaitDialog()
					// If a load is already running, Yes only shows the wait dialog, and the
					// running task's callback later dismisses it.
					if (submitTask == null) {
						submitTask = LoadPersonalDataTask(item, object : LoadPersonalDataTask.ResultCallback {

							override fun onResult(result: String?) {
								submitTask = null
								(fragment.activity as? MainBaseActivity)?.dismissProgressDialog()
								if ((fragment as? ScreenFragment)?.isUnavailable == true) return
								if (!TextUtils.isEmpty(result)) {
									(fragment.activity as? MainBaseActivity)?.showErrorMessage(result)
								} else {
									callback?.onDone()
								}
							}
						})
						submitTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
					}
					dialog.dismiss()
				}
				.setNegativeButton(R.string.no) { dialog, which -> dialog.dismiss() }
				.create()
				.show()
	}

	/**
	 * When `maxActors` differs from `SettingsDefaults.pageSize`, the user is warned first. OK
	 * continues to the report, while Settings leaves the flow.
	 */
	private fun checkActorLimit(fragment: Fragment, item: MediaItem) {
		if (AppSettings.maxActors.toInt() != SettingsDefaults.pageSize) {
			AlertDialog.Builder(fragment.requireContext())
					.setTitle(R.string.actor_limit)
					.setMessage(R.string.not_all_actors_warning)
					.setCancelable(false)
					.setPositiveButton(R.string.ok) { dialog, which ->
						showReportDialog(fragment, item)
						dialog.dismiss()
					}
					.setNeutralButton(R.string.settings) { dialog, which ->
						if (PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).getBoolean("key_disallow_settings", false) && !AppSettings.isPasscodeUnlocked) {
							// Settings is behind a passcode when `key_disallow_settings` is set
							// and the passcode is not yet unlocked; this tag lets the passcode
							// screen identify the request.
							val bundle: Bundle
							bundle = Bundle()
							bundle.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CheckPasscode)
							bundle.putString(PasscodeFragment.Argument.Tag.name, "TAG_PARENTAL_CONTROL_PASSCODE_FOR_SETTINGS")
							(fragment.activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, bundle)
						} else {
							(fragment.activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.SETTINGS)
						}
						dialog.dismiss()
					}
					.show()
		} else {
			showReportDialog(fragment, item)
		}
	}

	/**
	 * Creates a UUID-named jpg path in the camera folder and shares it through the FileProvider
	 * authority, so the camera app can write to it. The path is stored before launch because the
	 * result intent for code 14 carries no path.
	 */
	private fun captureImage(fragment: Fragment) {
		val imageFile = File(DataFolders.getCameraFolder() + File.separator,
				UUID.randomUUID().toString() + ".jpg")
		val photoURI = FileProvider.getUriForFile(fragment.requireContext(), "dk.alvelor.mymovies4forandroidfree.fileprovider", imageFile
		)
		val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
		pendingImagePath = imageFile.path
		fragment.startActivityForResult(intent, 14)
	}

	/**
	 * The chosen image comes back as request code 15 in `handleActivityResult`.
	 */
	private fun pickImageFromGallery(fragment: Fragment) {
		val intent = Intent(
				Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
		fragment.startActivityForResult(intent, 15)
	}

	/**
	 * Returns true for all four codes, so the host can skip its own handling. Codes 20 and 21
	 * belong to permission requests and do nothing here. A cancelled camera or gallery pick
	 * reopens the report dialog with the saved description.
	 */
	fun handleActivityResult(fragment: Fragment, item: MediaItem, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
		when (requestCode) {
			14, 15, 20, 21 -> {
				if (resultCode != Activity.RESULT_OK) {
					if (requestCode == 14 || requestCode == 15) {
						showReportDialog(fragment, item)
					}
				} else {
					when (requestCode) {
						14 -> {
							// The captured photo is rotated into a new UUID file; only on success
							// does `pendingImagePath` move to that copy, which is then sent.
							val image = DataFolders.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg"
							val fixError = MediaUtils.fixImageOrientation(pendingImagePath, image)
							if (TextUtils.isEmpty(fixError)) {
								pendingImagePath = image
								submitReport(fragment, item, image)
							} else {
								(fragment.activity as? MainBaseActivity)?.showErrorMessage(fixError)
							}

						}
						15 -> {
							// Returns an error flag, a message, and a value that is cast to the
							// image path string.
							val fixablePath = MediaUtils.prepareImageFromDevice(fragment.requireActivity(), data)
							if (fixablePath.isError) {
								(fragment.activity as? MainBaseActivity)?.showErrorMessage(fixablePath.message)
							} else {
								// The gallery path is stored before sending, just as the corrected
								// camera copy is.
								pendingImagePath = fixablePath.value as String
								submitReport(fragment, item, pendingImagePath)
							}
						}
						else -> Unit
					}
				}
				return true // Handled
			}
			else -> return false // Not handled
		}
	}

	/**
	 * Only the first grant result is read. For code 21 below API 33 that is
	 * `READ_EXTERNAL_STORAGE`, the first of the two requested permissions. An empty array, as from
	 * an interrupted request, is treated as denied.
	 */
	fun handlePermissionResult(fragment: Fragment, item: MediaItem, requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
		when (requestCode) {
			14, 15, 20, 21 -> {
				when (requestCode) {
					20 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) captureImage(fragment) else (fragment.activity as? MainBaseActivity)?.showErrorMessage(
							fragment.getString(R.string.dialog_camera_permission_denied)
					)
					21 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) pickImageFromGallery(fragment) else (fragment.activity as? MainBaseActivity)?.showErrorMessage(
							fragment.getString(R.string.dialog_storage_permission_denied)
					)
				}
				return true // Handled
			}
			else -> return false // Not handled
		}
	}

	/**
	 * Done saves the text and then asks whether to add an evidence image: Yes goes to
	 * `pickEvidenceImage`, and No sends the report without an image.
	 */
	fun showReportDialog(fragment: Fragment, item: MediaItem) {
		val dialog = fragment.layoutInflater.inflate(R.layout.dialog_report_incorrect_data, null)
		val description = dialog.findViewById<EditText>(R.id.description)
		val alertDialog = AlertDialog.Builder(fragment.requireContext())
				.setTitle(fragment.getString(R.string.report_incorrect_title))
				.setView(dialog)
				.setPositiveButton(fragment.getString(R.string.done)) { d, which ->
					evidenceDescription = description.text.toString()
					// The description dialog closes before the image question appears, so only one
					// dialog is on screen at a time.
					d.dismiss()
					AlertDialog.Builder(fragment.requireContext())
							.setMessage(R.string.would_you_like_to_include_evidence_image)
							.setTitle(R.string.include_evidence_image)
							.setCancelable(false)
							.setPositiveButton(R.string.yes) { dialog, which -> pickEvidenceImage(fragment, item) }
							.setNegativeButton(R.string.no) { dialog, which -> submitReport(fragment, item, null) }
							.create()
							.show()
				}
				.setNegativeButton(fragment.getString(R.string.cancel)) { d, which -> d.dismiss() }
				.show()
		// `getButton` needs the dialog already created, which `show()` above has done.
		val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
		if (!TextUtils.isEmpty(evidenceDescription)) {
			description.setText(evidenceDescription)
			// Setting the text before the watcher is attached does not run the watcher, so the
			// button state is set here directly.
			positiveButton.isEnabled = true
		} else {
			positiveButton.isEnabled = false
		}
		// From here on the watcher keeps Done enabled only while the field has text.
		description.addTextChangedListener(ButtonEnablingWatcher(positiveButton))
	}

	/**
	 * Devices with a camera get a choice of camera, photo library or cancel; devices without one
	 * go straight to the library path. The library path asks for `READ_MEDIA_IMAGES` on API 33 and
	 * later, and for the read and write storage permissions below that. When a permission is
	 * missing, the pick resumes only through `handlePermissionResult`.
	 */
	private fun pickEvidenceImage(fragment: Fragment, item: MediaItem) {
		if (fragment.requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			AlertDialog.Builder(fragment.requireContext())
					.setTitle(R.string.get_evidence_image_from)
					.setMessage(R.string.get_evidence_image_from_prompt)
					.setCancelable(false)
					.setPositiveButton(fragment.getString(R.string.camera)) { dialog, which ->
						if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								// Runtime permission requests exist only from API M on, hence the
								// version check. A grant arrives as code 20 and then launches
								// `captureImage`.
								fragment.requestPermissions(Array(1) { permission.CAMERA }, 20)
							}
						} else {
							captureImage(fragment)
						}
					}
					.setNegativeButton(fragment.getString(R.string.photo_library)) { dialog, which ->
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
								fragment.requestPermissions(Array(1) { permission.READ_MEDIA_IMAGES }, 21)
							} else {
								pickImageFromGallery(fragment)
							}
						} else {
							// Below 33, Read write permissions required
							if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									fragment.requestPermissions(arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE), 21)
								}
							} else {
								pickImageFromGallery(fragment)
							}
						}
					}
					.setNeutralButton(R.string.cancel) { dialog, which ->
						dialog.dismiss()
						// Returns to the report dialog, which is pre-filled from
						// `evidenceDescription`.
						showReportDialog(fragment, item)
					}
					.create()
					.show()
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				fragment.requestPermissions(Array(1) { permission.READ_MEDIA_IMAGES }, 21)
			} else {
				pickImageFromGallery(fragment)
			}
		} else {
			if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					fragment.requestPermissions(arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE), 21)
				}
			} else {
				pickImageFromGallery(fragment)
			}
		}
	}

	/**
	 * The result's `message` is checked first, then `changed`. Unlike `reportIncorrectData`, this
	 * flow does not consult `checked`.
	 */
	fun checkAndReport(fragment: Fragment, item: MediaItem) {
		(fragment.activity as? MainBaseActivity)?.showWaitDialog()
		if (fetchTask == null) {
			fetchTask = DatesCheckTask(item) { result ->
				fetchTask = null
				(fragment.activity as? MainBaseActivity)?.dismissProgressDialog()
				// This return leaves only the lambda, not `checkAndReport`.
				if ((fragment as? ScreenFragment)?.isUnavailable == true) return@DatesCheckTask
				if (!TextUtils.isEmpty(result.message)) {
					(fragment.activity as? MainBaseActivity)?.showErrorMessage(result.message)
				} else if (result.changed) {
					showUpdateRequired(fragment, item) { openAddMissingData(fragment, item) }
				} else {
					openAddMissingData(fragment, item)
				}

			}
			fetchTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}

	/**
	 * TV series episodes skip the check and go straight to the language warning. Otherwise the
	 * first match among message, `checked`, `changed` and item type decides: an error, the locked
	 * notice, the update prompt followed by the actor-limit check, the actor-limit check for
	 * discs, or the language warning.
	 */
	fun reportIncorrectData(fragment: Fragment, item: MediaItem) {
		if (item.itemType == ItemType.TV_SERIES_EPISODE) {
			showLanguageWarning(fragment, item)
		} else {
			(fragment.activity as? MainBaseActivity)?.showWaitDialog()
			if (fetchTask == null) {
				fetchTask = DatesCheckTask(item) { result ->
					fetchTask = null
					(fragment.activity as? MainBaseActivity)?.dismissProgressDialog()
					if ((fragment as? ScreenFragment)?.isUnavailable == true) {
						// Nothing to do
					} else if (!TextUtils.isEmpty(result.message)) {
						(fragment.activity as? MainBaseActivity)?.showErrorMessage(result.message)
					} else if (result.checked) {
						(fragment.activity as? MainBaseActivity)?.showMessageWithTitle(fragment.getString(R.string.title_locked),
								fragment.getString(R.string.incorrect_report_locked)
						)
					} else if (result.changed) {
						showUpdateRequired(fragment, item) { checkActorLimit(fragment, item) }
					} else if (item.itemType == ItemType.DISC) {
						checkActorLimit(fragment, item)
					} else {
						showLanguageWarning(fragment, item)
					}

				}
				fetchTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
			}
		}
	}

	/**
	 * `TextUtils.isEmpty` only checks length, so text made only of spaces still enables the
	 * button.
	 */
	class ButtonEnablingWatcher(private val button: Button) : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			button.isEnabled = !TextUtils.isEmpty(s)
		}

		override fun afterTextChanged(s: Editable) {}
	}
}
