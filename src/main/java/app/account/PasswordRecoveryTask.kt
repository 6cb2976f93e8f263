/*
 * Requests a lost-password email from the LostAccount endpoint and reports the result on the
 * hosting MainBaseActivity. onPreExecute shows a wait dialog, and doInBackground runs the call
 * synchronously. onPostExecute then dismisses the wait dialog and shows either an ErrorDialog or a
 * success alert whose OK button hands the fragment back to the activity. The fragment is held
 * weakly, so no UI is touched if it or its activity is gone by then.
 */
package app.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import ui.dialogs.ErrorDialog

class PasswordRecoveryTask(private val fragmentRef: WeakReference<Fragment>, private val email: String) : AsyncTask<Unit, Void, ApiCall>() {
    override fun doInBackground(vararg params: Unit?): ApiCall {
        val apiCall = ApiCall(ApiEndpoint.LostAccount)
        apiCall.addParam("email", email)

        apiCall.execute()
        return apiCall
    }

    override fun onPostExecute(apiCall: ApiCall) {
        super.onPostExecute(apiCall)

        // The safe cast gives null both when the fragment was collected and when its activity is
        // not a MainBaseActivity, and either way the result is dropped.
        val activity = fragmentRef.get()?.activity as? MainBaseActivity
        if (activity == null) {
            return
        }

        activity.dismissProgressDialog()

        if (!apiCall.isSuccessful()) {
            ErrorDialog(fragmentRef.get()?.activity, apiCall.error)
            return
        }

        // Because the alert cannot be cancelled, OK is the only way to close it, so
        // onSuccessDialogDismissed runs whenever it closes.
        AlertDialog.Builder(activity)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok)) { dialog, which -> onSuccessDialogDismissed(activity, dialog, which) }
                .setMessage(activity.getString(R.string.sent_password_success)).create().show()
   }

    private fun onSuccessDialogDismissed(mainBaseActivity: MainBaseActivity, dialog: DialogInterface, i: Int) {
        dialog.dismiss()
        mainBaseActivity.onFragmentShown(fragmentRef.get())
    }

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }
}
