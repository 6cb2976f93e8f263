/*
 * Runs one pass of the download worker. It takes the next waiting entry from the manager, checks
 * the network policy, builds the server command URL and hands it to downloadFromHost. Every path
 * opens the manager's gate and clears workerThread before returning. After a true result it posts
 * startWorker to the UI handler, so entries download one after another; after false, the next
 * start comes from the poll.
 */
package download;

import android.content.Context;
import android.net.Uri;

import app.database.DataFolders;

import app.api.SyncManager;

import app.params.ServerCommandClient;

import download.DownloadManager.Status;

import dk.alvelor.mymovies4forandroidfree.R;

import java.io.File;

import settings.AppSettings;

import ui.dialogs.ErrorDialog;

class DownloadTask implements Runnable {
	
	final DownloadManager manager;
	final Context context;
	final boolean showErrors;
	
	DownloadTask(DownloadManager manager, Context context, boolean showErrors)
	{
		this.manager = manager;
		this.context = context;
		this.showErrors = showErrors;
	}
	
	public void run() {
		manager.current = manager.findNextWaiting();
		if (manager.current == null)
		{
			manager.workerThread = null;
			manager.waiter.open();
			return;
		}
		
		// Without an allowed network the entry goes back to WAITING; a dialog appears only for
		// starts made with showErrors set, not for polls.
		if (!SyncManager.INSTANCE.isWifiOrAllowedMobile(context, false))
		{
			manager.current.status = Status.WAITING;
			manager.notifyStatusChanged(manager.current.title, manager.current.status);

			if (showErrors)
			{
				manager.uiHandler.post(new Runnable() {
					public void run() {
						ErrorDialog errorDialog = new ErrorDialog((android.app.Activity) manager.context, manager.context.getString(R.string.downloading_error));
					}
				});
			}
			manager.current = null;
			manager.workerThread = null;
			manager.waiter.open();
			return;
		}
		
		manager.current.status = Status.DOWNLOADING;
		manager.notifyStatusChanged(manager.current.title, manager.current.status);
		
		AppSettings appSettings = AppSettings.INSTANCE;
		String username = appSettings.getUsername();
		String password = appSettings.getPassword();
		String deviceType = ServerCommandClient.getDeviceType();

		String url = "/MyMovies/?command=GetPlayOptionFile&password=" + Uri.encode(password) + "&username=" + Uri.encode(username) + "&playoption=" + manager.current.playOption + "&devicetype=" + deviceType + "&titleid=" + manager.current.id;
		boolean result = manager.downloadFromHost(url, DataFolders.INSTANCE.getMoviesFolder() + File.separator + manager.current.fileName);
		manager.waiter.open();
		manager.workerThread = null;
		// True also covers pause and cancel, so the next waiting entry starts; the posted
		// startWorker runs after workerThread is already null.
		if (result)
		{
			manager.current = null;
			manager.uiHandler.post(new Runnable() {
				public void run() {
					manager.startWorker(context, false);
				}
			});
		}	
	}
}
