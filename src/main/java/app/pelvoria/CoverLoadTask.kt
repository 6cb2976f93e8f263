/*
 * Loads one side of an item's cover into a pager page view, downloading images that are not yet
 * stored locally. doInBackground first works out the item type, then checks local storage for the
 * requested side at a large enough size. If nothing is there, it downloads through the private
 * poster and backdrop helpers, and then decodes the image from disk again. It also makes sure the
 * opposite side is stored and records whether it is in hasBackdrop, which onPostExecute uses
 * together with the bitmap. The view is held only weakly, so each UI step reads the reference
 * again and does nothing once the page is gone.
 */
package app.pelvoria

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View

import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.ItemDetails as BackdropInfo
import app.movies.Disc2
import app.movies.ConnectionType
import app.movies.CoverImage
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Poster
import app.movies.TvSeries

import api.response.GenericApiResponseParser

import dk.alvelor.mymoviesforandroidcore.ui.pelvoria.PelvoRiaPagerItemView

import java.io.File
import java.lang.ref.WeakReference

import pelvoria.CoverViewerPagerAdapter

/**
 * The view is reached only through viewRef, so the task never keeps a page alive. itemType may be
 * UNDEFINED and is then looked up in the database. coverType is the smallest acceptable size.
 * useConnectedItem only matters for discs, where it switches to the connected movie's images for
 * the requested side.
 */
internal class CoverLoadTask(private val viewRef: WeakReference<PelvoRiaPagerItemView>, private val itemId: String, private val itemType: ItemType, private val coverType: CoverImage.CoverSize, private val coverSide: CoverImage.CoverSide, private val useConnectedItem: Boolean) : AsyncTask<Void, Void, Bitmap>() {

    /**
     * Written at the end of doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the UI thread. It describes the side opposite coverSide: the backdrop, the
     * disc back cover, or the front cover. It is not always a backdrop.
     */
    private var hasBackdrop = false

    /**
     * Asks the SearchBackdrop endpoint by imdbid and downloads the first result to the item's
     * backdrop path. It returns that path, or null when the call fails, reports "notfound",
     * returns an empty list, or the download reports an error. doInBackground ignores the return
     * value and later looks for the file on disk.
     */
    private fun findMovieBackdrop(itemId: String): String? {
        var result: String? = null
        val call = ApiCall(ApiEndpoint.SearchBackdrop)
        call.addParam("imdbid", itemId)
        call.execute()
        // A "notfound" note comes with a successful call, so it has to be checked separately to
        // treat "no backdrop" like a failure.
        if (call.isSuccessful() && "notfound" != call.getNote()) {
            // Because of generic erasure, this cast only checks the parser class. The element type
            // is not checked here; a mismatch would only show up when an element is read.
            val parser: GenericApiResponseParser<ArrayList<BackdropInfo>> = call.parser as GenericApiResponseParser<ArrayList<BackdropInfo>>
            val backdropInfos = parser.result
            if (backdropInfos.size > 0) {
                result = DataFolders.getBackdropPath(itemId)
                // Only the first backdrop entry is used. Any non-empty error string resets result
                // to null, so callers get no path.
                val error: String? = SyncManager.downloadBackdrop(backdropInfos[0], result)
                if (!TextUtils.isEmpty(error)) {
                    result = null
                }
            }
        }
        return result
    }

    /**
     * Same flow as findMovieBackdrop, but it queries the collection endpoint with
     * moviecollectionguid and stores the result under the collection id's backdrop path.
     */
    private fun findCollectionBackdrop(itemId: String): String? {
        var result: String? = null
        val call = ApiCall(ApiEndpoint.SearchMovieCollectionBackdrop)
        call.addParam("moviecollectionguid", itemId)
        call.execute()
        if (call.isSuccessful() && "notfound" != call.getNote()) {
            val parser: GenericApiResponseParser<ArrayList<BackdropInfo>> = call.parser as GenericApiResponseParser<ArrayList<BackdropInfo>>
            val backdropInfos = parser.result
            if (backdropInfos.size > 0) {
                result = DataFolders.getBackdropPath(itemId)
                val error: String? = SyncManager.downloadBackdrop(backdropInfos[0], result)
                if (!TextUtils.isEmpty(error)) {
                    result = null
                }
            }
        }
        return result
    }

