/*
 * Posts the confirm key to the CancelFriendRequest endpoint in the background and reports any
 * error text to a weakly held listener on the main thread. errorMessage is the only state shared
 * between doInBackground, which writes it, and onPostExecute, which reads it.
 */
package app.friends

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.common.Pair
import java.lang.ref.WeakReference

class CancelRequestTask(
    private val confirmKey: String,
    private val listenerRef: WeakReference<CancelRequestListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var errorMessage: String? = null

    private fun callCancelRequest(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.CancelFriendRequest)
        call.addParam("key", confirmKey)
        call.execute()

        if (call.hasError()) {
            // Only the first component of the parsed result matters here; if it is null or empty,
            // errorMessage keeps its null start value.
            val (err) = (call.parser as GenericApiResponseParser<Pair<String?, HashMap<String, String>?>>).result
            if (!TextUtils.isEmpty(err)) {
                errorMessage = err
            }
        } else {
            errorMessage = call.error
        }
    }

    private fun deliverCancelRequest(result: Unit?) {
        super.onPostExecute(result)
        // No callback happens if the listener has been garbage collected.
        listenerRef.get()?.onRequestCancelled(errorMessage)
    }

    override fun doInBackground(vararg params: Unit?) {
        callCancelRequest(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverCancelRequest(result)
    }

    interface CancelRequestListener {
        fun onRequestCancelled(errorMessage: String?)
    }
}
