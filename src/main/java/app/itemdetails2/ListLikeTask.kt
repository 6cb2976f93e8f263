/*
 * Sends a like or unlike for a title list to the server on a background thread, then notifies a
 * listener with any error message and the same item.
 */
package app.itemdetails2

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.MediaItem
import app.movies.TitleListItem
import java.lang.ref.WeakReference

class ListLikeTask(
    private val listenerRef: WeakReference<ListLikeListener>?,
    private val item: MediaItem,
    private val liked: Boolean
) : AsyncTask<Unit, Unit, Unit>() {
	interface ListLikeListener {
		fun onListLikeSet(
			errorMessage: String?,
			item: MediaItem
		)
	}

	private var errorMessage: String? = null

	override fun doInBackground(vararg params: Unit) {
		if (item is TitleListItem) {
			val call: ApiCall = ApiCall(ApiEndpoint.SetListLike)
			call.addParam("listid", item.idOnServer)
			call.addParam("liked", if (liked) "true" else "false")
			call.execute()
			if (call.hasError()) {
				val parser = call.parser as GenericApiResponseParser<HashMap<String, String>>
				val map = parser.result
				// Only a "status" entry equal to "ok", compared case-insensitively, changes the
				// item; any other map leaves it as is and errorMessage null.
				if (map.containsKey("status")
					&& "ok".equals(map["status"], true)
				) {
					// Mirrors the liked flag: liking sets excludedFromSync to true, and unliking
					// sets it to false.
					item.excludedFromSync = liked
				}
			} else {
				errorMessage = call.error
			}
		} else {
			TODO("Likes are not implemented for " + item.itemType)
		}
	}

	override fun onPostExecute(unit: Unit?) {
		super.onPostExecute(unit)
		// The listener gets the same item instance, whose excludedFromSync may have changed in
		// doInBackground.
		listenerRef?.get()?.onListLikeSet(errorMessage, item)
	}
}
