/*
 * Shows a form for reporting a missing movie, with title, production year, country and website,
 * and sends it to the server. The form's values are copied into a Parcelable
 * ReportMissingMovieData, which survives fragment recreation through onSaveInstanceState and
 * restoreState. The done action in the options menu calls submitReport. That method validates the
 * inputs, copies them into reportData and starts an AsyncTask whose background step,
 * sendReportRequest, builds and sends the request; the returned string picks the success or error
 * dialog. The country is chosen from a dropdown opened by tapping its row, and showCountry keeps
 * the country view's tag holding the chosen country's display name.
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

public class ReportMissingMovieFragment extends ScreenFragment implements View.OnClickListener {

    /**
     * Holds the values that are submitted. It is created in onCreate, replaced by the saved copy
     * in restoreState, and read on a background thread by sendReportRequest.
     */
    private ReportMissingMovieData reportData = null;

    private EditText titleInput = null;
    private EditText yearInput = null;

    /**
     * Shows the localized country name; its tag, not its text, carries the display name that gets
     * submitted.
     */
    private TextView countryView = null;
    private ImageView flagView = null;
    private RelativeLayout countryContainer = null;

    private EditText websiteInput = null;

    /**
     * Copies the current form contents into data. The country comes from countryView's tag, which
     * only showCountry sets, so it reflects the last country shown rather than whatever text is on
     * screen.
     */
    private void fillData(ReportMissingMovieData data) {
        data.title = String.valueOf(titleInput.getText());
        data.year = String.valueOf(yearInput.getText());
        data.webLink = String.valueOf(websiteInput.getText());
        data.country = (String) countryView.getTag();
    }

    /**
     * Validates the form and, only if it passes, sends the report in the background. The checks
     * run in two stages, each with its own message dialog: an empty title, year or website is
     * caught first, then a missing country.
     */
    private void submitReport() {
        boolean submit = true;

        // check fields
        if (titleInput.getText().length() == 0) { submit = false; }
        if (yearInput.getText().length() == 0) { submit = false; }
        if (websiteInput.getText().length() == 0) { submit = false; }

        if (!submit) {
            DialogHelper.showMessageDialog(getActivity(), dk.alvelor.mymovies4forandroidfree.R.string.fill_all_fields, dk.alvelor.mymovies4forandroidfree.R.string.ok);
            return;
        }

        // check country
        if (TextUtils.isEmpty(countryView.getText()) || TextUtils.equals(countryView.getText(), getActivity().getString(R.string.required))) {
            // A country counts as missing when its view is empty or still shows the
            // R.string.required text, that is, when showCountry has not yet drawn a selection.
            submit = false;
        }

        if (!submit) {
            DialogHelper.showMessageDialog(getActivity(), dk.alvelor.mymovies4forandroidfree.R.string.input_country, dk.alvelor.mymovies4forandroidfree.R.string.ok);
            return;
        }

        // Hides the soft keyboard before the wait dialog appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(yearInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(websiteInput.getWindowToken(), 0);

        // Save all data to reportData obj
        fillData(reportData);

        // fillData runs just before this so that the background task reads up-to-date values from
        // reportData. onPreExecute shows the wait dialog on the UI thread, doInBackground sends
        // the request, and onPostExecute closes the dialog and shows the outcome.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return sendReportRequest();
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                super.onPostExecute(errorMessage);
                // The fragment may have been detached while the request ran; with no activity
                // there is nowhere to show dialogs, so the result is dropped.
                if (getActivity() == null) { return; }

                ((MainBaseActivity) getActivity()).dismissProgressDialog();
                // An empty string is sendReportRequest's success signal; any other text is shown
                // as the error message.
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
        // Runs on the shared thread pool rather than the default serial executor, so this request
        // does not queue behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * Looks up the form views and makes the country row clickable. This must run before
     * restoreState, which draws into these views.
     */
    private void bindViews(View view) {
        titleInput = (EditText) view.findViewById(com.facebook.R.id.title);
        yearInput = (EditText) view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.production_year);

        countryView = (TextView) view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.country);
        flagView = (ImageView) view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.country_flag);
        countryContainer = (RelativeLayout) view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.country_container);

        websiteInput = (EditText) view.findViewById(dk.alvelor.mymovies4forandroidfree.R.id.website);

        countryContainer.setOnClickListener(this);
    }

    /**
     * Sends the report synchronously and returns an empty string on success or an error text
     * otherwise. Because it blocks, it is called only from doInBackground.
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

        // Any text that sendCommand leaves in this buffer is treated below as the error message.
        StringBuffer sbuf = new StringBuffer();
        HashMap<String, String> resultdictionary = cmdresponse.sendCommand(CommandResponseParser.Command.CommandReportMissingMovie, params,
                sbuf, 30000);
        // Success needs all three conditions: no error text, a non-null result, and a status of
        // "ok". For example, an empty buffer with a null result, or with status "error", falls
        // through to the generic "Error sending request"; a non-empty buffer is returned as it is.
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
     * Replaces the fresh reportData from onCreate with the copy saved under the same key that
     * onSaveInstanceState uses. The country is redrawn because a view's tag is not part of its
     * saved state, and fillData reads that tag.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) { return; }
        reportData = (ReportMissingMovieData) savedInstanceState.getParcelable("mReportMissingMovieData");
        if (!TextUtils.isEmpty(reportData.country)) {
            showCountry(Country.fromName(reportData.country));
        }
    }

    /**
     * Non-cancelable dialog showing the given message; OK only dismisses it, so the form stays
     * filled for another attempt.
     */
    private void showErrorDialog(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.report_not_submitted_title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The dialog is non-cancelable, so its OK button is the only way out; that button calls
     * onFragmentShown on MainBaseActivity with this fragment.
     */
    private void showSuccessDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.report_submitted_title).setMessage(getString(R.string.report_submitted_prompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        ((MainBaseActivity) getActivity()).onFragmentShown(ReportMissingMovieFragment.this);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the flag and the localized name, and stores displayName in the tag. That name is what
     * fillData submits and what Country.fromName later looks up. The text color switches to the
     * theme's text_1Color.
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
        return dk.alvelor.mymovies4forandroidfree.R.string.missing_movie;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.REPORT_MISSING_MOVIE;
    }

    @Override
    public void onClick(View view) {
        // Opens the country dropdown preselected with reportData's country. A selection updates
        // both reportData and the view, so the choice holds even before fillData runs.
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
        // Needed so that onPrepareOptionsMenu is called and the done action appears.
        setHasOptionsMenu(true);
        // Starts with an empty report; restoreState swaps in the saved one when the fragment is
        // recreated.
        reportData = new ReportMissingMovieData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.missing_movie, container, false);
        // Views must be bound first because restoreState may call showCountry.
        bindViews(view);
        restoreState(savedInstanceState);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        if (activity == null) { return; }

        // Clearing first leaves the done action as the only item and avoids adding it twice when
        // the menu is prepared again.
        menu.clear();
        menu.add(Menu.NONE, dk.alvelor.mymovies4forandroidfree.R.id.action_bar_btn_done, Menu.NONE, activity.getString(R.string.report_missing_title))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        submitReport();
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(dk.alvelor.mymovies4forandroidfree.R.id.action_bar_btn_done).setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the inputs first, so text typed since the last submit is saved too.
        fillData(reportData);
        outState.putParcelable("mReportMissingMovieData", reportData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Parcelable snapshot of the form; all four fields start as empty strings.
     */
    public static class ReportMissingMovieData implements Parcelable {
        public String title = "";
        public String year = "";
        public String country = "";
        public String webLink = "";

        public ReportMissingMovieData() {
        }

        public static final Creator<ReportMissingMovieData> CREATOR = new Creator<ReportMissingMovieData>() {
            @Override
            public ReportMissingMovieData createFromParcel(Parcel in) {
                return new ReportMissingMovieData(in);
            }

            @Override
            public ReportMissingMovieData[] newArray(int size) {
                return new ReportMissingMovieData[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This field order must match the Parcel constructor below, because the strings are
            // read back by position.
            dest.writeString(title);
            dest.writeString(year);
            dest.writeString(country);
            dest.writeString(webLink);
        }

        /**
         * Reads the strings in the order writeToParcel wrote them: title, year, country, webLink.
         */
        protected ReportMissingMovieData(Parcel in) {
            title = in.readString();
            year = in.readString();
            country = in.readString();
            webLink = in.readString();
        }

    }
}
