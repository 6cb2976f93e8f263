/*
 * Keeps a process-wide list of movie downloads that mirrors the movies folder, where a file's
 * extension marks its state: .mp4 is completed, .tmp is waiting and .tmpp is paused. init loads
 * that list and starts a 30-second poll. Each poll or enqueue call starts at most one DownloadTask
 * thread, which takes a waiting entry and calls downloadFromHost to stream it into its .tmp file
 * and then rename it to .mp4. pause, cancel and shutdown set flags that the copy loop checks
 * between reads. Listener callbacks are posted through uiHandler, so they run on the thread that
 * created the manager.
 */
package download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import app.database.DataFolders;
import app.database.ItemDatabase;

import app.image.CoverImages;

import app.params.ServerCommandClient;

import app.util.Gate;
import app.util.LocalizedStrings;

import dk.alvelor.mymovies4forandroidfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import settings.AppSettings;
import settings.SettingKey;

import ui.dialogs.ErrorDialog;

public class DownloadManager {
		
	public static enum Status {
		UNKNOWN,
		WAITING,
		DOWNLOADING,
		PAUSING,
		PAUSED,
		COMPLETED
	}
	
	/**
	 * Callbacks arrive through uiHandler; onListChanged follows removals and onAdded follows each
	 * entry added to the list.
	 */
	public interface Listener {
		void onStarted(String currentTitle);
		void onProgress();
		void onListChanged();
		void onStatusChanged(String currentTitle, Status status);
		void onAdded();
	}
	
	/**
	 * One list entry. fileName is the file name without its extension; id and playOption are
	 * parsed from a name of the form titleId(playOption), while entries named by a collection
	 * number take id from the database.
	 */
	public class Download {
		public String title = "";
		public Bitmap thumbnail = null;
		public String fileName = "";
		public String id = "";
		public String playOption = "";
		public Status status = Status.UNKNOWN;
		public long totalSize = 0; // Bytes
		public long downloadedBytes = 0; // Bytes
		/**
		 * 2.5 here means 2500 bytes per second.
		 */
		public float speed = 0; // Bytes per millisecond
		/**
		 * The copy loop reads these only after it sees stopRequested; if both are set, pause wins.
		 */
		public boolean pauseRequested = false;
		public boolean cancelRequested = false;
		/**
		 * -1 means unknown. removeDownload sets it before cancelling, and the cancel path fills it
		 * by id lookup when it is still -1.
		 */
		public int queueIndex = -1;
	}
		
	/**
	 * Iterated on the UI thread by the notify methods; addListener uses equals to skip a listener
	 * that is already present.
	 */
	private ArrayList listeners = new ArrayList();
	Handler uiHandler = new Handler();
	
	/**
	 * Completed entries are appended and waiting or paused ones are inserted at the front. Adds,
	 * size and getDownload lock on this.
	 */
	private ArrayList downloads = new ArrayList();
	private static DownloadManager instance;
	/**
	 * Set by requestStop while a worker runs; the copy loop in downloadFile clears it when it acts
	 * on it.
	 */
	private boolean stopRequested = false;
	/**
	 * Non-null while a DownloadTask runs, which lets startWorker keep to a single worker; the task
	 * sets it back to null when it ends.
	 */
	Thread workerThread = null;
	/**
	 * The entry the worker is handling; pause and cancel act only on it.
	 */
	Download current = null;
		
	/**
	 * True while downloadFile talks to the local server over http on port 51414; it is cleared
	 * before falling back to whs_host.
	 */
	private boolean useLocalHost = false;
	
	private Handler retryHandler = new Handler();
	/**
	 * Weight of the previous speed in the moving average.
	 */
	private static float SMOOTHING_FACTOR = 0.95f;
	
	/**
	 * Attempts per host, counting attempts where no length is reported.
	 */
	private static int MAX_RETRIES = 3;
	/**
	 * Set by shutdown; after a stop it makes the copy loop return false instead of pausing or
	 * cancelling.
	 */
	private boolean released = false;
	
	/**
	 * Set by init and read by pollTask and the posted error dialogs, which cast it to an Activity.
	 */
	Context context = null;
	/**
	 * shutdown closes this gate and awaits it; requestStop opens it when no worker runs, and
	 * DownloadTask opens it when it ends.
	 */
	Gate waiter = new Gate(true);
	
