package app.filter2

import android.os.AsyncTask
import android.text.TextUtils

import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import app.collection2.GroupConfigManager
import app.collection2.GroupSelection
import app.collection2.MovieGroup

import groups.GroupsFragment

import java.lang.ref.WeakReference

/**
 * The fragment is held weakly, but the callback is held strongly for the task's lifetime.
 */
class UploadGroupConfigTask(
    private val fragmentWeakRef: WeakReference<GroupsFragment?>,
    private val groupConfigToUpload: HashMap<MovieGroup, GroupSelection>,
    private val callback: UploadCallback?,
) : AsyncTask<Unit?, Unit?, String?>() {
    override fun doInBackground(vararg params: Unit?): String? {
        return uploadGroupConfigs(*params)
    }

    override fun onPostExecute(result: String?) {
        deliverResult(result)
    }

    /**
     * Called from [doInBackground]; uploads the group configurations to the server.
     * @param params unused.
     * @return an error message, or `null` if no errors occurred
     */
    protected fun uploadGroupConfigs(vararg params: Unit?): String? {
        var errorMessage: String? =
            GroupConfigManager.uploadGroups(groupConfigToUpload, true)
        // Both null and "" count as success, and "" is turned into null below.
        if (TextUtils.isEmpty(errorMessage)) {
            // Update and store locally
            for ((group, value) in groupConfigToUpload.entries) {
                // Throws if a key in the upload map, null included, has no entry in groupConfigs;
                // entries copied before that point stay changed.
                GroupConfigManager.getGroupConfigs()[group]!!.date = value.date
                GroupConfigManager.getGroupConfigs()[group]!!.isSelected = value.isSelected
                GroupConfigManager.getGroupConfigs()[group]!!.text = value.text
            }
            // Runs once, after every uploaded entry has been copied into the local configs.
            GroupConfigManager.saveAndApply()
            errorMessage = null
        }
        return errorMessage
    }

    /**
     * Called from [onPostExecute]; reports to the listener.
     * @param errorMessage the error message, or `null` if no errors
     */
    protected fun deliverResult(errorMessage: String?) {
        super.onPostExecute(errorMessage)
        val fragment: GroupsFragment? = fragmentWeakRef.get()
        val activity = fragment?.activity
        // Returns early if the fragment was collected or its activity is gone or finishing.
        // The wait dialog is then not dismissed and the callback is not called.
        if (fragment == null || activity == null || activity.isFinishing) {
            return
        }
        (activity as? MainBaseActivity)?.dismissProgressDialog()
        // The callback is not called if isUnavailable() is true or unknown.
        if (fragmentWeakRef.get()?.isUnavailable() != false) {
            return
        }
        // Notify listener.
        if (callback != null) {
            callback.onUploadFinished(errorMessage)
        }
    }

    /**
     * The dialog shown here is dismissed only in deliverResult, after its fragment and activity
     * checks pass.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitDialog()
    }

    interface UploadCallback {
        /**
         * Called from [onPostExecute].
         * @param result an error message, or `null` if no errors occurred
         */
        fun onUploadFinished(result: String?)
    }

}
