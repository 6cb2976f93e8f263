/*
 * Shows the server's music disc copy list and lets the user open an item's properties, remove it,
 * or cancel a running copy. onResume asks ServerCommandClient for the whole list, and
 * onCommandResult hands the answer to MusicRowAdapter. Rows drawn with status "1" (copying) or "5"
 * (converting) put their ID in pendingIds. A Timer ticking every 5000 ms posts to the main-thread
 * handler, which empties the queue with single-item status requests. updateItem swaps each answer
 * into the list, and onPause cancels the timer and any posted tick.
 */
package app.alvato;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.params.ServerCommandClient;
import app.ui.BasePlainFragment;
import app.ui.NavigationHelper.Screen;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import ui.dialogs.ErrorDialog;

/**
 * Music Disc Copier fragment.
 */

public class MusicAlvaToFragment extends BasePlainFragment implements AdapterView.OnItemClickListener, ServerCommandClient.CommandListener, ServerCommandClient.ResultListener {

    /**
     * Created lazily by getAdapter, so the click handlers, the context menu and updateItem share
     * one row list.
     */
    private MusicRowAdapter adapter;
    /**
     * Null whenever no poll loop runs; queueForPolling tests it to keep at most one timer, and
     * both the poll task and onPause reset it to null after cancelling.
     */
    private Timer pollTimer;
    /**
     * IDs of copying or converting items still waiting for a status request; each tick takes them
     * all out.
     */
    private LinkedList pendingIds = new LinkedList();
    /**
     * Bound to the looper of the thread that creates the fragment; the poll task posts each tick
     * here so the work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last values from an update-status answer; a change in either one refetches the list.
     */
    private String totalItems;
    private String latestId;

    /**
     * Set only by the constructors and returned unchanged by isEnabled.
     */
    private boolean enabled;

    /** The screen on its own, as the Screen -> Fragment factory builds it. */
    public MusicAlvaToFragment() {
        // The no-argument form gives a screen whose isEnabled returns false.
        this(Boolean.FALSE);
    }

    public MusicAlvaToFragment(Boolean enabled) {
        super();
        this.enabled = enabled;
    }

    /**
     * getView can queue the same row on every redraw, so contains keeps each ID in the queue once.
     */
    private void queueForPolling(String id) {
        if (!pendingIds.contains(id)) {
            pendingIds.add(id);
        }
        // Only one timer runs at a time. Its first tick fires at once, then every 5000 ms until a
        // tick finds the queue empty.
        // A status answer that arrives after onPause starts no new timer.
        if (pollTimer == null && isResumed()) {
            pollTimer = new Timer(); // Will be canceled by MusicPollTask or onPause
            MusicPollTask task = new MusicPollTask();
            // Delay 0, period 5000 ms: an item queued at t=0 is requested at once, and the tick at
            // t=5000 stops the timer unless the item was queued again.
            pollTimer.schedule(task, 0, 5000);
        }
    }