	/**
	 * Creates the single instance on first call and returns that same one afterwards.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) instance = new DownloadManager();
		return instance;
	}
	
	private DownloadManager() { }
		
	/**
	 * Matches by id, not by object identity; returns -1 when nothing matches.
	 */
	private int indexOfDownload(Download downloadItem) {
		for (int i = 0; i < downloads.size(); i++) {
			if (((Download)downloads.get(i)).id.equals(downloadItem.id))
				return i;
		}
		return -1;
	}
	
	/**
	 * Scans the whole list and keeps the last WAITING entry. Because addDownload inserts
	 * non-completed entries at index 0, that is the earliest one added. Example: [C waiting, B
	 * paused, A waiting] returns A. Returns null when no entry waits.
	 */
	Download findNextWaiting() {
		Download result = null;
		int pos = 0;
		int length = size();
		while (pos < length)
		{
			Download download = (Download)downloads.get(pos);
			if (download.status == Status.WAITING)
			{
				result = download;
			}	
			pos++;
		}
		return result;
	}
			
	static private int POLL_INTERVAL_MS = 30000; // 30 seconds
	/**
	 * Runs every POLL_INTERVAL_MS on retryHandler: it tries to start a worker without error
	 * dialogs, then reschedules itself, so an entry set back to WAITING is tried again about 30
	 * seconds later.
	 */
	private Runnable pollTask = new Runnable() {
		public void run() {		
			startWorker(context, false);
			retryHandler.postDelayed(pollTask, POLL_INTERVAL_MS);
		}
	};
	
	/**
	 * Rebuilds the list from directory names by stripping the extension and mapping it to a
	 * status. Names with no dot or another extension are skipped. Example: '42(1).tmpp' becomes
	 * entry '42(1)' with status PAUSED.
	 */
	private void addFiles(Context context, String[] fileNames) {
		synchronized(this)
		{
			// Listeners are told about each addition through notifyAdded, but not about this
			// clear.
			downloads.clear();
		}
		for (int i = 0; i < fileNames.length; i++)
		{
			int lastDot = fileNames[i].lastIndexOf('.');
			int length = fileNames[i].length();
			if (lastDot != -1)
			{
				String extension = fileNames[i].substring(lastDot, length);
				// Overwrites the caller's array element with the base name.
				fileNames[i] = fileNames[i].substring(0, lastDot);
				if (".mp4".equals(extension))
				{					
					addDownload(context, fileNames[i], Status.COMPLETED);
				}
				else if (".tmp".equals(extension))
				{
					addDownload(context, fileNames[i], Status.WAITING);
				}
				else if (".tmpp".equals(extension))
				{
					addDownload(context, fileNames[i], Status.PAUSED);
				}
			}
		}
	}
	
	/**
	 * Posts to uiHandler so that listeners run on the UI thread even when the worker thread
	 * triggers the event.
	 */
	private void notifyAdded() {
		uiHandler.post(new Runnable() {
			public void run() {
				Iterator it = listeners.iterator();
				while (it.hasNext())
				{
					Listener listener = (Listener)it.next();
					listener.onAdded();
				}
			}
		});
	}
	
	/**
	 * Removals are reported through onListChanged.
	 */
	private void notifyRemoved() {
		uiHandler.post(new Runnable() {
			public void run() {
				Iterator it = listeners.iterator();
				while (it.hasNext())
				{
					Listener listener = (Listener)it.next();
					listener.onListChanged();
				}
			}
		});
	}
	
	private void notifyProgress() {
		uiHandler.post(new Runnable() {
			public void run() {
				Iterator it = listeners.iterator();
				while (it.hasNext())
				{
					Listener listener = (Listener)it.next();
					listener.onProgress();
				}
			}
		});
	}
	
	private void notifyStarted(final String currentTitle) {
		uiHandler.post(new Runnable() {
			public void run() {
				Iterator it = listeners.iterator();
				while (it.hasNext())
				{
					Listener listener = (Listener)it.next();
					listener.onStarted(currentTitle);
				}
			}
		});
	}
	
	void notifyStatusChanged(final String currentTitle, final Status status) {
		uiHandler.post(new Runnable() {
			public void run() {
				Iterator it = listeners.iterator();
				while (it.hasNext())
				{
					Listener listener = (Listener)it.next();
					listener.onStatusChanged(currentTitle, status);
				}
			}
		});
	}
	
