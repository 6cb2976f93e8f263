/*
 * Collects a name, IPv4 address, player type and optional wake-on-LAN details, checks them, and
 * pings the server before handing the values back. saveServer validates and calls pingServer,
 * which calls sendCommand. The reply arrives asynchronously in onResults or onError. A reply that
 * passes every check fills resultBundle and calls onFragmentShown on the hosting MainBaseActivity.
 * The type checkboxes act as a radio group through onSharedPreferenceChanged, and the MAC and
 * timeout rows are kept in fields so they can be detached and re-added.
 */
package app.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;

import java.util.ArrayList;
import java.util.HashMap;

import org.xbmc.android.util.WakeOnLan;

import ui.dialogs.DialogHelper;
import ui.dialogs.ErrorDialog;
import app.discovery.ServerTracker;
import app.params.RemoteCommandClient;
import app.params.RemoteCommandClient.ResponseListener;
import app.ui.NavigationHelper.Screen;
import app.ui.ThemeUtils;

/**
 * resultBundle stays null until a ping reply passes every check, so leaving the screen without a
 * successful save gives getResultBundle null.
 */
public class AddWmcPlayerFragment extends SettingsBaseFragment implements ResponseListener, OnSharedPreferenceChangeListener {
    /**
     * Written into the timeout row on every setup, so that field starts at 120 rather than empty.
     */
    private final String defaultTimeout = "120";
    /**
     * Held here because setupPreferences detaches these rows from their category; without the
     * references, onSharedPreferenceChanged could not add them back.
     */
    private Preference macAddressPreference = null;
    private Preference timeoutPreference = null;
    private Bundle resultBundle = null;

