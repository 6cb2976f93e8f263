/*
 * Runs the queue of items waiting to be added to the user's server collection as a background
 * AsyncTask, handling one queued item per loop pass. Each pass first asks the server for its
 * SynchronizedDate and compares it with the stored one. It then takes the next queued item, stamps
 * its collection number and personal-data time, and dispatches on its item type to an add method
 * that posts it, reloads the full record with covers and saves it to ItemDatabase. Add methods
 * return null on success or an error text, and any error text ends the run. Every exit goes
 * through finishWithResult or finishCancelled, which reset shared SyncManager state and notify
 * listeners with the original request.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.crashreport.CrashReportState
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListHelper
import app.database.ListState
import app.movies.Country
import app.movies.Disc2
import app.movies.ItemField
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Poster
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.params.ApiRequest
import settings.AppSettings
import settings.SettingsDefaults
import app.subscription.SubscriptionManager
import app.util.MediaUtils
import api.response.CollectionChange
import api.response.GenericApiResponseParser
import java.util.Date

/**
 * The request object from SyncManager is handed back unchanged in every notifyItemsAdded call, and
 * its message field receives the id of each item that was handled.
 */
class CollectionSyncTask(private val params: SyncManager.AddItemsRequest) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Runs on the AsyncTask worker thread, so all network calls and database writes below happen
     * there. Listeners are told the outcome directly through SyncManager, not through
     * onPostExecute.
     */
    override fun doInBackground(vararg paramArgs: Unit) {
        syncLoop()
    }

    /**
     * Sets SyncManager to ADDING_ITEMS before any work. The loop has no normal exit: it ends only
     * at a return that follows a finish call, or at the catch block. Each of those paths puts the
     * status back to IDLE.
     */
    private fun syncLoop() {
        SyncManager.status = SyncManager.SyncStatus.ADDING_ITEMS

        try {
            SyncManager.notifyAddItemsStarted(params)

            // totalCount is the denominator reported to listeners. processedCount, despite its
            // name, tracks how many items are still queued. Both start at the queue size, for
            // example 5 and 5.
            var totalCount = ItemDatabase.countItemsToAdd()
            var processedCount = totalCount

            // Each pass handles at most one queued item, and every pass starts with a fresh server
            // date check.
            while (true) {
                // check whether we need to run a full sync (SynchronizedDate changed)

                val loadItemsCall = ApiCall(ApiEndpoint.CheckCollectionSyncDate)

                // Copies the default request parameters into the check call. The !! operators
                // throw on a null key or value, and the catch below turns that into an ERROR
                // result with a count of 0.
                for ((k, v) in ApiRequest.defaultParams()) {
                    loadItemsCall.addParam(k!!, v!!)
                }

                // The date check call carries only the default parameters and no item data.
                loadItemsCall.execute()

                if (!loadItemsCall.hasError()) {
                    finishWithResult(
                            SyncManager.ErrorResult(
                                    SyncManager.StopReason.ERROR,
                                    totalCount,
                                    loadItemsCall.error))
                    return
                } else {
                    // check the new date
                    val map = (loadItemsCall.parser as GenericApiResponseParser<HashMap<String, String>>).result
                    // Reads the server's SynchronizedDate from the parsed attribute map; the value
                    // is null if the key is absent.
                    val dateFromServer = map["SynchronizedDate"]

                    // Kotlin's nullable String.equals treats two nulls as equal, so a missing
                    // server date matches a missing stored date. Any other difference, ignoring
                    // case, ends the run with SYNCHRONIZATION_REQUIRED before any item is sent.
                    if (!dateFromServer.equals(AppSettings.getSynchronizedDate(), ignoreCase = true)) {
                        finishWithResult(
                                SyncManager.ErrorResult(
                                        SyncManager.StopReason.SYNCHRONIZATION_REQUIRED,
                                        totalCount,
                                        null))
                        return
                    }
                }

                // The queue check comes after the date check on every pass. An empty queue
                // therefore still costs one server round trip before the run ends with
                // QUEUE_IS_EMPTY.
                if (!ItemDatabase.hasItemsToAdd()) {
                    finishWithResult(
                            SyncManager.ErrorResult(
                                    SyncManager.StopReason.QUEUE_IS_EMPTY,
                                    totalCount,
                                    null))
                    return
                }

                // Republishes the current queue ids on every pass, so items queued while the run
                // is going are included. Both finish methods clear this list.
                SyncManager.setSyncedItemIds(ItemDatabase.getAddingItemIds())

                // If this returns null, the pass does nothing more and the loop starts over with
                // another date check. The stop request is not checked on that path.
                val item = ItemDatabase.getNextAddingItem()

                if (item != null) {
                    // The current time in milliseconds becomes the item's personal-data timestamp.
                    // This happens before the add methods serialize item.crew with toXml, so the
                    // timestamp is part of the posted body.
                    item.crew.personalDataChanged = Date().time

                    // get the collection number
                    item.crew.collectionNumber =
                            when (item.crew.collectionNumber) {
                                // Int.MIN_VALUE and Int.MAX_VALUE are both replaced by the next
                                // free collection number from the database. -1 is kept as is, and
                                // any other value is sent unchanged. For example, an item queued
                                // with Int.MAX_VALUE gets whatever getNextCollectionNum returns.
                                Int.MIN_VALUE -> ItemDatabase.getNextCollectionNum()
                                -1 -> -1
                                Int.MAX_VALUE -> ItemDatabase.getNextCollectionNum()
                                else -> item.crew.collectionNumber
                            }

                    val userIsPlusSubscriber = SubscriptionManager.isPlusUser()

                    if (userIsPlusSubscriber) { // don't add to server collection, finish after local cleanup
                        finishWithResult(
                                SyncManager.ErrorResult(
                                        SyncManager.StopReason.FREE_LIMIT_REACHED,
                                        totalCount,
                                        null))
                        return
                    }

                    // The item is cast to the concrete class matching its itemType. Each add
                    // method returns null on success or an error text.
                    val response: String? =
                            when (item.itemType) {
                                ItemType.DISC -> addDiscToCollection(item as Disc2, false)
                                ItemType.MOVIE -> addMovieToCollection(item as Movie)
                                ItemType.TV_SERIES -> addTvSeriesToCollection(item as TvSeries)
                                ItemType.TV_SERIES_EPISODE -> addEpisodeToCollection(item as TvSeriesEpisode)
                                ItemType.MOVIE_COLLECTION -> addMovieCollectionToCollection(item as MovieCollectionItem)
                                ItemType.TITLE_LIST -> addTitleListToCollection(item as TitleListItem)
                                else ->
                                    TODO("Add item not implemented for " + item.itemType)
                            }

                    // TextUtils.isEmpty treats null and an empty string alike, so an empty error
                    // text also counts as success here.
                    if (!TextUtils.isEmpty(response)) {
                        finishWithResult(
                                SyncManager.ErrorResult(
                                        SyncManager.StopReason.ERROR,
                                        totalCount,
                                        response))
                        return
                    }

                    // Records the id of the item just sent on the shared request object, so
                    // listeners can see which item was handled last.
                    params.message = item.idOnServer

                    // delete item from queue
                    val result = ItemDatabase.removeFromAddingQueue(item.idOnServer)

                    if (result != null) {
                        finishWithResult(
                                SyncManager.ErrorResult(
                                        SyncManager.StopReason.ERROR,
                                        totalCount,
                                        result))
                        return
                    }

                    // One fewer item remains queued.
                    processedCount--

                    // other operations may modify the queue meanwhile, increase the totalCount if it grew
                    val newTotalCount = ItemDatabase.countItemsToAdd()

                    // Worked example: the run starts at 5/5, and after one item processedCount is
                    // 4. If two items were queued meanwhile, the queue now counts 6, so totalCount
                    // becomes 5 + (6 - 4) = 7 and processedCount becomes 6. Listeners are then
                    // told 1 of 7 is done. If the queue shrank instead, neither value changes.
                    if (newTotalCount > processedCount) {
                        totalCount += (newTotalCount - processedCount)
                        processedCount = newTotalCount
                    }

                    // Reports progress as done = totalCount - processedCount out of totalCount,
                    // together with the item's id.
                    SyncManager.notifyErrorMessage(
                            item.idOnServer,
                            totalCount - processedCount,
                            totalCount)


                    // Cancellation is checked only between items, after the current item was saved
                    // and dequeued, so an item in flight is finished before the run stops.
                    if (SyncManager.isStopRequested) {
                        finishCancelled()
                        return
                    }
                }
            }
        }
        catch(ex: Exception) {
            // Any exception ends the run with ERROR, the exception message and a total count of 0.
            // This covers exceptions from the loop or any add method, including !! failures and
            // unchecked parser casts.
            finishWithResult(
                    SyncManager.ErrorResult(
                            SyncManager.StopReason.ERROR,
                            0,
                            ex.message))
        }
    }

    /**
     * Adds a disc title through the extended endpoint with the crew data as the XML body. It then
     * loads and stores every disc, series and movie id reported in the returned CollectionChange,
     * in that order. Country and language come from app settings only, never from the disc.
     * Returns null or the first error text, and items saved before that error stay in the
     * database. completeData only sets the completedata flag of the disc loads; syncLoop passes
     * false.
     */
    private fun addDiscToCollection(disc: Disc2, completeData: Boolean): String? {
        // The actor limit is converted to Int once and reused both as the actorlimit request
        // parameter and as each loaded item's castLimit.
        val actorLimit = AppSettings.getActorLimit().toInt()
        val country = resolveSettingsCountry("addDisc")
        val language = resolveSettingsLanguage("addDisc")
        val apiCall = ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended)
        apiCall.addParam("titleid", disc.idOnServer)
        apiCall.addParam("addmovies", "true")
        apiCall.addParam("country", country.displayName)
        apiCall.addParam("languagecode", language.code)
        // Box sets are added with their children. Whether the children also get collection numbers
        // follows the app setting.
        apiCall.addParam("withchildren", if (disc.boxSetInfo.isBoxSet) "true" else "false")
        apiCall.addParam("addcollectionnumbersonchildren", if (AppSettings.getIsCollectionNumberOnChildren()) "true" else "false")
        apiCall.addParam("type", "AddTitle")
        apiCall.executeWithBody(disc.crew.toXml(disc.idOnServer, disc.itemType))

        if (!apiCall.hasError()) {
            return apiCall.error
        }

        @Suppress("UNCHECKED_CAST")
        val update = (apiCall.parser as GenericApiResponseParser<CollectionChange>).result

        // A CollectionChange can carry its own error text, which is returned even when the call
        // itself completed.
        if (!TextUtils.isEmpty(update.error)) {
            return update.error
        }

        // save new items
        // discs
        for (discId in update.discIds) {
            // Each disc id is loaded separately with loadtype AddTitle. The first failing id ends
            // the method without touching the remaining ids.
            val discCall = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
            discCall.addParam("titleid", discId)
            discCall.addParam("loadtype", "AddTitle")
            discCall.addParam("actorlimit", actorLimit.toString())
            if (completeData)
                discCall.addParam("completedata", "true")
            else
                discCall.addParam("completedata", "false")
            discCall.execute()

            if (!discCall.hasError()) {
                return discCall.error
            }

            @Suppress("UNCHECKED_CAST")
            val loadDisc = (discCall.parser as GenericApiResponseParser<Disc2>).result

            if (loadDisc != null) {
                // Existing cover files for the disc id are deleted before a new cover is fetched.
                // A non-null return from either step is an error text.
                val deleteCover = DataFolders.deleteAllCovers(loadDisc.idOnServer)

                if (deleteCover != null) {
                    return deleteCover
                }

                val downloadCover = SyncManager.getDiscCoverError(loadDisc)

                if (downloadCover != null) {
                    return downloadCover
                }

                // Applies the user's actor limit before saving, so the stored cast uses the same
                // limit that was requested in the load call.
                loadDisc.cast.castLimit = actorLimit
                val response = loadDisc.saveToDatabase()

                if (response != null) {
                    return response
                }
            }
        }

        // tv-series
        for (seriesId in update.serieIds) {
            // Series ids use the settings-based country and language, just as the disc add call
            // does.
            val seriesCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
            seriesCall.addParam("seriesid", seriesId)
            seriesCall.addParam("country", country.displayName)
            seriesCall.addParam("languagecode", language.code)
            seriesCall.addParam("loadtype", "AddTitle")
            seriesCall.addParam("actorlimit", actorLimit.toString())
            seriesCall.execute()

            if (!seriesCall.hasError()) {
                return seriesCall.error
            }

            @Suppress("UNCHECKED_CAST")
            val tvSeries = (seriesCall.parser as GenericApiResponseParser<TvSeries>).result

            if (tvSeries != null) {
                // The series cover comes from getPrimarySeason, and downloadCover receives it even
                // when it is null.
                val poster = tvSeries.getPrimarySeason()

                val res = SyncManager.downloadCover(tvSeries.idOnServer, poster)

                if (res != null) {
                    return res
                }

                // Stores "NO_POSTER" when there is no poster or its hash is null or empty;
                // otherwise the poster's hash is stored.
                tvSeries.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                tvSeries.cast.castLimit = actorLimit
                val response = tvSeries.saveToDatabase()

                if (response != null)
                    return response

                // Episodes are loaded only after the series itself was saved. Each episode gets
                // seriesItemId set to the series id before it is saved, which links it to that
                // series.
                val episodesCall = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                episodesCall.addParam("seriesid", tvSeries.idOnServer)
                episodesCall.execute()

                if (!episodesCall.hasError()) {
                    return episodesCall.error
                }

                @Suppress("UNCHECKED_CAST")
                val episodes = (episodesCall.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result

                for (episode in episodes) {
                    episode.seriesItemId = tvSeries.idOnServer

                    val episodeResponse = episode.saveToDatabase()

                    if (episodeResponse != null)
                        return episodeResponse
                }
            }
        }

        // movies
        for (movieId in update.movieIds) {
            // Movie ids are loaded one by one with the same settings-based country, language and
            // actor limit.
            val movieCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
            movieCall.addParam("movieid", movieId)
            movieCall.addParam("country", country.displayName)
            movieCall.addParam("languagecode", language.code)
            movieCall.addParam("loadtype", "AddTitle")
            movieCall.addParam("actorlimit", actorLimit.toString())
            movieCall.execute()

            if (!movieCall.hasError()) {
                return movieCall.error
            }

            @Suppress("UNCHECKED_CAST")
            val movie = (movieCall.parser as GenericApiResponseParser<Movie>).result

            if (movie != null) {
                // A movie without images falls back to an inherited cover. That lookup uses the
                // movie's own language fallback rather than the settings language used for the
                // load.
                if (movie.images2.isEmpty()) {
                    val movieLang = resolveMovieLanguage("addDisc.LoadMovieInheritedCover",movie)

                    val movieImageCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                    movieImageCall.addParam("movieid", movie.idOnServer)
                    movieImageCall.addParam("languagecode", movieLang.code)
                    movieImageCall.execute()

                    if (movieImageCall.hasError()) {
                        @Suppress("UNCHECKED_CAST")
                        val poster1 = (movieImageCall.parser as GenericApiResponseParser<Poster>).result

                        SyncManager.downloadCover(movie.idOnServer, poster1)

                        movie.posterHash = if (TextUtils.isEmpty(poster1.hash)) "NO_POSTER" else poster1.hash
                    }
                } else {
                    // preferredImage may be null. In that case downloadCover gets null and the
                    // hash becomes "NO_POSTER".
                    val poster = movie.preferredImage

                    val res = SyncManager.downloadCover(movie.idOnServer, poster)

                    if (res != null) {
                        return res
                    }

                    movie.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                }

                movie.cast.castLimit = actorLimit
                val response = movie.saveToDatabase()

                if (response != null)
                    return response
            }
        }

        // store the SynchronizedDate returned by the server
        AppSettings.setSynchronizedDate(update.synchronizedDate)
        // The SynchronizedDate is stored only after every reported item was saved. Any earlier
        // return leaves the stored date unchanged.
        return null
    }

    /**
     * Adds the episode to collection.
     * @param episode the episode
     * @return null on success, error message on error
     */

    private fun addEpisodeToCollection(episode: TvSeriesEpisode): String? {
        // Episodes are sent without crew XML. Only the episode id plus the settings-based country
        // and language go to the server.
        val actorLimit = AppSettings.getActorLimit().toInt()
        val country = resolveSettingsCountry("addEpisode")
        val language = resolveSettingsLanguage("addEpisode")

        val call = ApiCall(ApiEndpoint.AddTVEpisodeToUserCollection)
        call.addParam("episodeid", episode.idOnServer)
        call.addParam("country", country.displayName)
        call.addParam("languagecode", language.code)
        call.execute()

        if (!call.hasError()) {
            return call.error
        }

        var loadCall: ApiCall

        // Reloads the episode with its personal data and image, so the local copy is built from
        // the server's response.
        loadCall = ApiCall(ApiEndpoint.LoadEpisodeWithPersonalDataAndImage)
        loadCall.addParam("episodeid", episode.idOnServer)
        loadCall.addParam("country", country.displayName)
        loadCall.addParam("languagecode", language.code)
        loadCall.addParam("loadtype", "AddEpisode")
        loadCall.execute()

        if (loadCall.hasError()) {
            @Suppress("UNCHECKED_CAST")
            val loadedEpisode = (loadCall.parser as GenericApiResponseParser<TvSeriesEpisode>).result
            if (loadedEpisode != null) {
                loadedEpisode.cast.castLimit = actorLimit
                loadedEpisode.isHidden = true

                // saveFieldValues receives only IS_IN_COLLECTION, rather than the whole episode
                // record being saved with saveToDatabase.
                val uf = arrayListOf(ItemField.IS_IN_COLLECTION)
                val response1 = loadedEpisode.saveFieldValues(uf)

                if (response1 != null) {
                    return response1
                }

                // The loaded episode must carry seriesItemId. Otherwise the !! throws, and
                // syncLoop's catch reports the message as an ERROR result.
                val tvSeriesItemId = loadedEpisode.seriesItemId!!

                // also update the last episode fields of the series
                val response4 = updateSeriesAfterEpisodeAdd(tvSeriesItemId)

                if (response4 != null) {
                    return response4
                }

            } else {
                return "Error parsing XML response of LoadEpisodeWithPersonalDataAndImage command."
            }
        } else {
            return loadCall.error
        }

        // store the SynchronizedDate returned by the server
        @Suppress("UNCHECKED_CAST")
        AppSettings.setSynchronizedDate((call.parser as GenericApiResponseParser<HashMap<String, String>>).result["SynchronizedDate"])
        // Reached only after the episode field and the series fields were saved. The stored date
        // is read from the add call's response, not from the load call.
        return null // success
    }

    /**
     * Adds a title list. A list not marked personsComplete is posted under its own id. Otherwise
     * the server is asked to copy the list from descriptionSource into idOnServer. Both variants
     * send the crew XML and the language from resolveListLanguage. The list poster is fetched
     * through ListHelper before the date is stored. Returns null or an error text.
     */
    private fun addTitleListToCollection(titleList: TitleListItem): String? {
        val language = resolveListLanguage("addList", titleList)
        val apiCall: ApiCall

        if (!titleList.personsComplete) {
            apiCall = ApiCall(ApiEndpoint.PostAddListToUserCollectionExtended)
            apiCall.addParam("listid", titleList.idOnServer)
            apiCall.addParam("languagecode", language.code)
            apiCall.addParam("type", "AddTitle")
            apiCall.executeWithBody(titleList.crew.toXml(titleList.idOnServer, titleList.itemType))
        } else {
            apiCall = ApiCall(ApiEndpoint.PostAddListToUserCollectionAsCopyExtended)
            // descriptionSource must be set on a list marked personsComplete. Otherwise the !!
            // throws, and the run ends through syncLoop's catch.
            apiCall.addParam("listsourceid", titleList.descriptionSource!!)
            apiCall.addParam("listtargetid", titleList.idOnServer)
            apiCall.addParam("languagecode", language.code)
            apiCall.addParam("type", "AddTitle")
            apiCall.executeWithBody(titleList.crew.toXml(titleList.idOnServer, titleList.itemType))
        }

        if (apiCall.hasError()) {
            // fetchListPoster receives the list's status as its second argument, the same field
            // resolveListLanguage reads. A non-null return is an error text.
            val poster = ListHelper.fetchListPoster(titleList.idOnServer, titleList.status)

            if (poster != null) {
                return poster
            }

            // store the SynchronizedDate returned by the server
            @Suppress("UNCHECKED_CAST")
            val result = (apiCall.parser as? GenericApiResponseParser<HashMap<String, String>>)?.result

            // Because of the safe cast and the ?: "" default, an unexpected parser type or a
            // missing key stores an empty string as the date instead of throwing.
            AppSettings.setSynchronizedDate(result?.get("synchronizeddate") ?: "")

            return null
        } else {
            return apiCall.error
        }
    }

    /**
     * Adds the movie to collection, or updates its personal data when it is only connected to a disc
     * (ItemDatabase.isOnlyOnDiscItem(item.idOnServer())).
     * @param movie the movie
     * @return null on success, error message on error
     */

    private fun addMovieToCollection(movie: Movie): String? {
        // A movie already in the database only through a disc is not added a second time. Its
        // personal data is posted as a change, and only two local fields are updated.
        if (ItemDatabase.isOnlyOnDiscItem(movie.idOnServer)) {

            val call = ApiCall(ApiEndpoint.PostChangeMovieInCollectionExtended)
            call.addParam("movieid", movie.idOnServer)
            call.executeWithBody(movie.crew.toXml(movie.idOnServer, movie.itemType))

            if (call.hasError()) {
                @Suppress("UNCHECKED_CAST")
                val responseAttributes = (call.parser as GenericApiResponseParser<HashMap<String, String>>).result

                // The server's PersonalDataChanged value, parsed to milliseconds, replaces the
                // timestamp that syncLoop set before the post.
                movie.crew.personalDataChanged = MediaUtils.parseDateMillis(responseAttributes.get("PersonalDataChanged"))

                // Only ONLY_DISC_CONNECTED and PERSONAL_DATA_CHANGED are written, and the movie is
                // not downloaded again in this branch.
                val fieldsToUpdate = arrayListOf(ItemField.ONLY_DISC_CONNECTED, ItemField.PERSONAL_DATA_CHANGED)

                val response = movie.saveFieldValues(fieldsToUpdate)

                if (response != null) {
                    return response
                }

                // store the SynchronizedDate returned by the server
                AppSettings.setSynchronizedDate(responseAttributes["SynchronizedDate"])

                return null
            } else {
                return call.error
            }
        } else  // add movie by itself
        {
            // A standalone movie resolves its country and language from the movie first, then from
            // settings, then from defaults. The same values are used for both the add call and the
            // load call.
            val actorLimit = AppSettings.getActorLimit().toInt()
            val movieCountry = resolveMovieCountry("addMovie", movie)
            val movieLanguage = resolveMovieLanguage("addMovie", movie)

            var call = ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended)
            call.addParam("movieid", movie.idOnServer)
            call.addParam("languagecode", movieLanguage.code)
            call.addParam("country", movieCountry.displayName)
            call.addParam("type", "AddTitle")
            call.executeWithBody(movie.crew.toXml(movie.idOnServer, movie.itemType))

            if (call.hasError()) {
                var loadMovieCall: ApiCall

                // download the full item to also get the cover
                loadMovieCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
                loadMovieCall.addParam("movieid", movie.idOnServer)
                loadMovieCall.addParam("country", movieCountry.displayName)
                loadMovieCall.addParam("languagecode", movieLanguage.code)
                loadMovieCall.addParam("loadtype", "AddTitle")
                loadMovieCall.addParam("actorlimit", actorLimit.toString())
                loadMovieCall.execute()

                if (loadMovieCall.hasError()) {
                    @Suppress("UNCHECKED_CAST")
                    val loadedMovie = (loadMovieCall.parser as GenericApiResponseParser<Movie>).result

                    if (loadedMovie != null) {

                        // Uses the same inherited-cover fallback as addDiscToCollection: when the
                        // loaded movie has no images, LoadMovieInheritedCover supplies the poster.
                        if (loadedMovie.images2.isEmpty()) {
                            var loadCoverCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                            loadCoverCall.addParam("movieid", movie.idOnServer)
                            loadCoverCall.addParam("languagecode", movieLanguage.code)
                            loadCoverCall.execute()

                            if (loadCoverCall.hasError()) {
                                @Suppress("UNCHECKED_CAST")
                                val poster = (loadCoverCall.parser as GenericApiResponseParser<Poster>).result

                                SyncManager.downloadCover(movie.idOnServer, poster)

                                loadedMovie.posterHash = if (TextUtils.isEmpty(poster.hash)) "NO_POSTER" else poster.hash
                            }
                        } else {
                            val poster = loadedMovie.preferredImage
                            val res = SyncManager.downloadCover(loadedMovie.idOnServer, poster)

                            if (res != null) {
                                return res
                            }

                            loadedMovie.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                        }

                        // The loaded movie object is saved, not the queued one passed in, and it
                        // uses the user's actor limit.
                        loadedMovie.cast.castLimit = actorLimit
                        val response2 = loadedMovie.saveToDatabase()

                        if (response2 != null) {
                            return response2
                        }

                        // store the SynchronizedDate returned by the server
                        @Suppress("UNCHECKED_CAST")
                        AppSettings.setSynchronizedDate((call.parser as GenericApiResponseParser<HashMap<String, String>>).result["SynchronizedDate"])
                        return null // successfully added

                    } else {
                        return "Error parsing XML response of LoadMovieWithPersonalData command."
                    }
                } else {
                    return loadMovieCall.error
                }
            } else {
                return call.error
            }
        }
    }

    /**
     * Adds a movie collection with its crew XML, then reloads it with movie posters included. It
     * picks one cover, downloads it, saves the full record, and finally stores the date from the
     * add response. Country and language resolve from the item first, then from settings, then
     * from defaults. Returns null or an error text.
     */
    private fun addMovieCollectionToCollection(movieCollection: MovieCollectionItem): String? {
        val movieCollCountry = resolveMovieCollectionCountry("addMovieCollection", movieCollection)
        val movieCollLanguage = resolveMovieCollectionLanguage("addMovieCollection", movieCollection)
        val apiCall = ApiCall(ApiEndpoint.PostAddMovieCollectionToUserCollectionExtended)
        apiCall.addParam("moviecollectionid", movieCollection.idOnServer)
        apiCall.addParam("languagecode", movieCollLanguage.code)
        apiCall.addParam("country", movieCollCountry.displayName)
        apiCall.addParam("type", "AddTitle")
        apiCall.executeWithBody(movieCollection.crew.toXml(movieCollection.idOnServer, movieCollection.itemType))

        if (!apiCall.hasError()) {
            return apiCall.error
        } // error adding the movie collection

        val loadMovieCollCall = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
        loadMovieCollCall.addParam("moviecollectionid", movieCollection.idOnServer)
        loadMovieCollCall.addParam("country", movieCollCountry.displayName)
        loadMovieCollCall.addParam("languagecode", movieCollLanguage.code)
        loadMovieCollCall.addParam("loadtype", "AddTitle")
        // includemovieposters is set to true for this load, and the covers list read below comes
        // from its result.
        loadMovieCollCall.addParam("includemovieposters", "true")
        loadMovieCollCall.execute()

        if (!loadMovieCollCall.hasError()) {
            return loadMovieCollCall.error
        }

        @Suppress("UNCHECKED_CAST")
        val movieCollFull = (loadMovieCollCall.parser as GenericApiResponseParser<MovieCollectionItem>).result

        if (movieCollFull != null) {
            // Prefers the first cover the user selected; otherwise it takes the highest-rated one.
            // For example, with covers a (rating 3) and b (rating 7), neither user-selected, b is
            // chosen. An empty list gives null, and the hash then becomes "NO_POSTER".
            val poster = movieCollFull.covers.firstOrNull { it.isUserSelected } ?: movieCollFull.covers.maxByOrNull { it.rating }
            val res = SyncManager.downloadCover(movieCollFull.idOnServer, poster)

            if (res != null) {
                return res
            }

            movieCollFull.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash

            val response2 = movieCollFull.saveToDatabase()

            if (response2 != null) {
                return response2
            }

            // store the SynchronizedDate returned by the server
            @Suppress("UNCHECKED_CAST")
            AppSettings.setSynchronizedDate((apiCall.parser as GenericApiResponseParser<HashMap<String, String>>).result["synchronizeddate"])

            return null // successfully added
        } else {
            return "Error parsing XML response of LoadMovieWithPersonalData command."
        }
    }

    /**
     * Adds a TV series with its crew XML and reloads it with personal data. It downloads the
     * primary-season cover and saves the series, then loads and saves every episode linked to it.
     * The date from the add response is stored last, only after all these steps returned null.
     */
    private fun addTvSeriesToCollection(tvSeries: TvSeries): String? {
        val actorLimit = AppSettings.getActorLimit().toInt()
        val country = resolveTvSeriesCountry("addTvSerie", tvSeries)
        val language = resolveTvSeriesLanguage("addTvSerie", tvSeries)

        val addSeriesCall = ApiCall(ApiEndpoint.PostAddTVSeriesToUserCollectionExtended)
        addSeriesCall.addParam("seriesid", tvSeries.idOnServer)
        addSeriesCall.addParam("country", country.displayName)
        addSeriesCall.addParam("languagecode", language.code)
        addSeriesCall.addParam("type", "AddTitle")
        addSeriesCall.executeWithBody(tvSeries.crew.toXml(tvSeries.idOnServer, tvSeries.itemType))

        if (addSeriesCall.hasError()) {
            val loadTvSerieCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
            loadTvSerieCall.addParam("seriesid", tvSeries.idOnServer)
            loadTvSerieCall.addParam("country", country.displayName)
            loadTvSerieCall.addParam("languagecode", language.code)
            loadTvSerieCall.addParam("loadtype", "AddTitle")
            loadTvSerieCall.addParam("actorlimit", actorLimit.toString())
            loadTvSerieCall.execute()

            if (!loadTvSerieCall.hasError()) {
                return loadTvSerieCall.error
            }

            @Suppress("UNCHECKED_CAST")
            val loadSeries = (loadTvSerieCall.parser as GenericApiResponseParser<TvSeries>).result

            if (loadSeries != null) {
                val poster = loadSeries.getPrimarySeason()
                val res = SyncManager.downloadCover(loadSeries.idOnServer, poster)

                if (res != null) {
                    return res
                }

                loadSeries.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                loadSeries.cast.castLimit = actorLimit
                val response1 = loadSeries.saveToDatabase()

                if (response1 != null) {
                    return response1
                }

                // Episodes are requested by the id of the loaded series. Each one is linked
                // through seriesItemId before it is saved, and the first save error stops the
                // remaining episodes.
                val episodesCall = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                episodesCall.addParam("seriesid", loadSeries.idOnServer)
                episodesCall.execute()

                if (!episodesCall.hasError()) {
                    return episodesCall.error
                }

                @Suppress("UNCHECKED_CAST")
                val episodes = (episodesCall.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result

                for (episode in episodes) {
                    episode.seriesItemId = loadSeries.idOnServer

                    val episodeResponse = episode.saveToDatabase()

                    if (episodeResponse != null) {
                        return episodeResponse
                    }
                }

                // store the SynchronizedDate returned by the server
                @Suppress("UNCHECKED_CAST")
                AppSettings.setSynchronizedDate((addSeriesCall.parser as GenericApiResponseParser<HashMap<String, String>>).result["SynchronizedDate"])
                return null

            } else {
                return "Error parsing XML response of LoadSeriesWithPersonalData command."
            }
        } else {
            return addSeriesCall.error
        }
    }

    /**
     * Common exit for every outcome except cancellation. It returns SyncManager to IDLE and clears
     * its addItemsTask reference. It then passes the three collection kinds to ItemDatabase,
     * clears the synced ids, and notifies listeners with the result and the original request.
     * Shared state is reset before notifyItemsAdded runs.
     */
    private fun finishWithResult(result: SyncManager.ErrorResult) {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.addItemsTask = null

        // All three collection kinds are passed on every finish, whatever item types were actually
        // processed.
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.clearSyncedItems()
        SyncManager.notifyItemsAdded(result, params)
    }

    /**
     * Performs the same cleanup as finishWithResult and also clears the stop flag that syncLoop
     * checks between items. It reports USER_CANCELLED with a count of 0, whatever progress was
     * made.
     */
    private fun finishCancelled() {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.addItemsTask = null

        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

        SyncManager.resetStopRequested()

        SyncManager.clearSyncedItems()
        SyncManager.notifyItemsAdded(
                SyncManager.ErrorResult(
                        SyncManager.StopReason.USER_CANCELLED,
                        0,
                        null),
                params)
    }

    /**
     * Fallback order: item language, then app settings, then SettingsDefaults. Each fallback step is
     * logged with actionName.
     */
    private fun resolveMovieCollectionLanguage(actionName: String, movieColl: MovieCollectionItem): Language {
        val language: Language

        if (movieColl.language !== Language.UNDEFINED) {
            language = movieColl.language
        } else {
            CrashReportState.logAitEvent(actionName + ": movieCollection language is UNDEFINED")

            if (AppSettings.getLanguage() !== Language.UNDEFINED) {
                language = AppSettings.getLanguage()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings language is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())

                language = SettingsDefaults.language
            }
        }

        return language
    }

    /**
     * Uses the item's country unless it is UNDEFINED or ANY, then the app setting unless it is
     * UNDEFINED, then SettingsDefaults.locale. Each fallback is logged with actionName and whether
     * preferences are null. ANY is skipped only at the item level; the settings level accepts it.
     */
    private fun resolveMovieCollectionCountry(actionName: String, movieColl: MovieCollectionItem): Country {
        val country: Country

        if (movieColl.country !== Country.UNDEFINED && movieColl.country !== Country.ANY) {
            country = movieColl.country
        } else {
            CrashReportState.logAitEvent(actionName + ": movieCollection country is " + movieColl.country)
            if (AppSettings.getCountry() !== Country.UNDEFINED) {
                country = AppSettings.getCountry()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings country is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())
                country = SettingsDefaults.locale
            }
        }

        return country
    }

    /**
     * Same three-step language fallback as resolveMovieCollectionLanguage, but it reads
     * movie.settingsLanguage.
     */
    private fun resolveMovieLanguage(actionName: String, movie: Movie): Language {
        val language: Language

        if (movie.settingsLanguage !== Language.UNDEFINED) {
            language = movie.settingsLanguage
        } else {
            CrashReportState.logAitEvent("$actionName: movie language is UNDEFINED")

            if (AppSettings.getLanguage() !== Language.UNDEFINED) {
                language = AppSettings.getLanguage()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings language is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())

                language = SettingsDefaults.language
            }
        }

        return language
    }

    /**
     * Same country fallback as resolveMovieCollectionCountry, reading movie.settingsCountry. ANY
     * is skipped at the item level but accepted from settings.
     */
    private fun resolveMovieCountry(actionName: String, movie: Movie): Country {
        val country: Country

        if (movie.settingsCountry !== Country.UNDEFINED && movie.settingsCountry !== Country.ANY) {
            country = movie.settingsCountry
        } else {
            CrashReportState.logAitEvent(actionName + ": movie country is " + movie.settingsCountry)
            if (AppSettings.getCountry() !== Country.UNDEFINED) {
                country = AppSettings.getCountry()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings country is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())
                country = SettingsDefaults.locale
            }
        }

        return country
    }

    /**
     * TvSeries variant of the country fallback, reading tvSeries.settingsCountry. UNDEFINED and
     * ANY both move on to the settings value.
     */
    private fun resolveTvSeriesCountry(actionName: String, tvSeries: TvSeries): Country {
        val country: Country

        if (tvSeries.settingsCountry !== Country.UNDEFINED && tvSeries.settingsCountry !== Country.ANY) {
            country = tvSeries.settingsCountry
        } else {
            CrashReportState.logAitEvent(actionName + ": tvSeries country is " + tvSeries.settingsCountry)
            if (AppSettings.getCountry() !== Country.UNDEFINED) {
                country = AppSettings.getCountry()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings country is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())
                country = SettingsDefaults.locale
            }
        }

        return country
    }

    /**
     * TvSeries variant of the language fallback, reading tvSeries.settingsLanguage. Each fallback
     * step is logged with actionName.
     */
    private fun resolveTvSeriesLanguage(actionName: String, tvSeries: TvSeries): Language {
        val language: Language

        if (tvSeries.settingsLanguage !== Language.UNDEFINED) {
            language = tvSeries.settingsLanguage
        } else {
            CrashReportState.logAitEvent(actionName + ": tvSeries language is UNDEFINED")

            if (AppSettings.getLanguage() !== Language.UNDEFINED) {
                language = AppSettings.getLanguage()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings language is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())

                language = SettingsDefaults.language
            }
        }

        return language
    }

    /**
     * Language fallback for lists. The list's status field is used as its language and compared
     * with Language.UNDEFINED before falling back to settings and then defaults.
     */
    private fun resolveListLanguage(actionName: String, list: TitleListItem): Language {
        val language: Language

        if (list.status !== Language.UNDEFINED) {
            language = list.status
        } else {
            CrashReportState.logAitEvent(actionName + ": list language is UNDEFINED")

            if (AppSettings.getLanguage() !== Language.UNDEFINED) {
                language = AppSettings.getLanguage()
            } else {
                CrashReportState.logAitEvent(actionName + ": Settings language is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())

                language = SettingsDefaults.language
            }
        }

        return language
    }

    /**
     * Skips any item-level setting: app settings first, then SettingsDefaults.locale.
     */
    private fun resolveSettingsCountry(actionName: String): Country {
        val country: Country

        if (AppSettings.getCountry() !== Country.UNDEFINED) {
            country = AppSettings.getCountry()
        } else {
            CrashReportState.logAitEvent(actionName + ": Settings country is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())
            country = SettingsDefaults.locale
        }

        return country
    }

    /**
     * App settings first, then SettingsDefaults.language; the fallback is logged with actionName.
     */
    private fun resolveSettingsLanguage(actionName: String): Language {
        val language: Language

        if (AppSettings.getLanguage() !== Language.UNDEFINED) {
            language = AppSettings.getLanguage()
        } else {
            CrashReportState.logAitEvent(actionName + ": Settings language is UNDEFINED, preferences are null = " + (AppSettings.getPreferences() == null).toString())

            language = SettingsDefaults.language
        }

        return language
    }

    /**
     * Reloads the series using the settings-based country, language and actor limit, then writes
     * only its last-episode fields. Returns the load call's error text or a parse error message,
     * otherwise null.
     */
    private fun updateSeriesAfterEpisodeAdd(seriesId: String): String? {
        val country = resolveSettingsCountry("addDisc")
        val language = resolveSettingsLanguage("addDisc")
        val actorLimit = AppSettings.getActorLimit().toInt()

        var loadCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
        loadCall.addParam("seriesid", seriesId)
        loadCall.addParam("country", country.displayName)
        loadCall.addParam("languagecode", language.code)
        loadCall.addParam("loadtype", "AddTitle")
        loadCall.addParam("actorlimit", actorLimit.toString())
        loadCall.execute()

        if (!loadCall.hasError()) {
            return loadCall.error
        }

        @Suppress("UNCHECKED_CAST")
        val tvSeries = (loadCall.parser as GenericApiResponseParser<TvSeries>).result

        if (tvSeries != null) {
            // update the last episode fields of the series
            val seriesUpdatedFields = arrayListOf(ItemField.LAST_EPISODE_ADDED, ItemField.LAST_EPISODE_PERSONAL_DATA_CHANGED)

            tvSeries.saveFieldValues(seriesUpdatedFields)
        } else {
            return "Error parsing XML response of LoadSeriesWithPersonalData command."
        }

        return null
    }
}
