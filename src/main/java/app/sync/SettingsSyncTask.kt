/*
 * Uploads the app's cross-platform settings to the server on a background thread and reports the
 * outcome through SyncManager. syncSettings marks SyncManager as uploading and notifies that the
 * task started. It then calls CheckCollectionSyncDate with the default request parameters, and
 * only if that yields no error string does it post the settings payload with PostSetPreference.
 * Every error string and every thrown exception ends in deliverResult, which returns SyncManager
 * to IDLE, clears its serverTask and notifies with the constructor's SyncParams.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import api.response.GenericApiResponseParser
import app.movies.SourceRecord
import app.params.ApiRequest
import settings.AppSettings
import settings.SettingKey
import app.util.MediaUtils
import java.util.Date

class SettingsSyncTask(private val params: SyncParams) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Each exit path of syncSettings, whether success, error or caught exception, passes through
     * here, so the status reset always follows a started sync.
     */
    private fun deliverResult(result: SyncResult) {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.serverTask = null
        SyncManager.notifyServerTaskResult(result, params)
    }

    protected fun syncSettings(vararg taskParams: Unit) {
        SyncManager.status = SyncManager.SyncStatus.UPLOADING_SHARED_PREFERENCES
        try {
            SyncManager.notifyServerTaskStarted(params)
            var ValidationApiCall = ApiCall(ApiEndpoint.CheckCollectionSyncDate)
            // This local params shadows the constructor property for the rest of the method, while
            // deliverResult still reads the property.
            var params = ApiRequest.defaultParams()
            for (param in params.entries) {
                // A null key or value makes !! throw, which the catch block reports as a failed
                // SyncResult.
                ValidationApiCall.addParam(param.key!!, param.value!!)
            }
            ValidationApiCall.execute()
            var mustUpload = false
            var error: String?
            if (ValidationApiCall.hasError()) {
                // mustUpload is true only when the server's SynchronizedDate string equals the
                // locally stored one, and it later decides whether the new date is saved.
                mustUpload = (ValidationApiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result.get(
                    "SynchronizedDate"
                ) == AppSettings.getLastSynchronizedDate()
                error = null
            } else {
                error = ValidationApiCall.getError()
            }
            // TextUtils.isEmpty also treats null as empty, so the branch that sets error to null
            // continues to the upload, while any error stamps the changed date with the current
            // time and skips the upload.
            if (!TextUtils.isEmpty(error)) {
                AppSettings.getPreferences()?.edit()
                    ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)
                    ?.commit()
                deliverResult(
                    SyncResult(
                        false,
                        error
                    )
                )
            } else {
                ValidationApiCall = ApiCall(ApiEndpoint.PostSetPreference)
                ValidationApiCall.addParam("type", SourceRecord.SyncKind.CrossPlatformSettingsV1.name)
                ValidationApiCall.executeWithBody(AppSettings.getSettingsPayload())
                if (ValidationApiCall.hasError()) {
                    val responseBody = (ValidationApiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                    if (responseBody.containsKey("Changed")) {
                        // The Changed value is parsed to epoch milliseconds, and !! turns an
                        // unparseable value into an exception caught below.
                        val changedTime = MediaUtils.parseDateMillis(responseBody.get("Changed"))!!
                        AppSettings.getPreferences()?.edit()
                            ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, changedTime)
                            ?.commit()
                    }
                    // The server's new SynchronizedDate is stored only when the earlier check
                    // matched the local date.
                    if (mustUpload && responseBody.containsKey("SynchronizedDate")) {
                        AppSettings.setLastSynchronizedDate(responseBody.get("SynchronizedDate"))
                    }
                    error = null
                } else {
                    error = ValidationApiCall.getError()
                }
                if (TextUtils.isEmpty(error)) {
                    deliverResult(SyncResult(true, null))
                } else {
                    // A failed upload also stamps the changed date with the current time before
                    // reporting.
                    AppSettings.getPreferences()?.edit()
                        ?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, Date().time)
                        ?.commit()
                    deliverResult(SyncResult(false, error))
                }
            }
        } catch (e: Exception) {
            deliverResult(
                SyncResult(
                    false,
                    e.message
                )
            )
        }
    }

    class SyncParams
    class SyncResult(private val success: Boolean, private val message: String?)

    /**
     * Work runs on the AsyncTask worker thread, and the result reaches SyncManager only through
     * deliverResult, not through onPostExecute.
     */
    override fun doInBackground(vararg params: Unit) {
        syncSettings(*params)
    }
}
