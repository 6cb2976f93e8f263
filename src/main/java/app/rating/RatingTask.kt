/*
 * Sends an image rating off the main thread and reports the result to a weakly held listener on
 * the main thread. rateImage picks the endpoint from the collection type, sends image id, type and
 * rating, and records an error message. notifyListener then passes that message to the listener if
 * the listener still exists.
 */
package app.rating

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.movies.ItemType
import java.lang.ref.WeakReference

class RatingTask(private val imageCollectionItemType: ItemType,
				 private val imageType: String,
				 private val imageId: String,
				 private val rating: Int,
				 private val listenerRef: WeakReference<RatingListener>):
	AsyncTask<Unit, Unit, Unit>() {

	/**
	 * Written in the background step and read in onPostExecute; AsyncTask makes the background
	 * write visible to that later read.
	 */
	private var errorMessage: String? = null

	override fun doInBackground(vararg params: Unit?) {
		rateImage(*params)
	}

	override fun onPostExecute(result: Unit?) {
		notifyListener(result)
	}

	private fun rateImage(vararg params: Unit?) {

		val endPoint: ApiEndpoint

		// Series and movie collections have their own endpoints, and every other type, including
		// UNDEFINED, uses the movie image endpoint.
		when(imageCollectionItemType) {
			ItemType.TV_SERIES -> endPoint = ApiEndpoint.RateTVImage
			ItemType.MOVIE_COLLECTION -> endPoint = ApiEndpoint.RateMovieCollectionImage
			else -> endPoint = ApiEndpoint.RateMovieImage
		}

		val apiCall = ApiCall(endPoint)
		apiCall.addParam("imageid", imageId)
		apiCall.addParam("type", imageType)
		apiCall.addParam("rating", rating.toString())
		apiCall.execute()

		if (apiCall.hasError()) {
			val imagePair = (apiCall.getParser() as GenericApiResponseParser<HashMap<String, String>>).result
			errorMessage = null
		} else {
			errorMessage = apiCall.getError()
		}
	}

	private fun notifyListener(result: Unit?) {
		super.onPostExecute(result)

		// The weak reference does not keep the listener alive; if it was collected while the call
		// ran, no one is notified.
		val listener = listenerRef.get()
		listener?.onRatingResult(errorMessage)
	}

	interface RatingListener {
		fun onRatingResult(errorMessage: String?)
	}
}
