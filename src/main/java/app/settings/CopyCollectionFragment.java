/*
 * Copies another account's collection into the signed-in account, identifying the source either
 * through the app's login screen or through Facebook login. The login button opens the login
 * screen; on each resume, copyWithLoggedInAccount checks for a pending login screen, takes the
 * credentials bundle from the activity and starts copyCollection. The Facebook button runs
 * startFacebookLogin, which has the server authenticate the access token, derives the source
 * password, checks those credentials and then calls copyCollection. copyCollection sends the
 * transfer command on a background thread and, on success, asks whether to start a profile sync,
 * while the checkbox decides whether the source is invalidated.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.api.SyncManager;
import app.params.CommandResponseParser;
import app.startup.LoginFragment;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.util.Md5Hex;

import api.response.GenericApiResponseParser;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.Arrays;
import java.util.HashMap;

import settings.AppSettings;

import ui.dialogs.ErrorDialog;

public class CopyCollectionFragment extends ScreenFragment {

    /**
     * Prefixed to the Facebook user id before hashing to form the source account's password;
     * changing it changes every derived password.
     */
    private final String validationSalt = "FACEBOOK_VALIDATION_SALT";
    /**
     * Null until startFacebookLogin creates it; onActivityResult forwards results to it only once
     * it exists.
     */
    private CallbackManager callbackManager = null;
    /**
     * Assigned at the end of setupViews; read when a copy starts to set the invalidatesource
     * parameter.
     */
    private CheckBox invalidateSourceBox = null;
    /**
     * Kept so the copy task can hold the screen on during the transfer and release it afterwards.
     */
    private View fragmentView = null;

    @Override
    public int getTitleResId() {
        return R.string.copy_collection;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.COPY_COLLECTION;
    }

    /**
     * Reports this fragment as done to the activity and returns true, marking the press as
     * handled.
     */
    @Override
    public boolean onBackPressed() {
        ((MainBaseActivity)getActivity()).onFragmentShown(this);
        return true;
    }

    /**
     * The Facebook login activity reports back here, and forwarding to callbackManager is what
     * triggers the registered onSuccess, onCancel or onError.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.copy_collection_fragment, container, false);
        setupViews(fragmentView);
        return fragmentView;
    }

    /**
     * Removes every menu item for this screen; skipped while detached.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return;
        }

        menu.clear();
    }

    /**
     * Runs on every resume, including the return from the login screen, which is how a regular
     * login leads into a copy.
     */
    @Override
    public void onResume() {
        super.onResume();

        copyWithLoggedInAccount();
    }

    /**
     * Shows progress, creates a new callback manager, registers the callback, and only then
     * requests login with the email read permission, so the callback is in place before the result
     * comes back.
     */
    private void startFacebookLogin() {
        ((MainBaseActivity)getActivity()).showProgress();

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Read on the main thread before the task starts, so the background work
                        // never touches the view.
                        final boolean invalidate = invalidateSourceBox.isChecked();
                        new AsyncTask<Void, Void, String>() {

                            private String facebookId = "";
                            private String password = "";

                            @Override
                            protected String doInBackground(Void... params) {
                                // First step: the server authenticates the access token; success
                                // needs the call to succeed and the result map's "status" to equal
                                // "ok", ignoring case, otherwise the call's error text is
                                // returned.
                                ApiCall authenticationCall = new ApiCall(ApiEndpoint.AuthenticateFacebookUser);
                                authenticationCall.addParam("accesstoken", loginResult.getAccessToken().getToken());
                                authenticationCall.execute();

                                GenericApiResponseParser authParser = (GenericApiResponseParser)authenticationCall.getParser();
                                HashMap<Object, Object> authResult = (HashMap<Object, Object>)authParser.getResultMap();
                                if (!authenticationCall.isSuccessful() || !authResult.containsKey("status") || !((String)authResult.get("status")).equalsIgnoreCase("ok")) {
                                    return authenticationCall.getError();
                                }
                                // user info
                                String userId = (String)authResult.get("facebookId");
                                // facebookId keeps the full returned id and serves as the source
                                // username, while userId loses the "facebook-" prefix and feeds
                                // the hash: id "facebook-123" gives username "facebook-123" and
                                // hash input salt plus "123".
                                userId = userId.replace("facebook-", "");
                                facebookId = (String)authResult.get("facebookId");
                                // The account password is derived from the Facebook user id
                                password = Md5Hex.md5Hex(validationSalt + userId);
                                // Copying from the account that is already signed in is refused
                                // with a dedicated message.
                                if (facebookId.equals(AppSettings.session.getUsername())) {
                                    return getString(R.string.dialog_copy_collection_same_user);
                                }
                                // Second step: a sync-date call with caching disabled, sending the
                                // derived username and password to the server before any copy
                                // starts.
                                ApiCall validationCall = new ApiCall(ApiEndpoint.CheckCollectionSyncDate);
                                validationCall.setCacheDisabled(true);
                                validationCall.addParam("username", facebookId);
                                validationCall.addParam("password", password);
                                validationCall.execute();
                                // An empty string means success; any other returned text is shown
                                // as an error by onPostExecute.
                                if (validationCall.isSuccessful()) {
                                    return "";
                                }
                                return validationCall.getError();
                            }

                            @Override
                            protected void onPostExecute(String error) {
                                super.onPostExecute(error);

                                // The fragment may have been detached while the task ran; in that
                                // case nothing is shown.
                                if (getActivity() == null) {
                                    return;
                                }

                                MainBaseActivity activity = (MainBaseActivity)getActivity();
                                activity.hideProgress();

                                if (!TextUtils.isEmpty(error)) {
                                    new ErrorDialog(getActivity(), error);
                                } else {
                                    copyCollection(facebookId, password, invalidate);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancel() {
                        if (getActivity() == null) {
                            return;
                        }

                        MainBaseActivity activity = (MainBaseActivity)getActivity();
                        activity.hideProgress();
                    }

                    // An authorization error while a current token exists logs out and starts the
                    // login again; other errors hide progress and show the exception message.
                    @Override
                    public void onError(FacebookException e) {
                        if (e instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                startFacebookLogin();
                            }
                        } else {
                            if (getActivity() == null) {
                                return;
                            }

                            MainBaseActivity activity = (MainBaseActivity)getActivity();
                            activity.hideProgress();
                            new ErrorDialog(getActivity(), e.getMessage().toString());
                        }
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
    }

    /**
     * Sends the transfer command with the source username, password and invalidate flag as "true"
     * or "false", waiting up to the given timeout; a non-empty result is treated as error text, an
     * empty one as success.
     */
    private void copyCollection(final String username, final String password, final boolean invalidateSource) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                final StringBuffer result = new StringBuffer();
                final CommandResponseParser parser = new CommandResponseParser();
                final HashMap<String, String> values = new HashMap<>();
                values.put("sourceusername", username);
                values.put("sourcepassword", password);
                values.put("invalidatesource", invalidateSource ? "true" : "false");
                parser.sendCommand(CommandResponseParser.Command.CommandTransferCollection, values, result, 10 * 60 * 1000); // 10 minutes
                return result.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                if (fragmentView != null) {
                    fragmentView.setKeepScreenOn(false);
                }

                MainBaseActivity activity = (MainBaseActivity)getActivity();
                activity.hideProgress();

                if (!TextUtils.isEmpty(result)) {
                    new ErrorDialog(getActivity(), result);
                } else {
                    // On success the user chooses whether to run a profile sync; both buttons
                    // dismiss and report this fragment as done, and the dialog cannot be
                    // cancelled, so one of them must be picked.
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SyncManager.ServerCallParams params = new SyncManager.ServerCallParams();
                                    SyncManager.INSTANCE.startProfileSync(params);
                                    dialog.dismiss();

                                    MainBaseActivity activity = (MainBaseActivity)getActivity();
                                    activity.onFragmentShown(CopyCollectionFragment.this);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    MainBaseActivity activity = (MainBaseActivity)getActivity();
                                    activity.onFragmentShown(CopyCollectionFragment.this);
                                }
                            })
                            .setMessage(getString(R.string.dialog_collection_copied_successfully))
                            .create();
                    alert.show();
                }
            }

            // Runs on the main thread before the background work: sets the long-task progress
            // message and keeps the screen on for the transfer.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                MainBaseActivity activity = (MainBaseActivity)getActivity();
                activity.setProgressMessage(getString(R.string.dialog_wait_copy_process));
                activity.showLongTaskProgress();

                if (fragmentView != null) {
                    fragmentView.setKeepScreenOn(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Acts only when the activity reports a pending login screen; the bundle taken from it is read
     * for "username" and "password" entries.
     */
    private void copyWithLoggedInAccount() {
        MainBaseActivity activity = (MainBaseActivity)getActivity();
        if (!activity.hasPendingFragment(NavigationHelper.Screen.LOGIN)) {
            return;
        }

        BaseBundle stateBundle = activity.takePendingBundle();
        if (stateBundle == null) {
            // Back from the login: no account was logged in to copy from
            return;
        }

        // The checkbox is read at resume time, so its state when returning from the login decides
        // whether the source is invalidated.
        copyCollection(stateBundle.getString("username"),
                       stateBundle.getString("password"), invalidateSourceBox.isChecked());
    }

    /**
     * Fills the prompt with the signed-in username, wires the checkbox row and the two login
     * buttons, and finally keeps a reference to the checkbox.
     */
    private void setupViews(final View rootView) {
        String desc = String.format(getString(R.string.copy_collection_prompt), AppSettings.session.getUsername());

        ((TextView)rootView.findViewById(R.id.description)).setText(desc);
        // Tapping the whole row flips the checkbox, found by the platform checkbox id inside the
        // root view.
        rootView.findViewById(R.id.invalidate_source_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = rootView.findViewById(android.R.id.checkbox);
                boolean checked = checkBox.isChecked();
                checkBox.setChecked(!checked);
            }
        });
        rootView.findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the login screen which title to show and to run its copy-collection action
                // before closing.
                Bundle loginBundle = new Bundle();
                loginBundle.putInt(LoginFragment.LoginArgument.FragmentTitleStringResId.name(), R.string.copy_collection_log_in);
                loginBundle.putSerializable(LoginFragment.LoginArgument.ActionAfterDoneBeforeClose.name(), LoginFragment.ActionAfterDoneBeforeClose.ForCopyCollection);

                MainBaseActivity activity = (MainBaseActivity)getActivity();
                activity.openFragmentWithArgs(NavigationHelper.Screen.LOGIN, loginBundle);
            }
        });
        rootView.findViewById(R.id.facebook_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFacebookLogin();
            }
        });
        // Assigned last; the listeners above only read it when clicked, after setup has finished.
        invalidateSourceBox = rootView.findViewById(android.R.id.checkbox);
    }
}