	/**
	 * Removing first keeps a single pending poll chain even if init runs twice; post runs the
	 * first poll right away instead of after 30 seconds.
	 */
	private void startPolling() {
		retryHandler.removeCallbacks(pollTask);
		retryHandler.post(pollTask);
	}
	
	/**
	 * Returns at once while a worker runs. showErrors decides whether a start blocked by the
	 * network policy shows a dialog.
	 */
	void startWorker(Context context, boolean showErrors) {
		if (workerThread != null) return;
		workerThread = new Thread(new DownloadTask(this, context, showErrors), "Downloading");
		workerThread.start();
	}
	
	private void stopPolling()
	{
		retryHandler.removeCallbacks(pollTask);
	}
	
	/**
	 * With no worker it opens the gate directly, so shutdown does not wait on a thread that does
	 * not exist; otherwise it flags the copy loop, which acts after its next read.
	 */
	private void requestStop() {
		if (workerThread == null)
		{
			waiter.open();
		}
		else
		{
			stopRequested = true;
		}
	}
	
	/**
	 * Creates one entry from a base file name. Names containing '(' are titleId(playOption) and
	 * take title and rating from getDiscInfo; other names are parsed as a collection number and
	 * marked COMPLETED. Entries refused by isAllowedByRating are dropped. A name that matches
	 * nothing becomes an UNKNOWN placeholder only when the status is COMPLETED, so unmatched
	 * partial files are not listed.
	 */
	private void addDownload(Context context, String fileName, Status status) {
		// File names with a play option look like <titleId>(<playOption>)
		int startBracketPos = fileName.lastIndexOf('(');
		if (startBracketPos != -1)
		{
			String titleId = fileName.substring(0, startBracketPos);
			
			HashMap discInfo = ItemDatabase.instance.getDiscInfo(titleId);
			if (discInfo != null)
			{				
				if (!isAllowedByRating(discInfo))
					return;
				
				Download downloadItem = new Download();
				downloadItem.fileName = fileName;
				startBracketPos = fileName.lastIndexOf('(');
				// Example: '123(2)' gives playOption '2' and id '123', and the title becomes
				// '<title> (2)'; option '1' adds no suffix.
				downloadItem.playOption = fileName.substring(startBracketPos + 1, fileName.lastIndexOf(')'));
				downloadItem.id = fileName.substring(0, startBracketPos);
				String optionSuffix = "";
				if (!"1".equals(downloadItem.playOption))
					optionSuffix = " (" + downloadItem.playOption + ")";
				downloadItem.title = ((String)discInfo.get("title")) + optionSuffix;
				String thumbFileName = CoverImages.INSTANCE.findFrontCover(downloadItem.id);
				downloadItem.thumbnail = BitmapFactory.decodeFile(thumbFileName);
				downloadItem.status = status;
				
				// Non-completed entries go to the front, and findNextWaiting relies on this order
				// to pick the oldest.
				if (status == Status.COMPLETED)
				{
					synchronized(this)
					{
						downloads.add(downloadItem);
					}
					notifyAdded();
				}
				else
				{
					synchronized(this)
					{
						downloads.add(0, downloadItem);
					}
					notifyAdded();
				}
				return;
			}
		}
		else
		{
			try {
				// A non-numeric name throws here and falls through to the placeholder branch
				// below.
				int adapterID = Integer.parseInt(fileName);
				HashMap discSummary = ItemDatabase.instance.getDiscSummaryByCollection(adapterID);
				if (discSummary != null)
				{
					if (!isAllowedByRating(discSummary))
						return;
					
					Download downloadItem = new Download();
					downloadItem.id = (String)discSummary.get("id");
					downloadItem.title = (String)discSummary.get("title");
					downloadItem.fileName = fileName;
					String thumbFileName = CoverImages.INSTANCE.findFrontCover(downloadItem.id);
					downloadItem.thumbnail = BitmapFactory.decodeFile(thumbFileName);
					downloadItem.status = Status.COMPLETED;
					
					synchronized(this)
					{
						downloads.add(downloadItem);
					}
					notifyAdded();
					return;
				}
			} catch (Exception ex) { }
		}
		
		if (status == Status.COMPLETED)
		{
			Download downloadItem = new Download();
			downloadItem.fileName = fileName;
			downloadItem.title = LocalizedStrings.instance.getUnknownTitle();
			downloadItem.thumbnail = null;
			downloadItem.status = Status.UNKNOWN;
			
			synchronized(this)
			{
				downloads.add(downloadItem);
			}
			notifyAdded();	
		}
	}
	