    /**
     * Fetches the collection's posters, picks one, downloads it at coverType and saves its hash on
     * the collection record. Failures are reported by appending text to error, and each stage
     * returns as soon as the buffer is non-empty. Because of this, the buffer must be empty on
     * entry, or the method stops at its first check. checkCache deletes all stored covers first;
     * every call in this task passes false.
     */
    private fun loadCollectionPoster(collectionId: String, error: StringBuffer, checkCache: Boolean, coverType: CoverImage.CoverSize) {
        if (checkCache) {
            val deleteResult = DataFolders.deleteAllCovers(collectionId)
            if (deleteResult != null) {
                error.append(deleteResult)
            }
            if (error.isNotEmpty()) {
                return
            }
        }
        val call = ApiCall(ApiEndpoint.LoadMovieCollectionPoster)
        call.addParam("moviecollectionid", collectionId)
        call.addParam("languagecode", ItemDatabase.getLanguageCode(collectionId))
        call.addParam("loadtype", "ReloadingPosters")
        call.execute()
        var posters: ArrayList<Poster>? = null
        // A failed call here appends nothing to error. posters stays null, and the method then
        // returns without downloading or saving anything.
        if (call.isSuccessful()) {
            val parser: GenericApiResponseParser<ArrayList<Poster>> = call.parser as GenericApiResponseParser<ArrayList<Poster>>
            posters = parser.result
        }
        var bestPoster: Poster? = null
        if (error.isNotEmpty()) {
            return
        }
        if (posters != null) {
            // The record is created before selection so the chosen hash can be saved on it at the
            // end.
            val collection = ItemDatabase.createItem(collectionId, ConnectionType.DB, ItemType.MOVIE_COLLECTION) as MovieCollectionItem
            // Selection: a user-selected poster wins at once and stops the loop. Otherwise the
            // highest rating wins, and because the comparison is strict, ties keep the earlier
            // poster. Example: ratings 5, 9, 9 pick the second poster. If the third were
            // user-selected, the third would be picked.
            var topRating = Int.MIN_VALUE
            var firstCover: Poster? = null
            val it = posters.iterator()
            while (it.hasNext()) {
                val poster = it.next()
                if (firstCover == null)
                    firstCover = poster
                if (poster.isUserSelected) {
                    bestPoster = poster
                    break
                }
                if (poster.rating > topRating) {
                    bestPoster = poster
                    topRating = bestPoster.rating
                }
            }
            // This catches a non-empty list where every rating equals Int.MIN_VALUE, because none
            // of them beats the starting value. In that case the first poster is used.
            if (bestPoster == null && posters.size > 0) {
                bestPoster = firstCover
            }
            if (bestPoster != null) {
                // A non-null return value is error text. The poster's hash is only saved if this
                // download succeeded.
                val downloadResult: String? = SyncManager.downloadCoverOfType(collectionId, bestPoster, coverType)
                if (downloadResult != null) {
                    error.append(downloadResult)
                }
            }
            if (error.isNotEmpty()) {
                return
            }
            val posterHash = if (bestPoster != null) bestPoster.hash else null
            // When no poster was picked (empty list) or its hash is empty, "NO_POSTER" is stored
            // instead. The !! only runs when posterHash is non-empty, which means bestPoster is
            // set.
            collection.posterHash = if (TextUtils.isEmpty(posterHash)) "NO_POSTER" else bestPoster!!.hash
            // Only POSTER_HASH is written; any other field values on the record are not saved.
            val saveResult = collection.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
            if (saveResult != null) {
                error.append(saveResult)
            }
            if (error.isNotEmpty()) {
                return
            }
        }
    }

