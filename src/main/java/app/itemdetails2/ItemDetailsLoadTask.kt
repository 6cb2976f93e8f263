/*
 * Loads one media item for a details page on AsyncTask's worker thread and hands it to an
 * ItemDetailsPagerItemView. doInBackground creates the item through ItemDatabase.createItem. It
 * then picks a loadXFromDb or loadXFromServer method by item type and data source, and that method
 * fills the item from database fields, API responses and cached cover files. For a movie,
 * collection or series, the Db loaders can also ask the server to switch to the requested country
 * or language and rewrite the local copy first. Loaders report problems either through the shared
 * errorMessage field or by returning a message that doInBackground copies into it. On the UI
 * thread, onPreExecute and onPostExecute show and dismiss a wait dialog when showProgress is set,
 * show any error and bind the item; the view is held through a WeakReference, so each UI step
 * re-reads it and skips its work when the view is gone.
 */
package app.itemdetails2

import android.os.AsyncTask
import android.text.TextUtils
import android.graphics.BitmapFactory
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.common.Pair
import api.response.ApiService
import api.response.ElementAdditionalInfo
import api.response.GenericApiResponseParser
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListHelper
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.CoverImage.CoverSize
import app.movies.Country
import app.movies.ConnectionType
import app.movies.Disc2
import app.movies.ItemField
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.MovieCovers
import app.movies.Poster
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.util.MediaUtils
import settings.AppSettings as SettingsManager
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import java.lang.ref.WeakReference

/**
 * Loads the data of a disc, movie, movie collection, tv series, episode or list for its
 * details page in the background and passes the loaded item to the view.
 */