	/**
	 * The checks apply only while parental controls are enabled and locked. Example:
	 * parental_rating '12' against the titles limit at its default of 8 gives 12 > 8, so the entry
	 * is refused. With no rating, both rating and limit stay 0, so the entry passes unless unrated
	 * titles are disallowed. A rating that fails to parse leaves ratingKey null as well, which
	 * gives a limit of 0.
	 */
	private boolean isAllowedByRating(HashMap discInfo) {
		
		AppSettings appSettings = AppSettings.INSTANCE;
		boolean allowUnrated = appSettings.getPreferences().getBoolean("key_parental_controls_allow_unrated", true);
		boolean parentalControlsEnabled = appSettings.getPreferences().getBoolean(SettingKey.IsParentalControlsEnabled.name(), false);
		boolean isParentalControlsUnlocked = appSettings.isParentalUnlocked();
		
		if (parentalControlsEnabled && !isParentalControlsUnlocked)
		{
			// check rating; the disc's own rating is held against the titles limit,
			// a country rating against the series limit, no rating against 0
			int rating = 0;
			String ratingKey = null;
			try {
				String discParentalRating = (String)discInfo.get("parental_rating");
				String discCountryParentalRating = (String)discInfo.get("country_parental_rating");
				if (discParentalRating != null) {
					rating = Integer.parseInt(discParentalRating);
					ratingKey = "key_parental_controls_rating_for_titles";
				}
				else if (discCountryParentalRating != null) {
					rating = Integer.parseInt(discCountryParentalRating);
					ratingKey = "key_parental_controls_rating_for_series";
				}
			}
			catch (Exception e)
			{
				rating = 0;
			}
			
			int parentalControlsRating = 0;
			if (ratingKey != null) {
				try {
					parentalControlsRating = appSettings.getPreferences().getInt(ratingKey, 8);
				}
				catch (Exception e) { }
			}
			// A rating of -1 also counts as unrated.
			if ((rating == 0 || rating == -1) && !allowUnrated)
				return false;
			if (rating > parentalControlsRating)
				return false;
		}
		return true;
	}
	
	/**
	 * Creates the folder if it is missing; File.list returns null when the path cannot be listed.
	 */
	private void loadAllDownloads(Context context) {
		File folder = new File(DataFolders.INSTANCE.getMoviesFolder());
		if (!folder.exists())
			folder.mkdirs();
		String[] fileNames = folder.list();
		if (fileNames == null) return;
		addFiles(context, fileNames);
	}
	
	/**
	 * Lists only finished movies, so partial files stay hidden.
	 */
	private void loadMp4Downloads(Context context) {
		File folder = new File(DataFolders.INSTANCE.getMoviesFolder());
		if (!folder.exists())
			folder.mkdirs();
		String[] allFileNames = folder.list();
		if (allFileNames == null) return;
		
		ArrayList fileNames = new ArrayList();
		for (int i = 0; i < allFileNames.length; i++)
		{
			if (allFileNames[i].endsWith(".mp4"))
			{
				fileNames.add(allFileNames[i]);
			}
		}
		addFiles(context, (String[])fileNames.toArray(new String[0]));
	}
	
	/**
	 * When either server host is set, partial files are listed and can resume; otherwise only
	 * finished movies are listed.
	 */
	private void resumeFromStorage(Context context)
	{
		AppSettings appSettings = AppSettings.INSTANCE;
		String connectToWHS = appSettings.getPreferences().getString("whs_host", "");
		String connectToWHSLocal = appSettings.getPreferences().getString("whs_local_host", "");
		if (!connectToWHS.equals("") || !connectToWHSLocal.equals(""))
			loadAllDownloads(context);
		else
			loadMp4Downloads(context);
		
		startPolling();
	}
		
