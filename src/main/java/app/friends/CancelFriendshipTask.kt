/*
 * Posts the confirm key to the CancelFriendship endpoint off the main thread, then calls a weakly
 * held listener with any error text. The background step stores its outcome in errorMessage, and
 * the main-thread step reads that field, so the callback always follows the call.
 */
package app.friends

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.common.Pair
import java.lang.ref.WeakReference

class CancelFriendshipTask(
    private val confirmKey: String,
    private val listenerRef: WeakReference<CancelFriendshipListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var errorMessage: String? = null

    private fun callCancelFriendship(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.CancelFriendship)
        call.addParam("key", confirmKey)
        call.execute()

        if (call.hasError()) {
            // With hasError() true, the parser's result is cast and only its first component is
            // taken; null or empty text leaves errorMessage null.
            val (err) = (call.parser as GenericApiResponseParser<Pair<String?, HashMap<String, String>?>>).result
            if (!TextUtils.isEmpty(err)) {
                errorMessage = err
            }
        } else {
            errorMessage = call.error
        }
    }

    private fun deliverCancelFriendship(result: Unit?) {
        super.onPostExecute(result)
        // Skipped silently when the listener is no longer reachable.
        listenerRef.get()?.onFriendshipCancelled(errorMessage)
    }

    override fun doInBackground(vararg params: Unit?) {
        callCancelFriendship(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverCancelFriendship(result)
    }

    interface CancelFriendshipListener {
        fun onFriendshipCancelled(errorMessage: String?)
    }
}
