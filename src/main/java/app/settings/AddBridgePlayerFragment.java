/*
 * Collects a name, an IPv4 address and a port for a bridge player, checks them, and asks the
 * remote host to list the devices behind it. Tapping Add runs validateAndSave, which rejects bad
 * input, joins address and port into "ip:port" in the serverAddress field, and passes that to
 * listRemoteDevices. listRemoteDevices sends the request with this fragment as listener. onResults
 * stores one SearchFilter2 per reported device in ServerTracker and builds resultBundle, while
 * onError closes the wait dialog and shows the status code. serverName and serverAddress are
 * fields so the callback sees the values captured at validation time.
 */
package app.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.discovery.ServerTracker;
import app.movies.SearchFilter2;
import app.params.RemoteCommandClient;
import app.ui.NavigationHelper;
import app.ui.ThemeUtils;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import ui.dialogs.DialogHelper;
import ui.dialogs.ErrorDialog;

public class AddBridgePlayerFragment extends SettingsBaseFragment implements RemoteCommandClient.ResponseListener
{
    /**
     * Stays null until a device listing succeeds, so getResultBundle gives null when nothing was
     * added.
     */
    private Bundle resultBundle = null;

    private String serverName = "";
    /**
     * Holds the bare address right after reading the preference, and "ip:port" once a port is
     * joined. onResults stores this joined form as each player's title.
     */
    private String serverAddress = "";

    @Override
    public int getTitleResId()
    {
        return R.string.add_player;
    }

    @Override
    public NavigationHelper.Screen getScreen()
    {
        return NavigationHelper.Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Without this flag onPrepareOptionsMenu is not called, and the Add action never appears.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.add_bridge_player_settings);