    private MusicRowAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MusicRowAdapter();
        }
        return adapter;
    }

    /**
     * Sends a one-item command with the ID under the key "id"; onCommandResult closes the wait
     * dialog and reloads the list on the answer.
     */
    private void sendItemCommand(String itemId, ServerCommandClient.ServerCommand command) {
        ((MainBaseActivity) getActivity()).showWaitDialog();
        ServerCommandClient serverCmd = new ServerCommandClient(this);
        HashMap itemParams = new HashMap();
        itemParams.put("id", itemId);
        serverCmd.sendCommand(command, itemParams);
    }

    private void openProperties(String id) {
        Bundle extras = new Bundle();
        extras.putString("id", id);
        // item_type holds the ordinal of MUSIC_DISC_COPIER, so its number shifts if the constants
        // of Screen are reordered.
        extras.putInt("item_type", Screen.MUSIC_DISC_COPIER.ordinal());
        ((MainBaseActivity) getActivity()).openFragmentWithArgs(Screen.SERVER_ITEM_PROPERTIES, extras);
    }

    /**
     * Opens a wait dialog and requests the full list; onCommandResult replaces the rows and closes
     * the dialog.
     */
    private void reloadList() {
        ((MainBaseActivity) getActivity()).showWaitDialog();
        ServerCommandClient serverCmd = new ServerCommandClient(this);
        serverCmd.sendCommand(ServerCommandClient.ServerCommand.CommandGetMusicDiscCopyList, null);
    }

    private void fetchItemList(String id) {
        // Requests the status of a single item, without a wait dialog
        ServerCommandClient serverCmd = new ServerCommandClient(null);
        serverCmd.requestItemStatus(id, ServerCommandClient.ServerCommand.CommandGetMusicDiscCopyList, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so no container supplies layout parameters to the root view.
        return inflater.inflate(R.layout.music_disc_copier, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list view only exists once the view is created, so the listener, adapter and context
        // menu are wired here.
        super.onActivityCreated(savedInstanceState);

        // Click
        getListView().setOnItemClickListener(this);

        // List adapter
        setListAdapter(getAdapter());

        // Context menu
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The pressed position indexes the adapter's row list directly, since getItem and
        // getItemId return only positions.
        HashMap item = (HashMap) getAdapter().items.get(info.position);
        menu.setHeaderTitle((String) item.get("Artist") + " - " + (String) item.get("Album"));

        menu.add(Menu.NONE, R.id.menu_properties, Menu.NONE, getActivity().getString(R.string.properties));

        String status = (String) item.get("Status");
        // A copying row ("1") offers cancel, and every other status, converting ("5") included,
        // offers remove.
        if ("1".equals(status)) {    // Copying
            menu.add(Menu.NONE, R.id.menu_cancel_copying, Menu.NONE, getActivity().getString(R.string.cancel_copying));
        } else {
            menu.add(Menu.NONE, R.id.menu_remove, Menu.NONE, getActivity().getString(R.string.remove));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        HashMap list_item = (HashMap) getAdapter().items.get(info.position);
        // The row is read by position when the entry is chosen; every branch needs only its ID.
        String id = (String) list_item.get("ID");

        int menuId = item.getItemId();
        if (menuId == R.id.menu_properties) {
            openProperties(id);
        } else if (menuId == R.id.menu_remove) {
            sendItemCommand(id, ServerCommandClient.ServerCommand.CommandMusicAlvaToRemoveItem);
        } else if (menuId == R.id.menu_cancel_copying) {
            sendItemCommand(id, ServerCommandClient.ServerCommand.CommandMusicAlvaToCancelItem);
        }

        // Returning true marks the selection as handled, for an unknown menu id too.
        return true;
    }

    @Override
    public void onItemClick(AdapterView av, View v, int position, long id) {
        // A plain tap does the same as the Properties menu entry.
        HashMap list_item = (HashMap) getAdapter().items.get(position);
        String itemId = (String) list_item.get("ID");
        openProperties(itemId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refetches the full list behind a wait dialog.
        reloadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling restarts when the reload in onResume redraws copying or converting rows.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // Also discards a tick already posted to the handler, so no status request runs after the
        // pause.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getTitleResId() {
        return R.string.music_disc_copier;
    }

    @Override
    public Screen getScreen() {
        return Screen.MUSIC_DISC_COPIER;
    }

    @Override
    public void updateItem(ArrayList list) {
        // Only the first map of the answer is used; it replaces the row with the same ID, and the
        // list is unchanged when none matches.
        HashMap map = (HashMap) list.get(0);
        String id = (String) map.get("ID");
        ArrayList items = getAdapter().items;
        for (int i = 0; i < items.size(); i++) {
            HashMap item = (HashMap) items.get(i);
            if (((String) item.get("ID")).equals(id)) {
                items.set(i, map);
                break;
            }
        }

        // Is copying ?
        String status = (String) map.get("Status");
        // Only a copying item is queued here; a converting row ("5") gets queued again by getView
        // during the redraw below, if the list draws it.
        if ("1".equals(status)) {
            queueForPolling(id);
        }
        // Redrawing calls getView, whose queueing the contains check keeps free of duplicates.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onCommandResult(ServerCommandClient.ServerCommand command, ArrayList commandItems, ServerCommandClient.ConnectionState state, String errMsg) {
        // Results can arrive after the user has left the screen; nothing is touched on a finishing
        // activity, nor once the screen has none.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // reloadList and sendItemCommand open a wait dialog before sending, so their answers close
        // it here, while an update-status answer leaves it alone.
        if (command != ServerCommandClient.ServerCommand.CommandGetMusicDiscCopyListUpdateStatus) {
            ((MainBaseActivity) getActivity()).dismissProgressDialog();
        }

        if (command == ServerCommandClient.ServerCommand.CommandGetMusicDiscCopyList) {
            // The answer list itself becomes the adapter's backing list, and updateItem later
            // writes into it in place.
            getAdapter().setItems(commandItems);
            getAdapter().notifyDataSetChanged();
        } else if (command == ServerCommandClient.ServerCommand.CommandMusicAlvaToRemoveItem) {
            reloadList();
        } else if (command == ServerCommandClient.ServerCommand.CommandMusicAlvaToCancelItem) {
            reloadList(); // Need to call CommandGetMusicDiscCopyList to get an updated list !!!
        } else if (command == ServerCommandClient.ServerCommand.CommandGetMusicDiscCopyListUpdateStatus) {

            // Update progress
            String latestId = (String) ((HashMap) commandItems.get(0)).get("LatestID");
            String totalItems = (String) ((HashMap) commandItems.get(0)).get("TotalItems");
            if ((latestId != null && !latestId.equals(this.latestId)) ||
                    (totalItems != null && !totalItems.equals(this.totalItems))) {
                reloadList();
            }
            this.latestId = latestId;
            this.totalItems = totalItems;
        }
    }

    @Override
    public void showErrorDialog(String errMsg) {
        // Same guard as onCommandResult: an error for a screen that is gone shows nothing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Dismiss any wait dialog
        ((MainBaseActivity) getActivity()).dismissProgressDialog();

        // Only the constructor is called here, and no reference to the dialog is kept.
        new ErrorDialog(getActivity(), errMsg);
    }

    /**
     * Runs on the Timer's thread and only posts work to the handler. The loop takes the number of
     * IDs present when the tick starts, so IDs added later wait for the next tick; an empty queue
     * at a tick ends polling.
     */
    private class MusicPollTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    int size = pendingIds.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            fetchItemList((String) pendingIds.pollFirst());
                        }
                    } else if (pollTimer != null) {
                        // No more items to be polled
                        pollTimer.cancel();
                        pollTimer = null;
                    }
                }
            });
        }
    }

    /**
     * getItem and getItemId both return the position, so callers read rows from items directly.
     */
    public class MusicRowAdapter extends BaseAdapter {

        private ArrayList items;

        /**
         * Stores the reference as given; callers call notifyDataSetChanged themselves.
         */
        public void setItems(ArrayList items) {
            this.items = items;
        }

        public int getCount() {
            // A null list counts as empty, which is the state before the first answer arrives.
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(getActivity(), R.layout.music_disc_copier_row, null);
            }
            View divider = row.findViewById(R.id.divider);
            // The first row hides its divider so no line is drawn above the list.
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            HashMap item = (HashMap) items.get(position);
            TextView title = row.findViewById(com.facebook.R.id.title);
            ImageView statusIcon = row.findViewById(R.id.status_icon);
            TextView tracks = row.findViewById(R.id.tracks);
            TextView status = row.findViewById(R.id.status);
            ProgressBar progressBar = row.findViewById(com.facebook.R.id.progress_bar);

            // Joined as "Artist - Album"; a missing key shows as the text "null".
            title.setText((String) item.get("Artist") + " - " + (String) item.get("Album"));
            tracks.setText((String) item.get("TotalTracks") + " " + getActivity().getString(R.string.tracks));

            String sStatus = (String) item.get("Status");
            // Codes "-2" to "5" each set text, icon and bar; any other code sets neither text nor
            // icon, so a reused view keeps what it showed before.
            if ("-2".equals(sStatus)) {    // == Cancelled
                status.setText(R.string.cancelled_by_user);
                statusIcon.setImageResource(R.drawable.bullet_red);
                progressBar.setVisibility(View.GONE);
            } else if ("-1".equals(sStatus)) {    // == failed
                status.setText(R.string.failed);
                statusIcon.setImageResource(R.drawable.bullet_red);
                progressBar.setVisibility(View.GONE);
            } else if ("0".equals(sStatus)) {    // == done
                status.setText(R.string.done);
                statusIcon.setImageResource(R.drawable.bullet_green);
                progressBar.setVisibility(View.GONE);
            } else if ("1".equals(sStatus)) {    // == copying
                String sProgress = (String) item.get("Progress");
                status.setText(getActivity().getString(R.string.copying) + "... " + sProgress + "%");
                statusIcon.setImageResource(R.drawable.bullet_gray);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);

                // Progress must be a whole-number string: "40" sets the bar to 40 of 100, matching
                // the "... 40%" text.
                int progress = Integer.parseInt(sProgress);
                progressBar.setProgress(progress);
                // Drawing a copying row is what first queues it for polling.
                queueForPolling((String) item.get("ID"));
            } else if ("2".equals(sStatus)) {    // == Partly Done
                status.setText(R.string.partly_done);
                statusIcon.setImageResource(R.drawable.bullet_yellow);
                progressBar.setVisibility(View.GONE);
            } else if ("3".equals(sStatus)) {    // == Waiting
                status.setText(R.string.waiting2);
                statusIcon.setImageResource(R.drawable.bullet_yellow);
                progressBar.setVisibility(View.GONE);
            } else if ("4".equals(sStatus)) {    // == Waiting
                status.setText(R.string.waiting2);
                statusIcon.setImageResource(R.drawable.bullet_yellow);
                progressBar.setVisibility(View.GONE);
            } else if ("5".equals(sStatus)) {    // == converting
                String sProgress = (String) item.get("Progress");
                status.setText(getActivity().getString(R.string.converting) + "... " + sProgress + "%");
                statusIcon.setImageResource(R.drawable.bullet_yellow);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);

                // Converting rows use the same 0 to 100 bar and are polled like copying ones.
                int progress = Integer.parseInt(sProgress);
                progressBar.setProgress(progress);
                queueForPolling((String) item.get("ID"));
            }
            return row;
        }
    }
}
