/*
 * Shows the first screen for users who are not signed in and sends each tap to its flow. Lost
 * account, help and support, login and registration open other screens through MainBaseActivity.
 * Facebook sign-in runs through the Facebook SDK and hands the token to FacebookValidationTask.
 * Trying without an account creates a temporary user with TempUserTask after a confirmation
 * dialog. Every call into the activity goes through an as? cast, so the action is skipped when the
 * fragment is detached or hosted elsewhere. onResume hides the toolbar, locks the drawer and may
 * show a one-time info dialog whose shown flag lives in AppSettings preferences.
 */
package app.startup

import android.app.AlertDialog
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.account.FacebookValidationTask
import app.account.TempUserTask
import app.subscription.SubscriptionManager
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.util.HelpUrls
import app.util.LocalizedStrings
import settings.AppSettings
import settings.SettingKey
import ui.dialogs.ErrorDialog
import java.lang.ref.WeakReference

/**
 * Startup screen offering log in, registration, Facebook log in, help and support,
 * and trying the app without a user account.
 */
class StartupFragment : ScreenFragment() {

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.STARTUP

    override fun getTitleResId(): Int = R.string.empty_string

    override fun getArgumentsBundle(): Bundle? = null

    /**
     * Kept so a later onResume can see that the dialog is still showing and not open a second
     * copy.
     */
    private var freeInfoDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.startup_fragment, container, false)
        bindButtons(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainBaseActivity)?.let { mainActivity ->
            mainActivity.hideToolbar()
            mainActivity.lockDrawerClosed()
        }
        // Runs on every resume, not only the first, so showFreeInfoDialog checks the stored flag
        // and any dialog still on screen.
        showFreeInfoDialog()
    }

    /**
     * Each findViewById result is null-checked, so a layout without one of these ids leaves that
     * control unbound instead of throwing.
     */
    private fun bindButtons(view: View?) {
        view?.findViewById<TextView>(R.id.lost_account)?.let { tv ->
            tv.paintFlags = tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // The label is the localized lost_account string with a question mark appended.
            tv.text = getString(R.string.lost_account) + "?"
            tv.setOnClickListener { v -> openLostAccount(v) }
        }
        view?.findViewById<TextView>(R.id.help_and_support)?.let { tv ->
            tv.paintFlags = tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            tv.setOnClickListener { v -> openHelpAndSupport(v) }
        }
        view?.findViewById<TextView>(R.id.try_without_user_account)?.let { tv ->
            if (SubscriptionManager.isSubscribedAndPaid) {
                tv.paintFlags = Paint.UNDERLINE_TEXT_FLAG or tv.paintFlags
                tv.setOnClickListener { v -> tryWithoutAccount(v) }
            } else {
                tv.visibility = View.GONE
            }
        }
        view?.findViewById<Button>(R.id.log_in)?.let { b ->
            b.setOnClickListener { v -> openLogin(v) }
        }
        view?.findViewById<Button>(R.id.register)?.let { b ->
            b.setOnClickListener { v -> openRegister(v) }
        }
        view?.findViewById<Button>(R.id.facebook_log_in)?.let { b ->
            b.setOnClickListener { v -> onFacebookButtonClick(v) }
        }
    }

    private fun openLostAccount(view: View) {
        (activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.LOST_ACCOUNT)
    }

    private fun openHelpAndSupport(view: View) {
        val args = Bundle().apply {
            putString(
                "URL_TO_SHOW",
                HelpUrls.getSupportUrl(LocalizedStrings.localizedLocaleName, AppSettings.language.code)
            )
            // The support URL is built from the localized locale name and the app language code;
            // the flag is passed for the SHOW_URL screen to read.
            putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, args)
    }

    private fun tryWithoutAccount(view: View) {
        // A missing key or a null preferences object both give "", which counts as no stored
        // temporary user.
        val tempGuid = AppSettings.preferences?.getString("TEMP_USER_GUID", "") ?: ""
        val tempPassword = AppSettings.preferences?.getString("TEMP_USER_PASSWORD", "") ?: ""
        // The relogin notice is shown only when both a GUID and a password are stored; otherwise
        // the first-time confirmation is shown. Both paths end in createTempUser.
        if (!TextUtils.isEmpty(tempGuid) && !TextUtils.isEmpty(tempPassword)) {
            showReloginDialog()
        } else {
            showTryWithoutRegistrationDialog()
        }
    }

    private fun openLogin(view: View) {
        val args = Bundle().apply {
            putInt(LoginFragment.LoginArgument.FragmentTitleStringResId.name, R.string.log_in)
            // The keys are the enum constant names; the title is the log_in string and the
            // after-done action is ForLogIn.
            putSerializable(LoginFragment.LoginArgument.ActionAfterDoneBeforeClose.name, LoginFragment.ActionAfterDoneBeforeClose.ForLogIn)
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.LOGIN, args)
    }

    private fun openRegister(view: View) {
        (activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.REGISTER)
    }

    private fun onFacebookButtonClick(view: View) {
        startFacebookLogin(true)
    }

    /**
     * A button tap passes true, and the retry after an authorization error passes false, so no
     * wait dialog is opened for the retry.
     */
    private fun startFacebookLogin(isFirstTry: Boolean) {
        if (isFirstTry) {
            (activity as? MainBaseActivity)?.showWaitDialog()
        }
        FacebookSdk.sdkInitialize(requireContext())
        (activity as? MainBaseActivity)?.callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(
            (activity as? MainBaseActivity)?.callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    (activity as? MainBaseActivity)?.dismissProgressDialog()
                    // Validation runs on the thread pool executor, so it can run in parallel with
                    // other AsyncTasks; the fragment is passed by weak reference.
                    FacebookValidationTask(WeakReference(this@StartupFragment), loginResult.accessToken.token)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                override fun onCancel() {
                    (activity as? MainBaseActivity)?.dismissProgressDialog()
                }

                override fun onError(exception: FacebookException) {
                    (activity as? MainBaseActivity)?.dismissProgressDialog()
                    // On an authorization error with a token still present, the SDK is logged out
                    // and login is started again; without a token the message is shown.
                    if (exception is FacebookAuthorizationException) {
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut()
                            startFacebookLogin(false)
                        } else {
                            ErrorDialog(activity, "${exception.message}")
                        }
                    } else {
                        ErrorDialog(activity, "${exception.message}")
                    }
                }
            }
        )
        // Only the email read permission is requested; the result arrives through the callback
        // registered above.
        LoginManager.getInstance().logInWithReadPermissions(
            requireActivity(), listOf("email")
        )
    }

    private fun showReloginDialog() {
        AlertDialog.Builder(context)
            .setMessage(R.string.dialog_message_relogin_temp_user)
            .setPositiveButton(R.string.ok) { _, _ -> onReloginConfirmed() }
            .create()
            .show()
    }

    private fun onReloginConfirmed() {
        createTempUser()
    }

    private fun showTryWithoutRegistrationDialog() {
        AlertDialog.Builder(context)
            .setTitle(R.string.are_you_sure)
            .setMessage(R.string.dialog_message_sure_try_without_registration)
            .setPositiveButton(R.string.yes) { _, _ -> onTryWithoutConfirmed() }
            .setNegativeButton(R.string.no, null)
            .create()
            .show()
    }

    private fun onTryWithoutConfirmed() {
        createTempUser()
    }

    private fun showFreeInfoDialog() {
        // Shown only to subscribed, paid users, and skipped when the fragment has no context.
        if (context == null || !SubscriptionManager.isSubscribedAndPaid) return
        if (freeInfoDialog?.isShowing == true) return
        val shown = AppSettings.preferences
            ?.getBoolean(SettingKey.MyMoviesFreeInfoDialogWasShown.name, false)
        // A null preferences object gives null and does not block the dialog; only a stored true
        // does.
        if (shown != null && shown) return

        // The dialog is not cancelable, so OK is the usual way out; both OK and cancel store the
        // flag, after which later resumes skip it.
        freeInfoDialog = AlertDialog.Builder(context)
            .setTitle(R.string.my_movies)
            .setMessage(R.string.dialog_my_movies_free_info)
            .setCancelable(false)
            .setOnCancelListener {
                AppSettings.preferences?.edit()
                    ?.putBoolean(SettingKey.MyMoviesFreeInfoDialogWasShown.name, true)
                    ?.apply()
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                AppSettings.preferences?.edit()
                    ?.putBoolean(SettingKey.MyMoviesFreeInfoDialogWasShown.name, true)
                    ?.apply()
            }
            .create()
            .apply { show() }
    }

    private fun createTempUser() {
        // Runs on the thread pool executor with a weak reference to this fragment; both the
        // relogin and the try-without-registration dialogs reach it.
        TempUserTask(WeakReference(this))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

}