        // Runs after the XML is added because bindPreferences looks up keys defined by that
        // resource.
        bindPreferences();
    }

    private void validateAndSave()
    {
        serverName = ((EditTextPreference)findPreference("BridgePlayerServerName")).getText();
        serverAddress = ((EditTextPreference)findPreference("BridgePlayerServerIp")).getText();
        String port = ((EditTextPreference)findPreference("BridgePlayerServerPort")).getText();

        if ("".equals(serverName))
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
        else if (!(isValidIp(serverAddress)))
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
        else if (isDuplicateDevice(port != null ? serverAddress + ":" + port : serverAddress))
            DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
        else
        {
            // An empty port is rejected only after the duplicate check, which at that point
            // compared "ip:" with nothing after the colon.
            if (port != null)
            {
                if ("".equals(port))
                {
                    DialogHelper.showMessageDialog(getActivity(), R.string.empty_port, R.string.ok);
                    return;
                }
                else
                {
                    // The field now holds the joined form. listRemoteDevices splits it back at the
                    // colon into separate ip and port parameters.
                    serverAddress = serverAddress + ":" + port;
                }
            }
            listRemoteDevices(serverAddress);
        }

    }

    @Override
    public Bundle getResultBundle()
    {
        return resultBundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the settings layout and nests the list built by the base class inside its
        // preferences_list_container.
        final View v = inflater.inflate(R.layout.settings, container, false);

        ViewGroup preferencesListContainer = (ViewGroup) v.findViewById(R.id.preferences_list_container);
        View preferencesView = super.onCreateView(inflater, preferencesListContainer, savedInstanceState);

        if(preferencesView != null)
            preferencesListContainer.addView(preferencesView);

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Clearing first removes any other items, so the Add action is the only entry.
        menu.clear();

        menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.menu_Add))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new SaveMenuClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem menuItem = menu.findItem(R.id.action_bar_btn_done);
        menuItem.setVisible(true);
    }

    private class SaveMenuClickListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            validateAndSave();
            // Returns true so the click counts as handled whether or not validation passed.
            return true;
        }
    }

    private void bindPreferences()
    {
        // The summary mirrors the typed name, or shows the required text when the name is empty.
        Preference serverName = findPreference("BridgePlayerServerName");
        serverName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String stringValue = ((String) newValue);

                if (TextUtils.isEmpty(stringValue))
                    preference.setSummary(getActivity().getString(R.string.required));
                else
                    preference.setSummary(stringValue);

                return true;
            }
        });

        // If any character in the inserted chunk is not a digit or a dot, the whole chunk is
        // dropped by returning "". Returning null keeps the input as typed. Pasting "10.0.0.a"
        // therefore inserts nothing.
        InputFilter ipDigitsFilter = (source, start, end, dest, dstart, dend) ->
        {
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {
                    return "";
                }
            }
            return null;
        };

        Preference ipAddress = findPreference("BridgePlayerServerIp");
        ipAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String stringValue = ((String) newValue);

                // An empty value is accepted and only marks the field as required. A non-empty
                // invalid IP shows a message, and returning false keeps the old value.
                if (TextUtils.isEmpty(stringValue))
                    preference.setSummary(getActivity().getString(R.string.required));
                else if (!isValidIp(stringValue))
                {
                    DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
                    return false;
                }
                else
                {
                    preference.setSummary(stringValue);
                }

                return true;
            }
        });
        // Same scheme as the IP filter, but only digits pass, so a port cannot contain dots or
        // letters.
        InputFilter portDigitsFilter = (source, start, end, dest, dstart, dend) ->
        {
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        // The bind listeners run each time the edit dialog binds its EditText, so the filters
        // apply to every edit session.
        Preference port = findPreference("BridgePlayerServerPort");
        ((EditTextPreference) ipAddress).setOnBindEditTextListener(editText -> editText.setFilters(new InputFilter[]{ipDigitsFilter}));
        ((EditTextPreference) port).setOnBindEditTextListener(editText -> editText.setFilters(new InputFilter[]{portDigitsFilter}));
        port.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String stringValue = ((String) newValue);

                if (TextUtils.isEmpty(stringValue))
                    preference.setSummary(getActivity().getString(R.string.required));
                else
                    preference.setSummary(stringValue);
                return true;
            }
        });

        ((EditTextPreference)findPreference("BridgePlayerServerName")).setText("");
        ((EditTextPreference)findPreference("BridgePlayerServerIp")).setText("");
        ((EditTextPreference)findPreference("BridgePlayerServerPort")).setText("51414");
    }

    /**
     * Shows the wait dialog, then sends a listremotebridgedevices command with host and port split
     * from the "ip:port" string. The reply comes back through onResults or onError, and both
     * dismiss the dialog.
     */
    private void listRemoteDevices(String ipAddress)
    {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("command","listremotebridgedevices");
        params.put("ip",ipAddress.split(":")[0]);
        params.put("port",ipAddress.split(":")[1]);

        RemoteCommandClient client = new RemoteCommandClient(this);
        client.sendAsync(params);
    }

    /**
     * Compares the key with the title of every saved bridge player. An empty key never counts as a
     * duplicate.
     */
    private boolean isDuplicateDevice(String ipAddress)
    {
        if (TextUtils.isEmpty(ipAddress))
            return false;
        else
        {
            ArrayList<SearchFilter2> allDunePlayers = ServerTracker.getInstance().loadDuneBridgePlayers();

            for (SearchFilter2 currentPlayer : allDunePlayers)
            {
                if (currentPlayer.getTitle().equals(ipAddress))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Null or empty text is rejected before the platform IP_ADDRESS pattern has to match the whole
     * string.
     */
    private boolean isValidIp(String ip)
    {
        if (TextUtils.isEmpty(ip))
            return false;
        else
            return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    @Override
    public void onError(String statusCode, String text)
    {
        ((MainBaseActivity)getActivity()).dismissProgressDialog();

        // A null status code only closes the dialog, with no error shown.
        if (statusCode != null)
            new ErrorDialog(getActivity(), statusCode);
    }

    @Override
    public void onResults(ArrayList deviceDescription)
    {
        // Each device map becomes one SearchFilter2: its title is the shared "ip:port" string, and
        // its name and detail level come from the Name and Type entries. Several devices on one
        // host all get the same title.
        for (HashMap currentDevice : (ArrayList<HashMap>)deviceDescription)
        {
            SearchFilter2 searchFilter = new SearchFilter2();
            searchFilter.setTitle(serverAddress);
            searchFilter.setName((String) currentDevice.get("Name"));
            searchFilter.setDetailLevel((String) currentDevice.get("Type"));
            ServerTracker.getInstance().addDuneBridgePlayer(searchFilter);
        }

        ((MainBaseActivity)getActivity()).dismissProgressDialog();

        // The bundle is built after every device is stored, and its ip value includes the port.
        resultBundle = new Bundle();
        resultBundle.putString("name",serverName);
        resultBundle.putString("ip",serverAddress);
        ((MainBaseActivity) getActivity()).onFragmentShown(this);
    }
}
