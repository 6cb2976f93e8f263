/*
 * Looks up the full-size back cover URL of one server item on a worker thread, then on the UI
 * thread either shows the returned error or stores the URL on the fragment and opens its
 * description editor. doInBackground returns only the error text and keeps the URL in resultText,
 * which onPostExecute reads afterwards. The fragment is held weakly, so each UI step is skipped
 * once it is gone, and the dialogs are used only when its activity is a MainBaseActivity.
 */
package app.sync2

import android.os.AsyncTask
import android.text.TextUtils
import app.database.ItemDatabase
import app.fragments.AddMissingDataListFragment
import app.movies.CoverImage
import app.movies.ContributionField
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class FetchDescriptionTask(
    private val itemIdOnServer: String,
    private val fragmentWeakRef: WeakReference<AddMissingDataListFragment>
) : AsyncTask<Unit, Unit, String?>() {

    /**
     * Set on the worker thread and read only in onPostExecute, after doInBackground has returned.
     */
    private var resultText: String? = null

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Unit?): String? {
        val sb = StringBuffer()
        resultText = ItemDatabase.getCoverUrl(itemIdOnServer, CoverImage.CoverSize.FULL_SIZE, CoverImage.CoverSide.BACK, sb, true)
        val errorMessage = sb.toString()
        // An empty buffer yields null, which onPostExecute takes as success.
        return if (TextUtils.isEmpty(errorMessage)) null else errorMessage
    }

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        super.onPreExecute()
        val activity = fragmentWeakRef.get()?.activity as? MainBaseActivity
        activity?.showWaitDialog()
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(errorMessage: String?) {
        super.onPostExecute(errorMessage)

        // Dismiss progress dialog
        val progressActivity = fragmentWeakRef.get()?.activity as? MainBaseActivity
        progressActivity?.dismissProgressDialog()

        // Check for an error
        if (!TextUtils.isEmpty(errorMessage)) {
            val errorActivity = fragmentWeakRef.get()?.activity as? MainBaseActivity
            errorActivity?.showErrorMessage(errorMessage)
        } else {
            // Save the cover URL, then open the description editor
            fragmentWeakRef.get()?.setBackCoverPath(resultText)
            fragmentWeakRef.get()?.openMissingDataEditor(ContributionField.DESCRIPTION)
        }
    }
}
