/*
 * Shows the remote-control settings: a master switch, an auto-detect switch and one row per known
 * player taken from ServerTracker. Each row's Preference maps to its player in a map chosen by
 * player kind. Manual rows get a click that offers deletion. Detected WMC servers become pending
 * rows, which refreshPlayerPreferences rebuilds whenever the tracker reports a change. New players
 * arrive in onResume, which consumes the bundle left by one of the add screens opened from the
 * add-player dialog. initPreferences must set remoteRootCategory before loadPlayers adds any row.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.movies.MediaSource;
import app.movies.Record;
import app.movies.SearchFilter2;
import app.discovery.ServerTracker;
import app.discovery.ServerTracker.ChangeListener;
import app.discovery.ServerTracker.PlayerKind;
import app.ui.NavigationHelper.Screen;

import settings.SettingKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Listens to ServerTracker from onCreatePreferences until onDestroy, and to shared preferences
 * only between onResume and onPause.
 */
public class RemoteControlFragment extends SettingsBaseFragment implements OnSharedPreferenceChangeListener, ChangeListener {
    private PreferenceCategory remoteRootCategory = null;
    private CheckBoxPreference autoDetectPreference = null;
    private CheckBoxPreference playbackPreference = null;
    /**
     * Keys are the row Preference objects and values are the Record or SearchFilter2 behind them;
     * the delete dialog decides how to remove a player by which map holds its row. The pending
     * maps hold detected rows, which have no delete click and are cleared on every refresh.
     */
    private HashMap wmcPlayers = new HashMap();
    private HashMap pendingWmcPlayers = new HashMap();

    private HashMap xbmcPlayers = new HashMap();
    private HashMap pendingXbmcPlayers = new HashMap();

    /**
     * Dune and bridge rows have no pending form: addPlayerPreference puts them here whatever
     * aPending says.
     */
    private HashMap dunePlayers = new HashMap();
    private HashMap duneBridgePlayers = new HashMap();

