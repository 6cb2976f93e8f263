/*
 * Finds a backdrop image for a media item on a background thread and hands the decoded Bitmap, or
 * null, to a listener on the UI thread. For each supported item type the lookup first checks the
 * backdrops folder for a cached JPEG named after an id. If none is there, it asks the server for
 * backdrop records, downloads the first one to that same path through SyncManager and decodes it.
 * Discs fall back in turn to their connected series and then to their connected movie. The
 * listener is held weakly, so a listener that is collected before the task finishes gets no
 * callback.
 */
package app.itemdetails2

import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import api.response.GenericApiResponseParser
import app.movies.ItemDetails as BackdropInfo
import app.movies.MediaItem
import app.movies.Disc2
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * The listener is kept only through a WeakReference, so a running task does not keep the receiving
 * view reachable; item is read only in the background step.
 */
internal class BackdropLoadTask(
    private val itemDetailsPagerItemViewWeakRef: WeakReference<BackdropListener>,
    private val item: MediaItem,
) : AsyncTask<Void, Void, Bitmap?>() {

    /**
     * Called from onPostExecute, and so on the UI thread, with null when no backdrop could be
     * found or downloaded.
     */
    interface BackdropListener {
        fun onBackdropLoaded(bitmap: Bitmap?)
    }

    /**
     * Runs from doInBackground, so it may block on disk and network. Each branch returns as soon
     * as one source yields a file, and returns null only after every source for that item type has
     * failed.
     */
    protected fun loadBackdrop(vararg params: Void?): Bitmap? {
        when (item.itemType) {
            ItemType.DISC -> {
                val disc = item as Disc2
                val backdropsFolder = DataFolders.backdropsFolder
                // The cache path is the backdrops folder plus the id and .jpg, so idOnServer 123
                // gives backdropsFolder + "/123.jpg". The same path is the download target, which
                // means a successful download is found on disk the next time.
                var backdropName = backdropsFolder + File.separator + disc.idOnServer + ".jpg"

                var file = File(backdropName)
                if (file.exists()) {
                    // Backdrop already exist
                    val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                    return bitmap
                }

                // Search for backdrop by IMDB id
                var apiCall = ApiCall(ApiEndpoint.SearchBackdrop)
                // A null IMDB id is sent as an empty parameter; the search is not skipped.
                apiCall.addParam("imdbid", disc.imdbId ?: "")
                apiCall.execute()

                // A call counts as found only when it succeeded and its note is not notfound;
                // otherwise the code moves on to the next source without reading the parser.
                if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                    // The parser result is read as a list and only its first entry is used; an
                    // empty list falls through like a failed search.
                    var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                    if (backdropInfos.size > 0) {
                        var backdrop = backdropInfos[0] as BackdropInfo

                        // Download the backdrop
                        var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                        // downloadBackdrop returns an error text, and TextUtils.isEmpty treats
                        // both null and an empty string as no error; only then is the file read
                        // back. A failed download falls through to the series and movie fallbacks.
                        if (TextUtils.isEmpty(error)) {
                            // backdrop downloaded
                            val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                            return bitmap
                        }
                    }
                }

                // Now check if disc is part of a TV series
                if (disc.isWorkAsTvSeries
                    && !TextUtils.isEmpty(disc.connectedSerieItemId)
                ) {
                    // backdropName is reassigned to the series id, so this backdrop is cached and
                    // later found under the series id, not the disc id, and discs that share that
                    // series reuse one file.
                    backdropName = DataFolders.backdropsFolder + File.separator + disc.connectedSerieItemId + ".jpg"

                    file = File(backdropName)
                    if (file.exists()) {
                        // Backdrop already exist
                        val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                        return bitmap
                    }

                    // Search for backdrop by connected serie id
                    apiCall = ApiCall(ApiEndpoint.SearchSerieBackdrop)
                    apiCall.addParam("serieguid", disc.connectedSerieItemId ?: "")
                    apiCall.execute()

                    if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                        var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                        if (backdropInfos.size > 0) {
                            var backdrop = backdropInfos[0] as BackdropInfo

                            // Download the backdrop
                            var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                            if (TextUtils.isEmpty(error)) {
                                // backdrop downloaded
                                val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                                return bitmap
                            }
                        }
                    }
                }

                // Then check if disc is connected with a movie
                if (!TextUtils.isEmpty(disc.connectedMovieItemId)) {
                    // The same cache-then-search steps are keyed here by the connected movie id,
                    // so the result is stored under the movie id.
                    backdropName = DataFolders.backdropsFolder + File.separator + disc.connectedMovieItemId + ".jpg"

                    file = File(backdropName)
                    if (file.exists()) {
                        // Backdrop already exist
                        val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                        return bitmap
                    }

                    // Get the movie to check the IMDB ids
                    var movie = Movie(disc.connectedMovieItemId!!)
                    movie.loadFieldValues(arrayListOf(ItemField.IMDB))
                    // With no IMDB entry, the search still runs with an empty id.
                    var imdbId = movie.remoteIds.get("IMDB") ?: ""

                    // Search for backdrop by IMDB id of the connected movie
                    apiCall = ApiCall(ApiEndpoint.SearchBackdrop)
                    apiCall.addParam("imdbid", imdbId)
                    apiCall.execute()

                    if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                        var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                        if (backdropInfos.size > 0) {
                            var backdrop = backdropInfos[0] as BackdropInfo

                            // Download the backdrop
                            var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                            if (TextUtils.isEmpty(error)) {
                                // backdrop downloaded
                                val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                                return bitmap
                            }
                        }
                    }
                }

                // Reached when the disc's own, series and movie sources have all failed; the
                // listener then receives null.
                return null
            }
            ItemType.MOVIE_COLLECTION -> {
                val movieCollection = item as MovieCollectionItem
                val backdropsFolder = DataFolders.backdropsFolder
                // Collections use their own id both for the cache file name and as the
                // moviecollectionguid search key, so unlike discs they have a single source.
                val backdropName = backdropsFolder + File.separator + movieCollection.idOnServer + ".jpg"

                val file = File(backdropName)
                if (file.exists()) {
                    // Backdrop already exist
                    val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                    return bitmap
                }

                // Search for backdrop by collection id
                val apiCall = ApiCall(ApiEndpoint.SearchMovieCollectionBackdrop)
                apiCall.addParam("moviecollectionguid", movieCollection.idOnServer)
                apiCall.execute()

                if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                    var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                    if (backdropInfos.size > 0) {
                        var backdrop = backdropInfos[0] as BackdropInfo

                        // Download the backdrop
                        var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                        if (TextUtils.isEmpty(error)) {
                            // backdrop downloaded
                            val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                            return bitmap
                        }
                    }
                }

                return null
            }
            ItemType.MOVIE -> {
                val movie = item as Movie
                val backdropsFolder = DataFolders.backdropsFolder
                val backdropName = backdropsFolder + File.separator + movie.idOnServer + ".jpg"

                val file = File(backdropName)
                if (file.exists()) {
                    // Backdrop already exist
                    val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                    return bitmap
                }

                // Unlike the disc's connected-movie branch, the IMDB id comes from this movie's
                // remoteIds with no extra load; a missing entry is sent as an empty id.
                var imdbId = movie.remoteIds.get("IMDB") ?: ""

                // Search for backdrop by IMDB id
                val apiCall = ApiCall(ApiEndpoint.SearchBackdrop)
                apiCall.addParam("imdbid", imdbId)
                apiCall.execute()

                if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                    var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                    if (backdropInfos.size > 0) {
                        var backdrop = backdropInfos[0] as BackdropInfo

                        // Download the backdrop
                        var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                        if (TextUtils.isEmpty(error)) {
                            // backdrop downloaded
                            val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                            return bitmap
                        }
                    }
                }
                return null
            }
            ItemType.TV_SERIES -> {
                val tvSeries = item as TvSeries
                val backdropsFolder = DataFolders.backdropsFolder
                val backdropName = backdropsFolder + File.separator + tvSeries.idOnServer + ".jpg"

                var file = File(backdropName)
                if (file.exists()) {
                    // Backdrop already exist
                    val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                    return bitmap
                }

                // Search for backdrop by serie id
                val apiCall = ApiCall(ApiEndpoint.SearchSerieBackdrop)
                // The series is searched by its own id as serieguid, through the same endpoint the
                // disc's series fallback uses, so a disc whose connected series id equals this id
                // shares the cached file.
                apiCall.addParam("serieguid", tvSeries.idOnServer)
                apiCall.execute()

                if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                    var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                    if (backdropInfos.size > 0) {
                        var backdrop = backdropInfos[0] as BackdropInfo

                        // Download the backdrop
                        var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                        if (TextUtils.isEmpty(error)) {
                            // backdrop downloaded
                            val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                            return bitmap
                        }
                    }
                }

                return null
            }
            ItemType.TITLE_LIST -> {
                val titleList = item as TitleListItem
                val backdropsFolder = DataFolders.backdropsFolder
                val backdropName = backdropsFolder + File.separator + titleList.idOnServer + ".jpg"

                var file = File(backdropName)
                if (file.exists()) {
                    // Backdrop already exist
                    val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                    return bitmap
                }

                // Search for backdrop by title list id
                val apiCall = ApiCall(ApiEndpoint.SearchListBackdrop)
                // Title lists go to their own endpoint with listguid; if any step fails, the
                // branch returns null with no fallback.
                apiCall.addParam("listguid", titleList.idOnServer)
                apiCall.execute()

                if (apiCall.isSuccessful() && "notfound" != apiCall.note) {
                    var backdropInfos = (apiCall.parser as GenericApiResponseParser<*>).result as ArrayList<*>
                    if (backdropInfos.size > 0) {
                        var backdrop = backdropInfos[0] as BackdropInfo

                        // Download the backdrop
                        var error = SyncManager.downloadBackdrop(backdrop, backdropName)
                        if (TextUtils.isEmpty(error)) {
                            // backdrop downloaded
                            val bitmap = DataFolders.loadBackdropBitmap(backdropName)
                            return bitmap
                        }
                    }
                }

                return null
            }
            else -> {
                TODO("Loading backdrop is not implemented for " + item.itemType)
            }
        }
    }

    /**
     * Runs on the UI thread; if the weak reference has been cleared, the bitmap is dropped without
     * any callback.
     */
    protected fun deliverBackdrop(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        val listener = itemDetailsPagerItemViewWeakRef.get()
        listener?.onBackdropLoaded(bitmap)
    }

    /**
     * AsyncTask runs this on a worker thread; the Void params are forwarded but never read.
     */
    override fun doInBackground(vararg params: Void?): Bitmap? {
        return loadBackdrop(*params)
    }

    override fun onPostExecute(result: Bitmap?) {
        deliverBackdrop(result)
    }
}
