/*
 * Shows a form for reporting a missing TV series, with title, production year, country and
 * website, and sends it to the server under the CommandReportMissingTVSeries command. The inputs
 * are copied into a Parcelable ReportMissingTvSeriesData that is saved in onSaveInstanceState and
 * read back in restoreState when the view is recreated. Tapping the done menu action runs
 * submitReport, which checks the fields, fills reportData and starts an AsyncTask. That task sends
 * the request off the UI thread through sendReportRequest and then shows a success or error
 * dialog. The country row opens a dropdown, and showCountry stores the chosen country's display
 * name in the country view's tag.
 */
package dk.alvelor.mymoviesforandroidcore.ui.contribution.reportmissingitem;

import app.params.CommandResponseParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.movies.Country;
import app.subscription.SubscriptionManager;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import ui.dialogs.DialogHelper;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.HashMap;

public class ReportMissingTvSeriesFragment extends ScreenFragment implements View.OnClickListener {

    /**
     * Values to submit. onCreate creates them, restoreState may replace them, and the background
     * task reads them.
     */
    private ReportMissingTvSeriesData reportData = null;

    private EditText titleInput = null;
    private EditText yearInput = null;

    /**
     * Displays the localized country name, while its tag holds the display name that is sent.
     */
    private TextView countryView = null;
    private ImageView flagView = null;
    private RelativeLayout countryContainer = null;

    private EditText websiteInput = null;

    /**
     * Reads the three text inputs and the country tag into data. The tag is set only by
     * showCountry, so it is the last country drawn, not the visible text.
     */
    private void fillData(ReportMissingTvSeriesData data) {
        data.title = String.valueOf(titleInput.getText());
        data.year = String.valueOf(yearInput.getText());
        data.webLink = String.valueOf(websiteInput.getText());
        data.country = (String) countryView.getTag();
    }

    /**
     * Two-stage validation, with a separate dialog for each stage: empty title, year or website
     * first, then the country; only a form passing both is sent.
     */
    private void submitReport() {
        boolean submit = true;

        // check fields
        if (titleInput.getText().length() == 0) { submit = false; }
        if (yearInput.getText().length() == 0) { submit = false; }
        if (websiteInput.getText().length() == 0) { submit = false; }

        if (!submit) {
            DialogHelper.showMessageDialog(getActivity(), R.string.fill_all_fields, R.string.ok);
            return;
        }

        // check country
        if (TextUtils.isEmpty(countryView.getText()) || TextUtils.equals(countryView.getText(), getActivity().getString(R.string.required))) {
            // The country is unset while its view is empty or still reads R.string.required,
            // meaning no country has been drawn by showCountry.
            submit = false;
        }

        if (!submit) {
            DialogHelper.showMessageDialog(getActivity(), R.string.input_country, R.string.ok);
            return;
        }

        // The keyboard is hidden before the wait dialog is shown.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(yearInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(websiteInput.getWindowToken(), 0);

        // Save all data to reportData obj
        fillData(reportData);

        // reportData has just been filled, so doInBackground sends current values. The wait dialog
        // opens in onPreExecute and closes in onPostExecute before the result dialog.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return sendReportRequest();
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                super.onPostExecute(errorMessage);
                // If the fragment left its activity while the request ran, no dialog can be shown,
                // so the result is ignored.
                if (getActivity() == null) { return; }

                ((MainBaseActivity) getActivity()).dismissProgressDialog();
                // sendReportRequest returns an empty string only on success.
                if (TextUtils.isEmpty(errorMessage)) {
                    showSuccessDialog();
                } else {
                    showErrorDialog(errorMessage);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }
        };
        // The thread pool executor keeps this request from waiting behind other AsyncTasks on the
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * Finds the form views in the inflated layout and registers the country row's click listener;
     * restoreState depends on these views being bound.
     */
    private void bindViews(View view) {
        titleInput = (EditText) view.findViewById(com.facebook.R.id.title);
        yearInput = (EditText) view.findViewById(R.id.production_year);

        countryView = (TextView) view.findViewById(R.id.country);
        flagView = (ImageView) view.findViewById(R.id.country_flag);
        countryContainer = (RelativeLayout) view.findViewById(R.id.country_container);

        websiteInput = (EditText) view.findViewById(R.id.website);

        countryContainer.setOnClickListener(this);
    }

