/*
 * Lets the user add a manually entered media-center player by name, IP address and port, and only
 * hands it back once the player answers a ping. onCreatePreferences loads three edit-text
 * preferences, attaches validators and character filters, and proposes the first unused default
 * name. The Done menu item runs savePlayer, which validates the fields and calls connectPlayer.
 * connectPlayer makes the candidate the selected player in ServerTracker for the duration of a
 * ping through the control manager. A "pong" reply fills playerBundle, which getResultBundle
 * returns, while onError either asks for credentials on a 401 and retries, or shows an error, and
 * in both cases puts the previous player back.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.discovery.ServerTracker;
import app.movies.SearchFilter2;
import app.ui.NavigationHelper;
import app.ui.ThemeUtils;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.xbmc.android.remote.business.ControlManager;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

import ui.dialogs.DialogHelper;
import ui.dialogs.ErrorDialog;

/**
 * Implements INotifiableController so it can be handed to ManagerFactory.getControlManager as the
 * controller that receives errors and UI callbacks.
 */
public class AddXbmcPlayerFragment extends SettingsBaseFragment implements INotifiableController {

    /**
     * Written into the port field during setup, so the address normally ends up in host:port form
     * with this port.
     */
    private final String defaultPort = "8080";
    /**
     * Stays null until a ping answers "pong"; a null result bundle therefore means no player was
     * confirmed.
     */
    private Bundle playerBundle = null;
    /**
     * Empty until the credentials dialog fills them after a 401; connectPlayer copies whatever
     * they hold into every candidate client, so later retries reuse them.
     */
    private String username = "";
    private String password = "";
    private String playerName = "";
    private String playerIp = "";
    /**
     * The selected player saved by connectPlayer just before the candidate replaces it, so the
     * reply handlers can restore it.
     */
    private SearchFilter2 previousClient = null;

    /**
     * Created in initPlayerName; connectPlayer pings through it, so onCreatePreferences must have
     * run before any save.
     */
    private ControlManager controlManager = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * runOnUI posts to it.
     */
    private Handler handler = new Handler();

    /**
     * Shared reply callback for every ping: value holds the response and only the exact string
     * "pong" counts as success, while progress is hidden for any reply.
     */
    private DataResponse dataResponse = new DataResponse() {
        @Override
        public void run() {
            if ("pong".equals(value)) {
                // The new client was only selected for the ping test; restore the previous one
                ServerTracker.selectedPlayer = previousClient;
                ClientFactory.resetClient(previousClient);

                // A fresh bundle on each success; the ip entry carries the port suffix that
                // savePlayer appended, so it is in host:port form.
                playerBundle = new Bundle();
                playerBundle.putString("name", playerName);
                playerBundle.putString("ip", playerIp);
                playerBundle.putString("username", username);
                playerBundle.putString("password", password);

                ((MainBaseActivity)getActivity()).onFragmentShown(AddXbmcPlayerFragment.this);
            }
            ((MainBaseActivity)getActivity()).hideProgress();
        }
    };

