/*
 * Brings the local item database in line with the user's online collection, on an AsyncTask worker
 * thread. doInBackground fetches the collection XML, or takes a one-shot override from
 * SyncManager.serverConnection, and hands it to syncCollection. syncCollection loads every local
 * item into a map keyed by id, pull-parses the XML and compares each server entry's change stamps
 * with the local copy through collectChangedActions. New or changed entries go through syncItem to
 * a per-type method that calls the API, downloads covers and writes the database; local entries
 * never matched are removed last. In the free tier only a bounded selection of discs, series and
 * movies is synced and the rest is counted. Every exit ends in reportResult, finishCancelled or
 * the early CHANGING_COLLECTION return, each of which resets SyncManager's shared status and task
 * fields and tells the listeners.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.response.GenericApiResponseParser
import api.response.CollectionElements
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListHelper
import app.database.ListState
import app.movies.ItemField
import app.movies.Country
import app.movies.Disc2
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.PersonalData
import app.movies.Poster
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.movies.VideoInfo
import app.subscription.SubscriptionManager
import app.util.MediaUtils
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.Date
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The full collection sync: makes the local database identical to the online collection. Started
 * by SyncManager.startSync (reported through onSyncFinished) or startProfileSync (reported
 * through onProfileResult).
 */
class SyncTask(
    private val params: SyncManager.ServerCallParams
) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Null when the task is built by the primary constructor, which is the profile-sync case. It
     * is set by the secondary constructor for a collection sync. notifyFinished picks its listener
     * path by whether this is null, and doInBackground reads its type for the CHANGING_COLLECTION
     * shortcut.
     */
    private var request: SyncManager.SyncRequest? = null

    /**
     * Collection-sync constructor. The params are a fresh ServerCallParams, so the free-tier
     * hidden-title count that syncCollection writes to params.retryCount lands on this new object.
     * That object is then what notifyProfileStarted receives.
     */
    constructor(request: SyncManager.SyncRequest) : this(SyncManager.ServerCallParams()) {
        this.request = request
    }

    /** The result goes to the listeners of the start method that started this task. */
    private fun notifyFinished(result: SyncManager.ServerCallResult, cancelled: Boolean, synced: Boolean = true) {
        // Copied to a local so that Kotlin can smart-cast the mutable property to non-null inside
        // the else branch.
        val syncRequest = request
        if (syncRequest == null) {
            // Profile run: the raw ServerCallResult is handed on together with the params, whose
            // retryCount may hold the free-tier hidden-title count.
            SyncManager.notifyProfileResult(result, params)
        } else {
            val syncResult = SyncManager.SyncResult()
            // Complete only when all three conditions hold. Traces: finishCancelled passes
            // cancelled=true, giving false. The CHANGING_COLLECTION shortcut passes synced=false,
            // giving false. reportResult with the message "Timeout" gives false. reportResult with
            // a null or empty message gives true.
            syncResult.isComplete = synced && !cancelled && TextUtils.isEmpty(result.message)
            syncResult.cancelled = cancelled
            syncResult.message = result.message
            // message and errorText get the same text; both are null or empty after a run without
            // error.
            syncResult.errorText = result.message
            SyncManager.notifySyncFinished(syncResult, syncRequest)
        }
    }

    /**
     * Work kinds for one item. The five UPDATE values come only from collectChangedActions.
     * ADD_ITEM marks a server item with no local row, and is also used by reloadItem. REMOVE_ITEM
     * marks a local item left unmatched after the XML pass. Each per-type sync method tests them
     * with contains, in its own priority order.
     */
    enum class SyncAction {
        UPDATE_PERSONAL_DATA,
        UPDATE_LANGUAGE_SPECIFIC_DATA,
        UPDATE_COUNTRY_SPECIFIC_DATA,
        UPDATE_COVERS_DATA,
        UPDATE_TV_SERIES_EPISODES_DATA,
        ADD_ITEM,
        REMOVE_ITEM
    }

    /**
     * One unit of work for syncItem. itemType picks the per-type method. The id is the lowercased
     * server ID, or a local name for reloadItem and removals. language and country are sent to the
     * load endpoints. actions selects which refresh runs. Only contains is used on actions, so its
     * order and any duplicates do not change the outcome.
     */
    private class SyncItem(
        val itemType: ItemType,
        private val itemIdOnServer: String,
        val language: Language,
        val country: Country,
        val actions: ArrayList<SyncAction>
    ) {
        /**
         * Every per-type method passes this id both as the API id parameter and as the key for
         * cover and backdrop files.
         */
        fun getItemId(): String {
            return itemIdOnServer
        }
    }

    /**
     * Ends a run that was stopped through SyncManager's stop flag. It does the same resets as
     * reportResult, but it marks only FIRST_SYNC_PERFORMED, never FIRST_SYNC_FINISHED or the last
     * synchronization time. It then reports with cancelled=true, so a collection listener gets
     * isComplete=false and cancelled=true.
     */
    private fun finishCancelled() {
        // status returns to IDLE and both task references are dropped before the listeners are
        // told, so a listener that reads SyncManager sees no running task.
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.profileTask = null
        SyncManager.collectionTask = null
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)
        // The stop flag is cleared here because every stop check in this class reads it. If it
        // stayed set, the next run would stop at its first check in doInBackground.
        SyncManager.resetStopRequested()

        // save settings
        AppSettings.preferences?.edit()?.putBoolean(OneTimeFlag.FIRST_SYNC_PERFORMED.name, true)?.commit()

        // isSuccess is true even for a stop. The cancelled argument passed next is what marks the
        // run as stopped for listeners.
        val result = SyncManager.ServerCallResult()
        result.isSuccess = true
        notifyFinished(result, true)
    }

    /**
     * Used for both success and error. FIRST_SYNC_FINISHED and the last synchronization time are
     * set only by a run without error.
     */
    private fun reportResult(result: SyncManager.ServerCallResult) {
        // These resets run in the same order as in finishCancelled and come before the listeners
        // are notified at the end.
        SyncManager.status = SyncManager.SyncStatus.IDLE
        SyncManager.profileTask = null
        SyncManager.collectionTask = null
        ItemDatabase.addCollectionKind(ListState.CollectionKind.REGULAR_COLLECTION)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.MOVIE_COLLECTIONS)
        ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)
        SyncManager.resetStopRequested()

        // save settings
        AppSettings.preferences?.edit()?.putBoolean(OneTimeFlag.FIRST_SYNC_PERFORMED.name, true)?.commit()
        // A null or empty message is treated as success. The stored time is text from DateFormat
        // SHORT date and SHORT time in the default locale, not milliseconds, so readers must treat
        // it as a display string.
        if (TextUtils.isEmpty(result.message)) {
            AppSettings.preferences?.edit()?.putBoolean(OneTimeFlag.FIRST_SYNC_FINISHED.name, true)
                ?.putString(OneTimeFlag.LAST_SYNCHRONIZATION_TIMESTAMP.name, java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(Date()))?.commit()
        }

        // cancelled is always false on this path, so for a collection run isComplete depends only
        // on whether the message is empty.
        notifyFinished(result, false)
    }

    /**
     * Compares a server entry, built by the XML parse in syncCollection, with the local row and
     * returns the refreshes needed. The parse stores change stamps in VideoInfo fields by tag:
     * duration holds the personal-data stamp, language holds LanguageCode, quality holds Country,
     * and enabled holds OnlyDiscConnected. Example: a movie whose server duration differs from the
     * local one, with equal language and quality, gives [UPDATE_PERSONAL_DATA]. A movie that also
     * has a different language gives [UPDATE_PERSONAL_DATA, UPDATE_LANGUAGE_SPECIFIC_DATA], and
     * syncMovie then takes its full-reload branch.
     */
    private fun collectChangedActions(item2: VideoInfo, itemLocal: VideoInfo): ArrayList<SyncAction> {
        val changedActions = ArrayList<SyncAction>()
        // Each branch compares only fields that the parse fills for that tag. The stamps kept in
        // position, totalSize, startTime, endTime and size are not compared for any type.
        when (item2.format) {
            ItemType.MOVIE -> {
                // A change of the OnlyDiscConnected flag also counts as a personal-data change for
                // a movie.
                if (item2.duration != itemLocal.duration || item2.enabled != itemLocal.enabled) {
                    changedActions.add(SyncAction.UPDATE_PERSONAL_DATA)
                }
                // A different LanguageCode or Country value triggers the language or country
                // reload; the per-type sync methods treat either one as a full reload.
                if (item2.language != itemLocal.language) {
                    changedActions.add(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)
                }
                if (item2.quality != itemLocal.quality) {
                    changedActions.add(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA)
                }
            }
            ItemType.TV_SERIES -> {
                if (item2.duration != itemLocal.duration || item2.enabled != itemLocal.enabled) {
                    changedActions.add(SyncAction.UPDATE_PERSONAL_DATA)
                }
                if (item2.language != itemLocal.language) {
                    changedActions.add(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)
                }
                if (item2.quality != itemLocal.quality) {
                    changedActions.add(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA)
                }
                // runtime, timestamp and width hold LastEpisodeAdded,
                // LastEpisodePersonalDataChanged and NumberOfEpisodes. height, the count of
                // episodes in the collection, is not compared.
                if (item2.runtime != itemLocal.runtime || item2.timestamp != itemLocal.timestamp || item2.width != itemLocal.width) {
                    changedActions.add(SyncAction.UPDATE_TV_SERIES_EPISODES_DATA)
                }
            }
            // Movie collections carry no OnlyDiscConnected attribute, so only duration is compared
            // for personal data.
            ItemType.MOVIE_COLLECTION -> {
                if (item2.duration != itemLocal.duration) {
                    changedActions.add(SyncAction.UPDATE_PERSONAL_DATA)
                }
                if (item2.language != itemLocal.language) {
                    changedActions.add(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)
                }
                if (item2.quality != itemLocal.quality) {
                    changedActions.add(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA)
                }
            }
            // Lists carry no Country attribute, so there is no country action for them.
            ItemType.TITLE_LIST -> {
                if (item2.duration != itemLocal.duration) {
                    changedActions.add(SyncAction.UPDATE_PERSONAL_DATA)
                }
                if (item2.language != itemLocal.language) {
                    changedActions.add(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)
                }
            }
            // For a disc, duration holds PersonalDataChanged and length holds CoversChanged. Discs
            // never get a language or country action, and syncDisc has no branch for either.
            ItemType.DISC -> {
                if (item2.duration != itemLocal.duration) {
                    changedActions.add(SyncAction.UPDATE_PERSONAL_DATA)
                }
                if (item2.length != itemLocal.length) {
                    changedActions.add(SyncAction.UPDATE_COVERS_DATA)
                }
            }
            else -> {
            }
        }
        // An empty list means the item is unchanged; the caller then only takes it out of the map
        // so it is not removed later.
        return changedActions
    }

    /**
     * Returns null on success, or else an error message that stops the whole collection pass.
     * Actions are tested in priority order: REMOVE_ITEM wins outright, then any of ADD_ITEM,
     * country or language does a full reload, and only otherwise UPDATE_PERSONAL_DATA does the
     * light refresh. At most one of these branches runs, so an action set holding both a language
     * change and a personal change takes the full reload only.
     */
    private fun syncMovie(syncItem: SyncItem): String? {
        if (syncItem.actions.contains(SyncAction.REMOVE_ITEM)) {
            // The results of both deletions are not read, so this path always returns null.
            ItemDatabase.deleteMovieByIdOnServer(syncItem.getItemId())
            DataFolders.deleteAllCovers(syncItem.getItemId())
            return null
        }
        if (syncItem.actions.contains(SyncAction.ADD_ITEM) ||
                syncItem.actions.contains(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA) ||
                syncItem.actions.contains(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)) {
            // refresh all data
            val numberOfActors = Integer.parseInt(AppSettings.actorLimit)
            // The actor limit on the line above is parsed with Integer.parseInt. A non-numeric
            // setting throws NumberFormatException, which the catch in doInBackground turns into a
            // failed sync.
            val activity = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
            activity.addParam("movieid", syncItem.getItemId())
            // country is sent as displayName and language as code; the series and movie-collection
            // full loads send the same pair.
            activity.addParam("country", syncItem.country.displayName)
            activity.addParam("languagecode", syncItem.language.code)
            activity.addParam("loadtype", "Synchronization")
            activity.addParam("actorlimit", numberOfActors.toString())
            activity.execute()
            if (activity.isSuccessful()) {
                // The generic argument of this cast is not checked at runtime, so a different
                // result type would only fail where result is used.
                val movie = (activity.parser as GenericApiResponseParser<Movie?>).result
                if (movie != null) {
                    // A movie without its own images asks the inherited-cover endpoint instead. If
                    // that call fails, the movie is still saved below, its posterHash is left as
                    // parsed, and no error is returned.
                    if (movie.images2.isEmpty()) {
                        val inheritedCoverCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                        inheritedCoverCall.addParam("movieid", movie.idOnServer)
                        inheritedCoverCall.addParam("languagecode", movie.settingsLanguage.code)
                        inheritedCoverCall.execute()
                        if (inheritedCoverCall.isSuccessful()) {
                            val poster = (inheritedCoverCall.parser as GenericApiResponseParser<Poster>).result
                            // The return value of downloadCover is not read on this path; the
                            // own-image path below does read it.
                            SyncManager.downloadCover(movie.idOnServer, poster)
                            // An empty hash is stored as the marker NO_POSTER, so a successful
                            // inherited-cover call never leaves posterHash empty.
                            movie.posterHash = if (TextUtils.isEmpty(poster.hash)) "NO_POSTER" else poster.hash
                        }
                    } else {
                        val poster = movie.preferredImage
                        // A cover download error returns before saveToDatabase, so the stored
                        // movie row stays as it was before this sync.
                        val posterDownloadError = SyncManager.downloadCover(movie.idOnServer, poster)
                        if (posterDownloadError != null) return posterDownloadError
                        // preferredImage may be null here. A null poster, like an empty hash,
                        // gives NO_POSTER.
                        movie.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                    }
                    // The cast gets the same limit that was sent as actorlimit, before the save.
                    movie.cast.setActorLimit(numberOfActors)
                    // The save result is the method result: null when the save succeeded.
                    val dbError = movie.saveToDatabase()
                    return dbError
                } else {
                    // The call succeeded but its parser gave no movie; this fixed text becomes the
                    // sync error.
                    return "Error parsing XML response of LoadMovieWithPersonalData command."
                }
            } else {
                // The ApiCall error text becomes the sync error, and the collection pass stops at
                // this item.
                return activity.error
            }
        } else if (syncItem.actions.contains(SyncAction.UPDATE_PERSONAL_DATA)) {
            // refresh personal data
            val activity = ApiCall(ApiEndpoint.LoadMoviePersonalData)
            activity.addParam("movieid", syncItem.getItemId())
            activity.execute()
            if (activity.isSuccessful()) {
                val info = (activity.parser as GenericApiResponseParser<Movie?>).result
                if (info != null) {
                    // The crew from the response is written onto the existing row by id. A
                    // database error returns before any cover work.
                    val dbError = ItemDatabase.updateMovieItem(syncItem.getItemId(), info.crew)
                    if (dbError != null) return dbError
                    // Covers are replaced only when the response lists images; with none, the
                    // local cover files stay.
                    if (!info.images2.isEmpty()) {
                        // Old covers are deleted before the new pick is downloaded, so a failed
                        // download below leaves the item without cover files.
                        val deleteCoverError = DataFolders.deleteAllCovers(syncItem.getItemId())
                        if (deleteCoverError != null) return deleteCoverError
                        // Picks the first user-selected poster, or else the highest rating, with
                        // ties kept on the earlier poster because the comparison is strict.
                        // Example: ratings [3, 7, 7] with none selected gives index 1. Ratings [3,
                        // 1 (user-selected), 9] gives index 1, because the loop breaks there
                        // before it sees 9.
                        var bestCoverRating = Int.MIN_VALUE
                        var bestCover: Poster? = null
                        for (poster in info.images2) {
                            if (poster.isUserSelected) {
                                bestCover = poster
                                break
                            }
                            if (poster.rating > bestCoverRating) {
                                bestCoverRating = poster.rating
                                bestCover = poster
                            }
                        }
                        // Only reached with null when no poster is user-selected and every rating
                        // equals Int.MIN_VALUE, since the strict comparison never accepts that
                        // value.
                        if (bestCover == null && !info.images2.isEmpty()) {
                            bestCover = info.images2[0]
                        }
                        if (bestCover != null) {
                            val coverDownloadError = SyncManager.downloadCover(syncItem.getItemId(), bestCover)
                            if (coverDownloadError != null) return coverDownloadError
                            // A hash that is present is kept; an empty one becomes NO_POSTER.
                            info.posterHash = if (!TextUtils.isEmpty(bestCover.hash)) bestCover.hash else "NO_POSTER"
                            // Only POSTER_HASH is written, so the crew update made above is not
                            // overwritten.
                            val dbFieldsError = info.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
                            if (dbFieldsError != null) return dbFieldsError
                        }
                    }
                    // backdrop
                    val backdropFile = File(DataFolders.getBackdropsFolder() + File.separator + syncItem.getItemId() + ".jpg")
                    if (backdropFile.exists()) {
                        backdropFile.delete()
                    }
                    // Discs tied to this movie have their own backdrop files, named by disc id,
                    // and these are cleared too.
                    val discList = ItemDatabase.getDiscIdsForMovie(syncItem.getItemId())
                    for (disc in discList) {
                        val discBackdrop = File(DataFolders.getBackdropsFolder() + File.separator + disc + ".jpg")
                        if (discBackdrop.exists()) {
                            discBackdrop.delete()
                        }
                    }
                }
            } else {
                return activity.error
            }
        }
        // Reached after a light refresh, after a successful call whose result was null, and when
        // no action matched.
        return null
    }

    /**
     * Returns null on success or an error message. It uses the same priority as syncMovie:
     * removal, then a full reload for add, country or language, and otherwise a personal-data
     * refresh. Only one branch runs.
     */
    private fun syncMovieCollection(syncItem: SyncItem): String? {
        if (syncItem.actions.contains(SyncAction.REMOVE_ITEM)) {
            ItemDatabase.deleteMovieCollection(syncItem.getItemId())
            // The deletion results are not read, so removal always returns null.
            DataFolders.deleteAllCovers(syncItem.getItemId())
            return null
        }
        if (syncItem.actions.contains(SyncAction.ADD_ITEM) ||
                syncItem.actions.contains(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA) ||
                syncItem.actions.contains(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)) {
            // refresh all data
            val activity = ApiCall(ApiEndpoint.LoadMovieCollectionWithPersonalData)
            activity.addParam("moviecollectionid", syncItem.getItemId())
            activity.addParam("country", syncItem.country.displayName)
            activity.addParam("languagecode", syncItem.language.code)
            activity.addParam("loadtype", "Synchronization")
            // includemovieposters is sent as "true" on the full load.
            activity.addParam("includemovieposters", "true")
            activity.execute()
            if (activity.isSuccessful()) {
                val item = (activity.parser as GenericApiResponseParser<MovieCollectionItem?>).result
                if (item != null) {
                    // The same preference as the loops elsewhere: the first user-selected cover,
                    // or else the highest rating. maxByOrNull keeps the first of equal ratings and
                    // gives null when there are no covers. In that case downloadCover receives
                    // null and posterHash becomes NO_POSTER.
                    val poster = item.covers.firstOrNull { it.isUserSelected } ?: item.covers.maxByOrNull { it.rating }
                    val posterDownloadError = SyncManager.downloadCover(item.idOnServer, poster)
                    // A download error returns before saveToDatabase, so the stored row stays
                    // unchanged.
                    if (posterDownloadError != null) return posterDownloadError
                    item.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                    val dbError = item.saveToDatabase()
                    return dbError
                } else {
                    // The call succeeded but gave no item; this fixed text becomes the sync error.
                    return "Error parsing XML response of LoadMovieCollectionWithPersonalData command."
                }
            } else {
                return activity.error
            }
        } else if (syncItem.actions.contains(SyncAction.UPDATE_PERSONAL_DATA)) {
            // refresh personal data
            val activity = ApiCall(ApiEndpoint.LoadMovieCollectionPersonalData)
            activity.addParam("moviecollectionid", syncItem.getItemId())
            // This personal-data call sends loadtype, unlike the personal-data call for movies.
            activity.addParam("loadtype", "Synchronization")
            activity.execute()
            if (activity.isSuccessful()) {
                val info = (activity.parser as GenericApiResponseParser<MovieCollectionItem?>).result
                if (info != null) {
                    // Crew is written by id onto the existing row; an error stops before covers
                    // are touched.
                    val dbError = ItemDatabase.updateMovieCollectionItem(syncItem.getItemId(), info.crew)
                    if (dbError != null) return dbError
                    if (!info.covers.isEmpty()) {
                        // Old covers go first, so a failed download below leaves none.
                        val deleteCoverError = DataFolders.deleteAllCovers(syncItem.getItemId())
                        if (deleteCoverError != null) return deleteCoverError
                        // The same pick as in syncMovie: the first user-selected cover wins and
                        // stops the loop; otherwise the highest rating, with the earlier cover
                        // kept on ties.
                        var bestCoverRating = Int.MIN_VALUE
                        var bestCover: Poster? = null
                        for (poster in info.covers) {
                            if (poster.isUserSelected) {
                                bestCover = poster
                                break
                            }
                            if (poster.rating > bestCoverRating) {
                                bestCoverRating = poster.rating
                                bestCover = poster
                            }
                        }
                        if (bestCover == null && !info.covers.isEmpty()) {
                            bestCover = info.covers[0]
                        }
                        if (bestCover != null) {
                            val coverDownloadError = SyncManager.downloadCover(syncItem.getItemId(), bestCover)
                            if (coverDownloadError != null) return coverDownloadError
                            info.posterHash = if (!TextUtils.isEmpty(bestCover.hash)) bestCover.hash else "NO_POSTER"
                            // Only POSTER_HASH is saved, so the crew written above is kept.
                            val dbFieldsError = info.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
                            if (dbFieldsError != null) return dbFieldsError
                        }
                    }
                    // backdrop
                    val backdropFile = File(DataFolders.getBackdropsFolder() + File.separator + syncItem.getItemId() + ".jpg")
                    if (backdropFile.exists()) {
                        backdropFile.delete()
                    }
                }
            } else {
                return activity.error
            }
        }
        return null
    }

    /**
     * Returns null on success or an error message. Unlike the other types, the two blocks below
     * are not exclusive. An item with a language change and UPDATE_PERSONAL_DATA runs the poster
     * fetch and then the personal refresh. A new list, with ADD_ITEM alone, only gets
     * ListHelper.fetchListPoster with its language.
     */
    private fun syncTitleList(syncItem: SyncItem): String? {
        if (syncItem.actions.contains(SyncAction.REMOVE_ITEM)) {
            // No cover files are deleted for a removed list, and the removal result is not read.
            ItemDatabase.removeTitleList(syncItem.getItemId())
            return null
        }
        if (syncItem.actions.contains(SyncAction.ADD_ITEM) ||
                syncItem.actions.contains(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA) ||
                syncItem.actions.contains(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)) {
            // An error from the poster fetch returns before the personal refresh below can run.
            val listError = ListHelper.fetchListPoster(syncItem.getItemId(), syncItem.language)
            if (listError != null) return listError
        }
        if (syncItem.actions.contains(SyncAction.UPDATE_PERSONAL_DATA)) {
            // refresh personal data
            val activity = ApiCall(ApiEndpoint.LoadListPersonalData)
            activity.addParam("listid", syncItem.getItemId())
            // loadtype is sent as for the other personal-data calls of this task.
            activity.addParam("loadtype", "Synchronization")
            activity.execute()
            if (activity.isSuccessful()) {
                val info = (activity.parser as GenericApiResponseParser<TitleListItem?>).result
                if (info != null) {
                    // A database error returns before any cover work.
                    val dbError = ItemDatabase.updateListItem(syncItem.getItemId(), info.crew)
                    if (dbError != null) return dbError
                    if (!info.covers.isEmpty()) {
                        // Old covers go before the download, so a failed download leaves the list
                        // with none.
                        val deleteCoverError = DataFolders.deleteAllCovers(syncItem.getItemId())
                        if (deleteCoverError != null) return deleteCoverError
                        // The same pick as in syncMovie: the first user-selected cover, or else
                        // the highest rating, with the earlier cover kept on ties.
                        var bestCoverRating = Int.MIN_VALUE
                        var bestCover: Poster? = null
                        for (poster in info.covers) {
                            if (poster.isUserSelected) {
                                bestCover = poster
                                break
                            }
                            if (poster.rating > bestCoverRating) {
                                bestCoverRating = poster.rating
                                bestCover = poster
                            }
                        }
                        if (bestCover == null && !info.covers.isEmpty()) {
                            bestCover = info.covers[0]
                        }
                        if (bestCover != null) {
                            val coverDownloadError = SyncManager.downloadCover(syncItem.getItemId(), bestCover)
                            if (coverDownloadError != null) return coverDownloadError
                            // An empty hash becomes NO_POSTER; the outcome matches the other
                            // types.
                            info.posterHash = if (TextUtils.isEmpty(bestCover.hash)) "NO_POSTER" else bestCover.hash
                            val dbFieldsError = info.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
                            if (dbFieldsError != null) return dbFieldsError
                        }
                    }
                    // backdrop
                    val backdropFile = File(DataFolders.getBackdropsFolder() + File.separator + syncItem.getItemId() + ".jpg")
                    // The backdrop is deleted when present, and the result of delete() is not
                    // read.
                    if (backdropFile.exists()) {
                        backdropFile.delete()
                    }
                }
            } else {
                return activity.error
            }
        }
        return null
    }

    /**
     * Returns null on success or an error message. The priority is removal, then a full reload for
     * add, country or language, then an episode refresh, and only then a personal-data refresh.
     * Both reload branches load the series and then save every episode returned by
     * GetUserTVSeriesEpisodesWithTitles, stopping at the first episode that fails.
     */
    private fun syncSeries(syncItem: SyncItem): String? {
        if (syncItem.actions.contains(SyncAction.REMOVE_ITEM)) {
            ItemDatabase.deleteTvSeries(syncItem.getItemId())
            // The deletion results are not read; removal always returns null.
            DataFolders.deleteAllCovers(syncItem.getItemId())
            return null
        }
        if (syncItem.actions.contains(SyncAction.ADD_ITEM) ||
                syncItem.actions.contains(SyncAction.UPDATE_COUNTRY_SPECIFIC_DATA) ||
                syncItem.actions.contains(SyncAction.UPDATE_LANGUAGE_SPECIFIC_DATA)) {
            // refresh all data
            var errorMessage: String? = null
            val numberOfActors = Integer.parseInt(AppSettings.actorLimit)
            val activity = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
            activity.addParam("seriesid", syncItem.getItemId())
            activity.addParam("country", syncItem.country.displayName)
            activity.addParam("languagecode", syncItem.language.code)
            activity.addParam("loadtype", "Synchronization")
            activity.addParam("actorlimit", numberOfActors.toString())
            activity.execute()
            if (activity.isSuccessful()) {
                val item = (activity.parser as GenericApiResponseParser<TvSeries?>).result
                if (item != null) {
                    // The primary season stands as the poster. When it is null, downloadCover gets
                    // null and posterHash becomes NO_POSTER.
                    val poster = item.getPrimarySeason()
                    val posterDownloadError = SyncManager.downloadCover(item.idOnServer, poster)
                    if (posterDownloadError != null) return posterDownloadError
                    item.posterHash = if (TextUtils.isEmpty(poster?.hash)) "NO_POSTER" else poster?.hash
                    item.cast.setActorLimit(numberOfActors)
                    val dbError = item.saveToDatabase()
                    // The series row is saved before the episodes are fetched, so an episode
                    // failure leaves the series saved with only the episodes up to that point.
                    if (dbError != null) return dbError
                    // process episodes
                    val activity2 = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                    activity2.addParam("seriesid", item.idOnServer)
                    activity2.execute()
                    if (activity2.isSuccessful()) {
                        val episodes = (activity2.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                        for (e in episodes) {
                            // Each episode is tied to its series and trimmed to the same actor
                            // limit before it is saved.
                            e.seriesItemId = item.idOnServer
                            e.cast.setActorLimit(numberOfActors)
                            val episodeError = e.saveToDatabase()
                            // The first failing episode sets errorMessage, and the check below
                            // then breaks out. Earlier episodes stay saved.
                            if (episodeError != null) {
                                errorMessage = episodeError
                            }
                            if (!TextUtils.isEmpty(errorMessage)) {
                                break
                            }
                        }
                        // Null when every episode saved, including the case of an empty episode
                        // list.
                        return errorMessage
                    } else {
                        return activity2.error
                    }
                } else {
                    return "Error parsing XML response of LoadSeriesWithPersonalData command."
                }
            } else {
                return activity.error
            }
        } else if (syncItem.actions.contains(SyncAction.UPDATE_TV_SERIES_EPISODES_DATA)) {
            // refresh series data
            val numberOfActors = Integer.parseInt(AppSettings.actorLimit)
            val activity = ApiCall(ApiEndpoint.LoadSeriesWithPersonalData)
            activity.addParam("seriesid", syncItem.getItemId())
            activity.addParam("country", syncItem.country.displayName)
            activity.addParam("languagecode", syncItem.language.code)
            activity.addParam("loadtype", "Synchronization")
            activity.addParam("actorlimit", numberOfActors.toString())
            activity.execute()
            if (activity.isSuccessful()) {
                val series = (activity.parser as GenericApiResponseParser<TvSeries?>).result
                if (series != null) {
                    // The field list covers running time, ratings, network, air data, country and
                    // language data, the data-changed stamps and the last-episode stamps. A field
                    // left out here is not refreshed by an episode-only change.
                    val fieldsError = series.saveFieldValues(arrayListOf(
                            ItemField.RUNNING_TIME, ItemField.DISC_RUNNING_TIME,
                            ItemField.RATING, ItemField.ORIGINAL_NETWORK,
                            ItemField.ORIGINAL_FIRST_AIRED, ItemField.STATUS,
                            ItemField.ORIGINAL_AIR_TIME, ItemField.ORIGINAL_COUNTRY,
                            ItemField.DATA_CHANGED, ItemField.COUNTRY_FIRST_AIRED,
                            ItemField.COUNTRY_AIR_DAY, ItemField.COUNTRY_AIR_TIME,
                            ItemField.COUNTRY_RUNNING_TIME, ItemField.COUNTRY_PARENTAL_RATING,
                            ItemField.COUNTRY_STATUS, ItemField.COUNTRY_NETWORK,
                            ItemField.SETTINGS_COUNTRY, ItemField.COUNTRY_DATA_CHANGED,
                            ItemField.COUNTRY_NEUTRAL_DATA_CHANGED, ItemField.NEUTRAL_FIELDS,
                            ItemField.DESCRIPTION, ItemField.TITLE,
                            ItemField.SORT_TITLE, ItemField.SETTINGS_LANGUAGE,
                            ItemField.LANGUAGE_DATA_CHANGED, ItemField.LANGUAGE_ENGLISH_DATA_CHANGED,
                            ItemField.ENGLISH_FIELDS, ItemField.LAST_EPISODE_DATA_CHANGED,
                            ItemField.LAST_EPISODE_COUNTRY_DATA_CHANGED, ItemField.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED,
                            ItemField.LAST_EPISODE_LANGUAGE_DATA_CHANGED, ItemField.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED,
                            ItemField.LAST_EPISODE_ADDED, ItemField.LAST_EPISODE_PERSONAL_DATA_CHANGED))
                    if (fieldsError != null) return fieldsError
                    // The episode loop below keeps the same rule as the full reload: the first
                    // failure stops it and is returned.
                    var errorMessage: String? = null
                    // process episodes
                    val activity2 = ApiCall(ApiEndpoint.GetUserTVSeriesEpisodesWithTitles)
                    activity2.addParam("seriesid", series.idOnServer)
                    activity2.execute()
                    if (activity2.isSuccessful()) {
                        val episodes = (activity2.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
                        for (e in episodes) {
                            // Episodes are linked to the series id from this response and trimmed
                            // to the configured actor limit.
                            e.seriesItemId = series.idOnServer
                            e.cast.setActorLimit(numberOfActors)
                            val episodeError = e.saveToDatabase()
                            if (episodeError != null) {
                                errorMessage = episodeError
                            }
                            if (!TextUtils.isEmpty(errorMessage)) {
                                break
                            }
                        }
                        return errorMessage
                    } else {
                        return activity2.error
                    }
                } else {
                    return "Error parsing XML response of LoadSeriesWithPersonalData command."
                }
            } else {
                return activity.error
            }
        } else if (syncItem.actions.contains(SyncAction.UPDATE_PERSONAL_DATA)) {
            // refresh personal data
            val activity = ApiCall(ApiEndpoint.LoadSeriesPersonalData)
            activity.addParam("seriesid", syncItem.getItemId())
            activity.execute()
            if (activity.isSuccessful()) {
                val series = (activity.parser as GenericApiResponseParser<TvSeries?>).result
                if (series != null) {
                    val dbError = ItemDatabase.updateSerieItem(syncItem.getItemId(), series.crew)
                    // An empty string counts as success here, because the check uses isEmpty
                    // rather than a null test.
                    if (!TextUtils.isEmpty(dbError)) return dbError
                    // For series, the seasons serve as the cover candidates. With no seasons, the
                    // local cover is kept.
                    if (!series.seasons.isEmpty()) {
                        // Old covers go before the download, so a failed download leaves none.
                        val deleteCoverError = DataFolders.deleteAllCovers(syncItem.getItemId())
                        if (deleteCoverError != null) return deleteCoverError
                        // The same pick as in syncMovie: the first user-selected season wins and
                        // stops the loop; otherwise the highest rating, with the earlier season
                        // kept on ties.
                        var bestCoverRating = Int.MIN_VALUE
                        var bestCover: Poster? = null
                        for (poster in series.seasons) {
                            if (poster.isUserSelected) {
                                bestCover = poster
                                break
                            }
                            if (poster.rating > bestCoverRating) {
                                bestCoverRating = poster.rating
                                bestCover = poster
                            }
                        }
                        if (bestCover == null && !series.seasons.isEmpty()) {
                            bestCover = series.seasons[0]
                        }
                        if (bestCover != null) {
                            val coverDownloadError = SyncManager.downloadCover(syncItem.getItemId(), bestCover)
                            if (coverDownloadError != null) return coverDownloadError
                            series.posterHash = if (!TextUtils.isEmpty(bestCover.hash)) bestCover.hash else "NO_POSTER"
                            // Only POSTER_HASH is saved, so the crew written above stays.
                            val dbFieldsError = series.saveFieldValues(arrayListOf(ItemField.POSTER_HASH))
                            if (dbFieldsError != null) return dbFieldsError
                        }
                    }
                    // backdrop
                    val backdropFile = File(DataFolders.getBackdropsFolder() + File.separator + syncItem.getItemId() + ".jpg")
                    if (backdropFile.exists()) {
                        backdropFile.delete()
                    }
                    // Backdrops of discs tied to this series are named by disc id and are cleared
                    // too.
                    val discList = ItemDatabase.getDiscIdsForSeries(syncItem.getItemId())
                    for (disc in discList) {
                        val discBackdrop = File(DataFolders.getBackdropsFolder() + File.separator + disc + ".jpg")
                        if (discBackdrop.exists()) {
                            discBackdrop.delete()
                        }
                    }
                }
            } else {
                return activity.error
            }
        }
        return null
    }

    /**
     * Returns null on success or an error message. Unlike the other types, removal here returns
     * its delete errors. ADD_ITEM and UPDATE_COVERS_DATA run the same full load;
     * UPDATE_PERSONAL_DATA only replaces the personal data. Discs never receive language or
     * country actions, so there are no branches for them.
     */
    private fun syncDisc(syncItem: SyncItem): String? {
        if (syncItem.actions.contains(SyncAction.REMOVE_ITEM)) {
            val error = ItemDatabase.deleteDiscByIdOnServer(syncItem.getItemId())
            if (error != null) return error
            // Covers are deleted only after the database delete succeeded; a database error leaves
            // the cover files in place.
            val deleteCoversError = DataFolders.deleteAllCovers(syncItem.getItemId())
            if (deleteCoversError != null) return deleteCoversError
            return null
        }
        if (syncItem.actions.contains(SyncAction.ADD_ITEM)) {
            // refresh all data
            val numberOfActors = Integer.parseInt(AppSettings.actorLimit)
            val activity = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
            activity.addParam("titleid", syncItem.getItemId())
            activity.addParam("loadtype", "Synchronization")
            activity.addParam("actorlimit", numberOfActors.toString())
            // completedata is sent as "false" on both full-load branches.
            activity.addParam("completedata", "false")
            activity.execute()
            if (activity.isSuccessful()) {
                val item = (activity.parser as GenericApiResponseParser<Disc2?>).result
                if (item != null) {
                    item.cast.setActorLimit(numberOfActors)
                    val dbError = item.saveToDatabase()
                    // Saved before covers are touched, so a cover error still leaves the new disc
                    // data stored.
                    if (dbError != null) return dbError
                    // download cover
                    val deleteCoversError = DataFolders.deleteAllCovers(item.idOnServer)
                    if (deleteCoversError != null) return deleteCoversError
                    val downloadError = SyncManager.getDiscCoverError(item)
                    if (downloadError != null) return downloadError
                } else {
                    return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."
                }
            } else {
                return activity.error
            }
        } else if (syncItem.actions.contains(SyncAction.UPDATE_COVERS_DATA)) {
            // refresh all data
            val numberOfActors = Integer.parseInt(AppSettings.actorLimit)
            val activity = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
            activity.addParam("titleid", syncItem.getItemId())
            activity.addParam("loadtype", "Synchronization")
            activity.addParam("actorlimit", numberOfActors.toString())
            activity.addParam("completedata", "false")
            activity.execute()
            if (activity.isSuccessful()) {
                val item = (activity.parser as GenericApiResponseParser<Disc2?>).result
                if (item != null) {
                    item.cast.setActorLimit(numberOfActors)
                    val dbError = item.saveToDatabase()
                    if (dbError != null) return dbError
                    // download cover
                    val deleteCoversError = DataFolders.deleteAllCovers(item.idOnServer)
                    if (deleteCoversError != null) return deleteCoversError
                    val downloadError = SyncManager.getDiscCoverError(item)
                    if (downloadError != null) return downloadError
                } else {
                    return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."
                }
            } else {
                return activity.error
            }
        } else if (syncItem.actions.contains(SyncAction.UPDATE_PERSONAL_DATA)) {
            // Personal-data refresh: the title's personal data replaces the stored one by id, with
            // no cover or cast work.
            val activity = ApiCall(ApiEndpoint.LoadDiscTitlePersonalData)
            activity.addParam("titleid", syncItem.getItemId())
            activity.execute()
            if (activity.isSuccessful()) {
                val pd = (activity.parser as GenericApiResponseParser<PersonalData?>).result
                if (pd != null) {
                    val updateError = ItemDatabase.updatePersonalData(syncItem.getItemId(), pd)
                    if (updateError != null) return updateError
                } else {
                    // The call succeeded but gave no personal data; this fixed text becomes the
                    // sync error.
                    return "Error parsing XML response of LoadDiscTitlePersonalData command."
                }
            } else {
                return activity.error
            }
        }
        return null
    }

    /**
     * Dispatches by itemType. Any type without a case, ItemType having more values, yields null
     * and so counts as success for the caller.
     */
    private fun syncItem(item: SyncItem): String? {
        val error: String?
        when (item.itemType) {
            ItemType.MOVIE        -> error = syncMovie(item)
            ItemType.DISC         -> error = syncDisc(item)
            ItemType.TV_SERIES    -> error = syncSeries(item)
            ItemType.MOVIE_COLLECTION -> error = syncMovieCollection(item)
            ItemType.TITLE_LIST   -> error = syncTitleList(item)
            else                    -> error = null
        }
        return error
    }

    /**
     * Loads one local item again from the server as if it were new: its data, cast (to the actor
     * limit) and cover. Returns null on success or an error message.
     */
    fun reloadItem(local: VideoInfo): String? {
        // local.name is taken as the server id and quality as the country; a null name throws.
        // Because only ADD_ITEM is passed, a TITLE_LIST reload only fetches the list poster, with
        // no personal refresh.
        return syncItem(SyncItem(local.format, local.name!!, local.language, local.quality, arrayListOf(SyncAction.ADD_ITEM)))
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun syncCollection(collection: CollectionElements): String? {
        // Cleared at the start so that nothing queued from an earlier run is carried into this
        // pass.
        ItemDatabase.clearItemsToRemove()
        // The hidden-title count is dropped first; only the free-tier branch writes it again, so a
        // full-version run leaves no stale value.
        AppSettings.preferences?.edit()?.remove(SettingKey.TotalVisibleToUserItemsCountInLimitedCollection.name)?.commit()

        // fetch local items
        var retVal: String? = null
        // Gives a pair of cursor and error text; a non-empty error ends the pass before any XML
        // work.
        val result = ItemDatabase.queryChangedItems(false)
        if (!TextUtils.isEmpty(result.second)) {
            return "Failed to fetch local items from DB, error: " + result.second + "."
        }
        // The code relies on there being a cursor whenever the error text is empty.
        val c = result.first!!
        // Keyed by the local name. Server IDs are lowercased before every lookup, so a match needs
        // the stored name in that same form.
        val map = HashMap<String, VideoInfo>(c.count)
        Date().time
        var lastProgress = 0f
        var i = 0
        while (c.moveToNext()) {
            val vi = ItemDatabase.fromCursor(c)
            map.put(vi.name!!, vi)
            ++i
            if (SyncManager.isStopRequested) break
            // Sent only when the integer percent changes. With 250 rows, i=3 gives 1.2, which
            // notifies because int 1 differs from 0; i=4 gives 1.6 and sends nothing. With zero
            // rows the loop never runs, so the division is never reached.
            val currentProgress = 100f * i / c.count
            if (currentProgress.toInt() != lastProgress.toInt()) {
                SyncManager.notifyStageProgress(SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS, currentProgress, 100)
                lastProgress = currentProgress
            }
        }
        // The cursor is closed before the stop check, so a stopped run does not leave it open.
        c.close()
        // A stop returns null; doInBackground then sees the flag and calls finishCancelled.
        if (SyncManager.isStopRequested) return null

        // Captured once for the whole pass. These values are used where an item type carries no
        // value of its own: discs and lists for the country, discs for the language.
        val originalCountry = AppSettings.country
        val originalLanguage = AppSettings.language
        val timeStart = Date().time

        // The free tier first collects discs, series and movies without syncing them, picks a
        // bounded set after the parse, and syncs only that set. Lists and movie collections are
        // synced during the parse as in the full version. Limited items that are not selected stay
        // in the map and are removed locally in the last phase.
        if (SubscriptionManager.isFreeTier()) { // free version has limited collection size
            // first lets parse XML, then decide which item to synchronize
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            // limitedTitles holds the names the limit counts against. The online lists hold the
            // candidates, capped as they are filled. The paths lists hold the movie and series ids
            // referenced by collected discs. The local maps hold the series and movies that such a
            // disc references.
            val limitedTitles = ArrayList<String?>()
            val onlineSeries = ArrayList<VideoInfo>()
            val onlineMovies = ArrayList<VideoInfo>()
            val onlineDiscs = ArrayList<VideoInfo>()
            val onlineSeriesPaths = ArrayList<String>()
            val onlineMoviesPaths = ArrayList<String>()
            val localSeriesItems = HashMap<String, VideoInfo>()
            val localMovieItems = HashMap<String, VideoInfo>()
            val xmlPullParser = factory.newPullParser()
            // The whole collection XML is parsed from memory; a null xml fails at this point or at
            // the length read below.
            xmlPullParser.setInput(StringReader(collection.xml))
            var eventType = xmlPullParser.eventType
            var progress = 0f
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    var currentItem: VideoInfo?
                    when (xmlPullParser.name) {
                        "Title"   -> {
                            // parse disc item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.DISC
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        // IDs are lowercased with the default locale so that they
                                        // match the map keys and the disc references stored in
                                        // path and summary.
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDataChanged" -> {
                                        // Stamps are parsed to milliseconds by
                                        // MediaUtils.parseDateMillis. Disc tags spell the
                                        // attribute PersonalDataChanged, while the other tags
                                        // spell it PersonalDatachanged, and the match is
                                        // case-sensitive.
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "DataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CoversChanged" -> {
                                        currentItem.length = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        // A non-numeric CollectionNumber throws here, and the
                                        // whole sync fails through the catch in doInBackground.
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "MovieID" -> {
                                        // path stores the referenced movie id and summary the
                                        // referenced series id; both are lowercased like item IDs.
                                        currentItem.path = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "TVSeriesID" -> {
                                        currentItem.summary = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "WorksAsTVSeries" -> {
                                        // hidden is set from WorksAsTVSeries but is not read
                                        // anywhere in this task.
                                        currentItem.hidden = "true" == xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "Serie"   -> {
                            // parse TV series item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.TV_SERIES
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CountrySpecificDataChanged" -> {
                                        currentItem.position = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NeutralCountrySpecificDataChanged" -> {
                                        currentItem.totalSize = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LastEpisodeAdded" -> {
                                        currentItem.runtime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LastEpisodePersonalDataChanged" -> {
                                        currentItem.timestamp = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NumberOfEpisodes" -> {
                                        // width holds NumberOfEpisodes, which
                                        // collectChangedActions compares; height holds the
                                        // collection count, which is not compared.
                                        currentItem.width = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "NumberOfEpisodesInCollection" -> {
                                        currentItem.height = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "Country" -> {
                                        // quality holds the Country value, which is later sent as
                                        // the item's country.
                                        currentItem.quality = Country.fromInnerNameString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "OnlyDiscConnected" -> {
                                        // enabled holds OnlyDiscConnected; for series and movies,
                                        // true keeps the item out of the limited candidates.
                                        currentItem.enabled = "true" == xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "Movie"   -> {
                            // parse movie item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.MOVIE
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CountrySpecificDataChanged" -> {
                                        currentItem.position = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NeutralCountrySpecificDataChanged" -> {
                                        currentItem.totalSize = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "Country" -> {
                                        currentItem.quality = Country.fromInnerNameString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "OnlyDiscConnected" -> {
                                        currentItem.enabled = "true" == xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "List"   -> {
                            // parse list item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.TITLE_LIST
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "MovieCollection"   -> {
                            // parse movie collection item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.MOVIE_COLLECTION
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CountrySpecificDataChanged" -> {
                                        currentItem.position = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NeutralCountrySpecificDataChanged" -> {
                                        currentItem.totalSize = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "Country" -> {
                                        currentItem.quality = Country.fromInnerNameString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        else      -> currentItem = null
                    }
                    if (currentItem != null) {
                        // The titles the limit applies to: discs, and series and movies that are
                        // not only connected to a disc. Those left out of the synced selection
                        // are counted after the parse.
                        if (!currentItem.enabled && currentItem.format in arrayOf(ItemType.DISC, ItemType.TV_SERIES, ItemType.MOVIE)) {
                            limitedTitles.add(currentItem.name)
                        }
                        // Only the first 50 discs in document order become candidates. Only those
                        // discs add references, with MovieID taking precedence over TVSeriesID
                        // when both are present.
                        if (currentItem.format == ItemType.DISC) {
                            if (onlineDiscs.size < 50) {
                                onlineDiscs.add(currentItem)
                                if (!TextUtils.isEmpty(currentItem.path)) {
                                    onlineMoviesPaths.add(currentItem.path!!)
                                } else if (!TextUtils.isEmpty(currentItem.summary)) {
                                    onlineSeriesPaths.add(currentItem.summary!!)
                                }
                            }
                        } else if (currentItem.format == ItemType.TV_SERIES) {
                            // At most 10 series that are not disc-only are candidates. Separately,
                            // a series referenced by a collected disc is kept. The reference only
                            // counts when the disc came earlier in the XML, because the paths list
                            // is filled while parsing.
                            if (!currentItem.enabled && onlineSeries.size < 10) {
                                onlineSeries.add(currentItem)
                            }
                            if (onlineSeriesPaths.contains(currentItem.name!!)) { // TV series referenced by a disc
                                localSeriesItems[currentItem.name!!] = currentItem
                            }
                        } else if (currentItem.format == ItemType.MOVIE) {
                            // At most 50 movies that are not disc-only are candidates; movies
                            // referenced by an earlier collected disc are kept separately.
                            if (!currentItem.enabled && onlineMovies.size < 50) {
                                onlineMovies.add(currentItem)
                            }
                            if (onlineMoviesPaths.contains(currentItem.name!!)) { // movie referenced by a disc
                                localMovieItems[currentItem.name!!] = currentItem
                            }
                        } else {
                            // Lists and movie collections are not limited and are synced right
                            // away. Any error breaks out of the parse loop.
                            if (map.containsKey(currentItem.name)) {
                                val localItem = map[currentItem.name]!!
                                val changedActions = collectChangedActions(currentItem, localItem)
                                if (!changedActions.isEmpty()) {
                                    // Only the MOVIE_COLLECTION case can hold here, and for it the
                                    // item's own Country is used. A list falls back to the country
                                    // captured at the start of the pass.
                                    val country = if(currentItem.format == ItemType.MOVIE ||
                                            currentItem.format == ItemType.TV_SERIES ||
                                            currentItem.format == ItemType.MOVIE_COLLECTION) {
                                        currentItem.quality
                                    } else {
                                        originalCountry
                                    }
                                    // Lists and movie collections both carry LanguageCode, so the
                                    // item's own language is used for them here.
                                    val language = if(currentItem.format == ItemType.MOVIE ||
                                            currentItem.format == ItemType.TV_SERIES ||
                                            currentItem.format == ItemType.TITLE_LIST ||
                                            currentItem.format == ItemType.MOVIE_COLLECTION) {
                                        currentItem.language
                                    } else {
                                        originalLanguage
                                    }
                                    val syncItem = SyncItem(currentItem.format, currentItem.name!!, language, country, changedActions)
                                    retVal = this.syncItem(syncItem)
                                    if (!TextUtils.isEmpty(retVal)) {
                                        break
                                    }
                                }
                                // The entry leaves the map even when nothing changed, so the last
                                // phase does not remove it.
                                map.remove(currentItem.name)
                            } else {
                                // new item
                                val country = if(currentItem.format == ItemType.MOVIE ||
                                        currentItem.format == ItemType.TV_SERIES ||
                                        currentItem.format == ItemType.MOVIE_COLLECTION) {
                                    currentItem.quality
                                } else {
                                    originalCountry
                                }
                                val language = if(currentItem.format == ItemType.MOVIE ||
                                        currentItem.format == ItemType.TV_SERIES ||
                                        currentItem.format == ItemType.TITLE_LIST ||
                                        currentItem.format == ItemType.MOVIE_COLLECTION) {
                                    currentItem.language
                                } else {
                                    originalLanguage
                                }
                                // A server item with no local row is loaded in full.
                                val syncItem = SyncItem(currentItem.format, currentItem.name!!, language, country, arrayListOf(SyncAction.ADD_ITEM))
                                retVal = this.syncItem(syncItem)
                                if (!TextUtils.isEmpty(retVal)) {
                                    break
                                }
                            }
                        }
                    }
                    // A stop ends the parse; the selection below still runs over what was
                    // collected so far.
                    if (SyncManager.isStopRequested) break
                    // parser progress within the XML text
                    val newProgress = xmlPullParser.columnNumber * 100f / collection.xml!!.length
                    if (progress != newProgress) {
                        SyncManager.notifyStageProgress(SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS, newProgress, 100)
                        progress = newProgress
                    }
                }
                eventType = xmlPullParser.next()
            }
            // 100 is sent once the parse is done, whatever the last column-based value was.
            SyncManager.notifyStageProgress(SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS, 100f, 100)

            // An error from a list or movie collection returns before any limited item is synced.
            if (!TextUtils.isEmpty(retVal)) return retVal

            // finally synchronize a limited number of items
            var limitedCollectionItemsCount = 0
            // The selection works to a budget of 50 counted items. Series come first, then discs
            // leaving room for movies, then movies. Items referenced by selected discs are added
            // without being counted.
            val itemsToUpdate = ArrayList<VideoInfo>()
            // first TV series items (removed from the disc-referenced list)
            for (item in onlineSeries) {
                itemsToUpdate.add(item)
                ++limitedCollectionItemsCount
                // Removed from the referenced map so that the series is not added twice.
                localSeriesItems.remove(item.name!!)
            }
            // then TV series referenced by discs
            for (item in localSeriesItems.values) {
                // Disc-referenced series are added but not counted against the 50.
                itemsToUpdate.add(item)
            }

            // next discs, leaving room for movies
            for (item in onlineDiscs) {
                itemsToUpdate.add(item)
                ++limitedCollectionItemsCount
                // Discs stop with enough room left for the movies, capped at 10. Example: 4 series
                // counted, 30 movies, 50 discs. The count reaches 40 after 36 discs, 10<=10
                // breaks, and then 10 movies bring it to 50. With 2 series and 3 movies the break
                // comes at 47, after 45 discs. With no movies, discs fill up to 50.
                if (onlineMovies.size < 10) {
                    if (50 - limitedCollectionItemsCount <= onlineMovies.size) break
                } else {
                    if (50 - limitedCollectionItemsCount <= 10) break
                }
            }
            // Movies fill the rest of the budget and stop once the count reaches 50.
            for (item in onlineMovies) {
                itemsToUpdate.add(item)
                ++limitedCollectionItemsCount
                localMovieItems.remove(item.name!!)
                if (50 <= limitedCollectionItemsCount) {
                    break
                }
            }
            // then movies referenced by discs
            for (item in localMovieItems.values) {
                itemsToUpdate.add(item)
            }
            val selectedNames = itemsToUpdate.mapTo(HashSet()) { it.name }
            // Hidden titles are limited names that are not in the selection. Example: 64 limited
            // names of which 50 are selected gives 14. Disc-referenced items that were selected
            // count as selected.
            val numberOfNotVisibleToUserItems = limitedTitles.count { it !in selectedNames }
            // i is reused here as the count of synced items for the progress report.
            i = 0
            for (serverItem in itemsToUpdate) {
                // Matched and new items are decided as in the parse above; the first error breaks
                // out of the loop.
                if (map.containsKey(serverItem.name)) {
                    val localItem = map[serverItem.name]!!
                    val changedActions = collectChangedActions(serverItem, localItem)
                    if (!changedActions.isEmpty()) {
                        val country = if(serverItem.format == ItemType.MOVIE ||
                                serverItem.format == ItemType.TV_SERIES ||
                                serverItem.format == ItemType.MOVIE_COLLECTION) {
                            serverItem.quality
                        } else {
                            originalCountry
                        }
                        val language = if(serverItem.format == ItemType.MOVIE ||
                                serverItem.format == ItemType.TV_SERIES ||
                                serverItem.format == ItemType.TITLE_LIST ||
                                serverItem.format == ItemType.MOVIE_COLLECTION) {
                            serverItem.language
                        } else {
                            originalLanguage
                        }
                        val syncItem = SyncItem(serverItem.format, serverItem.name!!, language, country, changedActions)
                        retVal = this.syncItem(syncItem)
                        if (!TextUtils.isEmpty(retVal)) break
                    }
                    // Selected items leave the map so the last phase keeps them.
                    map.remove(serverItem.name)
                } else {
                    // new item
                    val country = if(serverItem.format == ItemType.MOVIE ||
                            serverItem.format == ItemType.TV_SERIES ||
                            serverItem.format == ItemType.MOVIE_COLLECTION) {
                        serverItem.quality
                    } else {
                        originalCountry
                    }
                    val language = if(serverItem.format == ItemType.MOVIE ||
                            serverItem.format == ItemType.TV_SERIES ||
                            serverItem.format == ItemType.TITLE_LIST ||
                            serverItem.format == ItemType.MOVIE_COLLECTION) {
                        serverItem.language
                    } else {
                        originalLanguage
                    }
                    val syncItem = SyncItem(serverItem.format, serverItem.name!!, language, country, arrayListOf(SyncAction.ADD_ITEM))
                    retVal = this.syncItem(syncItem)
                    if (!TextUtils.isEmpty(retVal)) break
                }
                if (SyncManager.isStopRequested) break
                ++i
                // Scaled to the counted total. Example: 56 items to update with a count of 50
                // gives 25 of 50 after 28 items.
                progress = i.toFloat() * limitedCollectionItemsCount / itemsToUpdate.size
                SyncManager.notifyStageProgress(SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION, progress, limitedCollectionItemsCount)
            }
            // The hidden count goes to params.retryCount and to preferences even after a stop or
            // error, because these lines run after the loop in every case. Listeners only hear of
            // it through notifyProfileStarted when it is above zero.
            params.retryCount = numberOfNotVisibleToUserItems

            // save not visible to user items count
            AppSettings.preferences?.edit()
                    ?.putInt(SettingKey.TotalVisibleToUserItemsCountInLimitedCollection.name, numberOfNotVisibleToUserItems)
                    ?.commit()

            // the user is told of the titles held back, when there are some
            if (numberOfNotVisibleToUserItems > 0) SyncManager.notifyProfileStarted(params)
        } else {  // full version
            // go through the XML and synchronize every changed or new item
            val factory = XmlPullParserFactory.newInstance()
            // Full version: every server item is synced as it is parsed, and there is no limit or
            // selection.
            factory.isNamespaceAware = true
            val xmlPullParser = factory.newPullParser()
            xmlPullParser.setInput(StringReader(collection.xml))
            // The XML length is the total for the column-based progress, which tracks the offset
            // for XML on one line.
            val totalParserProgress = collection.xml!!.length.toFloat()
            var progress = 0f
            var eventType = xmlPullParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    var currentItem: VideoInfo?
                    when (xmlPullParser.name) {
                        "Title"   -> {
                            // parse disc item
                            currentItem = VideoInfo()
                            // The tag parsing below matches the free-tier branch attribute for
                            // attribute, so both branches fill the same fields.
                            currentItem.format = ItemType.DISC
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDataChanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "DataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CoversChanged" -> {
                                        currentItem.length = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "MovieID" -> {
                                        currentItem.path = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "TVSeriesID" -> {
                                        currentItem.summary = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "WorksAsTVSeries" -> {
                                        currentItem.hidden = "true" == xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "Serie"   -> {
                            // parse TV series item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.TV_SERIES
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CountrySpecificDataChanged" -> {
                                        currentItem.position = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NeutralCountrySpecificDataChanged" -> {
                                        currentItem.totalSize = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LastEpisodeAdded" -> {
                                        currentItem.runtime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LastEpisodePersonalDataChanged" -> {
                                        currentItem.timestamp = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NumberOfEpisodes" -> {
                                        currentItem.width = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "NumberOfEpisodesInCollection" -> {
                                        currentItem.height = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "Country" -> {
                                        currentItem.quality = Country.fromInnerNameString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "OnlyDiscConnected" -> {
                                        currentItem.enabled = "true" == xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "Movie"   -> {
                            // parse movie item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.MOVIE
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CountrySpecificDataChanged" -> {
                                        currentItem.position = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NeutralCountrySpecificDataChanged" -> {
                                        currentItem.totalSize = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "Country" -> {
                                        currentItem.quality = Country.fromInnerNameString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    "OnlyDiscConnected" -> {
                                        currentItem.enabled = "true" == xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "List"   -> {
                            // parse list item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.TITLE_LIST
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        "MovieCollection"   -> {
                            // parse movie collection item
                            currentItem = VideoInfo()
                            currentItem.format = ItemType.MOVIE_COLLECTION
                            for (i in 0 until xmlPullParser.attributeCount) {
                                when (xmlPullParser.getAttributeName(i)) {
                                    "ID" -> {
                                        currentItem.name = xmlPullParser.getAttributeValue(i).lowercase(Locale.getDefault())
                                    }
                                    "PersonalDatachanged" -> {
                                        currentItem.duration = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CountrySpecificDataChanged" -> {
                                        currentItem.position = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "NeutralCountrySpecificDataChanged" -> {
                                        currentItem.totalSize = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageSpecifiedDataChanged" -> {
                                        currentItem.startTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "EnglishPartDataChanged" -> {
                                        currentItem.endTime = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "GlobalDataChanged" -> {
                                        currentItem.size = MediaUtils.parseDateMillis(xmlPullParser.getAttributeValue(i))
                                    }
                                    "LanguageCode" -> {
                                        currentItem.language = Language.fromLanguageCodeString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "Country" -> {
                                        currentItem.quality = Country.fromInnerNameString(xmlPullParser.getAttributeValue(i))
                                    }
                                    "CollectionNumber" -> {
                                        currentItem.count = xmlPullParser.getAttributeValue(i).toInt()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        else      -> currentItem = null
                    }
                    // isNew picks the progress stage: downloading for a new item, synchronizing
                    // for a matched or unknown tag.
                    val isNew: Boolean
                    if (currentItem != null) {
                        // A matched item is synced only when collectChangedActions finds a
                        // difference; either way it leaves the map.
                        if (map.containsKey(currentItem.name)) {
                            val localItem = map[currentItem.name]!!
                            val changedActions = collectChangedActions(currentItem, localItem)
                            if (!changedActions.isEmpty()) {
                                val country = if(currentItem.format == ItemType.MOVIE ||
                                        currentItem.format == ItemType.TV_SERIES ||
                                        currentItem.format == ItemType.MOVIE_COLLECTION) {
                                    currentItem.quality
                                } else {
                                    originalCountry
                                }
                                val language = if(currentItem.format == ItemType.MOVIE ||
                                        currentItem.format == ItemType.TV_SERIES ||
                                        currentItem.format == ItemType.TITLE_LIST ||
                                        currentItem.format == ItemType.MOVIE_COLLECTION) {
                                    currentItem.language
                                } else {
                                    originalLanguage
                                }
                                val syncItem = SyncItem(
                                        currentItem.format,
                                        currentItem.name!!,
                                        language,
                                        country,
                                        changedActions)
                                // The first error breaks out of the parse loop and is returned
                                // after it ends, before the removal phase.
                                retVal = this.syncItem(syncItem)
                                if (!TextUtils.isEmpty(retVal)) {
                                    break
                                }
                            }
                            // Removed even when unchanged, so that the last phase keeps it.
                            map.remove(currentItem.name)
                            isNew = false
                        } else {
                            // new item
                            val country = if(currentItem.format == ItemType.MOVIE ||
                                    currentItem.format == ItemType.TV_SERIES ||
                                    currentItem.format == ItemType.MOVIE_COLLECTION) {
                                currentItem.quality
                            } else {
                                originalCountry
                            }
                            val language = if(currentItem.format == ItemType.MOVIE ||
                                    currentItem.format == ItemType.TV_SERIES ||
                                    currentItem.format == ItemType.TITLE_LIST ||
                                    currentItem.format == ItemType.MOVIE_COLLECTION) {
                                currentItem.language
                            } else {
                                originalLanguage
                            }
                            val syncItem = SyncItem(currentItem.format, currentItem.name!!, language, country, arrayListOf(SyncAction.ADD_ITEM))
                            // A new item is loaded in full; the first error breaks out of the
                            // parse loop.
                            retVal = this.syncItem(syncItem)
                            if (!TextUtils.isEmpty(retVal)) {
                                break
                            }
                            isNew = true
                        }
                    } else {
                        isNew = false
                    }
                    // A stop ends the parse; the checks after the branch return null before any
                    // removal.
                    if (SyncManager.isStopRequested) break
                    // Same column-based percent as in the free tier, reported only when it
                    // changes.
                    val newProgress = 100f * xmlPullParser.columnNumber / totalParserProgress
                    if (progress != newProgress) {
                        SyncManager.notifyStageProgress(if(isNew) SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS else SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
                                newProgress,
                                100)
                        progress = newProgress
                    }
                }
                eventType = xmlPullParser.next()
            }
        }
        // Returning here on an error is required before removal: after a broken loop the map still
        // holds items the pass never reached, and they would be deleted as if absent online.
        if (!TextUtils.isEmpty(retVal)) return retVal
        // A stop also skips removal for the same reason.
        if (SyncManager.isStopRequested) return null

        // go through the items that are left and remove them
        val timeCollectionEnd = Date().time
        // Every entry left in the map is removed locally: absent online, or not selected in the
        // free tier.
        if (map.size > 0) {
            var i = 0
            val totalProgress = map.size.toFloat()
            for (vi in map.values) {
                // Language and country are UNDEFINED because the removal branches never read them.
                val syncItem = SyncItem(vi.format,
                        vi.name!!,
                        Language.UNDEFINED,
                        Country.UNDEFINED,
                        arrayListOf(SyncAction.REMOVE_ITEM))
                // The removal result is not read, so removal failures neither stop the phase nor
                // reach the listeners.
                this.syncItem(syncItem)
                if (SyncManager.isStopRequested) break
                i++
                val progress = 100f * i / totalProgress
                // Progress is the share of leftovers removed, e.g. 3 of 12 gives 25.
                SyncManager.notifyStageProgress(SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS, progress, 100)
            }
        }
        if (!TextUtils.isEmpty(retVal)) return retVal
        if (SyncManager.isStopRequested) return null

        return null
    }

    /**
     * Entry point on the AsyncTask worker thread. It marks the sync as running, gets the
     * collection, runs syncCollection, and then ends through reportResult, finishCancelled or the
     * CHANGING_COLLECTION shortcut. Stop checks come before the server call, after fetching and
     * after syncCollection. Any exception, including a parse failure or a failed !!, becomes a
     * failed result.
     */
    override fun doInBackground(vararg paramArgs: Unit): Unit {
        SyncManager.notifyProfileUpdate(params)
        SyncManager.status = SyncManager.SyncStatus.SYNCHRONIZING
        try {
            val collection: CollectionElements
            // The first stage is reported with a total of 0, before any network work starts.
            SyncManager.notifyStageProgress(SyncManager.CollectionStage.CONNECTING_TO_SERVER, 0.toFloat(), 0)
            if (SyncManager.isStopRequested) { // sync was cancelled, notify application
                finishCancelled()
                return Unit
            }
            // A collection set on SyncManager beforehand is used instead of calling the server.
            val ovveridenCollection = SyncManager.serverConnection
            if (ovveridenCollection != null) {
                collection = ovveridenCollection
                // Cleared right away so that the next run fetches from the server again.
                SyncManager.serverConnection = null
            } else {
                // call API to get collection elements
                val activity = ApiCall(ApiEndpoint.GetElementsInCollectionSimpleV2)
                val lastSyncTime = Date().time
                activity.forceRefresh = true
                activity.execute()
                if (activity.isSuccessful()) {
                    collection = (activity.parser as GenericApiResponseParser<CollectionElements>).result
                    // Only the server path sets currentServerId here. With an override, the value
                    // SyncManager already holds is what gets saved after a successful run.
                    SyncManager.currentServerId = collection.synchronizedDate
                } else {
                    // A failed fetch ends the run through reportResult with the API error, so
                    // FIRST_SYNC_FINISHED is not set.
                    val result = SyncManager.ServerCallResult()
                    result.message = activity.error
                    reportResult(result)
                    return Unit
                }
            }
            if (SyncManager.isStopRequested) { // sync was cancelled, notify application
                finishCancelled()
                return Unit
            }
            // A change to the collection goes on only while the local copy is current (the
            // server's SynchronizedDate is the one stored at the last sync): the result is then
            // not complete, and the screen that asked sends its change.
            if (request?.type == SyncManager.SyncTrigger.CHANGING_COLLECTION && collection.synchronizedDate == AppSettings.synchronizedDate) {
                SyncManager.status = SyncManager.SyncStatus.IDLE
                SyncManager.collectionTask = null
                notifyFinished(SyncManager.ServerCallResult(), false, false)
                return Unit
            }
            // Null means success or a stop; the stop is checked right below.
            val es = syncCollection(collection)
            if (!TextUtils.isEmpty(es)) {
                val result = SyncManager.ServerCallResult()
                result.message = es
                reportResult(result)
                return Unit
            }
            // A stop during syncCollection is reported as cancelled, not as an error.
            if (SyncManager.isStopRequested) { // sync was cancelled, notify application
                finishCancelled()
                return Unit
            }
            // The collection's SynchronizedDate is saved only after a run that ended without error or stop.
            SyncManager.currentServerId?.let { AppSettings.setSynchronizedDate(it) }
            // the favorites are part of the online collection: the newer side's lists win
            app.favorites.FavoritesSync.syncFavorites(false)
            // A result with no message counts as complete, and reportResult sets the first-sync
            // flag and the time.
            reportResult(SyncManager.ServerCallResult())
        } catch (ex: Exception) {
            // Reached from any throw inside the try, including XML, number parsing and casts. The
            // run always ends through reportResult here, so the task fields are reset.
            val result = SyncManager.ServerCallResult()
            // an exception without a message (a null hit by !!) still fails the sync
            result.message = ex.message ?: ex.toString()
            reportResult(result)
        }
        return Unit
    }
}
