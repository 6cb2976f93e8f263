/*
 * Checks a username and password against CheckCollection on a background thread, then routes the
 * UI by the requested follow-up action. doInBackground runs the check and, depending on
 * hasError(), may update a Facebook user's name and email from preferences and save the
 * credentials. onPostExecute dismisses the wait dialog and then either shows the error, warns
 * about a linked Facebook account, opens the welcome or collection screen, or, for
 * ForCopyCollection, puts the credentials into the LoginFragment's loginArguments and calls
 * onFragmentShown. The other tasks in this package start it with ForLogIn, ForTempUser or
 * ForCreateUser.
 */
package app.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import api.response.GenericApiResponseParser
import app.collection.CollectionPresenter
import app.database.ListState
import app.startup.LoginFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import settings.AppSettings as AppSession

class LoginTask(
    private val fragmentWeakRef: WeakReference<Fragment>,
    private val userName: String,
    private val password: String,
    private val action: LoginFragment.ActionAfterDoneBeforeClose
) : AsyncTask<Unit, Unit, ApiCall>() {
    /**
     * Both alert handlers lead to the same start screen; the dialog only holds back navigation
     * until OK is pressed.
     */
    private fun onFacebookAccountExistsOk(dialog: DialogInterface?, which: Int) {
        openStartScreen()
    }

    private fun onOtherFacebookAccountExistsOk(dialog: DialogInterface?, which: Int) {
        openStartScreen()
    }

    private fun openStartScreen() {
        // A missing preference store or an unset flag counts as true, so the welcome screen opens
        // until ShowWelcome is stored as false.
        val showWelcome = ((AppSession.getPreferences()?.getBoolean("ShowWelcome", true)) != false)

        if (showWelcome) {
            (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.openFragment(app.ui.NavigationHelper.Screen.WELCOME)
        } else {
            // The bundle sets ApplicationJustLaunched to true and CollectionKind to
            // REGULAR_COLLECTION, keyed by the enum constant names.
            val extras = Bundle()
            extras.putBoolean(CollectionPresenter.LaunchReason.ApplicationJustLaunched.name, true)
            extras.putSerializable(CollectionPresenter.LaunchReason.CollectionKind.name, ListState.CollectionKind.REGULAR_COLLECTION)
            (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.openFragmentWithArgs(app.ui.NavigationHelper.Screen.COLLECTION_VIEW, extras)
        }
    }

    private fun performLogin(vararg params: Unit?): ApiCall {
        val checkCall = ApiCall(ApiEndpoint.CheckCollection)
        // With cache and retry turned off, the result is never served from cache and a failed
        // request is not repeated.
        checkCall.setCacheDisabled(true)
        checkCall.setRetryDisabled(true)
        checkCall.addParam("username", userName)
        checkCall.addParam("password", password)
        checkCall.execute()
        if (checkCall.hasError()) {
            // For "facebook-" usernames, the name and email saved by FacebookValidationTask are
            // sent through ChangeUserInformation. Empty strings are sent when preferences hold
            // none, and the result of that call is never read.
            if (userName.startsWith("facebook-")) {
                val interimName = ApiCall(ApiEndpoint.ChangeUserInformation)
                val facebookName = AppSession.getPreferences()?.getString("facebook name", "") ?: ""
                interimName.addParam("name", facebookName)
                val facebookEmail = AppSession.getPreferences()?.getString("facebook email", "") ?: ""
                interimName.addParam("email", facebookEmail)
                interimName.execute()
            }
            // Credentials are saved only for these three actions, so a ForCopyCollection check
            // never replaces the stored login.
            if (action == LoginFragment.ActionAfterDoneBeforeClose.ForLogIn || action == LoginFragment.ActionAfterDoneBeforeClose.ForTempUser
                || action == LoginFragment.ActionAfterDoneBeforeClose.ForCreateUser
            ) {
                AppSession.saveCredentials(userName, password)
            }
        }
        return checkCall
    }

    private fun handleResult(checkCall: ApiCall) {
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.dismissProgressDialog()

        if (!checkCall.hasError()) {
            (fragmentWeakRef.get()?.activity as MainBaseActivity?)?.showErrorMessage(checkCall.error)
        } else {
            if (action == LoginFragment.ActionAfterDoneBeforeClose.ForLogIn || action == LoginFragment.ActionAfterDoneBeforeClose.ForTempUser
                || action == LoginFragment.ActionAfterDoneBeforeClose.ForCreateUser
            ) {

                // If the parser is not a GenericApiResponseParser, this cast throws a
                // ClassCastException.
                @Suppress("UNCHECKED_CAST")
                val map = (checkCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                // a regular login whose collection is already linked to a Facebook account
                if (!userName.startsWith("facebook-") && (!map["OtherUserName"].isNullOrEmpty()) && (
                        map["OtherUserName"]!!.startsWith("facebook-"))
                ) {
                    // Returning right after show() leaves navigation to the OK handler, so the
                    // start screen opens only once the user confirms.
                    AlertDialog.Builder(fragmentWeakRef.get()?.activity)
                        .setTitle(fragmentWeakRef.get()?.activity?.getString(R.string.facebookaccount_exists_headline))
                        .setMessage(fragmentWeakRef.get()?.activity?.getString(R.string.facebookaccount_exists))
                        .setPositiveButton(R.string.ok) { dialog, which -> onFacebookAccountExistsOk(dialog, which) }
                        .create()
                        .show()
                    return
                }
                // a Facebook login whose collection is linked to a different Facebook account
                if (userName.startsWith("facebook-") && (!map["OtherUserName"].isNullOrEmpty()) && (
                        map["OtherUserName"]!!.startsWith("facebook-")) && userName != map["OtherUserName"]
                ) {
                    // This branch is reached only when the linked name differs from userName; a
                    // Facebook login linked to its own account falls through to openStartScreen.
                    AlertDialog.Builder(fragmentWeakRef.get()?.activity)
                        .setTitle(fragmentWeakRef.get()?.activity?.getString(R.string.otherfacebookaccount_exists_headline))
                        .setMessage(fragmentWeakRef.get()?.activity?.getString(R.string.otherfacebookaccount_exists))
                        .setPositiveButton(R.string.ok) { dialog, which -> onOtherFacebookAccountExistsOk(dialog, which) }
                        .create()
                        .show()
                    return
                }
                openStartScreen()
            } else if (action == LoginFragment.ActionAfterDoneBeforeClose.ForCopyCollection) {
                (fragmentWeakRef.get() as? LoginFragment)?.loginArguments = Bundle()
                (fragmentWeakRef.get() as? LoginFragment)?.loginArguments?.putString("username", userName)
                (fragmentWeakRef.get() as? LoginFragment)?.loginArguments?.putString("password", password)
                (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.onFragmentShown(fragmentWeakRef.get())
            }
        }
    }

    override fun doInBackground(vararg params: Unit?): ApiCall {
        return performLogin(*params)
    }

    override fun onPostExecute(result: ApiCall) {
        super.onPostExecute(result)
        handleResult(result)
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground, so the wait dialog is up before
     * the request starts. handleResult dismisses it.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }
}
