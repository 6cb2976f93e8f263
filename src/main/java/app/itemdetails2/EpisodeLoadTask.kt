/*
 * Sends a TV series episode load to the background and passes the loaded episode and a message
 * string to a listener on the main thread. doInBackground picks one of two paths by whether the
 * episode id is in the local collection. For a collected episode, the episode is read from the
 * database and its persons are refreshed from the server. For any other episode, the whole episode
 * is fetched from the server. Each path writes the episode and result fields, which onPostExecute
 * reads once doInBackground has returned.
 */
package app.itemdetails2

import android.os.AsyncTask
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.Country
import app.movies.Language
import app.movies.PersonsInfo
import app.movies.TvSeriesEpisode
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.lang.ref.WeakReference

/**
 * The listener is held through an optional weak reference; a null reference or a collected
 * listener means the outcome is dropped without notice.
 */
class EpisodeLoadTask(
    private val tvSeriesEpisodeIdOnServer: String,
    private val tvSeriesEpisodeCountry: Country,
    private val tvSeriesEpisodeLanguage: Language,
    private val listenerRef: WeakReference<EpisodeLoadListener>?
) : AsyncTask<Unit, Unit, Unit>() {
	interface EpisodeLoadListener {
		fun onEpisodeLoaded(error: String?, result: TvSeriesEpisode?)
	}

	/**
	 * Set only by the load methods, and only on paths that return MyMoviesApp.placeholder; on
	 * every other path it stays null.
	 */
	private var episode: TvSeriesEpisode? = null
	/**
	 * Holds whatever the chosen load method returned: null, call.error, a parse message naming the
	 * command, an update error, or MyMoviesApp.placeholder.
	 */
	private var result: String? = null

	/**
	 * Load the episode from the server, including person data and images
	 *
	 * @return error message, if any
	 */
	private fun loadEpisodeDetails(): String? {
		val call = ApiCall(ApiEndpoint.LoadEpisodeWithPersonalDataAndImage)
		call.addParam("episodeid", tvSeriesEpisodeIdOnServer)
		call.addParam("languagecode", tvSeriesEpisodeLanguage.mCode)
		call.addParam("country", tvSeriesEpisodeCountry.mInnerName)
		call.addParam("loadtype", "Editing")
		call.addParam("actorlimit", "0")
		call.execute()
		if (call.hasError()) {
			// The type argument is erased, so this cast checks only the parser class; a different
			// result type would fail later, where the result is used.
			val parser = call.parser as GenericApiResponseParser<TvSeriesEpisode?>
			val episode = parser.result
			// A null parse result produces a message built from call.command, and the episode
			// field is left unset.
			return if (episode == null) {
				"Error parsing XML response of " + call.command + " command."
			} else {
				this.episode = episode
				MyMoviesApp.placeholder
			}
		}
		return call.error
	}

	/**
	 * Load updated person data for this episode, if any
	 *
	 * @return error message, if any
	 */
	private fun loadEpisodePersons(): String? {
		// Starts from an episode holding only the server id, then fills it from the local
		// database.
		var episode = TvSeriesEpisode(tvSeriesEpisodeIdOnServer)
		episode.loadFromDatabase()

		// Update the episode's people, if any
		if (episode.cast.crewCount != 0) {
			val call = ApiCall(ApiEndpoint.LoadEpisodePersons)
			call.addParam("episodeid", episode.idOnServer)
			call.addParam("country", tvSeriesEpisodeCountry.mInnerName)
			call.addParam("languagecode", tvSeriesEpisodeLanguage.mCode)
			call.addParam("loadtype", "Editing")
			call.addParam("actorlimit", "0")
			call.execute()
			if (call.hasError()) {
				val parser = call.parser as GenericApiResponseParser<PersonsInfo?>
				val persons = parser.result
				if (persons == null) {
					return "Error parsing XML response of " + call.command + " command."
				} else {
					// The database is updated before the in-memory cast, so an update error
					// returns early with the episode field still null.
					val updateError = ItemDatabase.instance.updatePersons(
						episode.idOnServer, episode.itemType, persons, 0
					)
					if (updateError != null) return updateError
					episode.cast.copyFrom(persons)
					this.episode = episode
					return MyMoviesApp.placeholder
				}
			}
			return call.error
		} else {
			this.episode = episode
			return MyMoviesApp.placeholder
		}
	}

	override fun doInBackground(vararg params: Unit) {
		// Chooses the path by collection membership of the server id.
		result = if (ItemDatabase.instance.isInCollection(tvSeriesEpisodeIdOnServer)) {
			loadEpisodePersons()
		} else {
			// Tv episode not in item collection; load fresh info from the server
			loadEpisodeDetails()
		}
	}

	override fun onPostExecute(unit: Unit?) {
		super.onPostExecute(unit)
		// The message string goes into the listener's error parameter.
		listenerRef?.get()?.onEpisodeLoaded(result, episode)
	}
}
