/*
 * Lists the items the server reports under monitoring and lets the user open an item's properties,
 * send it to the converter or remove it. Each request goes out through a ServerCommandClient with
 * this fragment as the listener, after a wait dialog is shown; replies arrive in onCommandResult,
 * showOverwritePrompt or showErrorDialog, which call dismissProgressDialog. The list is fetched on
 * every resume and again after a removal. A status update is compared with the last latest ID and
 * item count, and the list is fetched again only when either has changed. The adapter holds the
 * server's rows as string maps keyed by field name.
 */
package app.alvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.params.ServerCommandClient;
import app.ui.BasePlainFragment;
import app.ui.NavigationHelper;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import ui.dialogs.ErrorDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitoringFragment extends BasePlainFragment implements AdapterView.OnItemClickListener, ServerCommandClient.CommandListener, ServerCommandClient.ErrorListener {
    private MonitoringAdapter adapter;
    /**
     * The last LatestID seen in a status update; null until the first update arrives.
     */
    private String latestId;
    /**
     * The last TotalItems seen, kept as the server's string rather than parsed as a number.
     */
    private String totalItems;
    private boolean isPrimary;

    /** The screen on its own, as the Screen -> Fragment factory builds it. */
    public MonitoringFragment() {
        this(Boolean.FALSE);
    }

    public MonitoringFragment(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    /**
     * Asks the server to add the item to the converter, passing the overwrite flag through
     * unchanged; this fragment serves as both the command listener and the error listener for the
     * reply.
     */
    private void addToConverter(String id, boolean overwrite){
        ((MainBaseActivity)getActivity()).showWaitDialog();
        new ServerCommandClient(this).sendOverwriteCommand(id, ServerCommandClient.ServerCommand.CommandMonitoringAddItemToConverter, overwrite, this);
    }

    /**
     * Creates the adapter lazily on first use. Every path that reads rows goes through here, so
     * the adapter itself is never null, though its items stay null until the first list reply.
     */
    private MonitoringAdapter getAdapter(){
        if (adapter == null){
            adapter = new MonitoringAdapter();
        }
        return adapter;
    }

    /**
     * The screen type is passed as the enum's ordinal, so the receiving screen depends on the
     * order of the NavigationHelper.Screen entries.
     */
    private void openProperties(String id){
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putInt("item_type", NavigationHelper.Screen.MONITORING.ordinal());
        ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.SERVER_ITEM_PROPERTIES, extras);
    }

    /**
     * Only the id goes to the server. The row stays in the adapter until the removal reply, which
     * onCommandResult answers by fetching the whole list again.
     */
    private void removeItem(String id){
        ((MainBaseActivity)getActivity()).showWaitDialog();
        ServerCommandClient client = new ServerCommandClient(this);
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("id", id);
        client.sendCommand(ServerCommandClient.ServerCommand.CommandMonitoringRemoveItem, args);
    }

    /**
     * Sent with no arguments; the reply replaces the adapter's entire list.
     */
    private void loadMonitoringList(){
        ((MainBaseActivity)getActivity()).showWaitDialog();
        ServerCommandClient client = new ServerCommandClient(this);
        client.sendCommand(ServerCommandClient.ServerCommand.CommandGetMonitoringList, null);
    }

    @Override
    public int getTitleResId() {
        return R.string.monitoring;
    }

    /**
     * Called with the outcome of an add request. When the item does not exist yet, only the
     * progress dialog is closed. When it does exist, a dialog that cannot be cancelled shows the
     * title as its message and offers Overwrite or No, and No does nothing further.
     */
    @Override
    public void showOverwritePrompt(boolean exists, final String title, final String movieId) {
        // Replies can arrive after the fragment has left its activity; this check keeps the cast
        // and the dialog from using a null activity.
        if (getActivity() == null){ return; }
        ((MainBaseActivity)getActivity()).dismissProgressDialog();
        if (exists){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(title).setCancelable(false).setPositiveButton(getActivity().getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    addToConverter(movieId, true);
                }
            }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.MONITORING;
    }

    /**
     * The click listener, adapter and context menu are wired once when the activity is created,
     * while the list itself is loaded on each resume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);
        setListAdapter(getAdapter());
        registerForContextMenu(getListView());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Rows are read directly from the adapter's list by menu position, because getItem returns
        // only the position.
        String id = (String)getAdapter().items.get(info.position).get("ID");
        if (item.getItemId() == R.id.menu_properties){
            openProperties(id);
        } else if (item.getItemId() == R.id.menu_add_to_converter){
            // The first request never overwrites. If the item already exists, showOverwritePrompt
            // asks the user, and only the Overwrite button resends with overwrite set.
            addToConverter(id, false);
        } else if (item.getItemId() == R.id.menu_remove){
            removeItem(id);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The pressed row's Title field heads the menu, and all three actions are offered for
        // every row.
        menu.setHeaderTitle((CharSequence)getAdapter().items.get(info.position).get("Title"));
        menu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
        menu.add(0, R.id.menu_add_to_converter, 0, getActivity().getString(R.string.add_to_converter));
        menu.add(0, R.id.menu_remove, 0, getActivity().getString(R.string.remove));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.monitoring, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String movieId = (String)getAdapter().items.get(position).get("ID");
        openProperties(movieId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen fetches a fresh list from the server.
        loadMonitoringList();
    }

    @Override
    public boolean isPrimary() {
        return isPrimary;
    }

    @Override
    public void showErrorDialog(final String errorMessage) {
        if (getActivity() == null){ return; }
        ((MainBaseActivity)getActivity()).dismissProgressDialog();
        @SuppressWarnings("unused")
        ErrorDialog errorDialog = new ErrorDialog(getActivity(), errorMessage);
    }

    /**
     * Routes a reply by the command it answers. Every reply except a status update closes the
     * progress dialog.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onCommandResult(ServerCommandClient.ServerCommand serverCommand, ArrayList monitoringList, ServerCommandClient.ConnectionState state, final String errorMessage) {
        if (getActivity() == null){ return; }

        if (serverCommand != ServerCommandClient.ServerCommand.CommandGetMonitoringListUpdateStatus){
            ((MainBaseActivity)getActivity()).dismissProgressDialog();
        }
        if (serverCommand == ServerCommandClient.ServerCommand.CommandGetMonitoringList){
            // The server's list replaces the adapter's list outright, and then the rows are
            // redrawn.
            getAdapter().setItems(monitoringList);
            getAdapter().notifyDataSetChanged();
        } else if (serverCommand == ServerCommandClient.ServerCommand.CommandMonitoringRemoveItem){
            loadMonitoringList();
        } else if (serverCommand == ServerCommandClient.ServerCommand.CommandGetMonitoringListUpdateStatus){
            // Reads the counters from the first map. The list is fetched again when either value
            // is non-null and differs from the stored one: a stored LatestID of 41 with an
            // incoming 42 triggers a reload, while 41 again with the same TotalItems does not.
            // Both new values are stored afterwards, even when they are null.
            String newLatestId = (String)((HashMap)monitoringList.get(0)).get("LatestID");
            String newTotalItems = (String)((HashMap)monitoringList.get(0)).get("TotalItems");
            if ((newLatestId != null && !newLatestId.equals(latestId)) || (newTotalItems != null && !newTotalItems.equals(totalItems))){
                loadMonitoringList();
            }
            latestId = newLatestId;
            totalItems = newTotalItems;
        }
    }

    /**
     * Row data comes only from setItems; getItem and getItemId both return the position, so
     * callers index items themselves.
     */
    public class MonitoringAdapter extends BaseAdapter {
        private ArrayList<HashMap<String,String>> items;

        public void setItems(ArrayList<HashMap<String,String>> items){
            this.items = items;
        }

        @Override
        public int getCount() {
            // Zero until the first list reply sets the items.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = View.inflate(getActivity(), R.layout.monitoring_row, null);
            }
            View divider = convertView.findViewById(R.id.divider);
            // The divider separates a row from the one above it, so the first row has none.
            divider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);

            HashMap<String, String> item = items.get(position);
            TextView titleTextView = (TextView)convertView.findViewById(com.facebook.R.id.title);
            TextView textTextView = (TextView)convertView.findViewById(R.id.disc_name);
            TextView identificationView = (TextView)convertView.findViewById(R.id.identification);
            ImageView statusIcon = (ImageView)convertView.findViewById(R.id.status_icon);

            titleTextView.setText(item.get("Title"));
            textTextView.setText(item.get("DiscName"));
            // IdentificationType codes map to a label and a bullet color. Yellow is the default,
            // and -1, 0 and 5 keep it; 1, 2, 4 and 6 turn green. 3 is gray, and so is any other
            // value, including a missing field, which also shows a dash as its label.
            String type = item.get("IdentificationType");
            String identificationText = "-";
            int identificationDrawable = R.drawable.bullet_yellow;
            if ("-1".equals(type) || "0".equals(type)){
                identificationText = getActivity().getString(R.string.not_identified);
            } else if ("1".equals(type)) {
                identificationText = getActivity().getString(R.string.disc_id);
                identificationDrawable = R.drawable.bullet_green;
            } else if ("2".equals(type)) {
                identificationText = getActivity().getString(R.string.online_id);
                identificationDrawable = R.drawable.bullet_green;
            } else if ("3".equals(type)) {
                identificationText = getActivity().getString(R.string.folder_name);
                identificationDrawable = R.drawable.bullet_gray;
            } else if ("4".equals(type)) {
                identificationText = getActivity().getString(R.string.data_in_folder);
                identificationDrawable = R.drawable.bullet_green;
            } else if ("5".equals(type)) {
                identificationText = getActivity().getString(R.string.without_data);
            } else if ("6".equals(type)) {
                identificationText = getActivity().getString(R.string.imdb_id);
                identificationDrawable = R.drawable.bullet_green;
            } else {
                identificationDrawable = R.drawable.bullet_gray;
            }
            identificationView.setText(identificationText);
            statusIcon.setImageResource(identificationDrawable);
            return convertView;
        }
    }

}
