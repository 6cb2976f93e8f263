/*
 * Exchanges a Facebook access token for account details on a background thread, then logs in as
 * the matching Facebook user. doInBackground sends the token to AuthenticateFacebookUser.
 * onPostExecute reads the parsed response map, derives a password from the Facebook id, stores the
 * name and email in preferences and starts a LoginTask for ForLogIn. When the response names an
 * existing username-based account, an alert with its counts comes first, and the login waits for
 * its OK button. Any other response shows an ErrorDialog.
 */
package app.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.TextUtils
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import api.response.GenericApiResponseParser
import app.startup.LoginFragment
import app.util.Md5Hex
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import settings.AppSettings as AppSession
import ui.dialogs.ErrorDialog

class FacebookValidationTask(
    private val fragmentWeakRef: WeakReference<Fragment>,
    private val facebookReadEmailToken: String
) : AsyncTask<Unit, Unit, ApiCall>() {

    /**
     * commit() writes synchronously, so the name and email are stored before the LoginTask below
     * reads them back for its ChangeUserInformation call. If getPreferences() returns null,
     * nothing is saved but the login still starts.
     */
    private fun saveFacebookUser(facebookUsername: String, facebookPassword: String, facebookName: String, facebookEmail: String) {
        val editor = AppSession.getPreferences()?.edit()
        editor?.putString("facebook name", facebookName)?.putString("facebook email", facebookEmail)?.commit()
        LoginTask(fragmentWeakRef,  facebookUsername, facebookPassword, LoginFragment.ActionAfterDoneBeforeClose.ForLogIn).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun onFacebookConfirmed(facebookUsername: String, facebookPassword: String, facebookName: String, facebookEmail: String, dialog: DialogInterface?, which : Int) {
        saveFacebookUser(facebookUsername, facebookPassword, facebookName, facebookEmail)
    }

    private fun buildAuthenticateCall(vararg params: Unit?): ApiCall {
        val authCall = ApiCall(ApiEndpoint.AuthenticateFacebookUser)
        authCall.addParam("accesstoken", facebookReadEmailToken)
        authCall.execute()
        return authCall
    }

    private fun handleResult(authCall: ApiCall) {
        val mb = fragmentWeakRef.get()?.activity as? MainBaseActivity
        // When the activity is gone or finishing, the whole result is dropped, so neither a login
        // nor an error dialog follows.
        if (mb != null && !mb.isFinishing) {
            mb.dismissProgressDialog()

            // If the parser is not a GenericApiResponseParser, this cast throws a
            // ClassCastException.
            @Suppress("UNCHECKED_CAST")
            val values = (authCall.parser as GenericApiResponseParser<HashMap<String, String>>).result

            if (authCall.hasError() && values.containsKey("status")  && (values["status"] == "ok")) {
                // A matching response that lacks facebookId, name or email throws a
                // NullPointerException at these !! reads.
                val facebookUsername = values["facebookId"]!!
                // The hashed input is the salt constant followed by the Facebook id with every
                // "facebook-" removed. For the id "facebook-123" that is the salt plus "123", so
                // the same id always yields the same password.
                val facebookPassword = Md5Hex.md5Hex(hashSalt + Regex("facebook-").replace(facebookUsername, ""))!!
                val facebookName = values["name"]!!
                val facebookEmail = values["email"]!!
                if (values.containsKey("usernamebasedusername") && !values["usernamebasedusername"].isNullOrEmpty()) {
                    // an account with a name-based user already exists: inform the user before logging in
                    val usernameBasedUserName = values["usernamebasedusername"].toString()
                    // toString() on a missing key yields the text "null" rather than failing.
                    val usernameBasedDiscTitleCount = values["usernamebaseddisctitlecount"].toString()
                    val usernameBasedTVSeriesCount = values["usernamebasedtvseriescount"].toString()
                    val usernameBasedMovieCount = values["usernamebasedmoviecount"].toString()
                    // The format arguments go in the order username, disc-title count, movie
                    // count, TV-series count, which must match the placeholders in
                    // username_based_exists.
                    AlertDialog.Builder(mb)
                        .setTitle(mb.getString(R.string.username_based_exists_headline))
                        .setMessage(String.format(mb.getString(R.string.username_based_exists), usernameBasedUserName, usernameBasedDiscTitleCount, usernameBasedMovieCount, usernameBasedTVSeriesCount))
                        .setPositiveButton(R.string.ok) { dialog, which -> onFacebookConfirmed(facebookUsername, facebookPassword, facebookName, facebookEmail, dialog, which) }
                        .create()
                        .show()
                } else {
                    saveFacebookUser(facebookUsername, facebookPassword, facebookName, facebookEmail)
                }
            } else {
                // An empty error string falls back to the generic Facebook-login-failed text.
                if (TextUtils.isEmpty(authCall.error))
                    ErrorDialog(mb, mb.getString(R.string.facebook_login_failed))
                else
                    ErrorDialog(mb, authCall.error)
            }
        }
    }

    override fun doInBackground(vararg params: Unit?): ApiCall {
        return buildAuthenticateCall(*params)
    }

    override fun onPostExecute(result: ApiCall) {
        super.onPostExecute(result)
        handleResult(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }

    companion object {
        private const val hashSalt = "MyMoviesFacebookValidation"
    }
}
