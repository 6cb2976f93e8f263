/*
 * Settings screen for two yes/no options, newsletter and release notifications, read from and
 * written to a server API. onCreatePreferences shows an empty preference resource and starts
 * LoadSettingsTask, whose GetNewsletterSettings call runs off the UI thread; back on the UI thread
 * it inflates the real preferences, binds the two checkbox fields, reveals the save item in the
 * menu kept by onPrepareOptionsMenu and sets the checkboxes from the returned map. The save item's
 * listener reads the two stored values and sends them through SaveSettingsTask. Both tasks show a
 * wait dialog first and skip all UI work if the activity is gone or finishing.
 */
package app.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import api.response.GenericApiResponseParser;
import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.ui.NavigationHelper;
import app.ui.ThemeUtils;
import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;
import ui.dialogs.ErrorDialog;

import java.util.HashMap;

public class NewsletterSettingsFragment extends SettingsBaseFragment {
    /**
     * Both preference fields stay null until the load task binds them; onPrepareOptionsMenu reads
     * that null to keep the save item hidden.
     */
    private CheckBoxPreferenceWithSummary newsletterPreference = null;
    private CheckBoxPreferenceWithSummary releasesPreference = null;
    /**
     * Set by onPrepareOptionsMenu and read by the load task without a null check, so the menu must
     * be prepared before the load result arrives.
     */
    private Menu optionsMenu = null;

    // Fetches the current settings, then shows the preferences and the save button
    class LoadSettingsTask extends AsyncTask {
        LoadSettingsTask() {
        }

        /**
         * Called from doInBackground on a worker thread; the whole call object is returned so
         * handleResult can read either its parser result or its error.
         */
        protected ApiCall load(Void... voidArr) {
            ApiCall apiCall = new ApiCall(ApiEndpoint.GetNewsletterSettings);
            apiCall.execute();
            return apiCall;
        }

        protected void handleResult(ApiCall apiCall) {
            super.onPostExecute(apiCall);
            // The request can outlive the screen; if the activity is null or finishing, its
            // dialogs and this fragment's preferences are not touched and the result is dropped.
            if (NewsletterSettingsFragment.this.getActivity() != null && !NewsletterSettingsFragment.this.getActivity().isFinishing()) {
                ((MainBaseActivity) NewsletterSettingsFragment.this.getActivity()).dismissProgressDialog();
                if (apiCall.hasError()) {
                    // Replaces the empty placeholder; bindPreferences must follow because the keys
                    // exist only after this inflate, and applySettings needs the bound fields.
                    NewsletterSettingsFragment.this.addPreferencesFromResource(R.xml.newsletter);
                    NewsletterSettingsFragment.this.bindPreferences();
                    NewsletterSettingsFragment.this.optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(true);
                    // The parser result is cast to a string map read under the keys "Newsletter"
                    // and "ReleaseNotification".
                    NewsletterSettingsFragment.this.applySettings((HashMap) ((GenericApiResponseParser) apiCall.getParser()).getResult());
                    return;
                }
                new ErrorDialog(NewsletterSettingsFragment.this.getActivity(), apiCall.getError());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((MainBaseActivity) NewsletterSettingsFragment.this.getActivity()).showWaitDialog();
        }

        /**
         * AsyncTask is used raw, so these overrides take Object and cast to the typed load and
         * handleResult; the executor passes an empty Void array.
         */
        @Override
        protected Object doInBackground(Object[] objArr) {
            return load((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleResult((ApiCall) obj);
        }
    }

    // Sends the chosen settings
    class SaveSettingsTask extends AsyncTask {
        /**
         * Captured on the UI thread at construction, so the worker thread sends these values
         * instead of reading the preferences.
         */
        final boolean newsletter;
        final boolean releaseNotification;

        SaveSettingsTask(boolean newsletter, boolean releaseNotification) {
            this.newsletter = newsletter;
            this.releaseNotification = releaseNotification;
        }

        protected ApiCall save(Void... voidArr) {
            ApiCall apiCall = new ApiCall(ApiEndpoint.SetNewsletterSettings);
            // Booleans travel as the strings "True" and "False", the same spelling applySettings
            // matches when loading.
            apiCall.addParam("newsletter", this.newsletter ? "True" : "False");
            apiCall.addParam("releasenotification", this.releaseNotification ? "True" : "False");
            apiCall.execute();
            return apiCall;
        }

        protected void handleResult(ApiCall apiCall) {
            super.onPostExecute(apiCall);
            if (NewsletterSettingsFragment.this.getActivity() != null && !NewsletterSettingsFragment.this.getActivity().isFinishing()) {
                ((MainBaseActivity) NewsletterSettingsFragment.this.getActivity()).dismissProgressDialog();
                if (apiCall.hasError()) {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(NewsletterSettingsFragment.this.getActivity(), NewsletterSettingsFragment.this.getString(R.string.settings_updated_successfully), 0).show();
                    return;
                }
                new ErrorDialog(NewsletterSettingsFragment.this.getActivity(), apiCall.getError());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((MainBaseActivity) NewsletterSettingsFragment.this.getActivity()).showWaitDialog();
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return save((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleResult((ApiCall) obj);
        }
    }

    private class NewsletterSaveListener implements MenuItem.OnMenuItemClickListener {
        private NewsletterSaveListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            NewsletterSettingsFragment.this.saveSettings();
            // Returning true marks the click as handled.
            return true;
        }
    }

    private void bindPreferences() {
        // These keys must match those declared in the newsletter preference resource inflated by
        // the load task.
        this.newsletterPreference = (CheckBoxPreferenceWithSummary) findPreference("NewsletterSetting");
        this.releasesPreference = (CheckBoxPreferenceWithSummary) findPreference("ReleasesSetting");
    }

    private void applySettings(HashMap<String, String> hashMap) {
        // Only the exact string "True" checks a box; a missing key, null or "true" gives false,
        // e.g. {Newsletter=True, ReleaseNotification=true} checks only the newsletter box.
        this.newsletterPreference.persistChecked("True".equals((String) hashMap.get("Newsletter")));
        this.releasesPreference.persistChecked("True".equals((String) hashMap.get("ReleaseNotification")));
    }

    private void loadSettings() {
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queueing on
        // the serial default executor.
        new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void saveSettings() {
        // Both fields are dereferenced, so bindPreferences must have run; the save item stays
        // hidden until then.
        boolean newsletterChecked = this.newsletterPreference.getStoredValue();
        boolean releasesChecked = this.releasesPreference.getStoredValue();
        new SaveSettingsTask(newsletterChecked, releasesChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_newsletter;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.NEWS_SELLER_SETTINGS;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Needed for onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
        // A placeholder until the load task adds the real preferences once the server answers.
        addPreferencesFromResource(R.xml.empty);
        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.settings, container, false);
        ViewGroup viewGroup = (ViewGroup) inflate.findViewById(R.id.preferences_list_container);
        // The superclass builds the preference list with the container as parent for layout
        // params; it is then added by hand so it sits inside the settings layout.
        View preferencesView = super.onCreateView(inflater, viewGroup, savedInstanceState);
        if (preferencesView != null) {
            viewGroup.addView(preferencesView);
        }
        return inflate;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept so the load task can make the save button visible later; each new prepare hides it
        // again until the settings have loaded.
        this.optionsMenu = menu;
        // Clearing first keeps items from an earlier prepare or from the activity from piling up.
        this.optionsMenu.clear();
        this.optionsMenu.add(Menu.NONE, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.save)).setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(new NewsletterSaveListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(this.newsletterPreference != null);
    }
}
