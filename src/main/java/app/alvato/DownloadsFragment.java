/*
 * Shows the download queue held by the DownloadManager singleton as a list, with a free-storage
 * line above it, and lets the user pause, resume, queue or delete entries. The inner adapter keeps
 * no copy of the queue: it reads the count and rows from the manager on every redraw, so each
 * manager callback only has to call notifyDataSetChanged. The fragment registers itself as a
 * manager listener in onResume and unregisters in onPause. A parental-controls item in the options
 * menu opens the passcode screen, and onResume reads the result back through the activity's
 * pending bundle.
 */
package app.alvato;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.database.DataFolders;
import app.passcode.PasscodeFragment;
import app.ui.BasePlainFragment;
import app.ui.NavigationHelper;
import download.DownloadManager;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import settings.AppSettings;
import settings.SettingKey;

import java.io.File;

public class DownloadsFragment extends BasePlainFragment implements AdapterView.OnItemClickListener, DownloadManager.Listener {
    /**
     * Returned from isPrimary(); set once by the constructor, and false for the no-argument form.
     */
    private boolean isPrimary = false;
    /**
     * Built in setupList and built again on every onResume; the manager callbacks redraw through
     * whichever instance is current.
     */
    private DownloadsAdapter adapter = null;
    /**
     * Stays null until setupList finds the view, and showFreeSpace returns at once while it is
     * null, so a callback before then has no text to update.
     */
    private TextView freeSpaceView = null;

    /** The screen on its own, as the Screen -> Fragment factory builds it. */
    public DownloadsFragment() {
        this(Boolean.FALSE);
    }