    /**
     * Returning true reports the click as consumed.
     */
    private class DoneMenuItemListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            savePlayer();
            return true;
        }
    }

    /**
     * Checks run in this order: name not empty, IP fully matching Patterns.IP_ADDRESS, host:port
     * not already a manual player, port not empty; the first failure shows a message and stops
     * before any connection attempt.
     */
    private void savePlayer() {
        playerName = ((EditTextPreference)findPreference("XbmcPlayerServerName")).getText();
        playerIp = ((EditTextPreference)findPreference("XbmcPlayerServerIp")).getText();
        String port = ((EditTextPreference)findPreference("XbmcPlayerServerPort")).getText();

        if (TextUtils.isEmpty(playerName)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
            return;
        }

        if (!isValidIp(playerIp)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
            return;
        }

        // With port 8080 and IP a.b.c.d this is a.b.c.d:8080; if the port preference has no text
        // at all (null), the bare IP is compared.
        String finalIp = port != null ? playerIp + ":" + port : playerIp;
        if (playerExists(finalIp)) {
            DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
            return;
        }

        // A null port skips both the empty check and the suffix; an empty port is rejected here,
        // after the duplicate check has already compared the IP followed by a bare colon.
        if (port != null) {
            if (TextUtils.isEmpty(port)) {
                DialogHelper.showMessageDialog(getActivity(), R.string.empty_port, R.string.ok);
                return;
            }

            // playerIp is overwritten with the suffixed form, so the credentials retry and the
            // result bundle both use host:port.
            playerIp = playerIp + ":" + port;
        }
        connectPlayer(playerIp, playerName);
    }

    /**
     * Exact, case-sensitive comparison against each manual player's URL; empty input is never
     * reported as a duplicate.
     */
    private boolean playerExists(String finalIp) {
        if (TextUtils.isEmpty(finalIp)) {
            return false;
        }

        boolean found = false;
        for (SearchFilter2 device : ServerTracker.getInstance().getManualXbmcPlayers()) {
            if (device.getUrl().equals(finalIp)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * matches() needs the whole string to fit Patterns.IP_ADDRESS, so any trailing ":port" makes
     * it fail; this is why savePlayer appends the port only after this check.
     */
    private boolean isValidIp(String playerIp) {
        if (TextUtils.isEmpty(playerIp)) {
            return false;
        }

        Pattern p = Patterns.IP_ADDRESS;
        Matcher m = p.matcher(playerIp);

        boolean matchFound = m.matches();
        return matchFound;
    }

    /**
     * Pre-fills the last entered username and password; OK stores the edited values and calls
     * connectPlayer again with the current playerIp, which already includes the port, so the
     * suffix is not added twice.
     */
    private void showCredentialsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(), R.layout.xbmc_credentials, null);
        final EditText usernameField = (EditText) v.findViewById(R.id.username);
        final EditText passwordField = (EditText) v.findViewById(R.id.password);
        usernameField.setText(username);
        passwordField.setText(password);
        builder.setTitle(R.string.xbmc);
        builder.setView(v);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                username = usernameField.getText().toString();
                password = passwordField.getText().toString();
                connectPlayer(playerIp, playerName);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows progress, builds a candidate client from url, name and the current credentials,
     * installs it as the selected player and in ClientFactory, then pings; the reply arrives in
     * dataResponse or onError.
     */
    private void connectPlayer(String url, String name) {
        ((MainBaseActivity)getActivity()).showProgress();

        SearchFilter2 client = new SearchFilter2();
        client.setUrl(url);
        client.setName(name);
        client.setUsername(username);
        client.setPassword(password);

        // Must be saved before the assignment below, otherwise the selection to restore after the
        // ping would be lost.
        previousClient = ServerTracker.selectedPlayer;
        ServerTracker.selectedPlayer = client;
        ClientFactory.resetClient(client);
        controlManager.ping(dataResponse, getActivity());
    }
    /**
     * Besides creating the control manager, picks the smallest n for which the base name, a space
     * and n is unused among manual players, compared exactly: with "<base> 1" and "<base> 2"
     * taken, the loop tries 1 and 2, then writes "<base> 3".
     */
    private void initPlayerName() {
        controlManager = ManagerFactory.getControlManager(this);
        String nameBase = getString(R.string.media_center);
        int number = 1;

        List<SearchFilter2> devices = ServerTracker.getInstance().getManualXbmcPlayers();
        while (true) {
            String newName = nameBase + " " + number;
            boolean found = false;
            for (SearchFilter2 device : devices) {
                if (device.getName().equals(newName)) {
                    found = true;
                    break;
                }
            }
            // Both text and summary are set, because the change listener only reacts to user
            // edits, not to setText.
            if (!found) {
                ((EditTextPreference)findPreference("XbmcPlayerServerName")).setText(newName);
                ((EditTextPreference)findPreference("XbmcPlayerServerName")).setSummary(newName);
                break;
            }
            number++;
        }
    }

    /**
     * A 401 reported as an HttpException whose message is "401" opens the credentials dialog,
     * whose OK button retries; any other failure shows a connection error.
     */
    @Override
    public void onError(Exception e) {
        if (e instanceof HttpException && "401".equals(e.getMessage())) {
            showCredentialsDialog();
        } else {
            new ErrorDialog(getActivity(), getString(R.string.error_connection_xbmc_failed_prompt));
        }

        // Restored on every error, so the temporary selection made for the ping does not persist
        // after a failure.
        ServerTracker.selectedPlayer = previousClient;
        ClientFactory.resetClient(ServerTracker.selectedPlayer);

        ((MainBaseActivity)getActivity()).hideProgress();
    }

    /**
     * Messages from the control manager are ignored.
     */
    @Override
    public void onMessage(String message) {

    }

    @Override
    public int getTitleResId() {
        return R.string.add_player;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the Done item from being added again each time the menu is
        // prepared.
        menu.clear();

        menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.menu_Add))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new DoneMenuItemListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    /**
     * Posts rather than running directly, so the runnable executes on the handler's looper instead
     * of the calling thread.
     */
    @Override
    public void runOnUI(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.ADD_XBMC_PLAYER_SETTINGS;
    }

    /**
     * Order matters: preferences must be inflated before setupPreferences looks them up, and
     * setupPreferences blanks the name before initPlayerName writes the default name over it.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.add_xbmc_player_settings);

        setupPreferences();

        initPlayerName();
    }

    /**
     * The name and port listeners only update the summary, showing the "required" text when empty,
     * and accept every value; the IP listener returns false for a non-empty invalid address, which
     * keeps the previous value.
     */
    private void setupPreferences() {
        findPreference("XbmcPlayerServerName").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newName = (String)newValue;

                if (TextUtils.isEmpty(newName)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    preference.setSummary(newName);
                }

                return true;
            }
        });

        InputFilter ipInput = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {
                        return "";
                    }
                }

                return null;
            }
        };

        findPreference("XbmcPlayerServerIp").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newIp = (String)newValue;

                if (TextUtils.isEmpty(newIp)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    if (!isValidIp(newIp)) {
                        DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
                        return false;
                    }

                    preference.setSummary(newIp);
                }

                return true;
            }
        });

        // Same rule as the IP filter, but only digits pass.
        InputFilter portInput = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        findPreference("XbmcPlayerServerPort").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newPort = (String)newValue;

                if (TextUtils.isEmpty(newPort)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    preference.setSummary(newPort);
                }

                return true;
            }
        });

        ((EditTextPreference)findPreference("XbmcPlayerServerIp")).setOnBindEditTextListener(editText -> editText.setFilters(new InputFilter[]{ipInput}));
        ((EditTextPreference)findPreference("XbmcPlayerServerPort")).setOnBindEditTextListener(editText -> editText.setFilters(new InputFilter[]{portInput}));

        ((EditTextPreference)findPreference("XbmcPlayerServerName")).setText("");
        ((EditTextPreference)findPreference("XbmcPlayerServerIp")).setText("");
        ((EditTextPreference)findPreference("XbmcPlayerServerPort")).setText(defaultPort);

    }

    /**
     * Null unless a ping succeeded.
     */
    @Override
    public Bundle getResultBundle() {
        return playerBundle;
    }

    /**
     * Wraps the preference list in the settings layout: the superclass view is created against the
     * inner container and added to it, and a null view leaves that container empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        ViewGroup containerView = (ViewGroup) view.findViewById(R.id.preferences_list_container);
        View v = super.onCreateView(inflater, containerView , savedInstanceState);
        if (v != null) {
            containerView.addView(v);
        }
        return view;
    }
}
