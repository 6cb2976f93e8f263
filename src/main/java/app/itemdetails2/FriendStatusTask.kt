/*
 * Fetches friends' statuses for one media item off the main thread and reports them to a listener.
 * doInBackground chooses the endpoint by item type: discs use the title endpoint with "titleid",
 * and movies use the movie endpoint with "movieid". Any other type makes no call, so both result
 * fields stay null. onPostExecute passes the outcome on together with the item's server id.
 */
package app.itemdetails2

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.MediaItem
import app.movies.ItemType
import java.lang.ref.WeakReference

class FriendStatusTask internal constructor(
    private val item: MediaItem,
    private val listenerWeakRef: WeakReference<FriendStatusListener?>
) : AsyncTask<Unit, Unit, Unit>() {
    interface FriendStatusListener {
        fun onFriendStatusLoaded(error:String?, itemId:String?, friendStatuses:ArrayList<*>?)
    }

    private var errorMessage: String? = null
    /**
     * Element type is left as a star projection; the listener has to know which element type the
     * endpoint returns.
     */
    private var friendStatuses:ArrayList<*>? = null

    override fun doInBackground(vararg params: Unit) {
        when (item.itemType) {
            ItemType.DISC ->{
                val call = ApiCall(ApiEndpoint.GetTitleStatusOfFriends)
                call.addParam("titleid", item.idOnServer)
                call.execute()
                if (call.hasError()) {
                    val parser = call.parser as GenericApiResponseParser<ArrayList<*>>
                    val loadedStatuses = parser.result
                    friendStatuses = loadedStatuses
                } else {
                    errorMessage = call.error
                }
            }
            ItemType.MOVIE -> {
                val call: ApiCall = ApiCall(ApiEndpoint.GetMovieStatusOfFriends)
                call.addParam("movieid", item.idOnServer)
                call.execute()
                if (call.hasError()) {
                    val parser = call.parser as GenericApiResponseParser<ArrayList<*>>
                    val loadedStatuses = parser.result
                    friendStatuses = loadedStatuses
                } else {
                    errorMessage = call.error
                }
            }
            else -> {} // no-op
        }
    }

    override fun onPostExecute(unit: Unit?) {
        super.onPostExecute(unit)
        // The item's server id travels with the result, even when neither field was set.
        listenerWeakRef.get()?.onFriendStatusLoaded(errorMessage, item.idOnServer, friendStatuses)
    }
}
