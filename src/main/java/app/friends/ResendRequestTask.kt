/*
 * Sends the confirm key to the ResendFriendRequest endpoint on a background thread and reports any
 * error text to a weakly held listener on the main thread. errorMessage is written by
 * doInBackground and then read by onPostExecute, the order AsyncTask keeps.
 */
package app.friends

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.common.Pair
import java.lang.ref.WeakReference

class ResendRequestTask(
    private val confirmKey: String,
    private val listenerRef: WeakReference<ResendRequestListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var errorMessage: String? = null

    private fun callResendRequest(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.ResendFriendRequest)
        call.addParam("key", confirmKey)
        call.execute()

        if (call.hasError()) {
            // Only the first component of the parsed result is taken; null or empty text leaves
            // errorMessage null, so the listener sees no error.
            val (err) = (call.parser as GenericApiResponseParser<Pair<String?, HashMap<String, String>?>>).result
            if (!TextUtils.isEmpty(err)) {
                errorMessage = err
            }
        } else {
            errorMessage = call.error
        }
    }

    private fun deliverResendRequest(result: Unit?) {
        super.onPostExecute(result)
        // Skipped when the listener has been garbage collected.
        listenerRef.get()?.onRequestResent(errorMessage)
    }

    override fun doInBackground(vararg params: Unit?) {
        callResendRequest(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverResendRequest(result)
    }

    interface ResendRequestListener {
        fun onRequestResent(errorMessage: String?)
    }
}
