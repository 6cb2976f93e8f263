/*
 * Sends a crash report in two server calls from a background thread. First, crash.stacktrace in
 * the database root folder is uploaded under a fresh random name. Then ReportCrash is sent with
 * that same name, the user's message, the subscription tier, the app version and the device model.
 * The resulting error text, or null, reaches the optional callback on the main thread.
 */
package app.crash

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import app.crashreport.CrashReportState
import app.database.DataFolders
import app.subscription.SubscriptionManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.File
import java.util.UUID

class CrashReportUploader(private val userMessage: String, private val callback: Callback?) : AsyncTask<Unit, Unit, String?>() {

    fun interface Callback {
        fun onResult(result: String?)
    }

    override fun doInBackground(vararg params: Unit): String? {
        val crashUploadFile = DataFolders.getDatabaseRootFolder() + File.separator + "crash.stacktrace"
        // One UUID per run names the upload and is repeated in the report call, so both requests
        // refer to the same file.
        val filename = UUID.randomUUID().toString()
        val uploadApiCall = ApiCall(ApiEndpoint.UploadFileV2)
        uploadApiCall.addParam("filename", filename)
        uploadApiCall.executeWithFile(File(crashUploadFile))
        var error: String? = null
        if (!uploadApiCall.hasError()) {
            error = uploadApiCall.error
        } else {
            val reportApiCall = ApiCall(ApiEndpoint.ReportCrash)
            reportApiCall.addParam("filename", filename)
            reportApiCall.addParam("description", userMessage)
            reportApiCall.addParam("version", SubscriptionManager.getUserTier().innerName)
            reportApiCall.addParam("versionid", MyMoviesApp.versionName)
            reportApiCall.addParam("deviceid", CrashReportState.getDeviceModel())
            reportApiCall.execute()
            if (!reportApiCall.hasError()) {
                error = reportApiCall.error
            }
        }
        return error
    }
    
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        callback?.onResult(result)
    }
}
