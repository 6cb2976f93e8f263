/*
 * Registers a new account on a background thread and then hands off to a login. onPreExecute shows
 * the wait dialog, doInBackground builds and runs a CreateUser ApiCall from the constructor
 * values, and onPostExecute dismisses the dialog. Depending on hasError(), it then either starts a
 * LoginTask with the same credentials and ForCreateUser, or shows an ErrorDialog with the call's
 * error text. The fragment is held weakly, so the dialog calls do nothing once the fragment or its
 * MainBaseActivity is gone.
 */
package app.account

import android.os.AsyncTask
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import app.startup.LoginFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import ui.dialogs.ErrorDialog

class CreateUserTask(
    private val fragmentWeakRef: WeakReference<Fragment>,
    private val userName: String,
    private val password: String,
    private val name: String,
    private val email: String,
    private val newsletter: Boolean,
) : AsyncTask<Unit, Unit, ApiCall>() {
    private fun buildCreateUserCall(vararg params: Unit?): ApiCall {
        val createCall = ApiCall(ApiEndpoint.CreateUser)
        createCall.addParam("username", userName)
        createCall.addParam("password", password)
        createCall.addParam("name", name)
        createCall.addParam("email", email)
        if (newsletter)
            // The newsletter parameter is sent only when the flag is true; a false value leaves it
            // out instead of sending "false".
            createCall.addParam("newsletter", "true")
        createCall.execute()
        return createCall
    }

    private fun handleResult(createCall: ApiCall) {
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.dismissProgressDialog()
        if (createCall.hasError()) {
            // The LoginTask runs on the thread pool executor, so it can start while this task is
            // still finishing.
            LoginTask(fragmentWeakRef, userName, password, LoginFragment.ActionAfterDoneBeforeClose.ForCreateUser).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        } else {
            ErrorDialog(fragmentWeakRef.get()?.activity, createCall.error)
        }
    }

    override fun doInBackground(vararg params: Unit?): ApiCall {
        return buildCreateUserCall(*params)
    }

    override fun onPostExecute(result: ApiCall) {
        super.onPostExecute(result)
        handleResult(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }
}