class ItemDetailsLoadTask(
    private val itemDetailsPagerItemViewWeakRef: WeakReference<ItemDetailsPagerItemView>,
    private val itemId: String,
    private val itemsDataSource: ConnectionType,
    private val itemType: ItemType,
    private val itemsCountry: Country,
    private val itemsLanguage: Language,
    private val showProgress: Boolean,
    private val posterWidth: Int,
    private val posterHeight: Int

) : AsyncTask<Void?, Void?, MediaItem?>() {
    /**
     * Last problem recorded during the load; a later write replaces an earlier one, so at most one
     * message reaches the user. Loaders and the catch in doInBackground write it on the worker
     * thread, and onPostExecute reads it after doInBackground has returned. A non-empty value does
     * not stop the item from being bound.
     */
    private var errorMessage: String? = null

    /**
     * Downloads the front cover of the configured size into the local cover folder under
     * result.idOnServer. The URL comes only from the entry in mc.coversByType for that size, with
     * no fallback to other sizes as in cachePoster. When the map has no entry for the size, the
     * url passed to downloadToFile is null.
     */
    private fun cacheDiscCover(result: MediaItem, mc: MovieCovers) {
        val coverSize = SettingsManager.coverSize
        var url: String? = null
        var cover: CoverImage? = mc.coversByType[coverSize]
        url = cover?.sourceUrl
        val coverPath = DataFolders.getCoverPath(
            result.idOnServer, coverSize, CoverImage.CoverSide.FRONT
        )
        SyncManager.downloadToFile(url, coverPath)
    }

    /**
     * Downloads the first poster of the list as the item's front cover; posters after index 0 are
     * ignored and an empty list does nothing. The configured cover size picks the field: THUMB,
     * BIG_THUMB and MEDIUM map to their own fields, and every other size, FULL_SIZE included, maps
     * to poster.file. The server loaders for lists, collections, movies and series use it.
     */
    private fun cachePoster(result: MediaItem, posters: ArrayList<Poster>) {
        // cache the poster
        if (posters.size > 0) {
            var curCoverSize = SettingsManager.coverSize
            var url: String? = ""
            val poster = posters[0]
            // Example: with the setting MEDIUM and a poster whose mediumFile is empty but whose
            // thumbFile is set, url is empty after this when, so the fallback picks thumbFile and
            // the file is stored under THUMB.
            when (curCoverSize) {
                CoverSize.THUMB -> url = poster.thumbFile
                CoverSize.BIG_THUMB -> url = poster.bigThumbFile
                CoverSize.MEDIUM -> url = poster.mediumFile
                else -> url = poster.file
            }
            // Falls back from the smallest file to the largest when the file for the configured
            // size is missing. curCoverSize is changed together with url, so a fallback file is
            // stored under the size it was actually downloaded in.
            if (TextUtils.isEmpty(url)) {
                if (!TextUtils.isEmpty(poster.thumbFile)) {
                    url = poster.thumbFile
                    curCoverSize = CoverSize.THUMB
                } else if (!TextUtils.isEmpty(poster.bigThumbFile)) {
                    url = poster.bigThumbFile
                    curCoverSize = CoverSize.BIG_THUMB
                } else if (!TextUtils.isEmpty(poster.mediumFile)) {
                    url = poster.mediumFile
                    curCoverSize = CoverSize.MEDIUM
                } else if (!TextUtils.isEmpty(poster.file)) {
                    url = poster.file
                    curCoverSize = CoverSize.FULL_SIZE
                }
            }
            // If all four poster fields are empty, url stays empty and nothing is downloaded.
            if (!TextUtils.isEmpty(url)) {
                val coverPath = DataFolders.getCoverPath(
                    result.idOnServer, curCoverSize, CoverImage.CoverSide.FRONT
                )
                SyncManager.downloadToFile(url, coverPath)
            }
        }
    }

    /**
     * Fills a disc from the local database, then adds data from the server. The connected movie
     * supplies its language, a trailer value and the parent collection. The completeness count is
     * saved again when onLoaded changes it. LoadElementAdditionalInfo supplies price, rating,
     * cover path and collection. The collection's front cover is downloaded when missing and
     * decoded into disc.coverBitmap. Exceptions thrown here, such as a failed completeness save,
     * end in the catch of doInBackground, and the item is still returned.
     */
    private fun loadDiscFromDb(disc: Disc2) {
        var parentMovie: Movie? = null
        // CONNECTED_MOVIE_ITEM_ID must stay in this list, because the parent-movie step right
        // below reads disc.connectedMovieItemId.
        disc.loadFieldValues(
            arrayListOf(
                ItemField.ROWID,
                ItemField.DUMMY_FIELD_DISC_TYPES,
                ItemField.TITLE,
                ItemField.PERSONAL_RATING,
                ItemField.LENT_DUE,
                ItemField.LENT_TO,
                ItemField.RATING,
                ItemField.IS_3D,
                ItemField.CONNECTED_MOVIE_ITEM_ID,
                ItemField.PRODUCTION_YEAR
            )
        )

        // A disc without a connected movie skips this block and leaves parentMovie null. It then
        // sends no languagecode in the additional-info request and gets no movie-cover request
        // further down.
        if (!TextUtils.isEmpty(disc.connectedMovieItemId)) {
            parentMovie = Movie(disc.connectedMovieItemId!!)
            // Only the trailer and the settings language are read for the parent; its language is
            // later sent as the languagecode of both additional-info requests.
            parentMovie.loadFieldValues(
                arrayListOf(
                    ItemField.YOUTUBE_TRAILER,
                    ItemField.SETTINGS_LANGUAGE
                )
            )
            if (!TextUtils.isEmpty(parentMovie.youtubeTrailer)) {
                disc.coverPath = parentMovie.youtubeTrailer
            }
            // The collection is looked up by the parent movie's server id, not the disc's. The
            // hidden flag is true only when the first element of the pair from
            // checkMovieCollectionItemExists is exactly true; null or false give false. The list
            // is cleared before the add, so it holds only this one collection.
            val collection = ItemDatabase.findMovieCollectionItem(parentMovie.idOnServer)
            if (collection != null) {
                collection.loadCovers()
                collection.loadFromDatabase()
                val hidden = ItemDatabase
                    .checkMovieCollectionItemExists(collection.idOnServer).first
                collection.isHidden = hidden == true
                disc.parentMovieCollections.clear()
                disc.parentMovieCollections.add(collection)
            }
        }

        ItemDatabase.fillDiscDetails(disc)

        // The count is read before onLoaded so that it can be compared with the count afterwards.
        // Example: a stored count of 3 that becomes 4 after onLoaded triggers a save, while a
        // count that stays 3 writes nothing. A non-null save error is rethrown and ends the disc
        // load in the catch of doInBackground.
        disc.loadField(ItemField.COMPLETENESS)
        val currentCompleteness: Int = disc.completenessInfo.count
        disc.onLoaded()
        if (disc.completenessInfo.count != currentCompleteness) {
            val error: String? = disc.saveField(ItemField.COMPLETENESS)
            if (error != null) {
                throw Exception(error)
            }
        }
        // Additional info for the disc itself, keyed by its item type label and server id.
        var apiCall: ApiCall? = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
        apiCall!!.addParam("elementtype", disc.itemType.label)
        apiCall!!.addParam("elementid", disc.idOnServer)

        if (parentMovie != null) {
            apiCall!!.addParam("languagecode", parentMovie.language.mCode)
        }
        apiCall!!.execute()
        if (apiCall!!.hasError()) {
            val result =
                apiCall!!.parser as GenericApiResponseParser<ElementAdditionalInfo>
            val elementInfo = result.result
            // The server can report a problem in elementInfo.error, and the values are applied
            // only when it is empty. A missing price becomes 0.0.
            if (TextUtils.isEmpty(elementInfo.error)) {
                disc.price = elementInfo.price ?: 0.0
                if (itemsDataSource == ConnectionType.DB) {
                    // Saves the rating column from the price set above.
                    disc.saveFieldValues(
                        arrayListOf(
                            ItemField.RATING
                        )
                    )
                }
                // Only a non-empty value replaces the cover path, so a value set from the parent
                // movie above is kept when the server sends none. The rating is copied as given.
                if (!TextUtils.isEmpty(elementInfo.coverPath)) {
                    disc.coverPath = elementInfo.coverPath
                }
                disc.rating = elementInfo.rating

                // A collection sent by the server replaces the one found in the database above.
                // Its hidden flag is computed in the same way.
                if (elementInfo.collectionItem != null) {
                    val collection: MovieCollectionItem? = elementInfo.collectionItem
                    val hidden = ItemDatabase.checkMovieCollectionItemExists(
                        collection!!.idOnServer
                    ).first
                    collection.isHidden = hidden == true
                    val parentMovieCollections = disc.parentMovieCollections
                    parentMovieCollections.clear()
                    parentMovieCollections.add(collection)
                }
            }
        }

        // get the cover for the movie part of disc
        if (TextUtils.isEmpty(disc.coverPath) && parentMovie != null) {
            // Runs only when no cover path is known yet and a parent movie exists. It requests the
            // parent movie's additional info with MOVIE as the element type and an empty id when
            // its idOnServer is null, and uses a non-empty cover path from it for the disc.
            apiCall = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
            apiCall!!.addParam("elementtype", ItemType.MOVIE.label)
            apiCall!!.addParam("elementid", parentMovie.idOnServer ?: "")
            apiCall!!.addParam("languagecode", parentMovie.language.mCode)
            apiCall!!.execute()
            if (apiCall!!.hasError()) {
                val result =
                    apiCall!!.parser as GenericApiResponseParser<ElementAdditionalInfo>
                val mi = result.result
                if (TextUtils.isEmpty(mi.error)) {
                    if (!TextUtils.isEmpty(mi.coverPath)) {
                        disc.coverPath = mi.coverPath
                    }
                }
            }
        }

        // load the cover for collection part of disc
        if (disc.parentMovieCollections.size > 0) {
            // Only the first parent collection is used for the artwork, and only when it lists at
            // least one cover.
            val mci = disc.parentMovieCollections[0]

            if (mci.covers.size > 0) {
                // The download runs only when no front cover file for the collection is found
                // locally, so an existing file is reused whatever its size.
                if (DataFolders.findCoverPath(
                        mci.idOnServer,
                        CoverImage.CoverSide.FRONT
                    ) == null
                ) {
                    // Size choice: hdpi and denser screens try bigThumbFile and other screens try
                    // thumbFile. If that field is empty, the configured size is tried. If that is
                    // empty too, the first non-empty of file, mediumFile, bigThumbFile and
                    // thumbFile is taken, largest first. coverSize always changes together with
                    // coverUrl, so the file is saved under the size it really has. Example: on an
                    // xhdpi screen with an empty bigThumbFile, a MEDIUM setting and a non-empty
                    // mediumFile, the cover comes from mediumFile and is stored as MEDIUM.
                    var coverSize: CoverImage.CoverSize? = CoverSize.THUMB
                    var coverUrl: String? = ""
                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                        coverSize = CoverSize.BIG_THUMB
                        coverUrl = mci.covers[0].bigThumbFile
                    } else {
                        coverSize = CoverImage.CoverSize.THUMB
                        coverUrl = mci.covers[0].thumbFile
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverSize = SettingsManager.coverSize
                        when (coverSize) {
                            // A settings size of UNDEFINED gives an empty URL here. The code then falls
                            // through to the largest-available fallback below, so a cover is still
                            // downloaded if the server lists any file.
                            CoverImage.CoverSize.UNDEFINED -> coverUrl = ""
                            CoverImage.CoverSize.THUMB -> coverUrl = mci.covers[0].thumbFile
                            CoverImage.CoverSize.BIG_THUMB -> coverUrl = mci.covers[0].bigThumbFile
                            CoverImage.CoverSize.MEDIUM -> coverUrl = mci.covers[0].mediumFile
                            CoverImage.CoverSize.FULL_SIZE, CoverSize.ULTRA -> coverUrl = mci.covers[0].file
                        }
                    }
                    // This fallback runs from the largest file down, the reverse of the order in
                    // cachePoster.
                    if (TextUtils.isEmpty(coverUrl)) {
                        if (!TextUtils.isEmpty(mci.covers[0].file)) {
                            coverSize = CoverImage.CoverSize.FULL_SIZE
                            coverUrl = mci.covers[0].file
                        } else if (!TextUtils.isEmpty(mci.covers[0].mediumFile)) {
                            coverSize = CoverImage.CoverSize.MEDIUM
                            coverUrl = mci.covers[0].mediumFile
                        } else if (!TextUtils.isEmpty(mci.covers[0].bigThumbFile)) {
                            coverSize = CoverImage.CoverSize.BIG_THUMB
                            coverUrl = mci.covers[0].bigThumbFile
                        } else if (!TextUtils.isEmpty(mci.covers[0].thumbFile)) {
                            coverSize = CoverImage.CoverSize.THUMB
                            coverUrl = mci.covers[0].thumbFile
                        }
                    }
                    // When all four fields were empty, coverUrl is still empty here and coverSize
                    // holds the configured size.
                    val coverPath = DataFolders.getCoverPath(
                        mci.idOnServer,
                        coverSize,
                        CoverImage.CoverSide.FRONT
                    )
                    SyncManager.downloadToFile(coverUrl, coverPath)
                }
                // The path is looked up again after the download attempt. Any front cover found is
                // decoded into disc.coverBitmap; when none is found, the bitmap is left unset.
                val coverPath = DataFolders.findCoverPath(
                    mci.idOnServer,
                    CoverImage.CoverSide.FRONT
                )
                if (!TextUtils.isEmpty(coverPath)) {
                    val bitmap = BitmapFactory.decodeFile(coverPath)
                    disc.coverBitmap = bitmap
                }
            }
        }
    }

    /**
     * Loads an online disc. LoadDiscTitleByIdPro, called with the configured actor limit, provides
     * the title. The title is copied into disc, its cover is cached, and the parent collection is
     * read from the database by the connected movie id. Additional info and the collection cover
     * then follow the steps of loadDiscFromDb, with two differences: languagecode comes from the
     * app settings, and the cover path is overwritten even by an empty value.
     */
    private fun loadDiscFromServer(disc: Disc2) {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()

        var apiCall: ApiCall? = ApiCall(ApiEndpoint.LoadDiscTitleByIdPro)
        apiCall!!.addParam("titleid", disc.idOnServer)
        apiCall!!.addParam("actorlimit", actorLimit.toString() + "")
        apiCall!!.addParam("loadtype", "OnlineTitle")
        apiCall!!.addParam("completedata", "false")

        apiCall!!.execute()
        if (apiCall!!.hasError()) {
            val okresponse =
                apiCall!!.parser as GenericApiResponseParser<Disc2?>
            val titleDetails = okresponse.result
            // onLoaded runs on the parsed copy before copyFrom, so whatever it sets on that copy
            // is copied into disc along with the rest.
            titleDetails?.onLoaded()
            if (titleDetails != null) {
                disc.copyFrom(titleDetails)
                // disc.cover is read after copyFrom, so the covers of the server copy are cached.
                cacheDiscCover(disc, disc.cover)
                // Here the collection is found by the connected movie id, while the database
                // loader looks it up by the parent movie's idOnServer.
                if (!TextUtils.isEmpty(disc.connectedMovieItemId)) {
                    val collection =
                        ItemDatabase.findMovieCollectionItem(disc.connectedMovieItemId!!)
                    if (collection != null) {
                        collection.loadCovers()
                        collection.loadFromDatabase()
                        val hidden = ItemDatabase
                            .checkMovieCollectionItemExists(collection.idOnServer).first
                        collection.isHidden = hidden == true
                        disc.parentMovieCollections.clear()
                        disc.parentMovieCollections.add(collection)
                    }
                }
            }
        }

        // load additional info
        apiCall = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
        apiCall.addParam("elementtype", disc.itemType.label)
        apiCall.addParam("elementid", disc.idOnServer)
        // languagecode comes from the app settings here, not from the disc or a parent movie.
        apiCall.addParam("languagecode", settings.language.mCode)
        apiCall.execute()
        if (apiCall.hasError()) {
            val result =
                apiCall.parser as GenericApiResponseParser<ElementAdditionalInfo>
            val elementInfo = result.result
            if (TextUtils.isEmpty(elementInfo.error)) {
                disc.price = elementInfo.price ?: 0.0
                if (itemsDataSource == ConnectionType.DB) {
                    disc.saveFieldValues(
                        arrayListOf(
                            ItemField.RATING
                        )
                    )
                }
                // Unlike the database path, this assigns the cover path even when it is empty.
                disc.coverPath = elementInfo.coverPath
                disc.rating = elementInfo.rating
                if (elementInfo.collectionItem != null) {
                    val collection: MovieCollectionItem? = elementInfo.collectionItem
                    val hidden = ItemDatabase.checkMovieCollectionItemExists(
                        collection!!.idOnServer
                    ).first
                    collection.isHidden = hidden == true
                    val parentMovieCollections = disc.parentMovieCollections
                    parentMovieCollections.clear()
                    parentMovieCollections.add(collection)
                }
            }
        }
        // load the cover for collection part of disc
        if (disc.parentMovieCollections.size > 0) {
            // Same collection cover choice and download as in loadDiscFromDb; the result also goes
            // into disc.coverBitmap.
            val mci = disc.parentMovieCollections[0]

            if (mci.covers.size > 0) {
                if (DataFolders.findCoverPath(
                        mci.idOnServer,
                        CoverImage.CoverSide.FRONT
                    ) == null
                ) {
                    var coverSize: CoverSize? = CoverSize.THUMB
                    var coverUrl: String? = ""
                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                        coverSize = CoverSize.BIG_THUMB
                        coverUrl = mci.covers[0].bigThumbFile
                    } else {
                        coverSize = CoverSize.THUMB
                        coverUrl = mci.covers[0].thumbFile
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverSize = settings.coverSize
                        when (coverSize) {
                            CoverImage.CoverSize.UNDEFINED -> coverUrl = ""
                            CoverImage.CoverSize.THUMB -> coverUrl = mci.covers[0].thumbFile
                            CoverImage.CoverSize.BIG_THUMB -> coverUrl = mci.covers[0].bigThumbFile
                            CoverImage.CoverSize.MEDIUM -> coverUrl = mci.covers[0].mediumFile
                            CoverImage.CoverSize.FULL_SIZE, CoverSize.ULTRA -> coverUrl = mci.covers[0].file
                        }
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        if (!TextUtils.isEmpty(mci.covers[0].file)) {
                            coverUrl = mci.covers[0].file
                            coverSize = CoverSize.FULL_SIZE
                        } else if (!TextUtils.isEmpty(mci.covers[0].mediumFile)) {
                            coverUrl = mci.covers[0].mediumFile
                            coverSize = CoverSize.MEDIUM
                        } else if (!TextUtils.isEmpty(mci.covers[0].bigThumbFile)) {
                            coverUrl = mci.covers[0].bigThumbFile
                            coverSize = CoverImage.CoverSize.BIG_THUMB
                        } else if (!TextUtils.isEmpty(mci.covers[0].thumbFile)) {
                            coverUrl = mci.covers[0].thumbFile
                            coverSize = CoverImage.CoverSize.THUMB
                        }
                    }
                    var coverPath = DataFolders.getCoverPath(
                        mci.idOnServer,
                        coverSize,
                        CoverImage.CoverSide.FRONT
                    )
                    SyncManager.downloadToFile(coverUrl, coverPath)
                }

                var coverPath = DataFolders.findCoverPath(
                    mci.idOnServer,
                    CoverImage.CoverSide.FRONT
                )

                if (!TextUtils.isEmpty(coverPath)) {
                    val bitmap = BitmapFactory.decodeFile(coverPath)
                    disc.coverBitmap = bitmap
                }
            }
        }
    }

    /**
     * Loads a list from the database, then asks the server for its like count and the user's like
     * flag, then attaches the creator's avatar and name. A failed likes request is recorded in
     * errorMessage, and the avatar step still runs.
     */
    private fun loadTitleListFromDb(list: TitleListItem) {
        // load the data from database
        list.loadFieldValues(
            arrayListOf(
                ItemField.SETTINGS_LANGUAGE
            )
        )
        if (this.itemsLanguage != Language.UNDEFINED) {
            list.status
        }
        list.loadFromDatabase()

        // load likes count from server
        var apiCall: ApiCall? = ApiCall(ApiEndpoint.GetListLikes)
        apiCall!!.addParam("listid", list.idOnServer)
        apiCall!!.execute()
        if (apiCall!!.hasError()) {
            val response = apiCall!!.parser as GenericApiResponseParser<HashMap<String, String>>
            val result = response.result
            // The flag is true only when the response has a "liked" entry equal to "true" in any
            // letter case; a missing or different value gives false. likes becomes null when the
            // entry is missing or not a whole number: "12" gives 12 and "n/a" gives null.
            list.excludedFromSync = (
                result.containsKey("liked") && "true".equals(
                    result["liked"],
                    ignoreCase = true
                )
            )
            list.likes = result["likes"]?.toIntOrNull()
            // LIKES is written back only for a database-backed item.
            if (itemsDataSource == ConnectionType.DB) {
                list.saveField(ItemField.LIKES)
            }
        } else {
            errorMessage = apiCall!!.error
        }

        // A null creatorId is passed as an empty string to both calls. ensureUserData runs first,
        // and loadUserByCreatorId then reads the profile for the same id.
        ListHelper.ensureUserData(list.creatorId ?: "")
        val profile = ItemDatabase.loadUserByCreatorId(list.creatorId ?: "")
        if (profile != null) {
            // The avatar file is found by the profile's userId, which must be non-null here, and
            // decoded at the poster size given to the task. The safe cast gives null, and so
            // leaves list.cover null, when the decoded value is not a Bitmap. The username goes
            // into sortKey.
            val bitmap = MediaUtils.decodeSampledBitmap(
                DataFolders.getUserAvatarPath(profile.userId!!), posterWidth,
                posterHeight
            )
            list.cover = bitmap.value as? android.graphics.Bitmap
            list.sortKey = profile.username
        }
    }

    /**
     * Loads a list from the server and returns null on success or a message for doInBackground to
     * store. A parser error text, a null list or a failed request each return at once with a
     * message naming that step, and likes and profile are skipped. After a successful load, each
     * child movie's hidden flag is set from the local database and the first cover is cached.
     * Likes and creator profile then follow as in loadTitleListFromDb.
     */
    private fun loadTitleListFromServer(list: TitleListItem): String? {
        var apiCall: ApiCall? = ApiCall(ApiEndpoint.LoadList)
        apiCall!!.addParam("listid", list.idOnServer)
        // The list is requested in the task's language, with movie posters included.
        apiCall!!.addParam("languagecode", this.itemsLanguage.mCode)
        apiCall!!.addParam("loadtype", "OnlineTitle")
        apiCall!!.addParam("includemovieposters", "true")

        apiCall!!.execute()
        if (apiCall!!.hasError()) {
            val result =
                apiCall!!.parser as GenericApiResponseParser<Pair<String?, TitleListItem?>>
            // The parser yields a pair: first is an error text and second is the parsed list. A
            // non-empty first makes the method return even when second is set.
            val errMess = result.result.first
            if (!TextUtils.isEmpty(errMess)) {
                return "Error loading List data from server: error parsing List data from xml: " + errMess
            }
            val serverHeader = result.result.second
            if (serverHeader != null) {
                serverHeader.onLoaded()
                list.copyFrom(serverHeader)
                // load info on whether movie is hidden into properties of each List item
                for (lm in list.childMovies) {
                    // A child movie counts as hidden only when checkMovieExists reports exactly
                    // true for its server id.
                    val movieExists =
                        ItemDatabase.checkMovieExists(lm.idOnServer).first
                    lm.isHidden = movieExists == true
                }

                // Caches list.covers[0] as the list's front cover under the list's server id.
                this.cachePoster(list, list.covers)
            } else {
                return "Error loading List data from server" + ": error parsing List data from xml: List returned null."
            }
        } else {
            return "Error loading List data from server: API error: " + apiCall!!.error + "."
        }

        // load likes count from server
        apiCall = ApiCall(ApiEndpoint.GetListLikes)
        apiCall!!.addParam("listid", list.idOnServer)
        apiCall!!.execute()
        if (apiCall!!.hasError()) {
            val response = apiCall!!.parser as GenericApiResponseParser<HashMap<String, String>>
            val result = response.result
            list.excludedFromSync = (
                result.containsKey("liked") && "true".equals(
                    result["liked"],
                    ignoreCase = true
                )
            )
            list.likes = result["likes"]?.toIntOrNull()
            if (itemsDataSource == ConnectionType.DB) {
                list.saveField(ItemField.LIKES)
            }
        } else {
            // A likes error goes straight to errorMessage. This method still returns null, so
            // doInBackground does not overwrite the message.
            errorMessage = apiCall!!.error
        }

        // get profile data of the list's creator
        ListHelper.ensureUserData(list.creatorId ?: "")
        val profile = ItemDatabase.loadUserByCreatorId(list.creatorId ?: "")
        if (profile != null) {
            val bitmap = MediaUtils.decodeSampledBitmap(
                DataFolders.getUserAvatarPath(profile.userId!!), posterWidth,
                posterHeight
            )
            list.cover = bitmap.value as? android.graphics.Bitmap
            list.sortKey = profile.username
        }
        return null
    }

    /**
     * Loads a collection from the database. When the requested country or language differs from
     * the stored one, it asks the server to add the collection again in that country or language.
     * It then reloads the collection with personal data, downloads its best cover, saves it and
     * re-reads the local copy. The country step runs before the language step. An error in any
     * request, download or save sets errorMessage and returns, which skips all later steps; the
     * item is still returned and bound.
     */
    private fun loadCollectionFromDb(movieCollection: MovieCollectionItem) {
        movieCollection.loadFieldValues(
            arrayListOf(
                ItemField.SETTINGS_LANGUAGE,
                ItemField.SETTINGS_COUNTRY
            )
        )
        movieCollection.loadFromDatabase()
        // UNDEFINED on the task side means no country was requested. The step runs only for a
        // requested country that differs from the stored one.
        if (this.itemsCountry !== Country.UNDEFINED && movieCollection.country !== this.itemsCountry) {
            var apiCall: ApiCall = ApiCall(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended)
            // The collection is addressed by the task's itemId, and its crew is serialized as XML
            // for the request body.
            apiCall.addParam("moviecollectionid", this.itemId)
            apiCall.addParam("country", this.itemsCountry.mInnerName)
            val body: String =
                movieCollection.crew.toXml(movieCollection.idOnServer, movieCollection.itemType)
            apiCall.executeWithBody(body)
            if (apiCall.hasError()) {
                val result =
                    apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
                // HashMap keys are case-sensitive, so this lowercase "synchronizeddate" key and
                // the "SynchronizedDate" key read for movies and series are separate entries.
                if (result.result.containsKey("synchronizeddate")) {
                    SettingsManager.synchronizedDate = result.result.get("synchronizeddate")
                }

                // The reload happens only when status is "ok" in any letter case. With any other
                // status, the code goes straight to re-reading the local copy.
                if (result.result
                        .containsKey("status") && "ok".equals(
                        result.result["status"],
                        ignoreCase = true
                    )
                ) {
                    // The reload asks for the requested country with the collection's current
                    // language, loadtype CountryOrLanguage and movie posters included.
                    apiCall = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
                    apiCall.addParam("moviecollectionid", this.itemId)
                    apiCall.addParam("country", this.itemsCountry.mInnerName)
                    apiCall.addParam("languagecode", movieCollection.language.mCode)
                    apiCall.addParam("loadtype", "CountryOrLanguage")
                    apiCall.addParam("includemovieposters", "true")
                    apiCall.execute()
                    if (apiCall.hasError()) {
                        val result =
                            apiCall.parser as GenericApiResponseParser<MovieCollectionItem?>
                        val collectionFromServer = result.result
                        if (collectionFromServer == null) {
                            errorMessage =
                                "Error parsing XML response of LoadMovieCollectionWithPersonalData command."
                            return
                        }
                        // bestCover may be null. A non-null result from downloadCover is treated
                        // as an error text and stops the load before anything is saved.
                        val poster: Poster? = collectionFromServer.bestCover
                        var messError: String? = SyncManager.downloadCover(
                            collectionFromServer.idOnServer, poster
                        )
                        if (messError != null) {
                            errorMessage = messError
                            return
                        }
                        // posterHash is the poster's hash, or "NO_POSTER" when there is no poster
                        // or its hash is empty.
                        collectionFromServer.posterHash = if (TextUtils.isEmpty(if (poster != null) poster.hash else null)) "NO_POSTER" else poster?.hash
                        messError = collectionFromServer.saveToDatabase()
                        if (messError != null) {
                            errorMessage = messError
                            return
                        }
                    } else {
                        errorMessage = apiCall.error
                        return
                    }
                }
                // Re-reads movieCollection after the server copy is saved, before the language
                // step reads its language and country.
                movieCollection.loadFromDatabase()
            } else {
                errorMessage = apiCall.error
                return
            }
        }
        // Language step: same sequence as the country step, with languagecode instead of country.
        // The reload sends the collection's current country, which the country step may have just
        // re-read.
        if (this.itemsLanguage !== Language.UNDEFINED && movieCollection.language !== this.itemsLanguage) {
            var apiCall: ApiCall? =
                ApiCall(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended)
            apiCall!!.addParam("moviecollectionid", this.itemId)
            apiCall!!.addParam("languagecode", this.itemsLanguage.mCode)
            val body: String =
                movieCollection.crew.toXml(movieCollection.idOnServer, movieCollection.itemType)
            apiCall.executeWithBody(body)
            if (apiCall.hasError()) {
                val result =
                    apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
                if (result.result.containsKey("synchronizeddate")) {
                    SettingsManager.synchronizedDate = result.result.get("synchronizeddate")
                }

                if (result.result
                        .containsKey("status") && "ok".equals(
                        result.result["status"],
                        ignoreCase = true
                    )
                ) {
                    apiCall = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
                    apiCall.addParam("moviecollectionid", this.itemId)
                    apiCall.addParam(
                        "country",
                        movieCollection.country.mInnerName
                    )
                    apiCall.addParam("languagecode", this.itemsLanguage.mCode)
                    apiCall.addParam("loadtype", "CountryOrLanguage")
                    apiCall.addParam("includemovieposters", "true")
                    apiCall.execute()
                    if (apiCall.hasError()) {
                        val result =
                            apiCall.parser as GenericApiResponseParser<MovieCollectionItem?>
                        val collectionFromServer = result.result
                        if (collectionFromServer == null) {
                            errorMessage =
                                "Error parsing XML response of LoadMovieCollectionWithPersonalData command."
                            return
                        }
                        val poster: Poster? = collectionFromServer.bestCover
                        var messError: String? = SyncManager.downloadCover(
                            collectionFromServer.idOnServer, poster
                        )
                        if (messError != null) {
                            errorMessage = messError
                            return
                        }
                        collectionFromServer.posterHash = if (TextUtils.isEmpty(if (poster != null) poster.hash else null)) "NO_POSTER" else poster?.hash
                        messError = collectionFromServer.saveToDatabase()
                        if (messError != null) {
                            errorMessage = messError
                            return
                        }
                    } else {
                        errorMessage = apiCall.error
                        return
                    }
                }
                movieCollection.loadFromDatabase()
            } else {
                errorMessage = apiCall.error
            }
        }
    }

    /**
     * Fetches the collection online in the requested language and country, runs onLoaded on the
     * parsed copy, copies it into collection and caches its first cover. Nothing is saved. When
     * the request yields no collection, no error is recorded and the item keeps what it held
     * before.
     */
    private fun loadCollectionFromServer(collection: MovieCollectionItem) {
        val apiCall = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
        apiCall.addParam("moviecollectionid", collection.idOnServer)
        apiCall.addParam("languagecode", this.itemsLanguage.mCode)
        apiCall.addParam("country", this.itemsCountry.mInnerName)
        apiCall.addParam("loadtype", "OnlineTitle")
        apiCall.addParam("includemovieposters", "true")
        apiCall.execute()
        if (apiCall.hasError()) {
            val result = apiCall.parser as GenericApiResponseParser<MovieCollectionItem?>
            val movie = result.result
            if (movie != null) {
                movie.onLoaded()
                collection.copyFrom(movie)
                this.cachePoster(collection, collection.covers)
            }
        }
    }

    /**
     * Refreshes a stored movie. When the requested country or language differs from the stored
     * one, it asks the server for the change, deletes the local movie and its covers, reloads the
     * movie with personal data, picks and downloads a poster and saves the movie. It then reads
     * the movie from the database and attaches the parent collection from the database. Server
     * additional info is applied next and may replace that collection, and the collection's front
     * cover is decoded into movie.backdrop.
     */
    private fun loadMovieFromDb(movie: Movie) {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()
        movie.loadFieldValues(
            arrayListOf(
                ItemField.SETTINGS_LANGUAGE,
                ItemField.SETTINGS_COUNTRY
            )
        )

        // Stored as posterHash when the chosen poster has no hash.
        val DEFAULT_POSTER: String? = "NO_POSTER"

        var apiCall: ApiCall? = null

        // Country step. It runs first, so the language step below can send the new country.
        if (this.itemsCountry !== Country.UNDEFINED && movie.country !== this.itemsCountry) {
            apiCall = ApiCall(ApiEndpoint.ChangeMovieCountry)
            apiCall.addParam("movieid", this.itemId)
            apiCall.addParam("country", this.itemsCountry.mInnerName)
            apiCall.execute()
            if (apiCall.hasError()) {
                val result =
                    apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
                // Only a response carrying SynchronizedDate leads to the local delete and reload;
                // otherwise the stored movie stays as it is. movie.country is updated here, so the
                // later language request uses the new country.
                if (result.result.containsKey("SynchronizedDate")) {
                    settings.synchronizedDate = result.result.get("SynchronizedDate")
                    movie.country = this.itemsCountry
                    // The local movie and all its covers are removed before the reload is saved.
                    // If the reload yields no movie, no local copy of this movie remains.
                    ItemDatabase.deleteMovieByIdOnServer(movie.idOnServer)
                    DataFolders.deleteAllCovers(movie.idOnServer)

                    // The reload uses the requested country, the movie's current language and the
                    // configured actor limit.
                    apiCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
                    apiCall!!.addParam("movieid", movie.idOnServer)
                    apiCall!!.addParam("country", this.itemsCountry.mInnerName)
                    apiCall!!.addParam("languagecode", movie.language.mCode)
                    apiCall!!.addParam("actorlimit", actorLimit.toString() + "")
                    apiCall!!.addParam("loadtype", "ChangingCountry")
                    apiCall!!.execute()
                    if (apiCall!!.hasError()) {
                        val result =
                            apiCall!!.parser as GenericApiResponseParser<Movie?>
                        val reloadedMovie = result.result
                        if (reloadedMovie != null) {
                            if (reloadedMovie.images2.size > 0) {
                                // Poster choice: the first poster marked user-selected wins at
                                // once. Otherwise the poster with the highest rating wins, the
                                // earliest one on ties because the test is strict. Example:
                                // ratings 4, 7, 7 with none selected give the second poster. The
                                // images2[0] fallback is reached only when every rating equals
                                // Int.MIN_VALUE.
                                var selectedPoster: Poster? = null
                                var maxRating = Int.MIN_VALUE
                                for (poster in reloadedMovie.images2) {
                                    if (poster.isUserSelected) {
                                        selectedPoster = poster
                                        break
                                    } else {
                                        if (poster.rating > maxRating) {
                                            maxRating = poster.rating
                                            selectedPoster = poster
                                        }
                                    }
                                }

                                if (selectedPoster == null && reloadedMovie.images2.size > 0) {
                                    selectedPoster = reloadedMovie.images2[0]
                                }

                                if (selectedPoster != null) {
                                    // preload poster to the local storage
                                    SyncManager.downloadCover(reloadedMovie.idOnServer, selectedPoster)
                                    reloadedMovie.posterHash = if (TextUtils.isEmpty(selectedPoster.hash)) DEFAULT_POSTER else selectedPoster.hash
                                }
                            } else {
                                // With no images, the server's inherited cover is fetched in the
                                // movie's language and downloaded instead.
                                apiCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                                apiCall!!.addParam("movieid", reloadedMovie.idOnServer)
                                apiCall!!.addParam(
                                    "languagecode",
                                    reloadedMovie.language.mCode
                                )
                                apiCall!!.execute()
                                if (apiCall!!.hasError()) {
                                    val result =
                                        apiCall!!.parser as GenericApiResponseParser<Poster>
                                    val poster = result.result
                                    SyncManager.downloadCover(reloadedMovie.idOnServer, poster)
                                    reloadedMovie.posterHash = if (TextUtils.isEmpty(poster.hash)) DEFAULT_POSTER else poster.hash
                                }
                            }

                            // The actor limit is applied to the cast before saving. A save error
                            // is thrown and ends in the catch of doInBackground.
                            reloadedMovie.cast.setActorLimit(actorLimit)
                            val error = reloadedMovie.saveToDatabase()
                            if (error != null) {
                                throw Exception(error)
                            }
                        }
                    }
                }
            }
        }

        // load the language version of the movie
        if (this.itemsLanguage !== Language.UNDEFINED && movie.language !== this.itemsLanguage) {
            // Language step. It follows the same flow as the country step but does not update
            // movie.language before the reload.
            apiCall = ApiCall(ApiEndpoint.ChangeMovieLanguage)
            apiCall!!.addParam("movieid", this.itemId)
            apiCall!!.addParam("languagecode", this.itemsLanguage.mCode)
            apiCall!!.execute()
            if (apiCall!!.hasError()) {
                val result =
                    apiCall!!.parser as GenericApiResponseParser<HashMap<String, String>>
                if (result.result.containsKey("SynchronizedDate")) {
                    settings.synchronizedDate = result.result.get("SynchronizedDate")

                    ItemDatabase.deleteMovieByIdOnServer(movie.idOnServer)
                    DataFolders.deleteAllCovers(movie.idOnServer)
                    apiCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
                    apiCall!!.addParam("movieid", movie.idOnServer)
                    // movie.country is the value loaded at the top, or the country the step above
                    // has just switched to.
                    apiCall!!.addParam("country", movie.country.mInnerName)
                    apiCall!!.addParam("languagecode", this.itemsLanguage.mCode)
                    apiCall!!.addParam("actorlimit", actorLimit.toString() + "")
                    apiCall!!.addParam("loadtype", "ChangingLanguage")
                    apiCall!!.execute()
                    if (apiCall!!.hasError()) {
                        val result =
                            apiCall!!.parser as GenericApiResponseParser<Movie?>
                        val reloadedMovie = result.result
                        if (reloadedMovie != null) {
                            if (reloadedMovie.images2.size > 0) {
                                var selectedPoster: Poster? = null
                                var maxRating = Int.MIN_VALUE
                                for (poster in reloadedMovie.images2) {
                                    if (poster.isUserSelected) {
                                        selectedPoster = poster
                                        break
                                    } else {
                                        if (poster.rating > maxRating) {
                                            maxRating = poster.rating
                                            selectedPoster = poster
                                        }
                                    }
                                }

                                if (selectedPoster == null && reloadedMovie.images2.size > 0) {
                                    selectedPoster = reloadedMovie.images2[0]
                                }

                                if (selectedPoster != null) {
                                    // preload poster to the local storage
                                    SyncManager.downloadCover(reloadedMovie.idOnServer, selectedPoster)
                                    reloadedMovie.posterHash = if (TextUtils.isEmpty(selectedPoster.hash)) DEFAULT_POSTER else selectedPoster.hash
                                }
                            } else {
                                apiCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                                apiCall!!.addParam("movieid", reloadedMovie.idOnServer)
                                apiCall!!.addParam(
                                    "languagecode",
                                    reloadedMovie.language.mCode
                                )
                                apiCall!!.execute()
                                if (apiCall!!.hasError()) {
                                    val result =
                                        apiCall!!.parser as GenericApiResponseParser<Poster>
                                    val poster = result.result
                                    SyncManager.downloadCover(reloadedMovie.idOnServer, poster)
                                    reloadedMovie.posterHash = if (TextUtils.isEmpty(poster.hash)) DEFAULT_POSTER else poster.hash
                                }
                            }
                            reloadedMovie.cast.setActorLimit(actorLimit)
                            val error = reloadedMovie.saveToDatabase()
                            if (error != null) {
                                throw Exception(error)
                            }
                        }
                    }
                }
            }
        }

        // load the data from database
        movie.loadFieldValues(
            arrayListOf(
                ItemField.ROWID,
                ItemField.TITLE,
                ItemField.PERSONAL_RATING,
                ItemField.LENT_DUE,
                ItemField.LENT_TO,
                ItemField.RATING,
                ItemField.PRODUCTION_YEAR,
                ItemField.YOUTUBE_TRAILER
            )
        )
        // loadMovie reads the movie after any delete and save above, so the freshly saved copy is
        // the one shown.
        ItemDatabase.loadMovie(movie)

        // onLoaded runs before the server additional info, so the price, trailer, rating and
        // collection set below are applied after it.
        movie.onLoaded()
        // The parent collection from the database goes first; a collection in the additional info
        // below replaces it.
        val collection = ItemDatabase
            .findMovieCollectionItem(movie.idOnServer)
        if (collection != null) {
            collection.loadCovers()
            collection.loadFromDatabase()
            val hidden = ItemDatabase
                .checkMovieCollectionItemExists(collection.idOnServer).first
            collection.isHidden = hidden == true
            movie.parentMovieCollections.clear()
            movie.parentMovieCollections.add(collection)
        }

        // load additional info (rating and the parent movie collection)
        apiCall = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
        apiCall!!.addParam("elementtype", movie.itemType.label)
        apiCall!!.addParam("elementid", movie.idOnServer)
        apiCall!!.addParam("languagecode", movie.language.mCode)
        apiCall!!.execute()
        if (apiCall!!.hasError()) {
            val result =
                apiCall!!.parser as GenericApiResponseParser<ElementAdditionalInfo>
            val elementInfo = result.result
            if (TextUtils.isEmpty(elementInfo.error)) {
                movie.price = elementInfo.price ?: 0.0
                if (itemsDataSource == ConnectionType.DB) {
                    movie.saveFieldValues(
                        arrayListOf(
                            ItemField.RATING
                        )
                    )
                }
                if (!TextUtils.isEmpty(elementInfo.coverPath)) {
                    // set youtube url
                    movie.youtubeTrailer = elementInfo.coverPath
                }
                movie.rating = elementInfo.rating
                if (elementInfo.collectionItem != null) {
                    val collection = elementInfo.collectionItem
                    val hidden =
                        ItemDatabase.checkMovieCollectionItemExists(collection!!.idOnServer).first
                    collection.isHidden = hidden == true
                    val parentMovieCollections = movie.parentMovieCollections
                    parentMovieCollections.clear()
                    parentMovieCollections.add(collection)
                }
            }
        }
        if (movie.parentMovieCollections.size > 0) {
            // The first parent collection, from the database or from additional info, provides the
            // backdrop. The cover choice and download match those of the disc loaders.
            val mci = movie.parentMovieCollections[0] as MovieCollectionItem

            if (mci.covers.size > 0) {
                if (DataFolders.findCoverPath(
                        mci.idOnServer,
                        CoverImage.CoverSide.FRONT
                    ) == null
                ) {
                    var coverSize: CoverSize? = CoverSize.THUMB
                    var coverUrl: String? = ""
                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                        coverSize = CoverSize.BIG_THUMB
                        coverUrl = mci.covers[0].bigThumbFile
                    } else {
                        coverSize = CoverSize.THUMB
                        coverUrl = mci.covers[0].thumbFile
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverSize = settings.coverSize
                        when (coverSize) {
                            CoverSize.UNDEFINED -> coverUrl = ""
                            CoverSize.THUMB -> coverUrl = mci.covers[0].thumbFile
                            CoverSize.BIG_THUMB -> coverUrl = mci.covers[0].bigThumbFile
                            CoverSize.MEDIUM -> coverUrl = mci.covers[0].mediumFile
                            CoverSize.FULL_SIZE, CoverSize.ULTRA -> coverUrl = mci.covers[0].file
                        }
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        if (!TextUtils.isEmpty(mci.covers[0].file)) {
                            coverUrl = mci.covers[0].file
                            coverSize = CoverSize.FULL_SIZE
                        } else if (!TextUtils.isEmpty(mci.covers[0].mediumFile)) {
                            coverUrl = mci.covers[0].mediumFile
                            coverSize = CoverSize.MEDIUM
                        } else if (!TextUtils.isEmpty(mci.covers[0].bigThumbFile)) {
                            coverUrl = mci.covers[0].bigThumbFile
                            coverSize = CoverSize.BIG_THUMB
                        } else if (!TextUtils.isEmpty(mci.covers[0].thumbFile)) {
                            coverUrl = mci.covers[0].thumbFile
                            coverSize = CoverSize.THUMB
                        }
                    }
                    val coverPath = DataFolders.getCoverPath(
                        mci.idOnServer,
                        coverSize,
                        CoverImage.CoverSide.FRONT
                    )
                    SyncManager.downloadToFile(coverUrl, coverPath)
                }
                val coverPath = DataFolders.findCoverPath(
                    mci.idOnServer,
                    CoverImage.CoverSide.FRONT
                )

                if (!TextUtils.isEmpty(coverPath)) {
                    val bmp = BitmapFactory.decodeFile(coverPath)
                    movie.backdrop = bmp
                }
            }
        }
    }

    /**
     * Loads a movie online in the requested language and country with the configured actor limit
     * and copies it into movie without saving it. When the server returns no images, the inherited
     * cover is added to images2, so cachePoster has a poster to cache. Parent collection,
     * additional info and backdrop then follow the steps of loadMovieFromDb.
     */
    private fun loadMovieFromServer(movie: Movie) {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()

        var apiCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
        apiCall.addParam("movieid", movie.idOnServer)
        apiCall.addParam("languagecode", this.itemsLanguage.mCode)
        apiCall.addParam("country", this.itemsCountry.mInnerName)
        apiCall.addParam("loadtype", "OnlineTitle")
        apiCall.addParam("actorlimit", actorLimit.toString() + "")

        apiCall.execute()
        if (apiCall.hasError()) {
            val result = apiCall.parser as GenericApiResponseParser<Movie?>
            val movieOnline = result.result
            movieOnline?.onLoaded()

            if (movieOnline != null) {
                movie.copyFrom(movieOnline)

                // if there is no cover, load inherited cover
                if (movie.images2.size == 0) {
                    // The inherited cover is appended to images2, where cachePoster reads index 0.
                    apiCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                    apiCall.addParam("movieid", movie.idOnServer)
                    apiCall.addParam("languagecode", this.itemsLanguage.mCode)
                    apiCall.execute()
                    if (apiCall.hasError()) {
                        val result =
                            apiCall.parser as GenericApiResponseParser<Poster>
                        val poster = result.result
                        movie.images2.add(poster)
                    }
                }
                this.cachePoster(movie, movie.images2)

                val database = ItemDatabase
                val collection = database
                    .findMovieCollectionItem(movie.idOnServer)
                if (collection != null) {
                    collection.loadCovers()
                    collection.loadFromDatabase()
                    val hidden = database
                        .checkMovieCollectionItemExists(collection.idOnServer).first
                    collection.isHidden = hidden == true
                    movie.parentMovieCollections.clear()
                    movie.parentMovieCollections.add(collection)
                }
            }
        }

        // load additional info
        apiCall = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
        apiCall.addParam("elementtype", movie.itemType.label)
        apiCall.addParam("elementid", movie.idOnServer)
        apiCall.addParam("languagecode", movie.language.mCode)

        apiCall.execute()
        if (apiCall.hasError()) {
            val result =
                apiCall.parser as GenericApiResponseParser<ElementAdditionalInfo>
            val elementInfo = result.result
            if (TextUtils.isEmpty(elementInfo.error)) {
                // set price
                movie.price = elementInfo.price ?: 0.0
                if (itemsDataSource == ConnectionType.DB) {
                    movie.saveFieldValues(
                        arrayListOf(
                            ItemField.RATING
                        )
                    )
                }
                if (!TextUtils.isEmpty(elementInfo.coverPath)) {
                    // set youtube url
                    movie.youtubeTrailer = elementInfo.coverPath
                }
                movie.rating = elementInfo.rating

                if (elementInfo.collectionItem != null) {
                    val collection = elementInfo.collectionItem
                    val hidden =
                        ItemDatabase.checkMovieCollectionItemExists(collection!!.idOnServer).first
                    collection.isHidden = hidden == true
                    val parentMovieCollections = movie.parentMovieCollections
                    parentMovieCollections.clear()
                    parentMovieCollections.add(collection)
                }
            }
        }

        if (movie.parentMovieCollections.size > 0) {
            val mci =
                movie.parentMovieCollections[0] as MovieCollectionItem

            if (mci.covers.size > 0) {
                if (DataFolders.findCoverPath(
                        mci.idOnServer,
                        CoverImage.CoverSide.FRONT
                    ) == null
                ) {
                    var coverSize: CoverSize? = CoverSize.THUMB
                    var coverUrl: String? = ""
                    if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                        coverSize = CoverSize.BIG_THUMB
                        coverUrl = mci.covers[0].bigThumbFile
                    } else {
                        coverSize = CoverSize.THUMB
                        coverUrl = mci.covers[0].thumbFile
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverSize = settings.coverSize
                        when (coverSize) {
                            CoverSize.UNDEFINED -> coverUrl = ""
                            CoverSize.THUMB -> coverUrl = mci.covers[0].thumbFile
                            CoverSize.BIG_THUMB -> coverUrl = mci.covers[0].bigThumbFile
                            CoverSize.MEDIUM -> coverUrl = mci.covers[0].mediumFile
                            CoverSize.FULL_SIZE, CoverSize.ULTRA -> coverUrl = mci.covers[0].file
                        }
                    }
                    if (TextUtils.isEmpty(coverUrl)) {
                        if (!TextUtils.isEmpty(mci.covers[0].file)) {
                            coverUrl = mci.covers[0].file
                            coverSize = CoverSize.FULL_SIZE
                        } else if (!TextUtils.isEmpty(mci.covers[0].mediumFile)) {
                            coverUrl = mci.covers[0].mediumFile
                            coverSize = CoverSize.MEDIUM
                        } else if (!TextUtils.isEmpty(mci.covers[0].bigThumbFile)) {
                            coverUrl = mci.covers[0].bigThumbFile
                            coverSize = CoverSize.BIG_THUMB
                        } else if (!TextUtils.isEmpty(mci.covers[0].thumbFile)) {
                            coverUrl = mci.covers[0].thumbFile
                            coverSize = CoverSize.THUMB
                        }
                    }

                    val coverPath = DataFolders.getCoverPath(
                        mci.idOnServer,
                        coverSize,
                        CoverImage.CoverSide.FRONT
                    )
                    SyncManager.downloadToFile(coverUrl, coverPath)
                }
                val coverPath = DataFolders.findCoverPath(
                    mci.idOnServer,
                    CoverImage.CoverSide.FRONT
                )

                if (!TextUtils.isEmpty(coverPath)) {
                    val bmp = BitmapFactory.decodeFile(coverPath)
                    movie.backdrop = bmp
                }
            }
        }
    }

    /**
     * Loads an episode from the database. When isDataLoaded is false, it first fetches and saves
     * the full episode data from the server. It then reads all episode fields, sets isOnline and
     * isHidden from the database and runs onLoaded. Field-load and request errors are recorded in
     * errorMessage and the load goes on; a save error is thrown.
     */
    private fun loadEpisodeFromDb(episode: TvSeriesEpisode) {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()
        val error: String? = episode.loadFieldValues(
            arrayListOf(
                ItemField.CONNECTED_SERIE_ITEM_ID,
                ItemField.IS_DATA_LOADED,
                ItemField.SETTINGS_COUNTRY,
                ItemField.SETTINGS_LANGUAGE
            )
        )
        if (error != null) {
            errorMessage = error
        }

        // The request uses the episode's stored language and country, not the task's. On success,
        // isDataLoaded is set to true on the parsed copy and saved with the other episode fields,
        // so later database loads skip this request.
        if (!episode.isDataLoaded) {
            val apiCall: ApiCall = ApiCall(ApiEndpoint.LoadEpisodeWithPersonalDataAndImage)
            apiCall.addParam("episodeid", episode.idOnServer)
            apiCall.addParam("languagecode", episode.language.mCode)
            apiCall.addParam("country", episode.country.mInnerName)
            apiCall.addParam("actorlimit", actorLimit.toString() + "")
            apiCall.addParam("loadtype", "LoadingDataForDetailsNotLoaded")
            apiCall.execute()
            if (apiCall.hasError()) {
                val result =
                    apiCall.parser as GenericApiResponseParser<TvSeriesEpisode?>
                val episodeFromServer = result.result
                if (episodeFromServer != null) {
                    episodeFromServer.isDataLoaded = true
                    episodeFromServer.cast.setActorLimit(actorLimit)
                    episodeFromServer.onLoaded()
                    val saveerr =
                        episodeFromServer.saveFieldValues(
                            ItemField.fieldsForMediaType(
                                ItemType.TV_SERIES_EPISODE
                            )
                        )
                    if (saveerr != null) {
                        throw Exception(saveerr)
                    }
                    ApiService.cacheResponse(apiCall.parser?.body, null, true)
                }
            } else {
                errorMessage = apiCall.error
            }
        }
        // Re-reads every episode field after the possible save above, so the saved server data is
        // the data shown.
        val err = episode.loadFieldValues(ItemField.fieldsForMediaType(ItemType.TV_SERIES_EPISODE))
        if (err != null) {
            errorMessage = err
        }
        // For an episode not already hidden, isOnline and then isHidden are set from whether the
        // database has an episode with this series id, season number and episode number.
        // seriesItemId must be non-null here.
        if (!episode.isHidden) {
            episode.isOnline = (
                ItemDatabase.hasEpisode(episode.seriesItemId!!,
                    episode.seasonNumber,
                    episode.episodeNumber
                )
            )
            episode.isHidden = episode.isOnline
        }
        episode.onLoaded()
    }

    /**
     * Loads an online episode in the episode's own language and country and copies it into episode
     * without saving its fields; the response body is passed to ApiService.cacheResponse. A failed
     * request is recorded in errorMessage.
     */
    private fun loadEpisodeFromServer(episode: TvSeriesEpisode) {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()
        // download the episode data from server
        val apiCall: ApiCall = ApiCall(ApiEndpoint.LoadEpisodeWithPersonalDataAndImage)
        apiCall.addParam("episodeid", episode.idOnServer)
        apiCall.addParam("languagecode", episode.language.mCode)
        apiCall.addParam("country", episode.country.mInnerName)
        apiCall.addParam("actorlimit", actorLimit.toString() + "")
        apiCall.addParam("loadtype", "LoadingDataForDetailsOnline")

        apiCall.execute()
        if (apiCall.hasError()) {
            val result =
                apiCall.parser as GenericApiResponseParser<TvSeriesEpisode?>
            val episodeFromServer = result.result
            if (episodeFromServer != null) {
                episodeFromServer.onLoaded()
                ApiService.cacheResponse(apiCall.parser?.body, null, true)
                episode.copyFrom(episodeFromServer)
            }
        } else {
            errorMessage = apiCall.error
        }
    }

    /**
     * Refreshes a stored tv series and returns null or a message. When the requested country or
     * language differs from the stored one, it asks the server for the change and deletes the
     * local series and its covers. It then reloads the series, downloads a season poster, saves
     * the series and saves every episode. Any failed step returns a message naming the series and
     * the step and skips all later steps. Afterwards, all series fields are read from the
     * database, and additional info supplies price and rating.
     */
    private fun loadSeriesFromDb(tvSerie: TvSeries): String? {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()
        val error: String? = tvSerie.loadFieldValues(
            arrayListOf(
                ItemField.SETTINGS_LANGUAGE,
                ItemField.SETTINGS_COUNTRY
            )
        )

        if (error != null) {
            return "Error loading tv series " + tvSerie.idOnServer + " from database: " + error
        }

        var apiCall: ApiCall? = null

        // Country step. The reload in the language step sends tvSerie.country as read at the top,
        // because this step does not change that field.
        if (this.itemsCountry !== Country.UNDEFINED && tvSerie.country !== this.itemsCountry) {
            apiCall = ApiCall(ApiEndpoint.ChangeTVSeriesCountry)
            apiCall.addParam("seriesid", this.itemId)
            apiCall.addParam("country", this.itemsCountry.mInnerName)
            apiCall.execute()
            if (!apiCall.hasError()) {
                return "Error changing tv series " + tvSerie.idOnServer + " country on server: " + apiCall.error
            }
            val result =
                apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
            // The delete and reload happen only when the response carries SynchronizedDate;
            // without it, the method goes on to the language step.
            if (result.result.containsKey("SynchronizedDate")) {
                settings.synchronizedDate = result.result.get("SynchronizedDate")
                ItemDatabase.deleteTvSeries(tvSerie.idOnServer)
                DataFolders.deleteAllCovers(tvSerie.idOnServer)

                apiCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
                apiCall.addParam("seriesid", tvSerie.idOnServer)
                apiCall.addParam("country", this.itemsCountry.mInnerName)
                apiCall.addParam("languagecode", tvSerie.language.mCode)
                apiCall.addParam("actorlimit", actorLimit.toString() + "")
                apiCall.addParam("loadtype", "ChangingCountry")
                apiCall.execute()
                if (!apiCall.hasError()) {
                    return "Error loading tv series " + tvSerie.idOnServer + " from server: " + apiCall.error
                }
                val seriesParser =
                    apiCall.parser as GenericApiResponseParser<TvSeries?>
                val tvSeriesWithSymopsisAndImage = seriesParser.result
                if (tvSeriesWithSymopsisAndImage != null) {
                    // Season posters are chosen the same way as movie posters: the first
                    // user-selected one, otherwise the highest rating. An empty seasons list
                    // leaves selectedPoster null, so nothing is downloaded and posterHash becomes
                    // "NO_POSTER".
                    var selectedPoster: Poster? = null
                    var maxRating = Int.MIN_VALUE
                    for (poster in tvSeriesWithSymopsisAndImage.seasons) {
                        if (poster.isUserSelected) {
                            selectedPoster = poster
                            break
                        } else {
                            if (poster.rating > maxRating) {
                                maxRating = poster.rating
                                selectedPoster = poster
                            }
                        }
                    }

                    if (selectedPoster == null && tvSeriesWithSymopsisAndImage.seasons.size > 0) {
                        selectedPoster = tvSeriesWithSymopsisAndImage.seasons[0]
                    }

                    if (selectedPoster != null) {
                        // preload poster to the local storage
                        val error: String? = SyncManager.downloadCover(
                            tvSeriesWithSymopsisAndImage.idOnServer,
                            selectedPoster
                        )
                        if (error != null) {
                            return "Error downloading tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " poster: " + error
                        }
                    }
                    tvSeriesWithSymopsisAndImage.posterHash = if (TextUtils.isEmpty(selectedPoster?.hash)) "NO_POSTER" else selectedPoster?.hash ?: "NO_POSTER"

                    tvSeriesWithSymopsisAndImage.cast.setActorLimit(actorLimit)
                    val error2 = tvSeriesWithSymopsisAndImage.saveToDatabase()
                    if (error2 != null) {
                        return "Error saving tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " to database: " + error2
                    }

                    // The episode list is fetched only after the series itself is saved. Each
                    // episode gets the actor limit and the series' server id before its own save,
                    // and the first failing save ends the method.
                    apiCall = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                    apiCall.addParam("seriesid", tvSeriesWithSymopsisAndImage.idOnServer)
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        return "Error loading tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " episodes from server: " + apiCall.error
                    }
                    val episodesParser =
                        apiCall.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>
                    for (episode in episodesParser.result) {
                        episode.cast.setActorLimit(actorLimit)
                        episode.seriesItemId = tvSeriesWithSymopsisAndImage.idOnServer
                        val error3 = episode.saveToDatabase()
                        if (error3 != null) {
                            return "Error saving tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " episode " + episode.idOnServer + " to database: " + error3
                        }
                    }
                }
            }
        }

        // Language step: same sequence as the country step, with the requested language and the
        // stored country.
        if (this.itemsLanguage !== Language.UNDEFINED && tvSerie.language !== this.itemsLanguage) {
            apiCall = ApiCall(ApiEndpoint.ChangeTVSeriesLanguage)
            apiCall.addParam("seriesid", this.itemId)
            apiCall.addParam("languagecode", this.itemsLanguage.mCode)
            apiCall.execute()
            if (!apiCall.hasError()) {
                return "Error changing tv series " + tvSerie.idOnServer + " language on server: " + apiCall.error
            }
            val result =
                apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
            if (result.result.containsKey("SynchronizedDate")) {
                SettingsManager.synchronizedDate = result.result.get("SynchronizedDate")
                ItemDatabase.deleteTvSeries(tvSerie.idOnServer)
                DataFolders.deleteAllCovers(tvSerie.idOnServer)

                apiCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
                apiCall.addParam("seriesid", tvSerie.idOnServer)
                apiCall.addParam("country", tvSerie.country.mInnerName)
                apiCall.addParam("languagecode", this.itemsLanguage.mCode)
                apiCall.addParam("actorlimit", actorLimit.toString() + "")
                apiCall.addParam("loadtype", "ChangingLanguage")
                apiCall.execute()
                if (!apiCall.hasError()) {
                    return "Error loading tv series " + tvSerie.idOnServer + " from server: " + apiCall.error
                }
                val seriesParser =
                    apiCall.parser as GenericApiResponseParser<TvSeries?>
                val tvSeriesWithSymopsisAndImage = seriesParser.result
                if (tvSeriesWithSymopsisAndImage != null) {
                    var selectedPoster: Poster? = null
                    var maxRating = Int.MIN_VALUE
                    for (poster in tvSeriesWithSymopsisAndImage.seasons) {
                        if (poster.isUserSelected) {
                            selectedPoster = poster
                            break
                        } else {
                            if (poster.rating > maxRating) {
                                maxRating = poster.rating
                                selectedPoster = poster
                            }
                        }
                    }

                    if (selectedPoster == null && tvSeriesWithSymopsisAndImage.seasons.size > 0) {
                        selectedPoster = tvSeriesWithSymopsisAndImage.seasons[0]
                    }

                    if (selectedPoster != null) {
                        // preload poster to the local storage
                        val error: String? = SyncManager.downloadCover(
                            tvSeriesWithSymopsisAndImage.idOnServer,
                            selectedPoster
                        )
                        if (error != null) {
                            return "Error downloading tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " poster: " + error
                        }
                    }
                    tvSeriesWithSymopsisAndImage.posterHash = if (TextUtils.isEmpty(selectedPoster?.hash)) "NO_POSTER" else selectedPoster?.hash ?: "NO_POSTER"
                    tvSeriesWithSymopsisAndImage.cast.setActorLimit(actorLimit)
                    val error2 = tvSeriesWithSymopsisAndImage.saveToDatabase()
                    if (error2 != null) {
                        return "Error saving tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " to database: " + error2
                    }

                    apiCall = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                    apiCall.addParam("seriesid", tvSeriesWithSymopsisAndImage.idOnServer)
                    apiCall.execute()
                    if (!apiCall.hasError()) {
                        return "Error loading tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " episodes from server: " + apiCall.error
                    }
                    val episodesParser =
                        apiCall.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>
                    for (episode in episodesParser.result) {
                        episode.cast.setActorLimit(actorLimit)
                        episode.seriesItemId = tvSeriesWithSymopsisAndImage.idOnServer
                        val error3 = episode.saveToDatabase()
                        if (error3 != null) {
                            return "Error saving tv series " + tvSeriesWithSymopsisAndImage.idOnServer + " episode " + episode.idOnServer + " to database: " + error3
                        }
                    }
                }
            }
        }

        // load the data from database
        val error2: String? = tvSerie.loadFieldValues(ItemField.fieldsForMediaType(ItemType.TV_SERIES))
        if (error2 != null) {
            return "Error loading tv series " + tvSerie.idOnServer + " from database: " + error2
        }

        // load additional info (rating)
        apiCall = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
        apiCall.addParam("elementtype", tvSerie.itemType.label)
        apiCall.addParam("elementid", tvSerie.idOnServer)
        // languagecode is the series language read from the database after any change above.
        apiCall.addParam("languagecode", tvSerie.language.mCode)
        apiCall.execute()
        if (apiCall.hasError()) {
            val result =
                apiCall.parser as GenericApiResponseParser<ElementAdditionalInfo>
            val elementInfo = result.result
            if (TextUtils.isEmpty(elementInfo.error)) {
                // set price
                tvSerie.price = elementInfo.price ?: 0.0
                if (itemsDataSource == ConnectionType.DB) {
                    tvSerie.saveFieldValues(
                        arrayListOf(
                            ItemField.RATING
                        )
                    )
                }
                tvSerie.rating = elementInfo.rating
            }
        }

        return null
    }

    /**
     * Loads a series online without saving it. It loads the title first, then all episodes, which
     * give the episode and distinct season counts, and then caches a season poster. Price and
     * rating come last. A failed title or episode request returns a message, while a failed
     * additional-info request records nothing.
     */
    private fun loadSeriesFromServer(tvSerie: TvSeries): String? {
        val settings = SettingsManager
        val actorLimit = settings.getActorLimit().toInt()
        var apiCall: ApiCall? = null

        // load the title
        apiCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
        apiCall.addParam("seriesid", tvSerie.idOnServer)
        apiCall.addParam("languagecode", this.itemsLanguage.mCode)
        apiCall.addParam("country", this.itemsCountry.mInnerName)
        apiCall.addParam("loadtype", "OnlineTitle")
        apiCall.addParam("actorlimit", actorLimit.toString() + "")
        apiCall.execute()
        if (apiCall.hasError()) {
            val result = apiCall.parser as GenericApiResponseParser<TvSeries?>
            val titleDetails = result.result
            titleDetails?.onLoaded()
            if (titleDetails != null) {
                tvSerie.copyFrom(titleDetails)
                // When the server copy leaves country or language UNDEFINED, the requested value
                // is used, so in that case the languagecode sent below is the requested one.
                if (tvSerie.country === Country.UNDEFINED) {
                    tvSerie.country = this.itemsCountry
                }
                if (tvSerie.language === Language.UNDEFINED) {
                    tvSerie.language = this.itemsLanguage
                }
            } else {
                return "Error parsing tv series " + tvSerie.idOnServer + " from server response"
            }
        } else {
            return "Error loading tv series " + tvSerie.idOnServer + " from server: " + apiCall.error
        }

        // load episodes - returns list of all episodes from all seasons
        apiCall = ApiCall(ApiEndpoint.LoadSeriesEpisodes)
        apiCall.addParam("seriesid", tvSerie.idOnServer)
        apiCall.addParam("languagecode", this.itemsLanguage.mCode)
        apiCall.addParam("country", this.itemsCountry.mInnerName)
        apiCall.addParam("loadtype", "OnlineTitle")
        apiCall.addParam("actorlimit", actorLimit.toString() + "")
        apiCall.execute()
        if (apiCall.hasError()) {
            val result =
                apiCall.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>
            val episodes = result.result

            tvSerie.isDirty = true
            tvSerie.episodeCount = episodes.size
            // count the distinct seasons
            val existingSeasons = HashSet<Int?>()
            val filteredSeasons = ArrayList<TvSeriesEpisode?>()
            for (episode in episodes) {
                if (existingSeasons.add(episode.seasonNumber)) {
                    filteredSeasons.add(episode)
                }
            }
            tvSerie.seasonCount = filteredSeasons.size

            // preload season posters
            this.cachePoster(tvSerie, tvSerie.seasons)
        } else {
            return "Error loading tv series " + tvSerie.idOnServer + " episodes from server: " + apiCall.error
        }

        // load additional info (rating)
        apiCall = ApiCall(ApiEndpoint.LoadElementAdditionalInfo)
        apiCall.addParam("elementtype", tvSerie.itemType.label)
        apiCall.addParam("elementid", tvSerie.idOnServer)
        apiCall.addParam("languagecode", tvSerie.language.mCode)
        apiCall.execute()
        if (apiCall.hasError()) {
            val result =
                apiCall.parser as GenericApiResponseParser<ElementAdditionalInfo>
            val elementInfo = result.result
            if (TextUtils.isEmpty(elementInfo.error)) {
                // set price
                tvSerie.price = elementInfo.price ?: 0.0
                // save the rating to database
                if (itemsDataSource == ConnectionType.DB) {
                    tvSerie.saveFieldValues(
                        arrayListOf(
                            ItemField.RATING
                        )
                    )
                }
                tvSerie.rating = elementInfo.rating
            }
        }

        return null
    }

    /**
     * Runs on AsyncTask's worker thread. entity is assigned before any loader runs, so a loader
     * that throws still leaves a partly filled item to return and bind. Loaders that return a
     * message have it copied into errorMessage, and any Exception is caught into errorMessage. If
     * createItem returns null, the !! throws inside the try, entity stays null and onPostExecute
     * reports an error.
     */
    override fun doInBackground(vararg params: Void?): MediaItem? {
        var error: String? = null
        var entity: MediaItem? = null
        try {
            entity = ItemDatabase.createItem(itemId, itemsDataSource, itemType)!!
            // The dispatch uses the itemType of the created item, not the itemType passed to the
            // task.
            when (entity.itemType) {
                ItemType.MOVIE -> {
                    when (itemsDataSource) {
                        ConnectionType.DB -> this.loadMovieFromDb(entity as Movie)
                        ConnectionType.SERVER -> this.loadMovieFromServer(entity as Movie)
                        else -> TODO(
                            "Load data for item details page is not implemented for " + entity.itemType + "." + itemsDataSource + "."
                        )
                    }
                }

                ItemType.MOVIE_COLLECTION -> {
                    when (itemsDataSource) {
                        ConnectionType.DB -> this.loadCollectionFromDb(entity as MovieCollectionItem)
                        ConnectionType.SERVER -> this.loadCollectionFromServer(entity as MovieCollectionItem)
                        else -> TODO(
                            "Load data for item details page is not implemented for " + entity.itemType + "." + itemsDataSource + "."
                        )
                    }
                }

                ItemType.TITLE_LIST -> {
                    when (itemsDataSource) {
                        ConnectionType.DB -> this.loadTitleListFromDb(entity as TitleListItem)
                        ConnectionType.SERVER -> error =
                            this.loadTitleListFromServer(entity as TitleListItem)

                        else -> TODO(
                            "Load data for item details page is not implemented for " + entity.itemType + "." + itemsDataSource + "."
                        )
                    }
                }

                ItemType.DISC -> {
                    when (itemsDataSource) {
                        ConnectionType.DB -> this.loadDiscFromDb(entity as Disc2)
                        ConnectionType.SERVER -> this.loadDiscFromServer(entity as Disc2)
                        else -> TODO(
                            "Load data for item details page is not implemented for " + entity.itemType + "." + itemsDataSource + "."
                        )
                    }
                }

                ItemType.TV_SERIES_EPISODE -> {
                    when (itemsDataSource) {
                        ConnectionType.DB -> this.loadEpisodeFromDb(entity as TvSeriesEpisode)
                        ConnectionType.SERVER -> this.loadEpisodeFromServer(entity as TvSeriesEpisode)
                        else -> TODO(
                            "Load data for item details page is not implemented for " + entity.itemType + "." + itemsDataSource + "."
                        )
                    }
                }

                ItemType.TV_SERIES -> when (itemsDataSource) {
                    ConnectionType.DB -> error = this.loadSeriesFromDb(entity as TvSeries)
                    ConnectionType.SERVER -> error =
                        this.loadSeriesFromServer(entity as TvSeries)

                    else -> TODO(
                        "Load data for item details page is not implemented for " + entity.itemType + "." + itemsDataSource + "."
                    )
                }

                else ->
                    TODO(
                        "Load data for item details page is not implemented for " + entity.itemType + "."
                    )
            }
            // Only a non-null returned message replaces errorMessage; a null return keeps any
            // message a loader wrote directly.
            if (error != null) {
                errorMessage = error
            }
        } catch (ex: Exception) {
            // ex.message can be null. TextUtils.isEmpty treats null as empty, so such an error
            // shows no message in onPostExecute unless the result is also null.
            errorMessage = ex.message
        }
        return entity
    }

    /**
     * Runs on the UI thread after the load. It dismisses the wait dialog when one was requested
     * and shows errorMessage when it is non-empty. It then binds the item even after an error was
     * shown, so a partly loaded item still appears. A null result is turned into an exception, so
     * the catch shows a second message and nothing is bound.
     */
    override fun onPostExecute(result: MediaItem?) {
        super.onPostExecute(result)

        try {
            if (this.showProgress) {
                // The view, its fragment or the activity may be gone by now. Each weak reference
                // is checked, and a missing one, or an activity that is not a MainBaseActivity,
                // skips the UI call.
                val fragment = itemDetailsPagerItemViewWeakRef.get()
                if (fragment != null) {
                    val activity =
                        fragment.fragmentRef?.get()
                            ?.activity as? MainBaseActivity
                    activity?.dismissProgressDialog()
                }
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                val fragment = itemDetailsPagerItemViewWeakRef.get()
                if (fragment != null) {
                    val activity =
                        fragment.fragmentRef?.get()
                            ?.activity as? MainBaseActivity
                    activity?.showErrorMessage("Error loading item data for details page: "
                            + errorMessage)
                }
            }

            if (result == null) {
                throw Exception("Unexpected error - item is null.")
            }
            val fragment = itemDetailsPagerItemViewWeakRef.get()
            fragment?.bindItem(result)
        } catch (ex: Exception) {
            val fragment = itemDetailsPagerItemViewWeakRef.get()
            if (fragment != null) {
                val activity =
                    fragment.fragmentRef?.get()?.activity as? MainBaseActivity
                activity?.showErrorMessage("Error loading item data for details page: " + ex.message)
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground. Only when showProgress is set does it show the
     * wait dialog that onPostExecute later dismisses.
     */
    protected override fun onPreExecute() {
        super.onPreExecute()
        if (this.showProgress) {
            val fragment = itemDetailsPagerItemViewWeakRef.get()
            if (fragment != null) {
                val activity =
                    fragment.fragmentRef?.get()?.activity as? MainBaseActivity
                activity?.showWaitDialog()
            }
        }
    }
}
