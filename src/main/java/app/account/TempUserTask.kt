/*
 * Gets a temporary account and logs into it on a background thread. loadOrCreateTempUser reads a
 * GUID and password from preferences. If either is missing, it generates new random values and
 * registers a "tmp-" user with them. The guid and password fields carry these values from
 * doInBackground to onPostExecute. Depending on the result, handleResult then saves the pair and
 * starts a LoginTask with ForTempUser, or shows an ErrorDialog.
 */
package app.account

import android.os.AsyncTask
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import app.startup.LoginFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import java.util.UUID
import settings.AppSettings as AppSession
import ui.dialogs.ErrorDialog

class TempUserTask(
    private val fragmentWeakRef: WeakReference<Fragment>
) : AsyncTask<Unit, Unit, ApiCall?>() {

    private var guid = ""
    private var password = ""

    // Returns null when stored temporary credentials can be reused.
    private fun loadOrCreateTempUser(vararg params: Unit?): ApiCall? {
        guid = AppSession.getPreferences()?.getString("TEMP_USER_GUID", "") ?: ""
        password = AppSession.getPreferences()?.getString("TEMP_USER_PASSWORD", "") ?: ""
        // An empty stored GUID or an empty stored password alone is enough to discard both and
        // create a fresh pair.
        if (guid.isEmpty() || password.isEmpty()) {
            guid = UUID.randomUUID().toString()
            password = UUID.randomUUID().toString()
            // The username is "tmp-" plus the GUID with its hyphens removed, 32 hex digits for a
            // random UUID. handleResult rebuilds it the same way, so both derivations must stay in
            // step.
            val userName = "tmp-" + guid.replace("-", "")
            val createCall = ApiCall(ApiEndpoint.CreateUser)
            createCall.addParam("username", userName)
            createCall.addParam("password", password)
            createCall.addParam("name", guid)
            createCall.addParam("email", "$userName@tempusers.example")
            createCall.execute()
            return createCall
        }
        return null
    }

    private fun handleResult(createCall: ApiCall?) {
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.dismissProgressDialog()
        // A null result skips registration and logs in with the stored pair, which is written back
        // unchanged.
        if (createCall == null || createCall.hasError()) {
            AppSession.getPreferences()?.edit()?.putString("TEMP_USER_GUID", guid)?.putString("TEMP_USER_PASSWORD", password)?.apply()
            LoginTask(fragmentWeakRef, "tmp-" + guid.replace("-", ""), password, LoginFragment.ActionAfterDoneBeforeClose.ForTempUser).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            ErrorDialog(fragmentWeakRef.get()?.activity, createCall.error)
        }
    }

    override fun doInBackground(vararg params: Unit?): ApiCall? {
        return loadOrCreateTempUser(*params)
    }

    override fun onPostExecute(result: ApiCall?) {
        super.onPostExecute(result)
        handleResult(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }
}
