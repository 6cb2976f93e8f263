/*
 * Checks a collection's sync date with the server for a user name and password, and shows a wait
 * dialog on the host activity while the call runs. The credentials may be saved to AppSettings
 * from the worker thread.
 */
package app.account2

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference
import settings.AppSettings

/**
 * The weak reference does not keep the activity alive. Each get() may return null once the
 * activity is gone, and the dialog and message calls are then skipped.
 */
class CollectionSyncCheckTask(private val activityRef: WeakReference<MainBaseActivity>, private val userName: String, private val password: String) : AsyncTask<Unit, Unit, ApiCall>() {

    override fun onPreExecute() {
        super.onPreExecute()
        activityRef.get()?.showWaitDialog()
    }

    override fun doInBackground(vararg params: Unit): ApiCall {
        val apiCall = ApiCall(ApiEndpoint.CheckCollectionSyncDate)
        apiCall.setCacheDisabled(true)
        apiCall.addParam("username", userName)
        apiCall.addParam("password", password)
        apiCall.execute()

        if (apiCall.hasError()) {
            AppSettings.saveSyncCredentials(userName, password)
        }

        return apiCall
    }

    override fun onPostExecute(apiCall: ApiCall) {
        super.onPostExecute(apiCall)
        activityRef.get()?.dismissProgressDialog()
        if (!apiCall.hasError()) {
            activityRef.get()?.showErrorMessage(apiCall.error)
        }
    }
}