    /**
     * Same selection, download and hash-saving steps as loadCollectionPoster. The difference is
     * that a failed poster call falls back to the inherited-cover endpoint. Only the fallback's
     * error is appended; the first call's error is dropped.
     */
    private fun loadMoviePoster(movieId: String, error: StringBuffer, checkCache: Boolean, coverType: CoverImage.CoverSize) {
        if (checkCache) {
            val deleteResult = DataFolders.deleteAllCovers(movieId)
            if (deleteResult != null) {
                error.append(deleteResult)
            }
            if (error.isNotEmpty()) {
                return
            }
        }
        val call = ApiCall(ApiEndpoint.LoadMoviePoster)
        call.addParam("movieid", movieId)
        // Movies use getMovieLanguageCode, while collections and series use their own language
        // lookups.
        call.addParam("languagecode", ItemDatabase.getMovieLanguageCode(movieId))
        call.execute()
        var posters: ArrayList<Poster>? = null
        if (call.isSuccessful()) {
            val parser: GenericApiResponseParser<ArrayList<Poster>> = call.parser as GenericApiResponseParser<ArrayList<Poster>>
            posters = parser.result
        } else {
            // Fall back to the cover inherited by the movie
            val inheritedCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
            inheritedCall.addParam("movieid", movieId)
            inheritedCall.addParam("languagecode", ItemDatabase.getMovieLanguageCode(movieId))
            inheritedCall.execute()
            if (inheritedCall.isSuccessful()) {
                val parser: GenericApiResponseParser<Poster> = inheritedCall.parser as GenericApiResponseParser<Poster>
                // The inherited endpoint returns a single Poster. Wrapping it in a one-element
                // list lets it go through the same selection loop and be picked as the only entry.
                posters = arrayListOf(parser.result)
            } else {
                error.append(inheritedCall.getError())
            }
        }
        var bestPoster: Poster? = null
        if (error.isNotEmpty()) {
            return
        }
        if (posters != null) {
            // Picks a poster like the collection loop: user-selected first, then the highest
            // rating, and the first poster as a fallback.
            val movie = ItemDatabase.createItem(movieId, ConnectionType.DB, ItemType.MOVIE) as Movie
            var topRating = Int.MIN_VALUE
            var firstCover: Poster? = null
            val it = posters.iterator()
            while (it.hasNext()) {
                val poster = it.next()
                if (firstCover == null)
                    firstCover = poster
                if (poster.isUserSelected) {
                    bestPoster = poster
                    break
                }
                if (poster.rating > topRating) {
                    bestPoster = poster
                    topRating = bestPoster.rating
                }
            }
            if (bestPoster == null && posters.size > 0) {
                bestPoster = firstCover
            }
            if (bestPoster != null) {
                val downloadResult: String? = SyncManager.downloadCoverOfType(movieId, bestPoster, coverType)
                if (downloadResult != null) {
                    error.append(downloadResult)
                }
            }
            if (error.isNotEmpty()) {
                return
            }
            val posterHash = if (bestPoster != null) bestPoster.hash else null
            // An empty hash or an empty list stores "NO_POSTER", the same marker the collection
            // and series paths use.
            movie.posterHash = if (TextUtils.isEmpty(posterHash)) "NO_POSTER" else bestPoster!!.hash
            val saveResult = movie.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
            if (saveResult != null) {
                error.append(saveResult)
            }
            if (error.isNotEmpty()) {
                return
            }
        }
    }

    /**
     * Same flow as findMovieBackdrop, but it queries the series endpoint with serieguid.
     */
    private fun findSerieBackdrop(itemId: String): String? {
        var result: String? = null
        val call = ApiCall(ApiEndpoint.SearchSerieBackdrop)
        call.addParam("serieguid", itemId)
        call.execute()
        if (call.isSuccessful() && "notfound" != call.getNote()) {
            val parser: GenericApiResponseParser<ArrayList<BackdropInfo>> = call.parser as GenericApiResponseParser<ArrayList<BackdropInfo>>
            val backdropInfos = parser.result
            if (backdropInfos.size > 0) {
                result = DataFolders.getBackdropPath(itemId)
                val error: String? = SyncManager.downloadBackdrop(backdropInfos[0], result)
                if (!TextUtils.isEmpty(error)) {
                    result = null
                }
            }
        }
        return result
    }

