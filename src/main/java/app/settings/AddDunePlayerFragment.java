/*
 * Collects a name, an IPv4 address and one of three player types for a Dune player, checks them,
 * and confirms the host answers a status request before reporting a result. Tapping Add runs
 * validateAndSave, which rejects bad input and calls requestStatus. onResult reads the fields
 * again and fills resultBundle with name, ip and the selected type, while onError closes the wait
 * dialog and shows the message. Two mechanisms keep the three type check boxes exclusive.
 * ExclusiveCheckListener handles clicks, and onSharedPreferenceChanged handles stored values while
 * the fragment is resumed.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.discovery.ServerTracker;
import app.movies.SearchFilter2;
import app.params.XmlRequestClient;
import app.ui.NavigationHelper;
import app.ui.ThemeUtils;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ui.dialogs.DialogHelper;
import ui.dialogs.ErrorDialog;

public class AddDunePlayerFragment extends SettingsBaseFragment implements XmlRequestClient.ResultListener,
                                                                           SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * One instance serves all three type boxes and reads typePreferences to find the others.
     */
    private ExclusiveCheckListener exclusiveListener = new ExclusiveCheckListener();

    /**
     * Holds the type boxes in the order Full, Medium, Simple. A box's position in this list is the
     * id passed to DunePlayerType.fromId in getSelectedType.
     */
    private ArrayList typePreferences = new ArrayList();

    /**
     * Stays null until the status request succeeds.
     */
    private Bundle resultBundle = null;

    @Override
    public int getTitleResId()
    {
        return R.string.add_player;
    }

    @Override
    public NavigationHelper.Screen getScreen()
    {
        return NavigationHelper.Screen.ADD_DUNE_PLAYER_SETTINGS;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.add_dune_player_settings);
        bindPreferences();
    }

    /**
     * Same order of checks as the bridge screen: empty name, invalid IP, then an already listed
     * address. The host is contacted only when all three pass. There is no port here, so the bare
     * address is the duplicate key.
     */
    private void validateAndSave()
    {
        String serverName = ((EditTextPreference)findPreference("DunePlayerServerName")).getText();
        String serverAddress = ((EditTextPreference)findPreference("DunePlayerServerIp")).getText();

        if ("".equals(serverName))
            DialogHelper.showMessageDialog(getActivity(), R.string.empty_player_name, R.string.ok);
        else if (!(isValidIp(serverAddress)))
            DialogHelper.showMessageDialog(getActivity(), R.string.not_valid_ip, R.string.ok);
        else if (isDuplicateDevice(serverAddress))
            DialogHelper.showMessageDialog(getActivity(), R.string.dune_already_have_player, R.string.ok);
        else
            requestStatus(serverAddress);
    }

    @Override
    public Bundle getResultBundle()
    {
        return resultBundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.settings, container, false);

        ViewGroup preferencesListContainer = (ViewGroup) v.findViewById(R.id.preferences_list_container);
        View preferencesView = super.onCreateView(inflater, preferencesListContainer, savedInstanceState);

        if(preferencesView != null)
            preferencesListContainer.addView(preferencesView);

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so stored-value changes are not handled while
        // the fragment is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();

        menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.menu_Add))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new AddMenuClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem menuItem = menu.findItem(R.id.action_bar_btn_done);
        menuItem.setVisible(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Acts only when the changed key is a type name and its stored value is now true. Every
        // other type is then persisted as false; for example, if the second type becomes true, the
        // first and third are written false. Those false writes fall into the ignored case, so the
        // cascade stops after one level.
        ArrayList<String> typeNames = ServerTracker.DunePlayerType.getTypeNames();

        if (typeNames.contains(key) && sharedPreferences.getBoolean(key,false))
        {
            for (int i = 0; i < typeNames.size(); i++)
            {
                if (!(typeNames.get(i).equals(key)))
                    ((CheckBoxPreferenceWithSummary)findPreference(typeNames.get(i))).persistChecked(false);
            }
        }
    }

    private class AddMenuClickListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            validateAndSave();
            return true;
        }
    }

    /**
     * Collects the three type boxes, attaches the shared listener, unchecks them all, and then
     * checks the first. A fresh screen therefore starts with only Full selected.
     */
    private void bindPreferences()
    {
        Preference typeLarge = findPreference("DunePlayerTypeFull");
        typePreferences.add(typeLarge);

        Preference typeMedium = findPreference("DunePlayerTypeMedium");
        typePreferences.add(typeMedium);

        Preference typeSimple = findPreference("DunePlayerTypeSimple");
        typePreferences.add(typeSimple);

        for(int i = 0; i < typePreferences.size(); i++)
        {
            ((Preference)typePreferences.get(i)).setOnPreferenceChangeListener(exclusiveListener);
            ((CheckBoxPreference)(typePreferences.get(i))).setChecked(false);
        }

        ((CheckBoxPreference)(typePreferences.get(0))).setChecked(true);

        Preference serverName = findPreference("DunePlayerServerName");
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

        // Drops any inserted chunk containing a character other than a digit or a dot. Returning
        // null keeps the input unchanged.
        InputFilter ipDigitsFilter = (source, start, end, dest, dstart, dend) ->
        {
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {
                    return "";
                }
            }
            return null;
        };

        Preference ipAddress = findPreference("DunePlayerServerIp");
        ipAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String stringValue = ((String) newValue);

                // An empty value only marks the field as required. A non-empty invalid IP is
                // refused by returning false, so the old text stays.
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
        ((EditTextPreference)findPreference("DunePlayerServerName")).setText("");
        ((EditTextPreference)findPreference("DunePlayerServerIp")).setText("");

    }

    /**
     * Sends a single cmd=status request to the entered host. Any reply that reaches onResult is
     * taken as proof the player answered, and its content is not read.
     */
    private void requestStatus(String ipAddress)
    {
        ((MainBaseActivity)getActivity()).showWaitDialog();

        HashMap<String,String> requestParams = new HashMap<String,String>(1);
        requestParams.put("cmd","status");

        XmlRequestClient statusRequestClient = new XmlRequestClient(this);
        statusRequestClient.setHost(ipAddress);

        statusRequestClient.enqueue(requestParams);
    }

    @Override
    public void onResult(XmlRequestClient.Request request)
    {
        ((MainBaseActivity)getActivity()).dismissProgressDialog();
        // Reads the type from stored check box values, not from the request.
        ServerTracker.DunePlayerType deviceType = getSelectedType();

        resultBundle = new Bundle();
        // Name and ip are read back from the preferences, so they reflect the fields when the
        // reply arrives. Nothing is added to ServerTracker here; the caller receives name, ip and
        // type in the bundle.
        resultBundle.putString("name",((EditTextPreference)findPreference("DunePlayerServerName")).getText());
        resultBundle.putString("ip", ((EditTextPreference)findPreference("DunePlayerServerIp")).getText());
        resultBundle.putString("type",deviceType.getType());

        ((MainBaseActivity) getActivity()).onFragmentShown(this);
    }

    /**
     * Returns the type for the first box whose stored value is true, using its list position as
     * the id. If no box is stored true, it falls back to id 0, the Full box.
     */
    private ServerTracker.DunePlayerType getSelectedType()
    {
        for (int i = 0; i < typePreferences.size(); i++)
        {
            if (((CheckBoxPreferenceWithSummary)(typePreferences.get(i))).getStoredValue())
            {
                return ServerTracker.DunePlayerType.fromId(i);
            }
        }
        return ServerTracker.DunePlayerType.fromId(0);
    }

    private boolean isDuplicateDevice(String ipAddress)
    {
        if (TextUtils.isEmpty(ipAddress))
            return false;
        else
        {
            // Compares against the titles of the players ServerTracker already holds. An empty
            // address never counts as a duplicate.
            List<SearchFilter2> allDunePlayers = ServerTracker.getInstance().getDunePlayers();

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

    private boolean isValidIp(String ip)
    {
        if (TextUtils.isEmpty(ip))
            return false;
        else
            return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    // Unchecks the other player types when one gets checked; unchecking is refused.
    private class ExclusiveCheckListener implements Preference.OnPreferenceChangeListener
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o)
        {
            // setChecked(false) on the other boxes persists the new values but does not call this
            // listener again. Returning false for an uncheck keeps the box checked, so a click can
            // move the selection but cannot clear it.
            boolean isChecked = (Boolean)o;
            if (isChecked)
            {
                for (int i = 0; i < typePreferences.size(); i++)
                {
                    if (!(typePreferences.get(i)).equals(preference))
                        ((CheckBoxPreference) (typePreferences.get(i))).setChecked(false);
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public void onError(XmlRequestClient.Request request, String errorMessage)
    {
        ((MainBaseActivity)getActivity()).dismissProgressDialog();

        // A null message only closes the wait dialog, with no error dialog shown.
        if( errorMessage != null)
            new ErrorDialog(getActivity(), errorMessage);
    }
}