	/**
	 * Downloads url from hostName into outputFile plus '.tmp', resuming from that file's length,
	 * and renames it to .mp4 when done. Returns true on completion, pause or cancel, and false
	 * after a shutdown stop or when every attempt fails. If the local host fails, it tries
	 * whs_host once before posting an error and setting the entry back to WAITING.
	 */
	private boolean downloadFile(String hostName, String url, String outputFile) {
		String urlScheme = "https";
		String urlPort = "443";
				
		if (useLocalHost)
		{
			urlScheme = "http";
			urlPort = "51414";
		}
		
		// A host entered as "name:port" names its own port, as ServerCommandClient reads it.
		String urlString = urlScheme + "://" + hostName + (hostName.indexOf(':') > 0 ? "" : ":" + urlPort) + url;
		
		int retryCount = 0;
		boolean notified = false;
		
		// Each pass opens a fresh connection; an exception or a zero length uses up one attempt.
		while (retryCount < MAX_RETRIES) {
			InputStream inputStream = null;
			FileOutputStream outputFileStream = null;
			
			try
			{				
				HttpURLConnection httpConnection = null;
				URL u = new URL(urlString);
				if (u.getProtocol().toLowerCase().equals("https"))
				{
					HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
					httpConnection = con;
				}
				else
				{
					httpConnection = (HttpURLConnection)u.openConnection();
				}
				// Header names are case-insensitive, so the length is asked for by name.
				String lengthString = httpConnection.getHeaderField("content-Length");
				if (!TextUtils.isEmpty(lengthString))
				{
					current.totalSize = Long.parseLong(lengthString);
				}
				
				// No header, or a length of 0, leaves totalSize at 0, and that counts as a failed
				// attempt.
				if (current.totalSize == 0)
				{
					retryCount++;
					continue;
				}
				
				long bytesCopied = 0;
				
				File tempFile = new File(outputFile + ".tmp");
				// The current .tmp length is the resume point; File.length returns 0 for a missing
				// file, so a fresh download starts at byte 0.
				bytesCopied = tempFile.length();
				current.downloadedBytes = bytesCopied;
				current.speed = 0;
				
				// Reading the header has already connected, so a new connection is opened to carry
				// the Range header. Example: 1000000 bytes on disk sends 'bytes=1000000-'.
				if (bytesCopied > 0)
				{
					httpConnection.disconnect();
					if (u.getProtocol().toLowerCase().equals("https"))
					{
						HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
						httpConnection = con;
					}
					else
					{
						httpConnection = (HttpURLConnection)u.openConnection();
					}
					httpConnection.setDoInput(true);
					httpConnection.setDoOutput(false);
					httpConnection.setRequestProperty("Range", "bytes=" + bytesCopied + '-');
				}
				
				current.downloadedBytes = bytesCopied;
												
				inputStream = httpConnection.getInputStream();
				// Appends when resuming and truncates otherwise.
				outputFileStream = new FileOutputStream(outputFile + ".tmp", bytesCopied > 0);
				byte[] buffer = new byte[1024];
				int length = 0;
				// Starting at 1 means a speed sample is taken every 100 reads, which is at most
				// about 100 KB with this buffer.
				int readBytesCount = 1;
				long startTime = System.currentTimeMillis();
				
				while ((length = inputStream.read(buffer)) != -1) {					
					// Checked once per read, so a stop takes effect only after the next chunk
					// arrives, and that chunk is not written.
					if (stopRequested)
					{
						stopRequested = false;
						inputStream.close();
						outputFileStream.close();
						
						// After shutdown the .tmp file is left as it is, so a later init lists the
						// entry as waiting.
						if (released)
							return false;

						if (current.pauseRequested)
						{
							current.pauseRequested = false;
							// Renaming to .tmpp makes a later reload list the entry as PAUSED
							// rather than WAITING.
							boolean result = tempFile.renameTo(new File(outputFile + ".tmpp"));
							current.status = Status.PAUSED;
							notifyStatusChanged(current.title, current.status);
						}
						else if (current.cancelRequested)
						{
							current.cancelRequested = false;
							tempFile.delete();
							
							if (current.queueIndex == -1)
								current.queueIndex = indexOfDownload(current);
							
							synchronized(this)
							{
								// Removal is by identity first. If addFiles has since rebuilt the
								// list with new objects, it falls back to the id lookup.
								if (!downloads.remove(current))
								{
									current.queueIndex = indexOfDownload(current);
									if (current.queueIndex != -1)
										downloads.remove(current.queueIndex);
								}
							}
							
							notifyRemoved();
						}
						// A true result lets DownloadTask chain on to the next waiting entry.
						return true;
					}
					
					// notifyStarted fires once per call, on the first chunk.
					if (!notified)
					{
						notified = true;
						notifyStarted(current.title);
					}
					bytesCopied += length;
					readBytesCount++;
					// Speed is the bytes since the last sample divided by the elapsed
					// milliseconds, blended 95 to 5 with the previous value, and the first sample
					// seeds it. Example: a previous 2.0 and a new 4.0 give 0.95*2.0 + 0.05*4.0 =
					// 2.1 bytes per ms.
					if (readBytesCount > 100)
					{
						long endTime = System.currentTimeMillis();
						float previousSpeed = current.speed;
						current.speed = ((float)(bytesCopied - current.downloadedBytes)) / ((endTime - startTime));
						if (previousSpeed == 0) previousSpeed = current.speed;
						current.speed = SMOOTHING_FACTOR * previousSpeed + (1 - SMOOTHING_FACTOR) * current.speed;
						startTime = endTime;
						current.downloadedBytes = bytesCopied;
						readBytesCount = 1;
						notifyProgress();
					}
					outputFileStream.write(buffer, 0, length);
				}
				
				inputStream.close();
				outputFileStream.close();
						
				// The .mp4 name is what hasCompleted, hasDownloadFor and a reload treat as
				// finished.
				tempFile.renameTo(new File(outputFile + ".mp4"));
				current.status = Status.COMPLETED;
				notifyStatusChanged(current.title, current.status);
				return true;
			}
			catch (Exception e)
			{
				
			}
			// Streams are closed quietly before the next attempt.
			try { if (inputStream != null) inputStream.close(); } catch (Exception ex) { }
			try { if (outputFileStream != null) outputFileStream.close(); } catch (Exception ex) { }
			retryCount++;
		}
		AppSettings appSettings = AppSettings.INSTANCE;
		// Only a local-host failure falls back. Clearing useLocalHost first makes the recursive
		// call use https on port 443 and stops a second fallback.
		if (useLocalHost)
		{
			String connectToWHS = appSettings.getPreferences().getString("whs_host", "");
			if (!connectToWHS.equals(""))
			{
				useLocalHost = false;
				return downloadFile(connectToWHS, url, outputFile);
			}
		}
		
		// All retries failed
		uiHandler.post(new Runnable() {
			public void run() {
				ErrorDialog errorDialog = new ErrorDialog((android.app.Activity) context, context.getString(R.string.downloading_error));
			}
		});
		
		// Back to WAITING so that pollTask can pick the entry up again.
		current.status = Status.WAITING;
		notifyStatusChanged(current.title, current.status);
		return false;
	}
		
