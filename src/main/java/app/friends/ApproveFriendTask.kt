/*
 * Sends the confirm key to the ApproveFriend endpoint on a background thread and reports to a
 * weakly held listener on the main thread. doInBackground fills errorMessage and onPostExecute
 * reads it, so that field carries the outcome between the two steps.
 */
package app.friends

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.common.Pair
import java.lang.ref.WeakReference

class ApproveFriendTask(
    private val confirmKey: String,
    private val listenerRef: WeakReference<ApproveListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var errorMessage: String? = null

    private fun callApproveFriend(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.ApproveFriend)
        call.addParam("key", confirmKey)
        call.execute()

        if (call.hasError()) {
            // When hasError() is true, only the first component of the parser's result is read; a
            // null or empty text leaves errorMessage null.
            val (err) = (call.parser as GenericApiResponseParser<Pair<String?, HashMap<String, String>?>>).result
            if (!TextUtils.isEmpty(err)) {
                errorMessage = err
            }
        } else {
            errorMessage = call.error
        }
    }

    private fun deliverApproval(result: Unit?) {
        super.onPostExecute(result)
        // If the listener has been garbage collected, the outcome is dropped without a callback.
        listenerRef.get()?.onApproved(errorMessage)
    }

    override fun doInBackground(vararg params: Unit?) {
        callApproveFriend(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverApproval(result)
    }

    interface ApproveListener {
        fun onApproved(errorMessage: String?)
    }
}
