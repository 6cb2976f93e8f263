/*
 * Sends the confirm key to the BlockFriendRequest endpoint in the background and passes any error
 * text to a weakly held listener on the main thread. errorMessage is written in doInBackground and
 * read in onPostExecute, which AsyncTask runs in that order.
 */
package app.friends

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.common.Pair
import java.lang.ref.WeakReference

class BlockFriendTask(
    private val confirmKey: String,
    private val listenerRef: WeakReference<BlockListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var errorMessage: String? = null

    private fun callBlockFriend(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.BlockFriendRequest)
        call.addParam("key", confirmKey)
        call.execute()

        if (call.hasError()) {
            // Only the first component of the parsed result is used; when it is null or empty,
            // errorMessage stays null and the listener sees no error.
            val (err) = (call.parser as GenericApiResponseParser<Pair<String?, HashMap<String, String>?>>).result
            if (!TextUtils.isEmpty(err)) {
                errorMessage = err
            }
        } else {
            errorMessage = call.error
        }
    }

    private fun deliverBlock(result: Unit?) {
        super.onPostExecute(result)
        // A collected listener means no callback is made.
        listenerRef.get()?.onBlocked(errorMessage)
    }

    override fun doInBackground(vararg params: Unit?) {
        callBlockFriend(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverBlock(result)
    }

    interface BlockListener {
        fun onBlocked(errorMessage: String?)
    }
}