    /**
     * Same steps as loadCollectionPoster, except that a failed poster call appends the call's
     * error text. This makes the method stop before creating the series record.
     */
    private fun loadSeriePoster(seriesId: String, error: StringBuffer, checkCache: Boolean, coverType: CoverImage.CoverSize) {
        if (checkCache) {
            val deleteResult = DataFolders.deleteAllCovers(seriesId)
            if (deleteResult != null) {
                error.append(deleteResult)
            }
            if (error.isNotEmpty()) {
                return
            }
        }
        val call = ApiCall(ApiEndpoint.LoadSeriePoster)
        call.addParam("seriesid", seriesId)
        // Series use getSerieLanguage for the language code parameter.
        call.addParam("languagecode", ItemDatabase.getSerieLanguage(seriesId))
        call.execute()
        var posters: ArrayList<Poster>? = null
        if (call.isSuccessful()) {
            val parser: GenericApiResponseParser<ArrayList<Poster>> = call.parser as GenericApiResponseParser<ArrayList<Poster>>
            posters = parser.result
        } else {
            error.append(call.getError())
        }
        var bestPoster: Poster? = null
        if (error.isNotEmpty()) {
            return
        }
        if (posters != null) {
            // Same poster selection as the movie and collection paths: user-selected first,
            // otherwise the highest rating, and the first poster as a fallback.
            val serie = ItemDatabase.createItem(seriesId, ConnectionType.DB, ItemType.TV_SERIES) as TvSeries
            var firstCover: Poster? = null
            var topRating = Int.MIN_VALUE
            val it = posters.iterator()
            while (it.hasNext()) {
                val poster = it.next()
                if (firstCover == null)
                    firstCover = poster
                if (poster.isUserSelected) {
                    bestPoster = poster
                    break
                }
                if (poster.rating > topRating) {
                    bestPoster = poster
                    topRating = bestPoster.rating
                }
            }
            if (bestPoster == null && posters.size > 0) {
                bestPoster = firstCover
            }
            if (bestPoster != null) {
                val downloadResult: String? = SyncManager.downloadCoverOfType(seriesId, bestPoster, coverType)
                if (downloadResult != null) {
                    error.append(downloadResult)
                }
            }
            if (error.isNotEmpty()) {
                return
            }
            val posterHash = if (bestPoster != null) bestPoster.hash else null
            serie.posterHash = if (TextUtils.isEmpty(posterHash)) "NO_POSTER" else bestPoster!!.hash
            val saveResult = serie.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
            if (saveResult != null) {
                error.append(saveResult)
            }
            if (error.isNotEmpty()) {
                return
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground. It hides the image and shows the placeholder
     * until onPostExecute hides the placeholder again.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        viewRef.get()?.coverImageView?.visibility = View.GONE
        viewRef.get()?.loadingPlaceholder?.visibility = View.VISIBLE
    }

    protected override fun doInBackground(vararg params: Void): Bitmap? {
        var tempItemType = itemType
        if (tempItemType == ItemType.UNDEFINED) {
            val loadedType = ItemDatabase.getItemType(this.itemId).value
            tempItemType = loadedType ?: ItemType.UNDEFINED
        }
        // The resolved type is stored on the page view, if the view still exists, so the view
        // knows the type even if it was created with UNDEFINED.
        viewRef.get()?.itemType = tempItemType
        // This local shadows the constructor property, so every later branch uses the resolved
        // type.
        val itemType = tempItemType

        var result: Bitmap? = null

        // Check whether the requested cover is already stored locally.
        when (coverSide) {
            CoverImage.CoverSide.FRONT -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES -> {
                    // Try and find the item's front cover
                    val foundCoverType = DataFolders.findCoverType(this.itemId, CoverImage.CoverSide.FRONT)
                    // A stored cover only counts if its size is not UNDEFINED and compareTo finds
                    // it at or after the requested constant in CoverSize's declared order. For
                    // example, if one smaller size is stored, it is rejected, and the task
                    // downloads further down.
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.FRONT)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                }
                // Disc covers can come from the connected movie instead. The !! throws if the disc
                // has no connected movie id stored.
                ItemType.DISC -> if (useConnectedItem) {
                    // Use the connected movie's cover instead
                    val discToCheck = Disc2(this.itemId)
                    discToCheck.loadField(ItemField.CONNECTED_MOVIE_ITEM_ID)
                    // Try and find the movie's front cover
                    val foundCoverType = DataFolders.findCoverType(discToCheck.connectedMovieItemId!!, CoverImage.CoverSide.FRONT)
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(discToCheck.connectedMovieItemId!!, CoverImage.CoverSide.FRONT)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                } else {
                    // Try and find the disc's front cover
                    val foundCoverType = DataFolders.findCoverType(this.itemId, CoverImage.CoverSide.FRONT)
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.FRONT)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                }
                else -> TODO("Not implemented for " + itemType)
            }
            // Back side of a movie, collection or series means its backdrop. Unlike front covers,
            // there is no size check here; any existing backdrop file is accepted.
            CoverImage.CoverSide.BACK -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES -> {
                    // Find the backdrop
                    val backdropFile = DataFolders.findBackdropPath(this.itemId)
                    // Found something
                    if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                        result = DataFolders.loadBackdropBitmap(backdropFile!!)
                    }
                }
                // Same as the front case: with useConnectedItem the connected movie's backdrop is
                // used. The !! throws if there is no connected movie.
                ItemType.DISC -> if (useConnectedItem) {
                    // Use the connected movie's backdrop instead
                    val discToCheck = Disc2(this.itemId)
                    discToCheck.loadField(ItemField.CONNECTED_MOVIE_ITEM_ID)
                    // Find the connected movie's backdrop
                    val backdropFile = DataFolders.findBackdropPath(discToCheck.connectedMovieItemId!!)
                    // Found something
                    if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                        result = DataFolders.loadBackdropBitmap(backdropFile!!)
                    }
                } else {
                    // Try and find the disc's back cover
                    val foundCoverType = DataFolders.findCoverType(this.itemId, CoverImage.CoverSide.BACK)
                    // A disc's back side is its own back cover image, so it gets the same size
                    // check as a front cover.
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.BACK)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                }
                else -> TODO("Not implemented for " + itemType)
            }
        }
        // The download helpers write to local storage, and the third step picks up whatever they
        // stored. Their return values and the error buffer are not read afterwards.
        if (result == null) {
            // Nothing stored locally, so download the requested cover.
            val error = StringBuffer()
            when (coverSide) {
                CoverImage.CoverSide.FRONT -> when (itemType) {
                    // checkCache is false, so existing covers are not deleted before a download.
                    ItemType.MOVIE -> loadMoviePoster(this.itemId, error, false, this.coverType)
                    ItemType.MOVIE_COLLECTION -> loadCollectionPoster(this.itemId, error, false, this.coverType)
                    ItemType.TV_SERIES -> loadSeriePoster(this.itemId, error, false, this.coverType)
                    ItemType.DISC -> if (useConnectedItem) {
                        // Load the connected movie's poster instead
                        val discToCheck = Disc2(this.itemId)
                        discToCheck.loadField(ItemField.CONNECTED_MOVIE_ITEM_ID)
                        // For a connected disc, the front side downloads the connected movie's
                        // poster, which the third step then finds under the connected movie's id.
                        loadMoviePoster(discToCheck.connectedMovieItemId!!, error, false, this.coverType)
                    } else {
                        ItemDatabase.getCoverUrl(this.itemId, coverType, CoverImage.CoverSide.FRONT, error, false)
                    }
                    else -> TODO("Not implemented for " + itemType)
                }
                CoverImage.CoverSide.BACK -> when (itemType) {
                    ItemType.MOVIE -> findMovieBackdrop(this.itemId)
                    ItemType.MOVIE_COLLECTION -> findCollectionBackdrop(this.itemId)
                    ItemType.TV_SERIES -> findSerieBackdrop(this.itemId)
                    ItemType.DISC -> if (useConnectedItem) {
                        // Load the connected movie's backdrop instead
                        val discToCheck = Disc2(this.itemId)
                        discToCheck.loadField(ItemField.CONNECTED_MOVIE_ITEM_ID)
                        findMovieBackdrop(discToCheck.connectedMovieItemId!!)
                    } else {
                        ItemDatabase.getCoverUrl(this.itemId, coverType, CoverImage.CoverSide.BACK, error, false)
                    }
                    else -> TODO("Not implemented for " + itemType)
                }
            }
        } else {
            // A local image was found. This first decode only served as the presence check, so it
            // is freed, and the third step decodes the file again.
            result.recycle()
            result = null
        }

        // Load the requested cover from local storage.
        when (coverSide) {
            // Repeats the first lookup now that downloads have run. If nothing suitable exists
            // even now, result stays null and onPostExecute leaves the image hidden.
            CoverImage.CoverSide.FRONT -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES -> {
                    // Try and find the item's front cover
                    val foundCoverType = DataFolders.findCoverType(this.itemId, CoverImage.CoverSide.FRONT)
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.FRONT)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                }
                ItemType.DISC -> if (useConnectedItem) {
                    // Use the connected movie's cover instead
                    val discToCheck = Disc2(this.itemId)
                    discToCheck.loadField(ItemField.CONNECTED_MOVIE_ITEM_ID)
                    // Try and find the movie's front cover
                    val foundCoverType = DataFolders.findCoverType(discToCheck.connectedMovieItemId!!, CoverImage.CoverSide.FRONT)
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(discToCheck.connectedMovieItemId!!, CoverImage.CoverSide.FRONT)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                } else {
                    // Try and find the disc's front cover
                    val foundCoverType = DataFolders.findCoverType(this.itemId, CoverImage.CoverSide.FRONT)
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.FRONT)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                }
                else -> TODO("Not implemented for " + itemType)
            }
            CoverImage.CoverSide.BACK -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES -> {
                    // Find the backdrop
                    val backdropFile = DataFolders.findBackdropPath(this.itemId)
                    // Found something
                    if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                        // Only reached when the backdrop path is non-empty and the file exists,
                        // which makes the !! hold.
                        result = DataFolders.loadBackdropBitmap(backdropFile!!)
                    }
                }
                ItemType.DISC -> if (useConnectedItem) {
                    // Use the connected movie's backdrop instead
                    val discToCheck = Disc2(this.itemId)
                    discToCheck.loadField(ItemField.CONNECTED_MOVIE_ITEM_ID)
                    // Find the connected movie's backdrop
                    val backdropFile = DataFolders.findBackdropPath(discToCheck.connectedMovieItemId!!)
                    // Found something
                    if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                        result = DataFolders.loadBackdropBitmap(backdropFile!!)
                    }
                } else {
                    // Try and find the disc's back cover
                    val foundCoverType = DataFolders.findCoverType(this.itemId, CoverImage.CoverSide.BACK)
                    if (foundCoverType !== CoverImage.CoverSize.UNDEFINED && foundCoverType.compareTo(coverType) >= 0) {
                        // Has a suitable cover. Get the path
                        val backdropFile = DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.BACK)
                        // Found something
                        if (!TextUtils.isEmpty(backdropFile) && File(backdropFile).exists()) {
                            result = BitmapFactory.decodeFile(backdropFile)
                        }
                    }
                }
                else -> TODO("Not implemented for " + itemType)
            }
        }
        // Look up the image of the other side.
        var backdropFile = when (coverSide) {
            // Opposite side of the requested one. For a front request it is the backdrop for
            // movies, collections and series, and the back cover for discs. For a back request it
            // is the front cover. For discs this always uses the disc's own id, even when
            // useConnectedItem is set.
            CoverImage.CoverSide.FRONT -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES ->
                    findBackdropPathOf(this.itemId)
                ItemType.DISC ->
                    // The disc's back cover
                    DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.BACK)
                else -> TODO("Not implemented for " + itemType)
            }
            CoverImage.CoverSide.BACK -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES, ItemType.DISC ->
                    // The item's front cover
                    DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.FRONT)
                else -> TODO("Not implemented for " + itemType)
            }
        }
        // An empty or null path means the opposite side is not stored. It is then downloaded, and
        // any error text goes into a fresh buffer that is not read.
        if (TextUtils.isEmpty(backdropFile)) {
            // The other side is missing, so download it as well.
            val error = StringBuffer()
            when (coverSide) {
                CoverImage.CoverSide.FRONT ->
                    when (itemType) {
                        ItemType.MOVIE -> findMovieBackdrop(this.itemId)
                        ItemType.MOVIE_COLLECTION -> findCollectionBackdrop(this.itemId)
                        ItemType.TV_SERIES -> findSerieBackdrop(this.itemId)
                        // The disc's back cover is requested at the same coverType as the front
                        // request.
                        ItemType.DISC -> ItemDatabase.getCoverUrl(this.itemId, coverType, CoverImage.CoverSide.BACK, error, false)
                        else -> TODO("Not implemented for " + itemType)
                    }
                CoverImage.CoverSide.BACK -> when (itemType) {
                    // Requesting a back side downloads the front poster at the requested
                    // coverType.
                    ItemType.MOVIE -> loadMoviePoster(this.itemId, error, false, this.coverType)
                    ItemType.MOVIE_COLLECTION -> loadCollectionPoster(this.itemId, error, false, this.coverType)
                    ItemType.TV_SERIES -> loadSeriePoster(this.itemId, error, false, this.coverType)
                    ItemType.DISC ->
                        // The disc's front cover
                        ItemDatabase.getCoverUrl(this.itemId, coverType, CoverImage.CoverSide.FRONT, error, false)
                    else -> TODO("Not implemented for " + itemType)
                }
            }
        }
        // Looked up again after a possible download, with the same mapping as before, so
        // hasBackdrop reflects the state after downloading.
        backdropFile = when (coverSide) {
            CoverImage.CoverSide.FRONT -> when (itemType) {
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES ->
                    findBackdropPathOf(this.itemId)
                ItemType.DISC ->
                    // The disc's back cover
                    DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.BACK)
                else -> TODO("Not implemented for " + itemType)
            }
            CoverImage.CoverSide.BACK -> when (itemType) {
                ItemType.DISC, ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TV_SERIES ->
                    // The item's front cover
                    DataFolders.findCoverPath(this.itemId, CoverImage.CoverSide.FRONT)
                else -> TODO("Not implemented for " + itemType)
            }
        }
        // Only checks that the path is non-empty. Whether the file actually exists on disk is not
        // checked.
        hasBackdrop = !TextUtils.isEmpty(backdropFile)
        return result
    }

    /**
     * Backdrop lookup used by both opposite-side lookups.
     */
    private fun findBackdropPathOf(itemId: String): String? = DataFolders.findBackdropPath(itemId)

    override fun onPostExecute(result: Bitmap?) {
        // The placeholder is hidden in every case. On a null result the image view stays hidden
        // from onPreExecute, so the page shows neither placeholder nor image.
        super.onPostExecute(result)

        // Done loading bitmap
        viewRef.get()?.loadingPlaceholder?.visibility = View.GONE

        // Check if we've loaded a non-null bitmap
        if (result != null) {
            // Marks the image size as unknown before the new bitmap is set, so the view does not
            // rely on the previous bitmap's size.
            viewRef.get()?.coverImageView?.setSizeKnown(false)
            // Recycle the bitmap when there is no view left to show it
            if (viewRef.get()?.coverImageView?.let { it.setImageBitmap(result) } == null) {
                // let gives Unit when there is an image view and null when the page or its image
                // view is gone. The bitmap is freed only in that second case, when nothing shows
                // it.
                result.recycle()
            }

            // Done loading cover
            viewRef.get()?.coverImageView?.visibility = View.VISIBLE

            // The page's zoom state follows whether the opposite side of the cover is stored.
            viewRef.get()?.isZoomed = hasBackdrop
            // Let the fragment update its menu for the current cover
            val adapter = viewRef.get()?.pagerRef?.get()?.adapter as? CoverViewerPagerAdapter
            // The safe cast yields null when the page, its pager or its adapter is gone, or when
            // the adapter is another type. In those cases the menu is simply not refreshed.
            if (adapter != null) {
                // The fragment is also held weakly, so the menu is refreshed only while it still
                // exists.
                adapter.fragmentWeakRef.get()?.updateMenuForCurrentCover()
            }
        }
    }
}