	/**
	 * Prefers whs_local_host, resolved through ServerCommandClient, over whs_host, and sets
	 * useLocalHost before downloadFile reads it.
	 */
	boolean downloadFromHost(String url, String outputFile) {
		useLocalHost = true;
		AppSettings appSettings = AppSettings.INSTANCE;
		String connectToWHS = appSettings.getPreferences().getString("whs_local_host", "");
		if (connectToWHS.equals(""))
		{
			useLocalHost = false;
			connectToWHS = appSettings.getPreferences().getString("whs_host", "");
		}
		
		if (useLocalHost)
			connectToWHS = ServerCommandClient.resolveHost(connectToWHS);
				
		return downloadFile(connectToWHS, url, outputFile);
	}
	
	/**
	 * Returns null for an index outside the list.
	 */
	public Download getDownload(int index) {
		synchronized(this)
		{
			if (index >= 0 && downloads.size() > index)
				return (Download)downloads.get(index);
		}
		return null;
	}
	
	public int size() {
		synchronized(this)
		{
			return downloads.size();
		}
	}
	
	/**
	 * Checks the folder itself, not the in-memory list, for any .mp4.
	 */
	public boolean hasCompleted(Context context) {
		File folder = new File(DataFolders.INSTANCE.getMoviesFolder());
		if (!folder.exists())
			folder.mkdirs();
		
		String[] allFileNames = folder.list();
		if (allFileNames == null) return false;
		for (int i = 0; i < allFileNames.length; i++)
		{
			if (allFileNames[i].endsWith(".mp4"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A prefix test, so '123(' matches both '123(1).mp4' and '123(2).mp4'.
	 */
	public boolean hasDownloadFor(String fileNamePart) {
		File folder = new File(DataFolders.INSTANCE.getMoviesFolder());
		if (!folder.exists())
			folder.mkdirs();
		
		String[] allFileNames = folder.list();
		if (allFileNames == null) return false;
		for (int i = 0; i < allFileNames.length; i++)
		{
			if (allFileNames[i].startsWith(fileNamePart) && allFileNames[i].endsWith(".mp4"))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resets released so the manager works again after shutdown; context is stored before polling
	 * starts because pollTask reads it.
	 */
	public void init(Context context) {
		released = false;
		this.context = context;		
		resumeFromStorage(context);
	}
	
	/**
	 * Does nothing without a current entry; the flag must be set before requestStop, since the
	 * copy loop reads it once it sees the stop.
	 */
	public void pause() {
		if (current == null) return;
		current.pauseRequested = true;
		requestStop();
	}

	/**
	 * Clears listeners and the list and stops polling. It then closes the gate before requestStop,
	 * so the open from requestStop or from the finishing worker comes after the close, and waits
	 * on the gate.
	 */
	public void shutdown() {
		released = true;
		listeners.clear();
		downloads.clear();
		stopPolling();
		waiter.close();
		requestStop();
		try {
			waiter.await();
		} catch (InterruptedException e) { }
	}
	
	public void removeListener(Listener listener) {
		if (listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}
	
	public void startDownloads(Context context) {
		startWorker(context, true);
	}
	
	public void cancel() {
		if (current == null) return;
		current.cancelRequested = true;
		requestStop();
	}
	
	/**
	 * Ignores titles that already have a .mp4, .tmp or .tmpp file. The empty .tmp marks the title
	 * as waiting on disk, so a reload lists it even if no download has started. Exceptions are
	 * swallowed.
	 */
	public void enqueue(Context context, String titleId, String playOption)
	{
		String fileName = titleId + '(' + playOption + ')';
		try
		{
			DataFolders dataFolders = DataFolders.INSTANCE;
			File completedDownload = new File(dataFolders.getMoviesFolder() + File.separator + fileName + ".mp4");
			if (completedDownload.exists()) return;
			
			File tempFile = new File(dataFolders.getMoviesFolder() + File.separator + fileName + ".tmp");
			File pauseFile = new File(dataFolders.getMoviesFolder() + File.separator + fileName + ".tmpp");
			if (tempFile.exists() || pauseFile.exists()) return;
									
			boolean setStatus = tempFile.createNewFile();

			addDownload(context, fileName, Status.WAITING);
			startWorker(context, true);
		}
		catch (Exception ex) {	}
	}
	
	public void addListener(Listener listener) {
		Iterator it = listeners.iterator();
		while (it.hasNext())
		{
			Object existingListener = it.next();
			if (existingListener.equals(listener))
				return;
		}
		listeners.add(listener);
	}

	public void checkActiveByPrefix(String id) {
		if (current == null) return;
		if (current.status != Status.DOWNLOADING) return;
		current.fileName.startsWith(id);
	}
	
	/**
	 * Deletes only finished files and leaves list entries untouched.
	 */
	public void deleteByPrefix(String id) {
		File folder = new File(DataFolders.INSTANCE.getMoviesFolder());
		if (!folder.exists())
			folder.mkdirs();
		
		String[] allFileNames = folder.list();
		if (allFileNames == null) return;
		for (int i = 0; i < allFileNames.length; i++)
		{
			if (allFileNames[i].startsWith(id) && allFileNames[i].endsWith(".mp4"))
			{
				File file = new File(DataFolders.INSTANCE.getMoviesFolder() + File.separator + allFileNames[i]);
				if (file.exists())
					file.delete();
			}
		}
	}
	
	/**
	 * An active download is only flagged: cancel acts on current, and the worker deletes its .tmp
	 * and removes the entry. Otherwise every file form is deleted and the entry is removed at
	 * position, which must match the list.
	 */
	public void removeDownload(Context context, Download downloadItem, int position)
	{
		if (downloadItem.status == Status.DOWNLOADING)
		{
			downloadItem.queueIndex = position;
			cancel();
			return;
		}
		DataFolders dataFolders = DataFolders.INSTANCE;
		String fileName = downloadItem.fileName;
		File completedDownload = new File(dataFolders.getMoviesFolder() + File.separator + fileName + ".mp4");
		if (completedDownload.exists())
			completedDownload.delete();

		File tempFile = new File(dataFolders.getMoviesFolder() + File.separator + fileName + ".tmp");
		if (tempFile.exists())
			tempFile.delete();
		
		File pauseFile = new File(dataFolders.getMoviesFolder() + File.separator + fileName + ".tmpp");
		if (pauseFile.exists())
			pauseFile.delete();
		
		downloads.remove(position);
		notifyRemoved();
	}
}
