/*
 * Downloads an image into the temp folder on a background thread, skipping the fetch when the file
 * already exists, then reports the path and any error text to a weakly held listener.
 */
package app.poster

import android.os.AsyncTask
import app.api.SyncManager
import app.database.DataFolders
import java.io.File
import java.lang.ref.WeakReference

class DownloadImageTask(
		private val imageId: String,
		private val imageFileUrl: String,
		private val listenerRef: WeakReference<Listener>?
) : AsyncTask<Unit, Unit, Unit>() {

	interface Listener {
		fun onDownloaded(errorMessage: String?, filePath: String)
	}

	private var filePath = ""
	private var errorMessage: String? = null

	private fun downloadInBackground() {
		filePath = DataFolders.getTempFolder() + File.separator + imageId + ".jpg"
		// An existing file counts as done: errorMessage stays null and the same path is reported.
		if (!File(filePath).exists()) {
			errorMessage = SyncManager.downloadToFile(imageFileUrl, filePath)
		}
	}

	private fun notifyListener() {
		listenerRef?.get()?.onDownloaded(errorMessage, filePath)
	}

	override fun doInBackground(vararg params: Unit?) = downloadInBackground()

	override fun onPostExecute(result: Unit?) {
		super.onPostExecute(result)
		notifyListener()
	}
}