    /**
     * The Boolean is unboxed into the field, so the argument must not be null.
     */
    public DownloadsFragment(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    /**
     * Reads a passcode result handed back by the activity. The bundle is taken only when the
     * pending screen is the parental-control passcode. Parental controls are unlocked only when
     * the check succeeded and carries the same tag string set in onPrepareOptionsMenu; any other
     * result leaves the setting as it was.
     */
    private void checkParentalPasscode(){
        MainBaseActivity mainActivity = (MainBaseActivity)getActivity();
        if (mainActivity.hasPendingFragment(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE)){
            Bundle bundle = mainActivity.takePendingBundle();
            boolean success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name(), false);
            String tag = bundle.getString(PasscodeFragment.ResultKey.Tag.name(), null);
            if (success && tag.equals("TAG_PARENTAL_CONTROL_PASSCODE_FOR_DOWNLOADS")){
                AppSettings.INSTANCE.setParentalControlsUnlocked(true);
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.downloads;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.DOWNLOADS;
    }

    @Override
    public boolean isPrimary() {
        return isPrimary;
    }

    /**
     * Runs during view creation: shows free space once, registers the list for long-press menus
     * and gives it a first adapter, which onResume later replaces.
     */
    private void setupList(View view) {
        freeSpaceView = (TextView)view.findViewById(R.id.free_space);
        showFreeSpace(freeSpaceView);

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        registerForContextMenu(listView);

        adapter = new DownloadsAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * The menu info gives the position of the long-pressed row. For delete, both the download and
     * that position go to removeDownload. Returns true for every item, so the selection goes no
     * further.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        DownloadManager.Download download = (DownloadManager.Download)adapter.getItem(info.position);
        if (item.getItemId() == R.id.menu_delete){
            DownloadManager.getInstance().removeDownload(getActivity(), download, info.position);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called and the parental-controls item never
        // appears.
        setHasOptionsMenu(true);
    }

    /**
     * Menu entries follow the download's status: a completed file can be played, viewed or
     * deleted; a download that is running, pausing, paused or waiting can be viewed or cancelled
     * and deleted; an UNKNOWN one can be played or deleted but has no details entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        DownloadManager.Download download = (DownloadManager.Download)adapter.getItem(info.position);
        menu.setHeaderTitle(download.title);
        switch(download.status){
        case COMPLETED:
            menu.add(0, R.id.menu_play, 0, getActivity().getString(R.string.play_from_sd));
            menu.add(0, R.id.menu_details, 0, getActivity().getString(R.string.details));
            menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.delete));
            break;
        case DOWNLOADING:
        case PAUSED:
        case PAUSING:
        case WAITING:
            menu.add(0, R.id.menu_details, 0, getActivity().getString(R.string.details));
            menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.cancel_and_delete));
            break;
        case UNKNOWN:
            menu.add(0, R.id.menu_play, 0, getActivity().getString(R.string.play_from_sd));
            menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.delete));
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dlView = inflater.inflate(R.layout.download, container, false);

        setupList(dlView);
        return dlView;

    }

    /**
     * A tap toggles the row: a running download is paused through the manager, a paused one is put
     * back in the queue, and a queued one is paused directly by this fragment. Any other status,
     * such as COMPLETED, falls to the default and does nothing.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        DownloadManager.Download download = (DownloadManager.Download)adapter.getItem(position);
        // A paused download keeps its temporary file under ".tmpp", a queued one under ".tmp"
        switch(download.status){
        case DOWNLOADING:
            DownloadManager.getInstance().pause();
            break;
        case PAUSED:
            // Resuming reverses the rename made when a queued row is paused. The status becomes
            // WAITING before startDownloads is called, and the row is redrawn last.
            File file = new File(DataFolders.INSTANCE.getMoviesFolder() + File.separator + download.fileName + ".tmpp");
            file.renameTo(new File(DataFolders.INSTANCE.getMoviesFolder() + File.separator + download.fileName + ".tmp"));
            download.status = DownloadManager.Status.WAITING;
            DownloadManager.getInstance().startDownloads(getActivity());
            adapter.notifyDataSetChanged();
            break;
        case WAITING:
            // Pausing a queued row does not go through the manager: the temporary file is renamed,
            // the status is set to PAUSED directly and the row is redrawn.
            File f = new File(DataFolders.INSTANCE.getMoviesFolder() + File.separator + download.fileName + ".tmp");
            f.renameTo(new File(DataFolders.INSTANCE.getMoviesFolder() + File.separator + download.fileName + ".tmpp"));
            download.status = DownloadManager.Status.PAUSED;
            adapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so the manager stops calling back into this fragment
        // once it has paused.
        DownloadManager.getInstance().removeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared first because this runs each time the menu is prepared; without it the item
        // would be added again each time.
        menu.clear();
        // The item appears only when parental controls are enabled in settings; its click either
        // locks at once or asks for the passcode.
        if (AppSettings.INSTANCE.getPreferences().getBoolean(SettingKey.IsParentalControlsEnabled.name(), false)){
            menu.add(0, R.id.menu_parental_controls, 0, getActivity().getString(R.string.parental_controls))
            .setIcon(R.drawable.ic_menu_shelf)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppSettings settings = AppSettings.INSTANCE;
                    boolean isEnabled = settings.isParentalControlsUnlocked();
                    // When already unlocked, one tap locks again without a passcode. Otherwise the
                    // passcode screen opens in check mode with a tag, and checkParentalPasscode
                    // compares against that exact tag string when the result comes back, so the
                    // two strings must stay equal.
                    if (isEnabled){
                        settings.setParentalControlsUnlocked(false);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PasscodeFragment.Argument.Mode.name(), PasscodeFragment.PasscodeMode.CheckPasscode);
                        bundle.putString(PasscodeFragment.Argument.Tag.name(), "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DOWNLOADS");
                        ((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.PARENTAL_CONTROL_PASSCODE, bundle);
                    }
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending passcode result is read before the listener and adapter are set, so an
        // unlock granted on the passcode screen is applied on this resume.
        checkParentalPasscode();
        DownloadManager.getInstance().addListener(this);
        getListView().setOnItemClickListener(this);
        // A new adapter on each resume; it holds no data of its own, so replacing it only rebinds
        // the rows to the manager's current list.
        adapter = new DownloadsAdapter(getActivity());
        setListAdapter(adapter);
    }

    /**
     * Adapter over the manager's live list: the count and items are read from DownloadManager on
     * each call, and the item id is simply the position.
     */
    private class DownloadsAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public DownloadsAdapter(Context context) {
            this.inflater = android.view.LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return DownloadManager.getInstance().size();
        }

        @Override
        public Object getItem(int arg0) {
            return DownloadManager.getInstance().getDownload(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills the bar and summary for a running download. Sizes are kept in tenths of a
         * mebibyte, so both show one decimal: a totalSize of 15,728,640 and downloadedBytes of
         * 5,767,168 give max 150 and progress 55, shown as 5,5MB/15,0MB. A totalSize of zero or
         * less empties the bar and shows the starting text instead.
         */
        private void bindProgress(ViewHolder viewHolder, DownloadManager.Download download) {
            int max = 0;
            int progress = 0;

            String speed = "";
            if (download.totalSize > 0){
                max = (int)(download.totalSize * 10 / (1024 * 1024));
                progress = (int)(download.downloadedBytes * 10 / (1024 * 1024));

                if (download.speed > 0){
                    float megaBytesPerSecond = download.speed;
                    // Remaining bytes divided by speed times 1000, and the result is formatted as
                    // seconds below. With 3,000,000 bytes left and a speed of 2.0 this gives 1500,
                    // which is over 60 but not over 3600, so it shows as 25 minutes 0 seconds.
                    // 5000 shows as 1 hour 23 minutes, and exactly 3600 falls to the minute branch
                    // as 60 minutes 0 seconds.
                    long timeLeft = (long)((download.totalSize - download.downloadedBytes) / (megaBytesPerSecond * 1000));
                    String seconds = " " + getActivity().getString(R.string.remaining_seconds) + " ";
                    String minutes = " " + getActivity().getString(R.string.remaining_minutes) + " ";
                    String hours = " " + getActivity().getString(R.string.remaining_hours) + " ";
                    if (timeLeft > (60 * 60)){
                        speed = " (" + timeLeft / (60 * 60) + hours + (timeLeft % (60 * 60)) / 60 + minutes
                                + getActivity().getString(R.string.remaining) + ")";
                    } else if (timeLeft > 60){
                        speed = " (" + timeLeft / 60 + minutes + timeLeft % 60 + seconds
                                + getActivity().getString(R.string.remaining) + ")";
                    } else {
                        speed = " (" + timeLeft + seconds + getActivity().getString(R.string.remaining) + ")";
                    }
                }

                viewHolder.progressBar.setMax(max);
                viewHolder.progressBar.setProgress(progress);
                // The comma is written literally as the decimal mark; division and remainder by 10
                // split the tenths into the whole and decimal parts.
                viewHolder.summary.setText(
                        (int)(progress / 10) + "," + (progress % 10) + "MB" + "/" + ((int)(max / 10)) + "," + (max % 10)
                                + "MB" + speed);
            } else {
                viewHolder.progressBar.setMax(0);
                viewHolder.progressBar.setProgress(0);
                viewHolder.summary.setText(R.string.starting_download);
            }
        }

        /**
         * Rows are recycled: a new row caches its child views in a ViewHolder stored as its tag,
         * and a reused row takes that holder back from the tag. Every field is set again on each
         * call, so nothing from the row's earlier download stays on screen.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.downloads_row, null);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView)convertView.findViewById(com.facebook.R.id.title);
                viewHolder.cover = (ImageView)convertView.findViewById(R.id.cover);
                viewHolder.progressBar = (ProgressBar)convertView.findViewById(com.facebook.R.id.progress_bar);
                viewHolder.summary = (TextView)convertView.findViewById(R.id.summary);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            DownloadManager.Download download = DownloadManager.getInstance().getDownload(position);
            viewHolder.title.setText(download.title);
            // A missing thumbnail leaves a gray box, and setImageBitmap with null also clears any
            // image left on a recycled row.
            if (download.thumbnail != null){
                viewHolder.cover.setBackgroundColor(Color.TRANSPARENT);
            } else {
                viewHolder.cover.setBackgroundColor(Color.GRAY);
            }
            viewHolder.cover.setImageBitmap(download.thumbnail);

            // Only a running download shows the bar; every other status hides it and puts a status
            // word in the summary, with the play text as the fallback.
            if (download.status == DownloadManager.Status.DOWNLOADING){
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                bindProgress(viewHolder, download);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
                switch(download.status){
                case PAUSED:
                case PAUSING:
                    viewHolder.summary.setText(R.string.paused);
                    break;
                case WAITING:
                    viewHolder.summary.setText(R.string.waiting);
                    break;
                default:
                    viewHolder.summary.setText(R.string.tap_to_play);
                    break;
                }
            }
            return convertView;

        }

        /**
         * Child views of one row, looked up once when the row is inflated rather than on every
         * bind.
         */
        private class ViewHolder {
            public TextView title = null;
            public ImageView cover = null;
            public ProgressBar progressBar = null;
            public TextView summary = null;
        }

    }

    @Override
    public void onAdded() {
        adapter.notifyDataSetChanged();
    }

    /**
     * List changes and progress also refresh the free-space line, while onAdded and
     * onStatusChanged only redraw the rows.
     */
    @Override
    public void onListChanged() {
        adapter.notifyDataSetChanged();
        showFreeSpace(freeSpaceView);
    }

    @Override
    public void onProgress() {
        adapter.notifyDataSetChanged();
        showFreeSpace(freeSpaceView);
    }

    /**
     * Free space on the volume that holds the base data folder. Block count and block size are
     * cast to long before multiplying, so the product cannot overflow int; the result is divided
     * by 1,048,576 and truncated. For example, 100,000 free blocks of 4096 bytes are 409,600,000
     * bytes, shown as 390MB.
     */
    private void showFreeSpace(TextView freeText){
        if (freeText == null) { return; }

        StatFs stats = new StatFs(DataFolders.INSTANCE.getBaseFolder());

        long bytesAvailable = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
        long megAvailable = (long)(bytesAvailable / 1048576d); // 1024*1024
        String txt = getActivity().getString(R.string.storage_space_available);
        freeText.setText(txt + " " + megAvailable + "MB");

    }

    @Override
    public void onStarted(String movieId) {
    }

    @Override
    public void onStatusChanged(String movieId, DownloadManager.Status status) {
        adapter.notifyDataSetChanged();
    }

}