    private class SaveMenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveServer();
            return true;
        }
    }

    /**
     * Checks stop at the first failure, each with its own dialog: empty name, then an IP that
     * isValidIp rejects, then, only with wake-on-LAN on, a MAC that getMacBytes cannot parse.
     * Passing them only starts the ping; nothing is stored until onResults accepts the reply.
     */
    private void saveServer() {
        String serverNamePref = ((EditTextPreference) findPreference("WmcPlayerServerName")).getText();
        String serverIpPref = ((EditTextPreference) findPreference("WmcPlayerServerIp")).getText();
        boolean wolEnabled = ((CheckBoxPreferenceWithSummary) findPreference("WmcPlayerWakeOnLanEnabled")).getStoredValue();

        if (serverNamePref.length() <= 0) {
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_server_name, R.string.ok);
        } else if (!this.isValidIp(serverIpPref))
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
        else {
            if (wolEnabled) {
                try {
                    String macAddressPref = ((EditTextPreference) findPreference("WmcPlayerWakeOnLanMacAddress")).getText();
                    // Called only for its exception; the parsed bytes are discarded, and any
                    // exception thrown here counts as an invalid MAC.
                    WakeOnLan.getMacBytes(macAddressPref);
                } catch (Exception e) {
                    DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_mac_address, R.string.ok);
                    return;
                }
            }

            ServerTracker.WmcPlayerType type = selectedServerType();
            // UNDEFINED means no type box is checked, and the save ends with no dialog.
            if (type == ServerTracker.WmcPlayerType.UNDEFINED) return;

            this.pingServer(serverIpPref, type);
        }
    }

    /**
     * Uniqueness is checked against the type's own port, but HOST_PC is pinged on the fixed port
     * 51414; other types are pinged on their own port. A duplicate shows server_not_unique and
     * sends nothing.
     */
    private void pingServer(String ipAddress, ServerTracker.WmcPlayerType type) {

        if (ServerTracker.getInstance().isUnique(ipAddress, type.getPort(), true, false)) {
            HashMap m = new HashMap();
            m.put("command", "ping");
            this.sendCommand(ipAddress, type == ServerTracker.WmcPlayerType.HOST_PC ? 51414 : type.getPort(), m);
        } else {
            DialogHelper.showMessageDialog(getActivity(), R.string.server_not_unique, R.string.ok);
        }

    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.add_wmc_player_settings);

        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The library's list view is nested inside preferences_list_container of the shared
        // settings layout; a null list view leaves the container empty.
        View root = inflater.inflate(R.layout.settings, container, false);
        ViewGroup wrapper = (ViewGroup) root.findViewById(R.id.preferences_list_container);

        View listView = super.onCreateView(inflater, wrapper, savedInstanceState);
        if (listView != null) wrapper.addView(listView);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, R.id.action_bar_btn_done, 0,
                getActivity().getString(R.string.menu_Add))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new SaveMenuClickListener()).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item = menu.findItem(R.id.action_bar_btn_done);
        item.setVisible(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Enable only one checkbox
        ArrayList<String> keys = ServerTracker.WmcPlayerType.getKeys();
        // Makes the type boxes behave like radio buttons: checking one unchecks every other type
        // key. Unchecking a box touches no other box, so none may be checked, and
        // selectedServerType then returns UNDEFINED.
        if (keys.contains(key)) {
            boolean isChecked = sharedPreferences.getBoolean(key, false);
            if (isChecked) {
                for (int j = 0; j < keys.size(); j++) {
                    if (!keys.get(j).equals(key)) {
                        ((CheckBoxPreferenceWithSummary) findPreference(keys.get(j))).persistChecked(false);
                    }
                }

            }
        }

        // Shows the MAC and timeout fields only while wake-on-LAN is checked.
        if ("WmcPlayerWakeOnLanEnabled".equals(key)) {
            // Only the rows are detached or re-attached, so they appear exactly while wake-on-LAN
            // is checked, and macAddressPreference and timeoutPreference still point to them.
            PreferenceCategory wolCategory = (PreferenceCategory) findPreference("WmcPlayerWakeOnLan");
            if (sharedPreferences.getBoolean(key, false)) {
                wolCategory.addPreference(macAddressPreference);
                wolCategory.addPreference(timeoutPreference);
            } else {
                wolCategory.removePreference(macAddressPreference);
                wolCategory.removePreference(timeoutPreference);
            }
        }
    }

    @Override
    public void onError(String methodName, String exception) {
        ((MainBaseActivity) getActivity()).hideProgress();
        // Only hides progress and shows the method name; resultBundle is left as it was, so a
        // failed ping adds no player.
        new ErrorDialog(getActivity(), methodName);
    }

    @Override
    public void onResults(ArrayList results) {
        ((MainBaseActivity) getActivity()).hideProgress();

        // Only the first result map is read, and only when it holds a ping entry; any other reply
        // does nothing beyond hiding progress.
        if (results == null) return;

        if (((HashMap) results.get(0)).get("ping") != null) {
            String product = (String) ((HashMap) results.get(0)).get("product");

            // The product must equal one of two exact strings, else require_wmc is shown. A
            // matching product below the minimum version given to isVersionAtLeast gets
            // require_wmc_update instead.
            if (!"My Movies for Windows".equals(product) && !"My Movies for Windows Media Center".equals(product))
                DialogHelper.showMessageDialog(getActivity(), R.string.require_wmc, R.string.ok);
            else {
                String wmcVerString = (String) ((HashMap) results.get(0)).get("version");
                if (!RemoteCommandClient.isVersionAtLeast(wmcVerString, "4.0.5.107")) {
                    DialogHelper.showMessageDialog(getActivity(), R.string.require_wmc_update, R.string.ok);
                } else {
                    // The type is read again rather than carried over from saveServer, so a box
                    // changed during the ping decides the stored port.
                    ServerTracker.WmcPlayerType type = this.selectedServerType();
                    boolean wolEnabled = ((CheckBoxPreferenceWithSummary) findPreference("WmcPlayerWakeOnLanEnabled")).getStoredValue();
                    resultBundle = new Bundle();
                    resultBundle.putString("name", ((EditTextPreference) findPreference("WmcPlayerServerName")).getText());
                    resultBundle.putString("ip", ((EditTextPreference) findPreference("WmcPlayerServerIp")).getText());
                    resultBundle.putInt("port", type.getPort());
                    // With wake-on-LAN off, the MAC and wait entries hold a single space rather
                    // than being absent. The keys match those
                    // RemoteControlFragment.addPlayerFromResult reads for this screen, where the
                    // port falls back to 51408 if missing.
                    resultBundle.putString("mac address", wolEnabled ? ((EditTextPreference) macAddressPreference).getText().toString() : " ");
                    resultBundle.putString("wake after wol", wolEnabled ? ((EditTextPreference) timeoutPreference).getText().toString() : " ");
                    ((MainBaseActivity) getActivity()).onFragmentShown(this);
                }
            }
        }
    }

    private void setupPreferences() {

        // Every build checks the first type key and unchecks the rest. From the second key on, the
        // index is appended to the title: with three keys, the second and third titles end in " 1"
        // and " 2".
        ArrayList<String> keys = ServerTracker.WmcPlayerType.getKeys();
        ((CheckBoxPreferenceWithSummary) findPreference(keys.get(0))).persistChecked(true);

        for (int j = 1; j < keys.size(); j++) {
            findPreference(keys.get(j)).setTitle(findPreference(keys.get(j)).getTitle() + " " + (j));
            ((CheckBoxPreferenceWithSummary) findPreference(keys.get(j))).persistChecked(false);
        }

        // Captured before the rows are removed at the end of this method, since findPreference no
        // longer finds detached rows.
        macAddressPreference = findPreference("WmcPlayerWakeOnLanMacAddress");
        timeoutPreference = findPreference("WmcPlayerWakeOnLanTimeout");

        // Returning true lets the new value be stored, and false rejects it. An empty name is
        // accepted with a required summary, leaving saveServer to block it.
        findPreference("WmcPlayerServerName").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                String input = (String) newValue;

                if (TextUtils.isEmpty(input)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    preference.setSummary(input);
                }
                return true;
            }
        });

        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.')
                        return "";
                }
                return null;
            }
        };


        // A non-empty IP that isValidIp rejects is refused with a dialog and the old value kept.
        findPreference("WmcPlayerServerIp").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                String input = (String) newValue;

                if (TextUtils.isEmpty(input)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    if (!isValidIp(input)) {
                        DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
                        return false;
                    }

                    preference.setSummary(input);
                }
                return true;
            }
        });

        // Same pattern as the IP row, using an exception from WakeOnLan.getMacBytes as the test
        // for a bad MAC.
        findPreference("WmcPlayerWakeOnLanMacAddress").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {

                String input = (String) newValue;

                if (TextUtils.isEmpty(input)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    try {
                        WakeOnLan.getMacBytes(input);
                    } catch (Exception e) {
                        DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_mac_address, R.string.ok);
                        return false;
                    }

                    preference.setSummary(input);
                }
                return true;
            }
        });

        InputFilter filter2 = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)))
                        return "";
                }
                return null;
            }
        };

        findPreference("WmcPlayerWakeOnLanTimeout").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                String input = (String) newValue;

                if (TextUtils.isEmpty(input)) {
                    preference.setSummary(getActivity().getString(R.string.required));
                } else {
                    preference.setSummary(input);
                }
                return true;
            }
        });

        ((EditTextPreference) findPreference("WmcPlayerServerName")).setText("");
        ((EditTextPreference) findPreference("WmcPlayerServerIp")).setText("");
        ((CheckBoxPreferenceWithSummary) findPreference("WmcPlayerWakeOnLanEnabled")).persistChecked(false);
        ((EditTextPreference) macAddressPreference).setText("");
        ((EditTextPreference) timeoutPreference).setText(defaultTimeout);
        ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(macAddressPreference);
        ((PreferenceCategory) findPreference("WmcPlayerWakeOnLan")).removePreference(timeoutPreference);

    }

    /**
     * Returns the first checked key in key order, so if several were checked the earliest wins;
     * none checked gives UNDEFINED.
     */
    private ServerTracker.WmcPlayerType selectedServerType() {
        ArrayList<String> keys = ServerTracker.WmcPlayerType.getKeys();
        for (int j = 0; j < keys.size(); j++) {
            if (((CheckBoxPreferenceWithSummary) findPreference(keys.get(j))).getStoredValue()) {
                return ServerTracker.WmcPlayerType.fromKey(keys.get(j));
            }
        }

        return ServerTracker.WmcPlayerType.UNDEFINED;
    }

    /**
     * Writes ip and port into the caller's map before sending. The progress shown here is hidden
     * by onResults or onError, which receive the reply because this fragment is the listener.
     */
    private void sendCommand(String aIpAddress, int aPort, HashMap aCommand) {
        aCommand.put("ip", aIpAddress);
        aCommand.put("port", String.valueOf(aPort));
        RemoteCommandClient client = new RemoteCommandClient(this);
        client.sendAsync(aCommand);

        ((MainBaseActivity) getActivity()).showProgress();
    }

    private boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) return false;

        // Matches dotted IPv4 text with four numeric parts; a value with only three parts fails.
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    @Override
    public int getTitleResId() {
        return R.string.add_server;
    }

    @Override
    public Bundle getResultBundle() {
        return resultBundle;
    }

    @Override
    public Screen getScreen() {
        return Screen.ADD_WMC_PLAYER_SETTINGS;
    }
}
