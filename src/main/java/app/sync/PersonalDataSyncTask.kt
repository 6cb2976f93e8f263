/*
 * Pushes a batch of personal-data edits for stored media items to the server, one item at a time,
 * and mirrors each accepted change into the local item database. doInBackground loads each item,
 * optionally replaces its watched events through remove and add calls, copies the requested
 * personal fields onto the item's crew, posts them as XML, saves the fields locally and, for
 * episodes, reloads the parent series. It shares state with SyncManager: status, the running task
 * reference, the pending item ids, the stop flag, progress and result callbacks. The first failing
 * step ends the whole batch through finishWithResult, and items already processed keep their
 * changes.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.ItemDatabase
import app.database.ListState
import app.movies.MediaItem
import app.movies.Disc2
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.PersonalData
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.util.MediaUtils
import settings.AppSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs on an AsyncTask background thread, so all network calls and database saves here block that
 * thread, not the caller. Every exit path except an escaping Error ends in one of the two finish
 * methods, which return SyncManager to idle and report the outcome.
 */
class PersonalDataSyncTask(private val syncParams: SyncManager.PersonalDataRequest) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Used only when a stop was requested between items. It reports a result built with true and a
     * null error, and unlike finishWithResult it clears the stop flag and does not force progress
     * to 1000 of 1000.
     */
    private fun finishSuccessfully() {
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.personalDataTask = null
        // Cleared here so the next task does not stop right after its first item.
        SyncManager.resetStopRequested()
        // Re-adds the three collection kinds after the batch, whichever items changed, so each run
        // ends with the same database calls.
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)
        SyncManager.notifyPersonalDataResult(SyncManager.PersonalDataResult(true, null), this.syncParams)
    }

    /**
     * Shared exit for errors, unexpected exceptions and the normal end of the loop. Progress is
     * forced to 1000 of 1000 before the result is sent, so listeners see a full bar even when the
     * batch stopped early on an error.
     */
    private fun finishWithResult(result: SyncManager.PersonalDataResult) {
        SyncManager.notifyProgressChanged(1000, 1000)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.personalDataTask = null
        // Status and task reference are cleared before the callback, so a listener that starts a
        // new sync from the callback sees the manager as idle.
        SyncManager.notifyPersonalDataResult(result, this.syncParams)
    }

    /**
     * For each id in order: look up and load the item, replace watched events if they were
     * requested, copy and push the supported personal fields, refresh the parent series for
     * episodes, then mark the id done and report progress. Any error string or Exception ends the
     * run at that item.
     */
    override fun doInBackground(vararg paramArgs: Unit) {
        // Set before the try block, so it is set even if the start notification throws.
        SyncManager.status = SyncManager.SyncStatus.CHANGING_PERSONAL_DATA
        try {
            SyncManager.notifyPersonalDataStarted(this.syncParams)
            // A copy, so removing the watched-events marker below leaves the request's own field
            // list unchanged.
            val personalFields = ArrayList(this.syncParams.dataFields)
            val watchedEventsField = ItemField.DUMMY_FIELD_WATCHED_EVENTS
            // Watched events are not a plain field copied onto crew; they need per-event server
            // calls, so the marker is taken out of the field list and tracked by this flag.
            val containsWatchedEvents = personalFields.contains(watchedEventsField)
            personalFields.remove(watchedEventsField)
            // Each id is removed from the pending set only after its item finishes; an early
            // return leaves that id and all later ones pending.
            SyncManager.setPendingItemIds(this.syncParams.itemIds)
            val itemCount = this.syncParams.itemIds.size
            for (itemIndex in 0 until itemCount) {
                // A lookup error aborts the whole batch, not only this item.
                val itemLookup = ItemDatabase.lookupItem(this.syncParams.itemIds[itemIndex])
                if (itemLookup.hasError()) {
                    finishWithResult(SyncManager.PersonalDataResult(false, itemLookup.error))
                    return
                }
                // An item found without an error is assumed to have a value. A null value or a
                // type other than MediaItem throws and is reported through the outer
                // catch.
                val movieItem = itemLookup.value!! as MediaItem
                // An episode that gets its watched events replaced loads only that field; every
                // other item loads the default field set before fields are copied and saved.
                if (movieItem is TvSeriesEpisode && containsWatchedEvents) {
                    movieItem.loadFieldValues(arrayListOf(ItemField.DUMMY_FIELD_WATCHED_EVENTS))
                } else {
                    movieItem.loadFieldValues(ItemField.defaultFields())
                }

                // Replace the stored watched events on the server with the requested ones
                if (containsWatchedEvents && !(this.syncParams.completed && movieItem.crew.calroLia.size > 0)) {
                    // Month and day without leading zeros and a 12-hour clock with an AM/PM
                    // marker; Locale.US keeps that marker in English whatever the device locale
                    // is. The time zone is the device default.
                    val dateFormat = SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US)
                    // Each successful remove or add call overwrites these two, so after both loops
                    // they hold the values from the last successful call, or null if no call ran.
                    var personalDataChanged: String? = null
                    var synchronizedDate: String? = null
                    // Server-side events are removed one by one, matched by date and name, before
                    // any new event is added.
                    for (existingWatchedEvent in movieItem.crew.calroLia) {
                        // Branches on the ordinal of itemType rather than the enum constant:
                        // ordinals 1, 2 and 4 call the title, movie and episode endpoints, ordinal
                        // 3 makes no call, and any other ordinal throws.
                        val removeError: String? = when (movieItem.itemType.ordinal) {
                            1 -> {
                                val removeCall = ApiCall(ApiEndpoint.RemoveTitleWatched)
                                removeCall.addParam("titleid", movieItem.idOnServer)
                                // An event without a timestamp fails the non-null assertion here,
                                // and the NullPointerException is reported through the outer catch
                                // as the batch error.
                                removeCall.addParam("datewatched", dateFormat.format(Date(existingWatchedEvent.dateTimestamp!!)))
                                removeCall.addParam("name", existingWatchedEvent.name ?: "")
                                removeCall.execute()
                                if (removeCall.isSuccessful()) {
                                    // Both casts are checked at runtime only against
                                    // GenericApiResponseParser and HashMap; the generic types are
                                    // not checked. A different result type throws
                                    // ClassCastException, which the outer catch reports.
                                    val parsed = removeCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    personalDataChanged = syncMap.get("PersonalDataChanged")
                                    synchronizedDate = syncMap.get("SynchronizedDate")
                                    // A null error marks this removal as successful for the check
                                    // after the when.
                                    null
                                } else {
                                    removeCall.error
                                }
                            }
                            2 -> {
                                val removeCall = ApiCall(ApiEndpoint.RemoveMovieWatched)
                                removeCall.addParam("movieid", movieItem.idOnServer)
                                removeCall.addParam("datewatched", dateFormat.format(Date(existingWatchedEvent.dateTimestamp!!)))
                                removeCall.addParam("name", existingWatchedEvent.name ?: "")
                                removeCall.execute()
                                if (removeCall.isSuccessful()) {
                                    val parsed = removeCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    personalDataChanged = syncMap.get("PersonalDataChanged")
                                    synchronizedDate = syncMap.get("SynchronizedDate")
                                    null
                                } else {
                                    removeCall.error
                                }
                            }
                            4 -> {
                                val removeCall = ApiCall(ApiEndpoint.RemoveEpisodeWatched)
                                removeCall.addParam("episodeid", movieItem.idOnServer)
                                // Unlike the title and movie branches, an episode event without a
                                // timestamp is sent without a datewatched parameter instead of
                                // failing.
                                if (existingWatchedEvent.dateTimestamp != null) {
                                    removeCall.addParam("datewatched", dateFormat.format(Date(existingWatchedEvent.dateTimestamp!!)))
                                }
                                removeCall.addParam("name", existingWatchedEvent.name ?: "")
                                removeCall.execute()
                                if (removeCall.isSuccessful()) {
                                    val parsed = removeCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    personalDataChanged = syncMap.get("PersonalDataChanged")
                                    synchronizedDate = syncMap.get("SynchronizedDate")
                                    null
                                } else {
                                    removeCall.error
                                }
                            }
                            // Ordinal 3 makes no server call and yields no error, so stored events
                            // for that type are left in place on the server.
                            3 -> null
                            else -> {
                                val errorMessage = "Not implemented for ${movieItem.itemType}"
                                // NotImplementedError is an Error, not an Exception, so the catch
                                // at the end of doInBackground does not handle it and neither
                                // finish method runs.
                                throw NotImplementedError("An operation is not implemented: $errorMessage")
                            }
                        }
                        // TextUtils.isEmpty treats both null and an empty string as no error.
                        if (!TextUtils.isEmpty(removeError)) {
                            finishWithResult(SyncManager.PersonalDataResult(false, removeError))
                            return
                        }
                    }
                    // Adds every requested event in list order; each one needs a timestamp for
                    // ordinals 1, 2 and 4, or the non-null assertion throws.
                    for (newWatchedEvent in this.syncParams.personalData.calroLia) {
                        val addError: String? = when (movieItem.itemType.ordinal) {
                            1 -> {
                                val addCall = ApiCall(ApiEndpoint.AddTitleWatched)
                                addCall.addParam("titleid", movieItem.idOnServer)
                                addCall.addParam("datewatched", dateFormat.format(Date(newWatchedEvent.dateTimestamp!!)))
                                addCall.addParam("name", newWatchedEvent.name ?: "")
                                addCall.addParam("notes", newWatchedEvent.notes ?: "")
                                addCall.addParam("how", newWatchedEvent.how ?: "")
                                addCall.execute()
                                if (addCall.isSuccessful()) {
                                    val parsed = addCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    personalDataChanged = syncMap.get("PersonalDataChanged")
                                    synchronizedDate = syncMap.get("SynchronizedDate")
                                    null
                                } else {
                                    addCall.error
                                }
                            }
                            2 -> {
                                val addCall = ApiCall(ApiEndpoint.AddMovieWatched)
                                addCall.addParam("movieid", movieItem.idOnServer)
                                addCall.addParam("datewatched", dateFormat.format(Date(newWatchedEvent.dateTimestamp!!)))
                                addCall.addParam("name", newWatchedEvent.name ?: "")
                                addCall.addParam("notes", newWatchedEvent.notes ?: "")
                                addCall.addParam("how", newWatchedEvent.how ?: "")
                                addCall.execute()
                                if (addCall.isSuccessful()) {
                                    val parsed = addCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    personalDataChanged = syncMap.get("PersonalDataChanged")
                                    synchronizedDate = syncMap.get("SynchronizedDate")
                                    null
                                } else {
                                    addCall.error
                                }
                            }
                            4 -> {
                                val addCall = ApiCall(ApiEndpoint.AddEpisodeWatched)
                                addCall.addParam("episodeid", movieItem.idOnServer)
                                addCall.addParam("datewatched", dateFormat.format(Date(newWatchedEvent.dateTimestamp!!)))
                                addCall.addParam("name", newWatchedEvent.name ?: "")
                                addCall.addParam("notes", newWatchedEvent.notes ?: "")
                                addCall.addParam("how", newWatchedEvent.how ?: "")
                                addCall.execute()
                                if (addCall.isSuccessful()) {
                                    val parsed = addCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    personalDataChanged = syncMap.get("PersonalDataChanged")
                                    synchronizedDate = syncMap.get("SynchronizedDate")
                                    null
                                } else {
                                    addCall.error
                                }
                            }
                            // As in the removal loop, ordinal 3 makes no add call.
                            3 -> null
                            else -> {
                                val errorMessage = "Not implemented for ${movieItem.itemType}"
                                // Escapes the Exception catch below, as in the removal loop.
                                throw NotImplementedError("An operation is not implemented: $errorMessage")
                            }
                        }
                        if (!TextUtils.isEmpty(addError)) {
                            finishWithResult(SyncManager.PersonalDataResult(false, addError))
                            return
                        }
                    }
                    // The local list is replaced only after every remove and add call succeeded,
                    // so a failed call leaves the stored events as they were.
                    movieItem.crew.calroLia.clear()
                    movieItem.crew.calroLia.addAll(this.syncParams.personalData.calroLia)
                    // Parsed from the response of the last successful watched-events call.
                    movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(personalDataChanged)
                    // Saves only the watched events and the change timestamp; the personal fields
                    // are saved separately further down.
                    val watchedSaveError = movieItem.saveFieldValues(arrayListOf(ItemField.DUMMY_FIELD_WATCHED_EVENTS, ItemField.PERSONAL_DATA_CHANGED))
                    if (!TextUtils.isEmpty(watchedSaveError)) {
                        finishWithResult(SyncManager.PersonalDataResult(false, watchedSaveError))
                        return
                    }
                    // The app-wide synchronized date moves forward only after the local save
                    // succeeded.
                    if (!TextUtils.isEmpty(synchronizedDate)) {
                        AppSettings.setSynchronizedDate(synchronizedDate)
                    }
                }

                // extraData lets one batch carry different values per item, keyed by the item's
                // server id; items without an entry use the shared personalData. A value of
                // another type throws ClassCastException, which the outer catch reports.
                val extraData = this.syncParams.extraData
                val personalDataSnapshot = if (extraData != null && extraData.containsKey(movieItem.idOnServer)) {
                    extraData[movieItem.idOnServer]!! as PersonalData
                } else {
                    this.syncParams.personalData
                }

                // Keeps only the requested fields that apply to this item's type. Example: a
                // request with PERSONAL_RATING and a field whose itemTypes lacks this item's type
                // copies, pushes and saves only the rating for this item.
                val supportedFields = ArrayList<ItemField>()
                for (candidateField in personalFields) {
                    if (candidateField.itemTypes.contains(movieItem.itemType)) {
                        supportedFields.add(candidateField)
                    }
                }

                // With no applicable field, nothing is posted or saved here, but an episode still
                // gets its series refreshed below and progress still advances.
                if (supportedFields.size > 0) {
                    for (supportedField in supportedFields) {
                        when (supportedField) {
                            ItemField.PERSONAL_RATING -> movieItem.crew.personalRating = personalDataSnapshot.personalRating
                            ItemField.GROUP -> movieItem.crew.group = personalDataSnapshot.group
                            ItemField.COLLECTION_NUMBER -> {
                                // Int.MIN_VALUE in the snapshot means no number was chosen, so the
                                // next free collection number is taken from the database for this
                                // item.
                                val collectionNumber = if (personalDataSnapshot.collectionNumber == Int.MIN_VALUE) ItemDatabase.getNextCollectionNum() else personalDataSnapshot.collectionNumber
                                movieItem.crew.collectionNumber = collectionNumber
                            }
                            ItemField.PERSONAL_ADDED_DATE -> movieItem.crew.addedDate = personalDataSnapshot.addedDate
                            // Categories are replaced as a whole list, not merged with the stored
                            // ones.
                            ItemField.DUMMY_FIELD_CATEGORIES -> {
                                movieItem.crew.categories.clear()
                                movieItem.crew.categories.addAll(personalDataSnapshot.categories)
                            }
                            ItemField.PERSONAL_TAGS -> movieItem.crew.personalTags = personalDataSnapshot.personalTags
                            ItemField.NOTES -> movieItem.crew.notes = personalDataSnapshot.notes
                            ItemField.INVISIBLE_TO_FRIENDS -> movieItem.crew.invisibleToFriends = personalDataSnapshot.invisibleToFriends
                            ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> movieItem.crew.excludeFromZalviMex = personalDataSnapshot.excludeFromZalviMex
                            ItemField.PERSONAL_SORT_TITLE -> movieItem.crew.personalSortTitle = personalDataSnapshot.personalSortTitle
                            ItemField.PERSONAL_TITLE -> movieItem.crew.personalTitle = personalDataSnapshot.personalTitle
                            ItemField.CONDITION -> movieItem.crew.condition = personalDataSnapshot.condition
                            ItemField.LOCATION -> movieItem.crew.location = personalDataSnapshot.location
                            ItemField.LENT_TO -> movieItem.crew.loan.lentTo = personalDataSnapshot.loan.lentTo
                            ItemField.LENT_DUE -> movieItem.crew.loan.lentDue = personalDataSnapshot.loan.lentDue
                            ItemField.PURCHASE_DATE -> movieItem.crew.purchaseDate = personalDataSnapshot.purchaseDate
                            ItemField.PURCHASE_PRICE -> movieItem.crew.purchasePrice = personalDataSnapshot.purchasePrice
                            ItemField.PURCHASE_CURRENCY -> movieItem.crew.purchaseCurrency = personalDataSnapshot.purchaseCurrency
                            ItemField.PURCHASE_PLACE -> movieItem.crew.purchasePlace = personalDataSnapshot.purchasePlace
                            ItemField.VALUE_DATE -> movieItem.crew.valueDate = personalDataSnapshot.valueDate
                            ItemField.VALUE_PRICE -> movieItem.crew.valuePrice = personalDataSnapshot.valuePrice
                            ItemField.VALUE_CURRENCY -> movieItem.crew.valueCurrency = personalDataSnapshot.valueCurrency
                            ItemField.PERSONAL_COUNT_AS -> movieItem.crew.personalCount = personalDataSnapshot.personalCount
                            ItemField.PERSONAL_TYPE -> movieItem.crew.type = personalDataSnapshot.type
                            ItemField.PERSONAL_RUNNING_TIME -> movieItem.crew.personalRunningTime = personalDataSnapshot.personalRunningTime
                            ItemField.PERSONAL_VIDEO_STANDARD -> movieItem.crew.personalVideoStandard = personalDataSnapshot.personalVideoStandard
                            ItemField.PERSONAL_3D -> movieItem.crew.personal3D = personalDataSnapshot.personal3D
                            ItemField.PERSONAL_ASPECT_RATIO -> movieItem.crew.personalAspectRatio = personalDataSnapshot.personalAspectRatio
                            ItemField.PERSONAL_HIGH_DYNAMIC_RANGE -> movieItem.crew.personalHighDynamicRange = personalDataSnapshot.personalHighDynamicRange
                            ItemField.PERSONAL_AUDIO_FORMAT -> movieItem.crew.personalAudioFormat = personalDataSnapshot.personalAudioFormat
                            ItemField.PERSONAL_AUDIO_CHANNELS -> movieItem.crew.personalAudioChannels = personalDataSnapshot.personalAudioChannels
                            else -> {
                            }
                        }
                    }

                    // Filled by whichever server call for this type runs last; a non-empty
                    // syncError aborts the batch after the when.
                    var syncError: String? = null
                    var serverSyncTimestamp: String? = null
                    when (movieItem.itemType) {
                        ItemType.MOVIE -> {
                            val putCall = ApiCall(ApiEndpoint.PostChangeMovieInCollectionExtended)
                            putCall.addParam("movieid", movieItem.idOnServer)
                            // The body is built by crew.toXml, so it reflects the values just
                            // copied onto crew above. The cast throws ClassCastException if an
                            // item reporting MOVIE is not a Movie instance.
                            putCall.executeWithBody((movieItem as Movie).crew.toXml(movieItem.idOnServer, movieItem.itemType))
                            if (putCall.isSuccessful()) {
                                val parsed = putCall.parser as GenericApiResponseParser<*>
                                val syncMap = parsed.result as HashMap<String, String>
                                // The server's change timestamp is written back onto crew and
                                // saved locally below with PERSONAL_DATA_CHANGED.
                                movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("PersonalDataChanged"))
                                serverSyncTimestamp = syncMap.get("SynchronizedDate")
                            } else {
                                syncError = putCall.error
                            }
                        }
                        ItemType.DISC -> {
                            val putCall = ApiCall(ApiEndpoint.PostChangeTitleInCollectionExtended)
                            putCall.addParam("titleid", movieItem.idOnServer)
                            putCall.executeWithBody((movieItem as Disc2).crew.toXml(movieItem.idOnServer, movieItem.itemType))
                            if (putCall.isSuccessful()) {
                                val parsed = putCall.parser as GenericApiResponseParser<*>
                                val syncMap = parsed.result as HashMap<String, String>
                                movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("PersonalDataChanged"))
                                serverSyncTimestamp = syncMap.get("SynchronizedDate")
                            } else {
                                syncError = putCall.error
                            }
                            // Only discs send categories through a second call, and only after the
                            // main post succeeded and categories were among the supported fields.
                            // Example: categories A and B are sent as "A|B".
                            if (TextUtils.isEmpty(syncError) && supportedFields.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                                val categoryCall = ApiCall(ApiEndpoint.ChangeTitleCategories)
                                categoryCall.addParam("titleid", movieItem.idOnServer)
                                categoryCall.addParam("categories", movieItem.crew.categories.joinToString("|"))
                                categoryCall.execute()
                                if (categoryCall.isSuccessful()) {
                                    val parsed = categoryCall.parser as GenericApiResponseParser<*>
                                    val syncMap = parsed.result as HashMap<String, String>
                                    // These values replace the ones from the main post, so the
                                    // saved timestamp and synchronized date come from the
                                    // categories call.
                                    movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("PersonalDataChanged"))
                                    serverSyncTimestamp = syncMap.get("SynchronizedDate")
                                } else {
                                    syncError = categoryCall.error
                                }
                            }
                        }
                        ItemType.MOVIE_COLLECTION -> {
                            val putCall = ApiCall(ApiEndpoint.PostChangeMovieCollectionInCollectionExtended)
                            putCall.addParam("moviecollectionid", movieItem.idOnServer)
                            putCall.executeWithBody((movieItem as MovieCollectionItem).crew.toXml(movieItem.idOnServer, movieItem.itemType))
                            if (putCall.isSuccessful()) {
                                val parsed = putCall.parser as GenericApiResponseParser<*>
                                val syncMap = parsed.result as HashMap<String, String>
                                // This branch and the list branch read lowercase keys, unlike the
                                // other types; HashMap lookups are case-sensitive.
                                movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("personaldatachanged"))
                                serverSyncTimestamp = syncMap.get("synchronizeddate")
                            } else {
                                syncError = putCall.error
                            }
                        }
                        ItemType.TITLE_LIST -> {
                            val putCall = ApiCall(ApiEndpoint.PostChangeListInCollectionExtended)
                            putCall.addParam("listid", movieItem.idOnServer)
                            putCall.executeWithBody((movieItem as TitleListItem).crew.toXml(movieItem.idOnServer, movieItem.itemType))
                            if (putCall.isSuccessful()) {
                                val parsed = putCall.parser as GenericApiResponseParser<*>
                                val syncMap = parsed.result as HashMap<String, String>
                                movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("personaldatachanged"))
                                serverSyncTimestamp = syncMap.get("synchronizeddate")
                            } else {
                                syncError = putCall.error
                            }
                        }
                        ItemType.TV_SERIES -> {
                            val putCall = ApiCall(ApiEndpoint.PostChangeTVSeriesInCollectionExtendedV2)
                            putCall.addParam("seriesid", movieItem.idOnServer)
                            putCall.executeWithBody((movieItem as TvSeries).crew.toXml(movieItem.idOnServer, movieItem.itemType))
                            if (putCall.isSuccessful()) {
                                val parsed = putCall.parser as GenericApiResponseParser<*>
                                val syncMap = parsed.result as HashMap<String, String>
                                movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("PersonalDataChanged"))
                                serverSyncTimestamp = syncMap.get("SynchronizedDate")
                            } else {
                                syncError = putCall.error
                            }
                        }
                        ItemType.TV_SERIES_EPISODE -> {
                            val putCall = ApiCall(ApiEndpoint.PostChangeTVEpisodeInCollectionExtended)
                            putCall.addParam("episodeid", movieItem.idOnServer)
                            putCall.executeWithBody((movieItem as TvSeriesEpisode).crew.toXml(movieItem.idOnServer, movieItem.itemType))
                            if (putCall.isSuccessful()) {
                                val parsed = putCall.parser as GenericApiResponseParser<*>
                                val syncMap = parsed.result as HashMap<String, String>
                                movieItem.crew.personalDataChanged = MediaUtils.parseDateMillis(syncMap.get("PersonalDataChanged"))
                                serverSyncTimestamp = syncMap.get("SynchronizedDate")
                            } else {
                                syncError = putCall.error
                            }
                        }
                        else -> {
                            val errorMessage = "Changing personal data not implemented for ${movieItem.itemType}"
                            // Like the watched-events branches, this Error bypasses the Exception
                            // catch.
                            throw NotImplementedError("An operation is not implemented: $errorMessage")
                        }
                    }

                    // A failed post stops the batch before any local save, so the database keeps
                    // the values loaded before this item was edited.
                    if (!TextUtils.isEmpty(syncError)) {
                        finishWithResult(SyncManager.PersonalDataResult(false, syncError))
                        return
                    }

                    // Saves every supported field plus the server's change timestamp in one call.
                    val savedFields = ArrayList<ItemField>()
                    savedFields.addAll(supportedFields)
                    savedFields.add(ItemField.PERSONAL_DATA_CHANGED)
                    val saveError = movieItem.saveFieldValues(savedFields)
                    if (!TextUtils.isEmpty(saveError)) {
                        finishWithResult(SyncManager.PersonalDataResult(false, saveError))
                        return
                    }
                    // Updated only after the server and the local save both succeeded.
                    if (!TextUtils.isEmpty(serverSyncTimestamp)) {
                        AppSettings.setSynchronizedDate(serverSyncTimestamp)
                    }
                }

                // Runs for every episode, whether or not any field or event changed, so the parent
                // series record picks up the server's latest change markers.
                if (movieItem is TvSeriesEpisode) {
                    movieItem.loadFieldValues(arrayListOf(ItemField.CONNECTED_SERIE_ITEM_ID))
                    // A missing series id looks up an empty string. The safe cast means a failed
                    // lookup or a non-series result skips the refresh without an error.
                    val lookupResult = ItemDatabase.lookupItem(movieItem.seriesItemId ?: "")
                    val seriesItem = lookupResult.value as? TvSeries
                    if (seriesItem != null) {
                        // Country and language are loaded so the reload request matches the
                        // series' own settings.
                        seriesItem.loadFieldValues(arrayListOf(ItemField.SETTINGS_LANGUAGE, ItemField.SETTINGS_COUNTRY))
                        val loadCall = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
                        loadCall.addParam("seriesid", seriesItem.idOnServer)
                        loadCall.addParam("country", seriesItem.settingsCountry.displayName)
                        loadCall.addParam("languagecode", seriesItem.settingsLanguage.code)
                        loadCall.addParam("loadtype", "Synchronization")
                        loadCall.execute()
                        // On success the error value is whatever saveFieldValues returns for the
                        // reloaded series, so a local save failure aborts the batch like a network
                        // error. A null parsed series gives no error and saves nothing.
                        val loadError: String? = if (loadCall.isSuccessful()) {
                            val parsed = loadCall.parser as GenericApiResponseParser<*>
                            val updatedSeries = parsed.result as TvSeries?
                            updatedSeries?.saveFieldValues(
                                arrayListOf(
                                    ItemField.DATA_CHANGED,
                                    ItemField.COUNTRY_DATA_CHANGED,
                                    ItemField.COUNTRY_NEUTRAL_DATA_CHANGED,
                                    ItemField.LANGUAGE_DATA_CHANGED,
                                    ItemField.LANGUAGE_ENGLISH_DATA_CHANGED,
                                    ItemField.LAST_EPISODE_DATA_CHANGED,
                                    ItemField.LAST_EPISODE_COUNTRY_DATA_CHANGED,
                                    ItemField.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED,
                                    ItemField.LAST_EPISODE_LANGUAGE_DATA_CHANGED,
                                    ItemField.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED,
                                    ItemField.LAST_EPISODE_ADDED,
                                    ItemField.LAST_EPISODE_PERSONAL_DATA_CHANGED
                                )
                            )
                        } else {
                            loadCall.error
                        }
                        if (!TextUtils.isEmpty(loadError)) {
                            finishWithResult(SyncManager.PersonalDataResult(false, loadError))
                            return
                        }
                    }
                }

                // Reached only after every step for this item succeeded.
                SyncManager.removePendingItem(this.syncParams.itemIds[itemIndex])
                // Reports the zero-based index, so the first of 3 items sends 0 of 3. A full bar
                // comes only from finishWithResult.
                SyncManager.notifyProgressChanged(itemIndex, this.syncParams.itemIds.size)
                // A stop is honored only between items, after the current item finishes, and ends
                // through finishSuccessfully.
                if (SyncManager.isStopRequested) {
                    finishSuccessfully()
                    return
                }
            }

            // The normal end of the loop reports a result built with false and a null error,
            // through the same path as failures, which also forces progress to 1000 of 1000.
            finishWithResult(SyncManager.PersonalDataResult(false, null))
        } catch (unexpectedError: Exception) {
            // Catches NullPointerException and ClassCastException from the assertions and casts
            // above and reports their message; an Error such as NotImplementedError is not caught
            // here.
            finishWithResult(SyncManager.PersonalDataResult(false, unexpectedError.message))
        }
    }
}
