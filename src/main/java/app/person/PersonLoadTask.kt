/*
 * Loads a person off the main thread: one API call fetches the person by id, and only when it
 * succeeds does the task download a photo, read the person's credits from the local item database
 * and request the person's movie list in the chosen language. Results collect in the task's fields
 * during doInBackground and reach the listener in one callback from onPostExecute on the main
 * thread.
 */
package app.person

import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint
import api.response.GenericApiResponseParser
import app.database.ItemDatabase
import app.movies.SearchFilter as Person
import app.image.CoverImages
import settings.AppSettings as SettingsManager

class PersonLoadTask(private val personId: String?, private val name: String?,
					 private val listener: PersonLoadListener?) : AsyncTask<Unit, Unit, Unit>() {
	interface PersonLoadListener {
		fun onPersonLoaded(person: Person?, photo: Bitmap?, credits: ArrayList<Any>, movies: ArrayList<Any>, errorMessage: String?)
	}

	private var person: Person? = null
	private var photo: Bitmap? = null
	private var errorMessage: String? = null
	private val credits: ArrayList<Any> = ArrayList()
	private val movies: ArrayList<Any> = ArrayList()

	override fun doInBackground(vararg params: Unit?) {
		val apiCall = ApiCall(ApiEndpoint.LoadPersonById)
		// A null personId is sent as an empty parameter rather than skipping the request.
		apiCall.addParam("personid", personId ?: "")
		apiCall.execute()
		if (apiCall.isSuccessful()) {
			val parser = apiCall.parser as GenericApiResponseParser<Person?>
			val item = parser.result ?: return
			person = item
			// The photo is downloaded from the person's title field and skipped when that field is
			// null or empty.
			photo = if (item.title?.isNotEmpty() == true) CoverImages.downloadBitmap(item.title, false, 0, 0) else null

			val creditsPair = ItemDatabase.instance.getItemsForPerson(personId)
			// The database returns items paired with an error text, and an empty error means the
			// items can be used.
			if (TextUtils.isEmpty(creditsPair.second)) {
				credits.addAll(creditsPair.first)
			} else {
				errorMessage = creditsPair.second
			}
			val request = ApiCall(ApiEndpoint.ListMoviesForPerson).apply {
				addParam("personid", personId ?: "")
				addParam("languagecode", SettingsManager.language.code)
			}
			request.execute()
			if (request.isSuccessful()) {
				val moviesParser = request.parser as GenericApiResponseParser<ArrayList<Any>>
				movies.addAll(moviesParser.result)
			} else {
				// A failed movies request replaces any credits error, so only the last error
				// reaches the listener.
				errorMessage = request.error
			}
		} else {
			errorMessage = apiCall.error
		}
	}

	override fun onPostExecute(result: Unit) {
		super.onPostExecute(result)
		listener?.onPersonLoaded(person, photo, credits, movies, errorMessage)
		// Drop the reference to the bitmap once it has been delivered
		photo = null
	}
}
