/*
 * Fetches the friend list in the background and delivers it with any error text to a weakly held
 * listener on the main thread. doInBackground fills either friends or errorMessage, and
 * onPostExecute reads both.
 */
package app.friends

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.common.Pair
import app.movies.Person as Friend
import java.lang.ref.WeakReference

class LoadFriendsTask(
    private val listenerRef: WeakReference<FriendsListener>
) : AsyncTask<Unit, Unit, Unit>() {

    private var friends: ArrayList<Friend>? = null
    private var errorMessage: String? = null

    private fun callLoadFriends(vararg params: Unit?) {
        val call = ApiCall(ApiEndpoint.GetFriends)
        call.execute()

        if (call.hasError()) {
            // The result pair holds error text first and the list second; the list is kept only
            // when the text is null or empty.
            val (err, friend) = (call.parser as GenericApiResponseParser<Pair<String?, ArrayList<Friend>?>>).result
            if (TextUtils.isEmpty(err)) {
                friends = friend
            } else {
                errorMessage = err
            }
        } else {
            errorMessage = call.error
        }
    }

    private fun deliverFriends(result: Unit?) {
        super.onPostExecute(result)
        // A null list is replaced with a new empty one, so the listener always gets a non-null
        // list, even alongside an error.
        listenerRef.get()?.onFriendsLoaded(errorMessage, friends ?: ArrayList())
    }

    override fun doInBackground(vararg params: Unit?) {
        callLoadFriends(*params)
    }

    override fun onPostExecute(result: Unit?) {
        deliverFriends(result)
    }

    interface FriendsListener {
        fun onFriendsLoaded(errorMessage: String?, friends: ArrayList<Friend>)
    }
}
