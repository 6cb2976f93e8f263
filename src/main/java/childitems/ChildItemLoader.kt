/*
 * Loads full details for a list of child item IDs on an AsyncTask worker thread and hands them to
 * a weakly held listener on the main thread. For each ID, loadChildItems checks
 * ItemDatabase.getItemStatus: a true status reads the item from the local database, and anything
 * else issues an ApiCall and takes the item from its GenericApiResponseParser. Discs, movies and
 * TV series each use their own endpoint and parameters. Results collect in loadedItems and
 * errorMessage, which deliverResult passes to ChildItemsListener.onChildItemsLoaded from
 * onPostExecute.
 */
package childitems

import android.os.AsyncTask
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.Disc2 as Disc
import app.movies.MediaItem
import app.movies.ItemType
import app.movies.Movie
import app.movies.TvSeries
import api.response.GenericApiResponseParser
import settings.AppSettings as SettingsManager
import java.lang.ref.WeakReference

/**
 * An AsyncTask executes once, so loadedItems and errorMessage are per-run state written in the
 * background and read after it ends.
 */
class ChildItemLoader
/**
 * @param listenerRef Weak reference to the listener that receives the loaded items
 */
(private val listenerRef: WeakReference<ChildItemsListener>, private val childItemIds: ArrayList<String>, private val childItemType: ItemType) : AsyncTask<Unit, Void?, Unit>() {

    // Each failure overwrites it, so after several failed IDs only the last message reaches the
    // listener; it stays null if nothing failed.
    private var errorMessage: String? = null
    // Items appear in the order of childItemIds, skipping IDs that produced no item.
    private val loadedItems: ArrayList<MediaItem>

    init {
        loadedItems = ArrayList<MediaItem>()
    }

    protected fun loadChildItems(vararg args: Unit) {
        // IDs are handled one at a time, each with a blocking database read or network call, which
        // is why this runs from doInBackground.
        for (idOnServer in childItemIds) {
            when (childItemType) {
                ItemType.DISC -> {
                    val db = ItemDatabase
                    // Starts as SERVER and switches to DB only when the status value is exactly
                    // true; a false or null value keeps the server path.
                    var discDetailsConnectionType: ConnectionType? = ConnectionType.SERVER
                    if (db.getItemStatus(idOnServer)
                            .value == true) discDetailsConnectionType = ConnectionType.DB
                    when (discDetailsConnectionType) {
                        ConnectionType.DB -> {
                            val disc = Disc(idOnServer)

                            // The Disc is created with only its ID and is filled from the database
                            // before being added.
                            db.fillDiscDetails(disc)
                            loadedItems.add(disc)
                        }

                        ConnectionType.SERVER -> {
                            // Integer.parseInt throws NumberFormatException if the stored setting
                            // is not a plain integer, ending the loop for all remaining IDs.
                            val lastSupportedVersion = Integer.parseInt(SettingsManager.getCurrentLastSupportedVersionId())
                            val call = ApiCall(ApiEndpoint.LoadDiscTitleByIdPro)

                            call.addParam("titleid", idOnServer)
                            call.addParam("actorlimit", "" + lastSupportedVersion)
                            call.addParam("loadtype", "LoadIxleNia")
                            call.execute()

                            if (call.hasError()) {
                                val parser = (call.getParser() as GenericApiResponseParser<Disc?>)
                                val disc = parser.result

                                if (disc == null) {
                                    errorMessage = "Failed to parse disc from xml."
                                    // Returning here leaves later IDs unloaded; onPostExecute
                                    // still delivers the items gathered so far together with this
                                    // message.
                                    return
                                }

                                loadedItems.add(disc)
                            } else {
                                errorMessage = call.getError()
                            }
                        }

                        else -> TODO("Load data for disc child items is not implemented for " + discDetailsConnectionType)
                    }
                }

                ItemType.MOVIE -> {
                    val db = ItemDatabase
                    var movieDetailsConnectionType: ConnectionType? = ConnectionType.SERVER
                    if (db.getItemStatus(idOnServer)
                            .value == true) movieDetailsConnectionType = ConnectionType.DB
                    when (movieDetailsConnectionType) {
                        ConnectionType.DB -> {
                            val movie = Movie(idOnServer)

                            db.loadMovie(movie)
                            loadedItems.add(movie)
                        }

                        ConnectionType.SERVER -> {
                            val appSettings = SettingsManager
                            val lastSupportedVersion = Integer.parseInt(appSettings.getCurrentLastSupportedVersionId())
                            val call = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)

                            call.addParam("movieid", idOnServer)
                            // Movie and series calls send the app's language code and country
                            // name, while disc calls send neither.
                            call.addParam("languagecode", appSettings.language.mCode)
                            call.addParam("country", appSettings.country.mInnerName)
                            call.addParam("loadtype", "DataForIxleNia")
                            call.execute()

                            if (call.hasError()) {
                                val parser = (call.getParser() as GenericApiResponseParser<Movie?>)
                                val item = parser.result

                                if (item == null) {
                                    errorMessage = "Failed to parse movie from xml."
                                    return
                                }

                                loadedItems.add(item)
                            } else {
                                errorMessage = call.getError()
                            }
                        }

                        else -> TODO("Load data for movie child items is not implemented for " + movieDetailsConnectionType)
                    }
                }
                // a disc's TV series, stored or from the server
                ItemType.TV_SERIES -> {
                    val series = TvSeries(idOnServer)
                    // Same status rule as discs and movies: only an exact true reads from the
                    // database.
                    if (ItemDatabase.getItemStatus(idOnServer).value == true) {
                        series.loadFromDatabase()
                        loadedItems.add(series)
                    } else {
                        val call = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
                        call.addParam("seriesid", idOnServer)
                        call.addParam("languagecode", SettingsManager.language.mCode)
                        call.addParam("country", SettingsManager.country.mInnerName)
                        call.execute()
                        // A null parser result adds nothing and sets no errorMessage, so that ID
                        // is skipped without a message.
                        if (call.hasError()) (call.getParser() as GenericApiResponseParser<TvSeries?>).result?.let { loadedItems.add(it) } else errorMessage = call.getError()
                    }
                }
                else -> TODO("Load data for child items is not implemented for " + childItemType)
            }
        }


    }

    protected fun deliverResult(result: Unit) {
        // The listener is held weakly, so if it was collected before completion the result is
        // dropped without notice.
        val listener = listenerRef.get()
        if (listener != null) listener.onChildItemsLoaded(errorMessage, loadedItems)
    }

    // Runs on the worker thread; all loading happens here, and the listener is reached only later
    // through onPostExecute.
    override fun doInBackground(vararg params: Unit) {
        loadChildItems(*params)
        return Unit
    }

    // Runs on the main thread after doInBackground finishes, so the listener may update UI
    // directly.
    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        deliverResult(result);
    }

    // childItems holds Disc or Movie instances, depending on the ItemType passed to the loader.
    interface ChildItemsListener {
        /**
         * Called once per run; the loader always passes loadedItems, possibly empty, and TV_SERIES
         * loads also put TvSeries objects in it.
         */
        fun onChildItemsLoaded(errorMessage: String?, childItems: ArrayList<MediaItem>?)
    }
}
