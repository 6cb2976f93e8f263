/*
 * Shows the video conversion jobs held by a server and keeps the running ones up to date. onResume
 * requests the full list, and onCommandResult puts the result into JobAdapter. When JobAdapter
 * draws a running row (status "1"), it queues that job's ID in pendingIds, which starts a Timer.
 * Every five seconds the Timer sends, on the UI thread, one status request for each queued ID.
 * updateItem swaps a returned job into its row and queues it again while it is still running. The
 * Timer stops when the queue drains or on onPause, and the context menu's remove, cancel and
 * restart commands each reload the list when their result arrives.
 */
package app.alvato;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import ui.dialogs.ErrorDialog;
import app.params.ServerCommandClient;
import app.params.ServerCommandClient.CommandListener;
import app.params.ServerCommandClient.ConnectionState;
import app.params.ServerCommandClient.ResultListener;
import app.params.ServerCommandClient.ServerCommand;
import app.ui.BasePlainFragment;
import app.ui.NavigationHelper;

public class VideoConverterFragment extends BasePlainFragment
		implements AdapterView.OnItemClickListener, CommandListener, ResultListener {

	// Requests the status of queued running jobs every 5 seconds until the queue is empty.
	private class ConverterPollTask extends TimerTask {

		@Override
		public void run() {
			// TimerTask runs on the Timer's own thread. Posting through uiHandler moves the work
			// to the thread that created the fragment, where pendingIds and the adapter are used.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// a tick posted before onPause stopped the timer is dropped
					if (pendingIds == null || pollTimer == null)
						return;
					// The count is taken first and pollFirst removes each ID, so every queued job
					// gets one request per tick. For example, a queue of [a, b] sends two requests
					// and leaves the queue empty. Only jobs that come back running are queued
					// again, and an empty queue at the next tick ends polling.
					final int pollCount = pendingIds.size();					
					if (pollCount > 0) {
						for (int i = 0; i < pollCount; i++)
							requestItemStatus((String) pendingIds.pollFirst());
					} else {
						// pollTimer is set back to null so that queueStatusPoll can start a new
						// timer.
						pollTimer.cancel();
						pollTimer = null;
					}
				}
			});
		}
	}

	public class JobAdapter extends BaseAdapter {

		/**
		 * A list of HashMaps whose String values sit under "ID", "Title", "Status" and "Progress".
		 * setItems replaces it whole and updateItem replaces rows in place. It is null until the
		 * first list arrives, and getCount then reports 0.
		 */
		private ArrayList items;

		public void setItems(ArrayList items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(getActivity(), R.layout.video_converter_row, null);

			final View dividerView = convertView.findViewById(R.id.divider);
			// Only the first row has its divider hidden.
			dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		
			final HashMap rowValues = (HashMap) items.get(position);
			final TextView titleText = (TextView) convertView.findViewById(com.facebook.R.id.title);
			final ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
			final TextView statusText = (TextView) convertView.findViewById(R.id.status);
			final ProgressBar progressBar = (ProgressBar) convertView	.findViewById(com.facebook.R.id.progress_bar);
			titleText.setText((CharSequence) rowValues.get("Title"));
			// Status codes: -1 failed, 0 waiting, 1 running, 2 done, 3 cancelled
			final String statusValue = (String) rowValues.get("Status");
			if ("-1".equals(statusValue)) {
				statusText.setText(R.string.failed);
				statusIcon.setImageResource(R.drawable.bullet_red);
				progressBar.setVisibility(View.GONE);
			} else if ("0".equals(statusValue)) {
				statusText.setText(R.string.waiting2);
				statusIcon.setImageResource(R.drawable.bullet_gray);
				progressBar.setVisibility(View.GONE);
			} else if ("1".equals(statusValue)) {
				// Progress must be decimal integer text within the bar's 0 to 100 range, since
				// parseInt throws on anything else.
				final String progress = (String)rowValues.get("Progress");
				statusText.setText(getActivity().getString(R.string.running) + "... " + progress
						+ "%");
				statusIcon.setImageResource(R.drawable.bullet_gray);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(Integer.parseInt(progress));
				// Every redraw of a running row queues it again. The contains check in
				// queueStatusPoll keeps the queue free of duplicates.
				queueStatusPoll((String)rowValues.get("ID"));
			} else if ("2".equals(statusValue)) {
				statusText.setText(R.string.done);
				statusIcon.setImageResource(R.drawable.bullet_green);
				progressBar.setVisibility(View.GONE);
			} else if ("3".equals(statusValue)) {
				statusText.setText(R.string.cancelled);
				statusIcon.setImageResource(R.drawable.bullet_red);
				progressBar.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Non-null only while a poll schedule is active. Both ConverterPollTask and onPause reset it.
	 */
	private Timer pollTimer;
	/**
	 * Created with no looper argument, so it is bound to the constructing thread's looper.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * IDs of running jobs waiting for their next status request, in first-in first-out order.
	 */
	private LinkedList pendingIds;
	private JobAdapter jobAdapter;
	/**
	 * The last LatestID and TotalItems seen in an update-status result. Both start as null, so the
	 * first non-null values trigger a reload.
	 */
	private String latestId;
	private String totalItems;
	private boolean standalone = false;

	/** The screen on its own, as the Screen -> Fragment factory builds it. */
	public VideoConverterFragment() {
		this(Boolean.FALSE);
	}

	public VideoConverterFragment(Boolean standalone) {
		super();
		// Created here so the queue exists for the fragment's whole life, even before any view.
		pendingIds = new LinkedList();
		this.standalone = standalone;
	}

	private void queueStatusPoll(String id) {
		if (!pendingIds.contains(id))
			pendingIds.add(id);
		// a status answer that arrives after onPause starts no new timer
		if (pollTimer == null && isResumed()) {
			// A delay of 0 sends the first round at once, then one round every 5000 ms.
			pollTimer = new Timer();
			pollTimer.schedule(new ConverterPollTask(), 0, 5000);
		}
	}

	private JobAdapter getJobAdapter() {
		if (jobAdapter == null)
			jobAdapter = new JobAdapter();
		return jobAdapter;
	}

	@Override
	public int getTitleResId() {
		return R.string.video_converter;
	}
	
	@Override
	public NavigationHelper.Screen getScreen() {
		return NavigationHelper.Screen.VIDEO_CONVERTER;
	}

	@Override
	public void updateItem(ArrayList newItems) {
		// Only the first element is used. If no row has a matching ID, the list stays as it was
		// but is still redrawn.
		final HashMap newItem = (HashMap) newItems.get(0);
		final String id = (String) newItem.get("ID");
		ArrayList currentItems = getJobAdapter().items;
		for (int i=0; i< currentItems.size(); i++) {
			if (( (String) ((HashMap)currentItems.get(i)).get("ID")).equals(id) ) {
				currentItems.set(i, newItem);
				break;
			}
		}
		if ("1".equals(newItem.get("Status")))
			queueStatusPoll(id);
		getJobAdapter().notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
		setListAdapter(getJobAdapter());
		registerForContextMenu(getListView());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		
		// The context menu position indexes items directly, matching getItemId, which returns the
		// position.
		final HashMap clickedItem = (HashMap) getJobAdapter().items.get(contextInfo.position);
		final String id = (String)clickedItem.get("ID");
		final int menuItemId = item.getItemId();

		if (menuItemId == R.id.menu_properties) {
			openItemProperties(id);
		} else if (menuItemId == R.id.menu_remove) {
			runItemCommand(id, ServerCommandClient.ServerCommand.CommandVideoConverterRemoveItem);
		} else if (menuItemId == R.id.menu_cancel) {
			runItemCommand(id, ServerCommandClient.ServerCommand.CommandVideoConverterCancelItem);
		} else if (menuItemId == R.id.menu_restart) {
			runItemCommand(id, ServerCommandClient.ServerCommand.CommandVideoConverterRestartItem);
		}

		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	
		// The menu depends on status. Waiting (0) and running (1) jobs get Properties and Cancel.
		// Cancelled (3) jobs get Properties, Restart and Remove, and every other status gets
		// Properties and Remove.
		AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		HashMap clickedItem = (HashMap) getJobAdapter().items
				.get(contextInfo.position);
		menu.setHeaderTitle((CharSequence) clickedItem.get("Title"));
		String status = (String)clickedItem.get("Status");
		menu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
		
		if ("0".equals(status) || "1".equals(status))
			menu.add(0, R.id.menu_cancel, 0, getActivity().getString(R.string.cancel_conversion));
		else {
			if ("3".equals(status))
				menu.add(0, R.id.menu_restart, 0, getActivity().getString(R.string.restart_job));
			menu.add(0, R.id.menu_remove, 0, getActivity().getString(R.string.remove));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View mainView = inflater.inflate(R.layout.video_converter, null);
		return mainView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		final HashMap clickedItem = (HashMap) getJobAdapter().items.get(position);
		final String jobId = (String)clickedItem.get("ID");
		openItemProperties(jobId);
	}

	private void requestConverterList() {
		((MainBaseActivity) getActivity()).showWaitDialog();
		// Each command uses a new client with this fragment as listener, and its answer arrives in
		// onCommandResult.
		ServerCommandClient serverCommandClient = new ServerCommandClient(this);
		serverCommandClient.sendCommand(ServerCommandClient.ServerCommand.CommandGetVideoConverterList, null);
	}
	
	private void requestItemStatus(String id) {
		if (getActivity() == null)
			return;
		// The tick can fire after the fragment has left its activity, so no request is sent then.
		new ServerCommandClient(null).requestItemStatus(id,
				ServerCommandClient.ServerCommand.CommandGetVideoConverterList, 
				this);
	}

	private void openItemProperties(String id) {
		Bundle args = new Bundle();
		args.putString("id", id);
		// item_type carries the enum ordinal, so it depends on the declared order of Screen.
		args.putInt("item_type", NavigationHelper.Screen.VIDEO_CONVERTER.ordinal());
		((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.SERVER_ITEM_PROPERTIES, args);
	}

	private void runItemCommand(String id, ServerCommand command) {
		((MainBaseActivity) getActivity()).showWaitDialog();
		ServerCommandClient serverCommandClient = new ServerCommandClient(this);
		HashMap parameters = new HashMap();
		parameters.put("id", id);
		serverCommandClient.sendCommand(command, parameters);
	}

	@Override
	public void onPause() {
		// Queued IDs stay in pendingIds. After onResume reloads the list, drawing the running rows
		// starts a new timer.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The whole list is fetched again on every resume.
		requestConverterList();
	}
	
	@Override
	public boolean isStandalone() {
		return standalone;
	}

	@Override
	public void showError(String message) {
		// Nothing is shown once the activity is gone or finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			((MainBaseActivity) getActivity()).dismissProgressDialog();
			new ErrorDialog(getActivity(), message);
		}
	}

	@Override
	public void onCommandResult(ServerCommand command, ArrayList result, ConnectionState state, String errorMessage) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// No request in this class shows the wait dialog before an update-status result, so
			// that result leaves the dialog alone.
			if (command != ServerCommand.CommandGetVideoConverterListUpdateStatus)
				((MainBaseActivity) getActivity()).dismissProgressDialog();
			if (command == ServerCommand.CommandGetVideoConverterList) {
				getJobAdapter().setItems(result);
				getJobAdapter().notifyDataSetChanged();
			} else if (command == ServerCommand.CommandVideoConverterRemoveItem
					|| command == ServerCommand.CommandVideoConverterRestartItem
					|| command == ServerCommand.CommandVideoConverterCancelItem) {
				// After a job command succeeds, a full reload shows the changed job state.
				requestConverterList();
			} else if (command == ServerCommand.CommandGetVideoConverterListUpdateStatus) {
				// Reload the whole list only when the server reports new or removed jobs
				String newLatestId = (String) ((HashMap) result.get(0)).get("LatestID");
				String newTotalItems = (String) ((HashMap) result.get(0)).get("TotalItems");
				// Suppose the stored values are "41" and "7". A result of "42" and "7" reloads the
				// list, while "41" and "7" does not. A null value in the result never triggers a
				// reload on its own.
				if ( (newLatestId != null && !newLatestId.equals(latestId)) ||
						(newTotalItems != null && !newTotalItems.equals(totalItems)) ) 
					requestConverterList();		
				// The values are stored even when null, so a later non-null value triggers a
				// reload.
				latestId = newLatestId;
				totalItems = newTotalItems;
			}
		}
	}
}
