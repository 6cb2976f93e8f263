/*
 * Starts the app's share flows from a MainBaseActivity: emailing a collection file through a
 * chooser, sharing a single item as an image, asking the user to share after adding or viewing a
 * title, and building a collection image. The two background tasks live in singleton fields that
 * act as guards, so a new task starts only while the matching field is null. The prompts lead into
 * shareItem, which looks the item up in the local database before it starts its task.
 */
package app.share

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import androidx.core.content.FileProvider
import app.database.ItemDatabase
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import app.movies.TitleListItem
import app.social.Policy
import settings.AppSettings as SettingsManager
import app.share2.CollectionShareTask
import app.share2.ShareImageTask
import app.ui.ThemeUtils
import java.io.File
import java.lang.ref.WeakReference

object ShareHelper {
	private var shareTask: ShareImageTask? = null
	private var collectionTask: CollectionShareTask? = null

	/**
	 * Apart from shareItem, this is the only place that assigns the field, so passing null is what
	 * lets a later shareItem start another image task.
	 */
	fun setShareTask(task: ShareImageTask?) {
		shareTask = task
	}

	fun setCollectionTask(task: CollectionShareTask?) {
		collectionTask = task
	}

	fun shareViaEmail(mainBaseActivity: MainBaseActivity, collectionDataFilePath: String, messageText: String) {
		// The file is exposed through the FileProvider authority made of the package name plus
		// ".fileprovider", so the receiving app gets a content URI instead of a raw file path.
		val uri = FileProvider.getUriForFile(mainBaseActivity, MyMoviesApp.packageName + ".fileprovider", File(collectionDataFilePath))
		val shareIntent = Intent()
		shareIntent.action = Intent.ACTION_SEND
		shareIntent.type = "text/plain"
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, mainBaseActivity.getString(R.string.email_subject))
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
		shareIntent.putExtra(Intent.EXTRA_TEXT, messageText)
		mainBaseActivity.startActivity(Intent.createChooser(shareIntent, mainBaseActivity.getString(R.string.sharing)))
	}

	fun shareItem(mainBaseActivity: MainBaseActivity, itemIdOnServer: String) {
		val response = ItemDatabase.instance.lookupItem(itemIdOnServer)
		val item = response.value
		// A lookup error and a missing item both end here. The message reports the missing item
		// first, even when an error is also set.
		if (response.hasError() || item == null) {
			AlertDialog.Builder(mainBaseActivity)
				.setMessage(if (item == null) "Error sharing item: item not found in database." else "Error sharing item: " + response.error + ".")
				.setCancelable(false).setPositiveButton(mainBaseActivity.getString(R.string.ok), null).create().show()
		} else {
			// Only one share task runs at a time
			if (shareTask == null) {
				shareTask = ShareImageTask(WeakReference(mainBaseActivity), item)
				// The task runs on the thread pool executor, so it can run in parallel with other
				// AsyncTasks instead of queuing behind them on the default serial executor.
				shareTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
			}
		}
	}

	fun promptShareTitle(mainBaseActivity: MainBaseActivity, itemIdOnServer: String) {
		// A NEVER policy skips the dialog entirely, and any other policy value asks every time.
		if (SettingsManager.shareTitlePolicy == Policy.NEVER) return
		AlertDialog.Builder(mainBaseActivity)
			.setMessage(mainBaseActivity.getString(R.string.would_you_like_to_share_your_title_addition_on_social_media))
			.setCancelable(false)
			.setPositiveButton(mainBaseActivity.getString(R.string.yes)) { _: DialogInterface?, _: Int -> shareItem(mainBaseActivity, itemIdOnServer) }
			.setNegativeButton(mainBaseActivity.getString(R.string.no), null)
			.create().show()
	}

	fun promptShareViewing(mainBaseActivity: MainBaseActivity, itemIdOnServer: String) {
		// This works the same way as promptShareTitle but uses the viewing policy and message. A
		// yes also goes through shareItem, so it is subject to the same single-task guard.
		if (SettingsManager.shareViewingPolicy == Policy.NEVER) return
		AlertDialog.Builder(mainBaseActivity)
			.setMessage(mainBaseActivity.getString(R.string.would_you_like_to_share_your_viewing_experience_on_social_media))
			.setCancelable(false)
			.setPositiveButton(mainBaseActivity.getString(R.string.yes)) { _: DialogInterface?, _: Int -> shareItem(mainBaseActivity, itemIdOnServer) }
			.setNegativeButton(mainBaseActivity.getString(R.string.no), null)
			.create().show()
	}

	fun loadCollectionList(mainBaseActivity: MainBaseActivity, list: TitleListItem) {
		// The screen width, theme background colour and column count are read here in the activity
		// and passed in, so the task gets the current display's values.
		val maximumWidth = mainBaseActivity.resources.displayMetrics.widthPixels
		val backgroundColor = ThemeUtils.getThemeColor(mainBaseActivity, R.attr.backgroundColor)
		val itemsPerRow: Int = ItemDetailsPagerItemView.getColumnCount(mainBaseActivity)
		// As with shareItem, a second request is ignored while a collection task is recorded, and
		// setCollectionTask(null) is what lets another one start.
		if (collectionTask == null) {
			collectionTask = CollectionShareTask(WeakReference(mainBaseActivity), list, maximumWidth, backgroundColor, itemsPerRow)
			collectionTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}
}