    /**
     * Blocking call that returns an empty string on success or an error text; it is run only from
     * doInBackground.
     */
    private String sendReportRequest() {
        CommandResponseParser cmdresponse = new CommandResponseParser();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", reportData.title);
        params.put("year", reportData.year);
        params.put("country", reportData.country);
        params.put("weblink", reportData.webLink);
        // includes information about client
        params.put("client", SubscriptionManager.INSTANCE.getUserTier().getInnerName());
        params.put("client_version", MyMoviesApp.versionName);

        // Text left in this buffer by sendCommand is treated as the error message.
        StringBuffer sbuf = new StringBuffer();
        HashMap<String, String> resultdictionary = cmdresponse.sendCommand(CommandResponseParser.Command.CommandReportMissingTVSeries, params,
                sbuf, 30000);
        // Success requires an empty buffer, a non-null result and status "ok". For example, a null
        // result with an empty buffer yields "Error sending request", while a buffer holding text
        // returns that text.
        if (sbuf.length() == 0 && resultdictionary != null
                && ("ok".equals(resultdictionary.get("status")) == true)) {
            // success
            return "";
        } else {
            if (TextUtils.isEmpty(sbuf.toString())) {
                return "Error sending request";
            } else {
                return sbuf.toString();
            }
        }
    }

    /**
     * Loads the data saved under "mReportMissingTvSeriesData", the key onSaveInstanceState writes.
     * The country is drawn again so that its tag, which fillData reads, is set on the new view.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) { return; }
        reportData = (ReportMissingTvSeriesData) savedInstanceState.getParcelable("mReportMissingTvSeriesData");
        if (!TextUtils.isEmpty(reportData.country)) {
            showCountry(Country.fromName(reportData.country));
        }
    }

    private void showErrorDialog(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty message falls back to the report_not_submitted_prompt2 text, so the dialog body
        // is never blank.
        builder.setTitle(R.string.report_not_submitted_title).setMessage(TextUtils.isEmpty(message) ? getString(R.string.report_not_submitted_prompt2) : message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // OK only closes the dialog, keeping the form contents for a retry.
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Non-cancelable dialog; pressing OK calls onFragmentShown on MainBaseActivity with this
     * fragment.
     */
    private void showSuccessDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.report_submitted_title).setMessage(getString(R.string.report_submitted_prompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        ((MainBaseActivity) getActivity()).onFragmentShown(ReportMissingTvSeriesFragment.this);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Draws the flag and localized name, and puts displayName in the tag, the value submitted by
     * fillData and looked up by Country.fromName. The text takes the theme's text_1Color.
     */
    private void showCountry(Country country) {
        flagView.setVisibility(View.VISIBLE);
        flagView.setImageResource(country.flagResId);
        countryView.setText(getString(country.nameResId));
        countryView.setTag(country.displayName);
        countryView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
    }

    @Override
    public int getTitleResId() {
        return R.string.missing_tv_series;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.REPORT_MISSING_TV_SERIES;
    }

    @Override
    public void onClick(View view) {
        // Opens the country dropdown preselected from reportData. A choice updates reportData and
        // the view at once.
        if (view == countryContainer) {
            Country country = Country.fromName(reportData.country);
            DialogHelper.showCountryParentalDropDown(view.getContext(), country, false, new DialogHelper.CountryListener() {
                @Override
                public void onSelected(Country selectedCountry) {
                    reportData.country = selectedCountry.displayName;
                    showCountry(selectedCountry);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so that the done action is added in onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        // An empty report, replaced in restoreState when there is saved state.
        reportData = new ReportMissingTvSeriesData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the same missing_movie layout, so the view IDs in bindViews come from that
        // layout.
        View view = inflater.inflate(R.layout.missing_movie, container, false);
        bindViews(view);
        restoreState(savedInstanceState);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // The menu is cleared each time, so the done action is the only item and is never
        // duplicated.
        menu.clear();
        menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, activity.getString(R.string.report_missing_title))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        submitReport();
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captures the current inputs before saving, including text not yet submitted.
        fillData(reportData);
        outState.putParcelable("mReportMissingTvSeriesData", reportData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Parcelable holder for the form; every field starts as an empty string.
     */
    public static class ReportMissingTvSeriesData implements Parcelable {
        public String title = "";
        public String year = "";
        public String country = "";
        public String webLink = "";

        public ReportMissingTvSeriesData() {
        }

        public static final Creator<ReportMissingTvSeriesData> CREATOR = new Creator<ReportMissingTvSeriesData>() {
            @Override
            public ReportMissingTvSeriesData createFromParcel(Parcel in) {
                return new ReportMissingTvSeriesData(in);
            }

            @Override
            public ReportMissingTvSeriesData[] newArray(int size) {
                return new ReportMissingTvSeriesData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the reading constructor, since the values are positional.
            dest.writeString(title);
            dest.writeString(year);
            dest.writeString(country);
            dest.writeString(webLink);
        }

        /**
         * Reads title, year, country and webLink in the order they were written.
         */
        protected ReportMissingTvSeriesData(Parcel in) {
            title = in.readString();
            year = in.readString();
            country = in.readString();
            webLink = in.readString();
        }

    }
}