    /**
     * One listener shared by all manual rows; the clicked preference identifies the player to
     * delete.
     */
    private Preference.OnPreferenceClickListener deleteClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            confirmDeletePlayer(preference);
            return true;
        }
    };

    private void loadPlayers() {

        for (Record record : ServerTracker.getInstance().getManualWmcServers()) {
            this.addPlayerPreference(PlayerKind.WMC, false, record);
        }

        for (SearchFilter2 player : ServerTracker.getInstance().getDunePlayers()) {
            this.addPlayerPreference(PlayerKind.DUNE, false, player);
        }

        for (SearchFilter2 player : ServerTracker.getInstance().getManualXbmcPlayers()) {
            this.addPlayerPreference(PlayerKind.XBMC, false, player);
        }


        // All bridge players collapse into one row, named with the compatible_remote_bridge string
        // and titled with the first bridge player's title. That title is what confirmDeletePlayer
        // later passes to removeDuneBridgeByAddress.
        if (ServerTracker.getInstance().loadDuneBridgePlayers().size() > 0) {
            SearchFilter2 bridgePlayer = new SearchFilter2();
            bridgePlayer.setName(this.getString(R.string.compatible_remote_bridge));
            bridgePlayer.setTitle(ServerTracker.getInstance().loadDuneBridgePlayers().get(0).getTitle());

            this.addPlayerPreference(PlayerKind.DUNE_BRIDGE, false, bridgePlayer);
        }

        this.refreshPlayerPreferences();
    }

    private void confirmDeletePlayer(final Preference preference) {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(preference.getTitle())
                .setMessage(R.string.ask_delete_player)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The row leaves the screen before the lookup, so it disappears
                                // even if no map holds it. Maps are tried in the order WMC, Dune,
                                // XBMC, bridge, and the first map holding the row picks which
                                // ServerTracker removal runs.
                                remoteRootCategory.removePreference(preference);
                                Record player = (Record) wmcPlayers.get(preference);

                                if (player != null) {
                                    ServerTracker.getInstance().removeManualWmcServer(player);
                                    wmcPlayers.remove(preference);
                                } else {
                                    SearchFilter2 dunePlayer = (SearchFilter2) dunePlayers.get(preference);
                                    if (dunePlayer != null) {
                                        ServerTracker.getInstance().removeDunePlayer(dunePlayer);
                                        dunePlayers.remove(preference);
                                    } else {
                                        SearchFilter2 xbmcPlayer = (SearchFilter2) xbmcPlayers.get(preference);
                                        if (xbmcPlayer != null) {
                                            ServerTracker.getInstance().removeManualXbmcPlayer(xbmcPlayer);
                                            xbmcPlayers.remove(preference);
                                        } else {
                                            SearchFilter2 bridgePlayer = (SearchFilter2) duneBridgePlayers.get(preference);
                                            if (bridgePlayer != null) {
                                                ServerTracker.getInstance().removeDuneBridgeByAddress(bridgePlayer.getTitle());
                                                duneBridgePlayers.remove(preference);
                                            }
                                        }
                                    }
                                }

                                // Rebuilding the pending rows means a deleted manual WMC server
                                // that is still detected reappears as a pending row, because no
                                // manual record matches it any more.
                                refreshPlayerPreferences();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
        dlg.show();
    }

    private void refreshPlayerPreferences() {
        // All pending WMC rows are dropped and rebuilt from the tracker's current list, so a
        // server no longer reported loses its row.
        for (Map.Entry entry : (Set<Map.Entry>) pendingWmcPlayers.entrySet()) {
            remoteRootCategory.removePreference((Preference) entry.getKey());
        }
        pendingWmcPlayers.clear();

        for (Record record : ServerTracker.getInstance().getWmcServers()) {
            boolean created = false;
            // A detected server is skipped when any manual record has the same host and port. For
            // example, detected host A on 51408 is hidden while a manual A on 51408 exists, but
            // shown if the manual entry uses another port.
            for (Record manualRecord : ServerTracker.getInstance().getManualWmcServers()) {
                if ((manualRecord.getHost().equals(record.getHost())) && (manualRecord.getPort() == record.getPort()))
                    created = true;
            }

            if (!created) this.addPlayerPreference(PlayerKind.WMC, true, record);
        }

        // Pending XBMC rows are removed and not rebuilt here.
        for (Map.Entry entry : (Set<Map.Entry>) pendingXbmcPlayers.entrySet()) {
            remoteRootCategory.removePreference((Preference) entry.getKey());
        }
        pendingXbmcPlayers.clear();
    }

    private void addPlayerPreference(PlayerKind aKind, boolean aPending, MediaSource aSource) {
        Preference prefStub = new Preference(getActivity());
        prefStub.setLayoutResource(R.layout.preference_item);
        prefStub.setTitle(aSource.getName());

        // Pending rows get no click listener, so detected servers cannot be deleted from this
        // screen.
        if (!aPending) prefStub.setOnPreferenceClickListener(deleteClickListener);

        // The kind and the source's class must agree; on a mismatch the method returns before the
        // row enters any map or the category.
        if ((aKind == PlayerKind.WMC) && (aSource instanceof Record)) {
            if (aPending) pendingWmcPlayers.put(prefStub, (Record) aSource);
            else wmcPlayers.put(prefStub, (Record) aSource);
        } else if ((aKind == PlayerKind.DUNE) && (aSource instanceof SearchFilter2)) {
            dunePlayers.put(prefStub, (SearchFilter2) aSource);
        } else if ((aKind == PlayerKind.XBMC) && (aSource instanceof SearchFilter2)) {
            if (aPending) pendingXbmcPlayers.put(prefStub, (SearchFilter2) aSource);
            else xbmcPlayers.put(prefStub, (SearchFilter2) aSource);
        } else if ((aKind == PlayerKind.DUNE_BRIDGE) && (aSource instanceof SearchFilter2)) {
            duneBridgePlayers.put(prefStub, (SearchFilter2) aSource);
        } else return;

        remoteRootCategory.addPreference(prefStub);
    }

    private void initPreferences() {
        remoteRootCategory = (PreferenceCategory) findPreference("key_remote_root");

        findPreference("key_add_player")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference aPrefrence) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.add_player)
                                .setItems(R.array.settings_remote_control, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Indexes 0 to 3 open the WMC, Dune, XBMC and bridge add
                                        // screens, so the settings_remote_control array must keep
                                        // that order; any other index opens nothing.
                                        switch (which) {
                                            case 0:
                                                ((MainBaseActivity) getActivity()).openFragmentWithArgs(Screen.ADD_WMC_PLAYER_SETTINGS, null);
                                                break;
                                            case 1:
                                                ((MainBaseActivity) getActivity()).openFragmentWithArgs(Screen.ADD_DUNE_PLAYER_SETTINGS, null);
                                                break;
                                            case 2:
                                                ((MainBaseActivity) getActivity()).openFragmentWithArgs(Screen.ADD_XBMC_PLAYER_SETTINGS, null);
                                                break;
                                            case 3:
                                                ((MainBaseActivity) getActivity()).openFragmentWithArgs(Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS, null);
                                                break;
                                        }
                                    }
                                })
                                .create();
                        dialog.show();

                        return true;
                    }
                });
        autoDetectPreference = (CheckBoxPreference) findPreference("key_automatically_detect_players");
        playbackPreference = (CheckBoxPreference) findPreference(SettingKey.RemoteOnPlaybackSetting.name());

        // With remote control off at creation, the player category is taken off the screen and
        // both dependent switches are disabled; onSharedPreferenceChanged reverses this when the
        // switch is turned on.
        if (!((CheckBoxPreference) findPreference("key_remote_enable")).isChecked()) {
            getPreferenceScreen().removePreference(remoteRootCategory);
            playbackPreference.setEnabled(false);
            autoDetectPreference.setEnabled(false);
        }
    }

    private void addPlayerFromResult() {
        MainBaseActivity activity = ((MainBaseActivity) getActivity());

        // Runs on every resume, including the first, so each pending bundle is consumed once and
        // turned into at most one row.
        if (activity.getPendingBundle() == null) {
            // a screen closed without a result (Back) adds no player
        } else if (activity.hasPendingFragment(Screen.ADD_WMC_PLAYER_SETTINGS)) {
            // The WMC screen's values map onto Record fields: the MAC goes into the label and the
            // wake wait into the description, and a missing port falls back to 51408.
            BaseBundle bundle = activity.takePendingBundle();
            Record rec = new Record();
            rec.setName(bundle.getString("name"));
            rec.setHost(bundle.getString("ip"));
            rec.setPort(bundle.getInt("port", 51408));
            rec.setLabel(bundle.getString("mac address"));
            rec.setDescription(bundle.getString("wake after wol"));

            ServerTracker.getInstance().addManualWmcServer(rec);
            this.addPlayerPreference(PlayerKind.WMC, false, rec);
        } else if (activity.hasPendingFragment(Screen.ADD_DUNE_PLAYER_SETTINGS)) {
            BaseBundle bundle = activity.takePendingBundle();
            // The Dune type string is kept in the detail level.
            SearchFilter2 rec = new SearchFilter2();
            rec.setName(bundle.getString("name"));
            rec.setTitle(bundle.getString("ip"));
            rec.setDetailLevel(bundle.getString("type"));

            ServerTracker.getInstance().addDunePlayer(rec);
            this.addPlayerPreference(PlayerKind.DUNE, false, rec);
        } else if (activity.hasPendingFragment(Screen.ADD_XBMC_PLAYER_SETTINGS)) {
            BaseBundle bundle = activity.takePendingBundle();
            // For XBMC, the user name goes into the subtitle and the password into the poster
            // path.
            SearchFilter2 rec = new SearchFilter2();
            rec.setName(bundle.getString("name"));
            rec.setTitle(bundle.getString("ip"));
            rec.setSubtitle(bundle.getString("username"));
            rec.setPosterPath(bundle.getString("password"));

            ServerTracker.getInstance().addManualXbmcPlayer(rec);
            this.addPlayerPreference(PlayerKind.XBMC, false, rec);
        } else if (activity.hasPendingFragment(Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS)) {
            BaseBundle bundle = activity.takePendingBundle();
            SearchFilter2 rec = new SearchFilter2();
            rec.setName(bundle.getString("name"));
            rec.setTitle(bundle.getString("ip"));

            // the bridge's devices are the players, which the add screen has stored already
            this.addPlayerPreference(PlayerKind.DUNE_BRIDGE, false, rec);
        }

        // Refreshing after an add re-checks detected WMC servers, so a detected server just added
        // by hand loses its pending row in favour of the manual one.
        this.refreshPlayerPreferences();
    }

    @Override
    public int getTitleResId() {
        return R.string.remote_control;
    }

    @Override
    public Screen getScreen() {
        return Screen.REMOTE_SETTINGS;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.remote_control);
        ((MainBaseActivity) getActivity()).startServerTracker();

        // The fragment stays registered until onDestroy, so onServersChanged keeps rebuilding rows
        // while the fragment exists.
        ServerTracker.getInstance().addListener(this);

        initPreferences();

        loadPlayers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings, container, false);
        ViewGroup wrapper = (ViewGroup) root.findViewById(R.id.preferences_list_container);

        View listView = super.onCreateView(inflater, wrapper, savedInstanceState);
        if (listView != null) wrapper.addView(listView);
        return root;
    }

    @Override
    public void onDestroy() {
        // Matches the addListener in onCreatePreferences so the tracker stops calling into a
        // destroyed fragment.
        ServerTracker.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This screen has no menu items, so everything other screens added is cleared.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Called after registration; returning from an add screen lands here, which is where the
        // new player's bundle is picked up.
        addPlayerFromResult();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("key_remote_enable")) {
            // Turning remote control on checks both dependent switches, resumes lookup and
            // restores the player category. Turning it off only hides the category and does not
            // stop lookup here. In both cases, the switches are enabled to match and the activity
            // is told to update.
            boolean remoteEnabled = sharedPreferences.getBoolean(key, false);
            if (remoteEnabled) {
                playbackPreference.setChecked(true);
                autoDetectPreference.setChecked(true);
                ServerTracker.getInstance().resumeLookup();
                getPreferenceScreen().addPreference(remoteRootCategory);
            } else getPreferenceScreen().removePreference(remoteRootCategory);

            playbackPreference.setEnabled(remoteEnabled);
            autoDetectPreference.setEnabled(remoteEnabled);
            ((MainBaseActivity) getActivity()).updateRemoteControl();

        } else if (key.equals("key_automatically_detect_players")) {
            boolean isChecked = sharedPreferences.getBoolean(key, false);
            if (isChecked) {
                ServerTracker.getInstance().resumeLookup();
            } else {
                // Stopping detection also rebuilds the rows; which pending rows remain depends on
                // what getWmcServers returns after stop.
                ServerTracker.getInstance().stop();
                this.refreshPlayerPreferences();
            }

        }
    }

    @Override
    public void onServersChanged() {
        // Each tracker change rebuilds only the pending rows; manual rows are untouched.
        this.refreshPlayerPreferences();
    }

}
