/*
 * Coordinates background sync work and the plumbing around it as one process-wide object. Each
 * start method checks `status`, fills its own task slot and launches the task on the AsyncTask
 * thread pool. A slot must be null for a new task to be created, and nothing in this object sets a
 * slot back to null. Progress and results go out through the notify methods to every listener
 * still alive, on the calling thread. The rest are helpers: network checks, file downloads with
 * retries and cleanup of empty files, and loaders that fetch an item from the server, save it and
 * download its cover.
 */
package app.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import android.os.StatFs
import android.text.TextUtils
import api.response.CollectionElements
import api.response.GenericApiResponseParser
import app.database.DataFolders
import app.database.ItemDatabase
import app.movies.CoverImage
import app.movies.Country
import app.movies.Disc2
import app.movies.ItemDetails
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Language
import app.movies.Movie
import app.movies.PersonalData
import app.movies.Poster
import app.sync.ClearCollectionTask
import app.sync.CollectionSyncTask
import app.sync.DeleteItemsTask
import app.sync.DeleteUserAccountTask
import app.sync.PersonalDataSyncTask
import app.sync.ProfileSyncTask
import app.sync.ResetCollectionNumbersTask
import app.sync.SettingsSyncTask
import app.sync.SyncTask
import app.util.LocalizedStrings
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import settings.AppSettings

/**
 * Declared as a Kotlin object, so there is one instance for the process, and every caller and
 * background task reads and writes the same fields below.
 */
@Suppress("unused")
object SyncManager {
    /**
     * downloadBackdrop deletes one random file only when the folder holds more than this many
     * entries. Example: at 301 files one is deleted, leaving 300, and the new download brings it
     * back to 301, so the folder levels off just above the limit.
     */
    private const val MAX_CACHED_BACKDROPS = 300

    /**
     * A count of attempts, not of extra retries. downloadFile loops i = 1..3 and downloadToFile
     * loops attempt = 0..2, so each tries at most three times.
     */
    private const val DOWNLOAD_RETRIES = 3

    /**
     * Holds weak references, so registering here does not keep a listener alive. Entries whose
     * listener was collected stay in the list until forEachListener walks past them and removes
     * them.
     */
    private val listeners: ArrayList<WeakReference<SyncListener>> = ArrayList()

    /**
     * Set by cancelSync and cleared only by resetStopRequested, since the setter is private. The
     * start methods neither read it nor reset it.
     */
    var isStopRequested = false
        private set

    /**
     * The gate for every start method. Only IDLE counts as free, and nothing in this object
     * assigns it, so moving it between states falls to the code that runs the work.
     */
    var status: SyncStatus = SyncStatus.IDLE

    /**
     * Replaced as a whole by setSyncedItemIds and emptied by clearSyncedItems. While it is empty,
     * isItemSynced asks the database instead of this list.
     */
    private val syncedItemIds: ArrayList<String> = ArrayList()

    /**
     * Every read and write takes a lock on this list itself, so the set, contains and remove
     * operations do not interleave.
     */
    private val pendingItemIds: ArrayList<String> = ArrayList()

    /**
     * Filled by startSync. While non-null, startSync creates no new collection task.
     */
    var collectionTask: SyncTask? = null

    /**
     * Filled by startProfileSync with a SyncTask built from ServerCallParams. It is a separate
     * slot from collectionTask, so the two do not block each other's slot check.
     */
    var profileTask: SyncTask? = null

    /**
     * Filled by startPersonalDataSync. While non-null, further calls do nothing.
     */
    var personalDataTask: PersonalDataSyncTask? = null

    /**
     * Filled by startAddItems, the one start method that is still allowed while status is
     * ADDING_ITEMS.
     */
    var addItemsTask: CollectionSyncTask? = null

    /**
     * Filled by startDeleteItems.
     */
    internal var deleteItemsTask: DeleteUserAccountTask? = null

    /**
     * Filled by startUpdateDatabase.
     */
    internal var updateDatabaseTask: ClearCollectionTask? = null

    /**
     * Filled by startExtraSync.
     */
    var profileUpdateTask: ProfileSyncTask? = null

    /**
     * Filled by startServerTask. While non-null, startServerTask reports "Task already running."
     * instead of starting another.
     */
    var serverTask: SettingsSyncTask? = null

    /**
     * Together with the three fields below, reset to null by clearCache, which startSync calls
     * before launching a new collection task.
     */
    var serverConnection: CollectionElements? = null

    var currentServerId: String? = null

    var syncRequest: SyncRequest? = null

    var syncResult: SyncResult? = null

    /**
     * Every callback has an empty default body, so an implementation overrides only the events it
     * cares about. Each notify method below drives exactly one of these callbacks.
     */
    interface SyncListener {
        fun onBusy() {}
        fun onSyncFinished(result: SyncResult, params: SyncRequest) {}
        fun onProfileUpdate(params: ServerCallParams) {}
        fun onItemProgress(current: Int, total: Int) {}
        fun onMessage(result: MessageResult, params: DownloadRequest) {}
        fun onCoverResult(result: CoverResult, params: ItemIdListRequest) {}
        fun onPersonalDataResult(result: PersonalDataResult, params: PersonalDataRequest) {}
        fun onProfileStage(stage: ProfileStage, total: Int, current: Int) {}
        fun onStageResult(result: StageResult, params: EmptyRequest) {}
        fun onItemsAdded(result: ErrorResult, params: AddItemsRequest) {}
        fun onProfileResult(result: ServerCallResult, params: ServerCallParams) {}
        fun onPersonalDataStarted(params: PersonalDataRequest) {}
        fun onUpdateProgress(stage: UpdateStage, total: Int, current: Int) {}
        fun onProfileStarted(params: ServerCallParams) {}
        fun onProgressChanged(current: Int, total: Int) {}
        fun onStageProgress(stage: CollectionStage, percent: Float, total: Int) {}
        fun onExtraResult(result: ExtraResult, params: ExtraRequest) {}
        fun onCallResult(result: ServerResult, params: EmptyResult) {}
        fun onSyncRequested(params: SyncRequest) {}
        fun onItemListRequested(params: ItemIdListRequest) {}
        fun onTaskAccepted(params: EmptyResult) {}
        fun onProgress(total: Int, current: Int) {}
        fun onPersonalDataRequested(params: DownloadRequest) {}
        fun onServerTaskResult(result: SettingsSyncTask.SyncResult, params: SettingsSyncTask.SyncParams) {}
        fun onServerTaskStarted(params: SettingsSyncTask.SyncParams) {}
        fun onAddItemsStarted(params: AddItemsRequest) {}
        fun onSyncStopped() {}
        fun onExtraRequested(params: ExtraRequest) {}
        fun onErrorMessage(message: String?, value1: Int, value2: Int) {}
        fun onStageRequested(params: EmptyRequest) {}
    }

    /**
     * Reported through notifyStageProgress, together with a percent and a count.
     */
    enum class CollectionStage {
        CONNECTING_TO_SERVER,
        SYNCHRONIZING_COLLECTION_CHECKING_ITEMS,
        SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS,
        SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS,
        SYNCHRONIZING_LIMITED_COLLECTION,
        SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS
    }

    /**
     * Reported through notifyProfileStage to onProfileStage.
     */
    enum class ProfileStage {
        CONNECTING_TO_SERVER,
        COMPARING_PROFILES,
        CHECKING_MISSING_BOX_SET_CHILDREN,
        FINALIZING
    }

    /**
     * Reported through notifyUpdateProgress to onUpdateProgress.
     */
    enum class UpdateStage {
        CONNECTING_TO_SERVER,
        UPDATING_PROFILES
    }

    /**
     * isBusy treats every value except IDLE as busy. isBusyExcept lets startAddItems go on while
     * the status is ADDING_ITEMS.
     */
    enum class SyncStatus {
        IDLE,
        CHECKING_SYNC_STATE,
        SYNCHRONIZING,
        UPDATING_DATABASE,
        UPDATING_PROFILES,
        CHANGING_PERSONAL_DATA,
        ADDING_ITEMS,
        DELETING_ITEMS,
        DELETING_USER_ACCOUNT,
        CLEARING_COLLECTION,
        RESETTING_COLLECTION_NUMBERS,
        UPLOADING_SHARED_PREFERENCES
    }

    /**
     * Carried inside ErrorResult to onItemsAdded.
     */
    enum class StopReason {
        QUEUE_IS_EMPTY,
        USER_CANCELLED,
        FREE_LIMIT_REACHED,
        SYNCHRONIZATION_REQUIRED,
        ERROR
    }

    /**
     * The one required field of SyncRequest.
     */
    enum class SyncTrigger {
        FIRST_APP_LAUNCH,
        USER_CLICKED,
        CHANGING_COLLECTION
    }

    /**
     * downloadFile produces only UNDEFINED, EVERYTHING_IS_FINE and the four ERROR_DOWNLOADING_FILE
     * values. UNDEFINED comes back only when the retry count is below 1, because then the loop
     * never runs.
     */
    enum class DownloadResult {
        UNDEFINED,
        EVERYTHING_IS_FINE,
        ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND,
        ERROR_DOWNLOADING_FILE_CONNECTION_FAILED,
        ERROR_DOWNLOADING_FILE_STORAGE_ISSUE,
        ERROR_DOWNLOADING_FILE_STORAGE_FULL,
        ERROR_PARSING_XML,
        ERROR_PARSING_XML_DOCUMENT_NULL,
        ERROR_PARSING_XML_MISSING_MAIN_NODE
    }

    /**
     * Implements Serializable, so whatever is put in extra must itself be Serializable for the
     * whole request to serialize.
     */
    class SyncRequest(val type: SyncTrigger) : Serializable {
        var itemId: String? = null

        var extra: Serializable? = null
    }

    class ItemSyncRequest(
        val itemType: ItemType,
        val itemIdOnServer: String,
        val language: Language,
        val country: Country,
        val actions: ArrayList<Any>,
        val fullSync: Boolean
    )

    /**
     * The collections are vals created empty, so producers fill them in place rather than
     * replacing them. ArrayList and HashMap are Serializable, which keeps the whole result
     * serializable.
     */
    class SyncResult : Serializable {
        var isComplete = false
        var cancelled = false
        var message: String? = null
        var errorText: String? = null
        var lastItemId: String? = null
        var addedCount: Int = 0
        var updatedCount: Int = 0
        var removedCount: Int = 0
        val changedItemIds: ArrayList<String> = ArrayList()
        val coverPaths: HashMap<String, String> = HashMap()
        val backdropPaths: HashMap<String, String> = HashMap()
        val actorPaths: HashMap<String, String> = HashMap()
    }

    class ServerCallParams {
        var endpoint: String? = null
        var payload: Serializable? = null
        var retryCount: Int = -1
    }

    class ServerCallResult {
        var isSuccess = false
        var message: String? = null
    }

    /**
     * The three constructor lists are fixed at creation. extraData and completed may be set
     * afterwards.
     */
    class PersonalDataRequest(
        val itemIds: ArrayList<String>,
        val personalData: PersonalData,
        val dataFields: ArrayList<ItemField>
    ) {
        var extraData: HashMap<String, Any>? = null
        var completed = false
    }

    class PersonalDataResult(val success: Boolean, val message: String?)

    class AddItemsRequest(val itemId: String?) {
        var message: String? = null
    }

    class ErrorResult(val reason: StopReason, val value: Int, val message: String?)

    /**
     * Used as the parameter of startDownloadTask and of the onMessage and onPersonalDataRequested
     * callbacks.
     */
    class DownloadRequest {
        val itemIds: ArrayList<String> = ArrayList()
        var reloadCovers: Boolean = false
        var reloadActors: Boolean = false
    }

    class MessageResult(val isError: Boolean, val value: Int, val text: String?)

    class EmptyRequest

    class StageResult(val text: String?)

    class EmptyResult

    class ServerResult(val message: String?)

    class ExtraRequest {
        var extras: HashMap<String, Any>? = null
    }

    class ExtraResult {
        var success = false
        var message: String? = null
    }

    class ItemIdListRequest(val itemIds: ArrayList<String>)

    class CoverResult(val success: Boolean, val path: String?)

    enum class ProfileUpdateType {
        UPDATE_PROFILE_DATA,
        RELOAD_ACTORS,
        RELOAD_COVERS,
        RELOAD_COMPLETENESS
    }

    /**
     * Null is ignored. The scan compares with ==, which calls equals, so adding the same listener
     * twice leaves a single entry. Collected references found during the scan are left in place
     * here.
     */
    fun addListener(listener: SyncListener?) {
        var existing: SyncListener?
        if (listener == null) return

        var i = listeners.size - 1
        while (i >= 0) {
            existing = listeners[i].get()
            if (existing == listener) {
                return
            }
            i--
        }

        // New listeners are appended at the end, and forEachListener visits them first because it
        // walks backwards.
        listeners.add(WeakReference(listener))
    }

    /**
     * Null is ignored, and a listener that is not registered leaves the list unchanged.
     */
    fun removeListener(listener: SyncListener?) {
        if (listener == null) {
            return
        }

        var existingRef: WeakReference<SyncListener>? = null
        var existingL: SyncListener?
        var i = listeners.size - 1
        // existingRef is reset to null on each miss and the loop breaks on a hit, so after the
        // loop it is non-null only if a match was found.
        while (i >= 0) {
            existingRef = listeners[i]
            existingL = existingRef.get()
            if (existingL == listener) {
                existingRef = listeners[i]
                break
            } else {
                existingRef = null
            }
            i--
        }


        if (existingRef != null) {
            // ArrayList.remove(Object) matches with equals, and WeakReference does not override
            // equals, so this removes exactly the entry found above.
            listeners.remove(existingRef)
        }
    }

    // Walks the listeners from last to first and drops references that were collected
    private inline fun forEachListener(action: (SyncListener) -> Unit) {
        var i = listeners.size - 1
        while (i >= 0) {
            val I: Int = i--
            val listener = listeners[I].get()
            if (listener != null) {
                action(listener)
            } else {
                // Removal is by object, which for WeakReference means by identity, so only this
                // cleared reference goes.
                listeners.remove(listeners[I])
            }
        }
    }

    /**
     * Like every notify method below, this passes its arguments positionally and unchanged to one
     * callback on each live listener, synchronously on the calling thread.
     */
    fun notifyProgressChanged(value1: Int, value2: Int) {
        forEachListener { it.onProgressChanged(value1, value2) }
    }

    fun notifyErrorMessage(title: String?, type: Int, value: Int) {
        forEachListener { it.onErrorMessage(title, type, value) }
    }

    fun notifyItemProgress(value1: Int, value2: Int) {
        forEachListener { it.onItemProgress(value1, value2) }
    }

    fun notifyStageProgress(stage: CollectionStage, percent: Float, remaining: Int) {
        forEachListener { it.onStageProgress(stage, percent, remaining) }
    }

    fun notifyProfileStage(stage: ProfileStage, current: Int, total: Int) {
        forEachListener { it.onProfileStage(stage, current, total) }
    }

    fun notifyUpdateProgress(stage: UpdateStage, total: Int, current: Int) {
        forEachListener { it.onUpdateProgress(stage, total, current) }
    }

    fun notifyServerCallResult(result: ServerResult, params: EmptyResult) {
        forEachListener { it.onCallResult(result, params) }
    }

    fun notifyProgress(progressTotal: Int, progressCurrent: Int) {
        forEachListener { it.onProgress(progressTotal, progressCurrent) }
    }

    fun notifyStageResult(result: StageResult, params: EmptyRequest) {
        forEachListener { it.onStageResult(result, params) }
    }

    fun notifyCoverResult(result: CoverResult, params: ItemIdListRequest) {
        forEachListener { it.onCoverResult(result, params) }
    }

    fun notifyMessage(result: MessageResult, params: DownloadRequest) {
        forEachListener { it.onMessage(result, params) }
    }

    fun notifyProfileStarted(params: ServerCallParams) {
        forEachListener { it.onProfileStarted(params) }
    }

    fun notifySyncRequested(params: SyncRequest) {
        forEachListener { it.onSyncRequested(params) }
    }

    fun notifyExtraRequested(params: ExtraRequest) {
        forEachListener { it.onExtraRequested(params) }
    }

    fun notifyPersonalDataRequested(params: DownloadRequest) {
        forEachListener { it.onPersonalDataRequested(params) }
    }

    fun notifyItemsAdded(result: ErrorResult, params: AddItemsRequest) {
        forEachListener { it.onItemsAdded(result, params) }
    }

    fun notifyExtraResult(result: ExtraResult, params: ExtraRequest) {
        forEachListener { it.onExtraResult(result, params) }
    }

    fun notifyStageRequested(params: EmptyRequest) {
        forEachListener { it.onStageRequested(params) }
    }

    fun notifyServerTaskStarted(params: SettingsSyncTask.SyncParams) {
        forEachListener { it.onServerTaskStarted(params) }
    }

    fun notifyServerTaskResult(result: SettingsSyncTask.SyncResult, params: SettingsSyncTask.SyncParams) {
        forEachListener { it.onServerTaskResult(result, params) }
    }

    fun notifyItemListRequested(params: ItemIdListRequest) {
        forEachListener { it.onItemListRequested(params) }
    }

    fun notifyTaskAccepted(params: EmptyResult) {
        forEachListener { it.onTaskAccepted(params) }
    }

    fun notifyPersonalDataResult(result: PersonalDataResult, params: PersonalDataRequest) {
        forEachListener { it.onPersonalDataResult(result, params) }
    }

    fun notifyProfileUpdate(params: ServerCallParams) {
        forEachListener { it.onProfileUpdate(params) }
    }

    fun notifyAddItemsStarted(params: AddItemsRequest) {
        forEachListener { it.onAddItemsStarted(params) }
    }

    fun notifyStopped() {
        forEachListener { it.onSyncStopped() }
    }

    fun notifyBusy() {
        forEachListener { it.onBusy() }
    }

    fun notifySyncFinished(result: SyncResult, params: SyncRequest) {
        forEachListener { it.onSyncFinished(result, params) }
    }

    fun notifyPersonalDataStarted(params: PersonalDataRequest) {
        forEachListener { it.onPersonalDataStarted(params) }
    }

    fun notifyProfileResult(result: ServerCallResult, params: ServerCallParams) {
        forEachListener { it.onProfileResult(result, params) }
    }

    /**
     * Only raises the flag and tells listeners. status is not touched, so isBusy keeps returning
     * true until something else sets it back to IDLE.
     */
    fun cancelSync() {
        isStopRequested = true
        notifyStopped()
    }

    fun isBusy(): Boolean = status != SyncStatus.IDLE

    /**
     * True only when some other non-idle status is set. Example: with status ADDING_ITEMS and
     * exceptStatus ADDING_ITEMS it returns false, so startAddItems moves on to its slot check.
     */
    fun isBusyExcept(exceptStatus: SyncStatus): Boolean {
        return status != SyncStatus.IDLE && status != exceptStatus
    }

    /**
     * Returns false when there is no active network or no capabilities for it. On API 23 and
     * later, only Wi‑Fi, cellular, Ethernet and Bluetooth transports count. Older versions fall
     * back to NetworkInfo.isConnected.
     */
    fun hasNetworkConnection(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lastVersion = 23 // Android 6.0
        return if (Build.VERSION.SDK_INT >= lastVersion) {
            val networkInfo = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(networkInfo)
                ?: return false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        } else {
            val active = cm.activeNetworkInfo ?: return false
            active.isConnected
        }
    }

    /**
     * A null context makes the safe call yield a null manager, and the method then returns false.
     * Only Wi‑Fi always passes. Mobile passes only with allowMobile, and every other type, such as
     * Ethernet, gives false.
     */
    fun isWifiOrAllowedMobile(context: Context?, allowMobile: Boolean): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo
        if (info != null) {
            return when {
                info.type == ConnectivityManager.TYPE_WIFI -> true
                // Mobile data of any subtype (UMTS, LTE ...) is accepted when allowed.
                allowMobile && info.type == ConnectivityManager.TYPE_MOBILE -> true
                else -> false
            }
        }
        return false
    }

    /**
     * The threshold is 10 × 1024 × 1024 = 10,485,760 bytes. StatFs measures the filesystem that
     * holds the path. Any exception returns true, so downloadFile then reports a storage issue
     * rather than full storage.
     */
    private fun hasFreeSpace(path: String): Boolean {
        return try {
            val stat = StatFs(File(path).path)
            val freeBytes = stat.freeBytes
            freeBytes > 10 * 1024L * 1024L
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Tries up to `retries` times. Each attempt recreates the folder and file, reads the whole
     * body into memory and writes it in one go. Success returns at once. Each failure overwrites
     * result, so the value returned describes the last attempt.
     */
    private fun downloadFile(url: String, outPath: String, retries: Int): DownloadResult {
        var result = DownloadResult.UNDEFINED

        var i = 1
        while (i <= retries) {
            try {
                val fileUrl = URL(url)
                val slash = outPath.lastIndexOf('/')
                // A path without '/' gives an empty folder name here.
                val folder = if (slash >= 0) outPath.substring(0, slash) else ""
                val folderFile = File(folder)
                if (!folderFile.exists()) folderFile.mkdirs()
                val outFile = File(outPath)
                if (!outFile.exists()) outFile.createNewFile()
                val connection = fileUrl.openConnection()
                try {
                    val input = BufferedInputStream(connection.getInputStream(), 8192)
                    val buffer = ByteArrayOutputStream()
                    val tmp = ByteArray(1024)
                    var read: Int
                    // use closes the input stream even when read throws partway through.
                    input.use {
                        while (input.read(tmp, 0, tmp.size).also { read = it } != -1) {
                            buffer.write(tmp, 0, read)
                        }
                    }
                    // Written only after the full body has been read, so a failed read never
                    // leaves partial data in the file.
                    FileOutputStream(outFile).use { fos -> fos.write(buffer.toByteArray()) }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
                return DownloadResult.EVERYTHING_IS_FINE
            } catch (e: FileNotFoundException) {
                result = DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND
            } catch (e: UnknownHostException) {
                result = DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED
            } catch (e: IOException) {
                // An I/O failure counts as full storage only when 10 MiB or less is free.
                result = if (hasFreeSpace(outPath)) {
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE
                } else {
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL
                }
            } catch (e: Exception) {
                result = DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED
            }
            i++
        }
        // Removes an empty leftover so that the File.exists checks in downloadCoverOfType and
        // getDiscCoverError do not mistake it for a cached cover on the next call.
        File(outPath).let { if (it.exists() && it.length() == 0L) it.delete() }
        return result
    }

    /**
     * Returns null on success, and also when url or filePath is empty because nothing is attempted
     * then. Otherwise it returns the message of the last exception, which may itself be null.
     * Unlike downloadFile, every exception type is treated the same way.
     */
    fun downloadToFile(url: String?, filePath: String?): String? {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filePath)) {
            var error: String? = null
            var attempt = 0
            while (attempt < DOWNLOAD_RETRIES) {
                try {
                    // filePath is non-null here because TextUtils.isEmpty returned false for it.
                    val slash = filePath!!.lastIndexOf('/')
                    val folder = if (slash >= 0) filePath.substring(0, slash) else ""
                    val folderFile = File(folder)
                    if (!folderFile.exists()) folderFile.mkdirs()
                    val outFile = File(filePath)
                    if (!outFile.exists()) outFile.createNewFile()
                    val connection = URL(url).openConnection()
                    try {
                        val input = BufferedInputStream(connection.getInputStream(), 8192)
                        val buffer = ByteArrayOutputStream()
                        // Copies 50 bytes per read, against 1024 in downloadFile. The buffered
                        // stream still fetches up to 8192 bytes at a time from the connection.
                        val tmp = ByteArray(50)
                        var read: Int
                        input.use {
                            while (input.read(tmp, 0, tmp.size).also { read = it } != -1) {
                                buffer.write(tmp, 0, read)
                            }
                        }
                        FileOutputStream(outFile).use { fos -> fos.write(buffer.toByteArray()) }
                    } finally {
                        (connection as? HttpURLConnection)?.disconnect()
                    }
                    return null
                } catch (e: Exception) {
                    error = e.message
                    attempt++
                }
            }
            // Same empty-file cleanup as downloadFile, run only after every attempt has failed.
            File(filePath!!).let { if (it.exists() && it.length() == 0L) it.delete() }
            return error
        }
        return null
    }

    /**
     * Drops the cached server values and sync request and result. Runtime.gc only asks the JVM for
     * a collection.
     */
    fun clearCache() {
        serverConnection = null
        currentServerId = null
        syncRequest = null
        syncResult = null
        Runtime.getRuntime().gc()
    }

    /**
     * Nothing in the start methods clears the stop flag, so after cancelSync it stays true until
     * this is called.
     */
    fun resetStopRequested() {
        isStopRequested = false
    }

    /**
     * Copies the elements, so later changes to the caller's list do not affect this one.
     */
    fun setSyncedItemIds(itemIds: ArrayList<String>) {
        synchronized(syncedItemIds) {
            syncedItemIds.clear()
            syncedItemIds.addAll(itemIds)
        }
    }

    fun setPendingItemIds(itemIds: ArrayList<String>) {
        synchronized(pendingItemIds) {
            pendingItemIds.clear()
            pendingItemIds.addAll(itemIds)
        }
    }

    fun clearSyncedItems() {
        synchronized(syncedItemIds) {
            syncedItemIds.clear()
        }
    }

    /**
     * An empty list sends the question to ItemDatabase.isItemAddPending. Example: after
     * clearSyncedItems, every call is answered from the database until setSyncedItemIds fills the
     * list again.
     */
    fun isItemSynced(itemId: String): Boolean {
        if (syncedItemIds.isEmpty()) {
            return ItemDatabase.isItemAddPending(itemId)
        }
        return synchronized(syncedItemIds) { syncedItemIds.contains(itemId) }
    }

    fun isItemPending(itemId: String): Boolean {
        return synchronized(pendingItemIds) { pendingItemIds.contains(itemId) }
    }

    /**
     * Removes one occurrence by equals. An id that is not present leaves the list unchanged.
     */
    fun removePendingItem(itemId: String) {
        synchronized(pendingItemIds) {
            pendingItemIds.remove(itemId)
        }
    }

    /**
     * When busy, only notifyBusy is called. When the slot is already taken, the call does nothing
     * and notifies no one. Only this start method clears the cache first.
     */
    fun startSync(params: SyncRequest) {
        if (isBusy()) {
            notifyBusy()
            return
        }
        if (collectionTask == null) {
            clearCache()
            collectionTask = SyncTask(params)
            collectionTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * The start methods from here to startPersonalDataSync follow the same pattern as startSync
     * without clearing the cache. Busy leads to notifyBusy, and an occupied slot makes the call a
     * no-op.
     */
    fun startUpdateDatabase(params: EmptyResult) {
        if (isBusy()) { notifyBusy(); return }
        if (updateDatabaseTask == null) {
            updateDatabaseTask = ClearCollectionTask(params)
            updateDatabaseTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun startDeleteItems(params: EmptyRequest) {
        if (isBusy()) { notifyBusy(); return }
        if (deleteItemsTask == null) {
            deleteItemsTask = DeleteUserAccountTask(params)
            deleteItemsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun startProfileSync(params: ServerCallParams) {
        if (isBusy()) { notifyBusy(); return }
        if (profileTask == null) {
            profileTask = SyncTask(params)
            profileTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun startExtraSync(params: ExtraRequest) {
        if (isBusy()) { notifyBusy(); return }
        if (profileUpdateTask == null) {
            profileUpdateTask = ProfileSyncTask(params)
            profileUpdateTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    fun startPersonalDataSync(params: PersonalDataRequest) {
        if (isBusy()) { notifyBusy(); return }
        if (personalDataTask == null) {
            personalDataTask = PersonalDataSyncTask(params)
            personalDataTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Also passes while status is ADDING_ITEMS. A second add made while the first task still
     * occupies addItemsTask still does nothing, because of the slot check.
     */
    fun startAddItems(params: AddItemsRequest) {
        if (isBusyExcept(SyncStatus.ADDING_ITEMS)) {
            notifyBusy()
            return
        }
        if (addItemsTask == null) {
            addItemsTask = CollectionSyncTask(params)
            addItemsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Keeps no slot, so each call made while status is IDLE launches another task.
     */
    fun startLoadItems(params: ItemIdListRequest) {
        if (isBusy()) { notifyBusy(); return }
        val t = ResetCollectionNumbersTask(params)
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Like startLoadItems, this keeps no slot and starts a new task on every call made while idle.
     */
    fun startDownloadTask(params: DownloadRequest) {
        if (isBusy()) { notifyBusy(); return }
        val t = DeleteItemsTask(params)
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The only start method that reports refusal back to listeners and returns a result. true
     * means a task was launched, and false means a SyncResult with a message was sent instead.
     */
    fun startServerTask(params: SettingsSyncTask.SyncParams): Boolean {
        if (isBusy()) {
            notifyServerTaskResult(SettingsSyncTask.SyncResult(false, "Server Manager is busy."), params)
            return false
        }
        if (serverTask == null) {
            serverTask = SettingsSyncTask(params)
            serverTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            return true
        } else {
            notifyServerTaskResult(SettingsSyncTask.SyncResult(false, "Task already running."), params)
            return false
        }
    }

    /**
     * Uses only the first poster and downloads only when findCoverPath finds no front cover for
     * the item. The string returned by downloadToFile is ignored here.
     */
    fun downloadMovieCover(movie: Movie) {
        if (movie.images2.size > 0) {
            val side = CoverImage.CoverSide.FRONT
            if (DataFolders.findCoverPath(movie.idOnServer, side) == null) {
                var size: CoverImage.CoverSize
                var url: String?
                if (!MyMoviesApp.isHdpi && !MyMoviesApp.isXhdpi && !MyMoviesApp.isXxhdpi && !MyMoviesApp.isXxxhdpi) {
                    size = CoverImage.CoverSize.THUMB
                    url = movie.images2[0].thumbFile
                } else {
                    size = CoverImage.CoverSize.BIG_THUMB
                    url = movie.images2[0].bigThumbFile
                }
                // The density-based URL was empty, so the size configured in AppSettings is tried
                // next. Example: on an hdpi device with an empty bigThumbFile and MEDIUM
                // configured, mediumFile is used.
                if (TextUtils.isEmpty(url)) {
                    size = AppSettings.coverSize
                    url = when (size) {
                        CoverImage.CoverSize.THUMB -> movie.images2[0].thumbFile
                        CoverImage.CoverSize.BIG_THUMB -> movie.images2[0].bigThumbFile
                        CoverImage.CoverSize.MEDIUM -> movie.images2[0].mediumFile
                        CoverImage.CoverSize.FULL_SIZE -> movie.images2[0].file
                        else -> ""
                    }
                }
                // Falls back to the largest size the poster has a URL for
                if (TextUtils.isEmpty(url)) {
                    if (!TextUtils.isEmpty(movie.images2[0].file)) {
                        size = CoverImage.CoverSize.FULL_SIZE
                        url = movie.images2[0].file
                    } else if (!TextUtils.isEmpty(movie.images2[0].mediumFile)) {
                        size = CoverImage.CoverSize.MEDIUM
                        url = movie.images2[0].mediumFile
                    } else if (!TextUtils.isEmpty(movie.images2[0].bigThumbFile)) {
                        size = CoverImage.CoverSize.BIG_THUMB
                        url = movie.images2[0].bigThumbFile
                    } else if (!TextUtils.isEmpty(movie.images2[0].thumbFile)) {
                        size = CoverImage.CoverSize.THUMB
                        url = movie.images2[0].thumbFile
                    }
                }
                // The path is built from the size actually chosen, so the file is stored under the
                // size that was fetched. If every URL was empty, downloadToFile returns without
                // doing anything.
                downloadToFile(url, DataFolders.getCoverPath(movie.idOnServer, size, side))
            }
        }
    }

    /**
     * Uses the cover size from AppSettings.
     */
    fun downloadCover(itemId: String, poster: Poster?): String? {
        return downloadCoverOfType(itemId, poster, AppSettings.coverSize)
    }

    /**
     * Returns null for a null poster, for an existing file and for an empty URL, without
     * downloading. ULTRA fetches poster.file like FULL_SIZE but saves it under the ULTRA path.
     * Otherwise failures become localized messages.
     */
    fun downloadCoverOfType(itemId: String, poster: Poster?, coverType: CoverImage.CoverSize): String? {
        if (poster == null) return null
        val file = DataFolders.getCoverPath(itemId, coverType, CoverImage.CoverSide.FRONT)
        if (!File(file).exists()) {
            var url: String? = null
            when (coverType) {
                CoverImage.CoverSize.THUMB -> url = poster.thumbFile
                CoverImage.CoverSize.BIG_THUMB -> url = poster.bigThumbFile
                CoverImage.CoverSize.MEDIUM -> url = poster.mediumFile
                CoverImage.CoverSize.FULL_SIZE -> url = poster.file
                CoverImage.CoverSize.ULTRA -> url = poster.file
                else -> url = null
            }
            if (!TextUtils.isEmpty(url)) {
                var result = downloadFile(url!!, file, DOWNLOAD_RETRIES)
                var error: String?
                when (result) {
                    // coverFailed is formatted with the item id and an empty second argument,
                    // where getDiscCoverError passes title and edition.
                    DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND -> error = String.format(
                        LocalizedStrings.coverFailed, itemId, ""
                    )
                    DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED -> error = LocalizedStrings.connectionFailedPrompt
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE -> error = LocalizedStrings.storageProblem
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL -> error = LocalizedStrings.storageFullProblem
                    else -> error = null
                }
                if (!TextUtils.isEmpty(error)) return error
            }
        }
        return null
    }

    /**
     * Calls deleteAllCovers for the given id, requests the disc with personal data, applies the
     * actor limit, saves to the database and calls deleteAllCovers again for the server id. It
     * then fetches the cover. The first non-null error at any step is returned, and null means
     * every step passed.
     */
    fun loadDiscTitle(itemId: String, completeData: Boolean): String? {
        val actorLimit = AppSettings.actorLimit.toInt()
        ItemDatabase.lookupItem(itemId)
        DataFolders.deleteAllCovers(itemId)
        val request = ApiCall(ApiEndpoint.LoadDiscTitleAndPersonalDataById)
        request.addParam("titleid", itemId)
        request.addParam("loadtype", "Synchronization")
        request.addParam("actorlimit", actorLimit.toString())
        // The server receives the flag as the literal text "true" or "false".
        if (completeData) {
            request.addParam("completedata", "true")
        } else {
            request.addParam("completedata", "false")
        }
        request.execute()
        if (!request.isSuccessful()) return request.getError()

        @Suppress("UNCHECKED_CAST")
        val dp = request.getParser() as GenericApiResponseParser<Disc2?>
        val disc = dp.result
        // A successful call whose parser yields no disc is reported with this fixed message.
        if (disc == null) return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."

        // Set before saveToDatabase, so the save runs with the limit read from AppSettings.
        disc.cast.setActorLimit(actorLimit)
        val databaseError = disc.saveToDatabase()
        if (databaseError != null) return databaseError

        // A non-null return from deleteAllCovers is treated as an error message and stops the load
        // before the cover download.
        val folderError = DataFolders.deleteAllCovers(disc.idOnServer)
        if (folderError != null) return folderError

        val coverError = getDiscCoverError(disc)
        if (coverError != null) return coverError

        return null
    }

    /**
     * Same sequence as loadDiscTitle, but for a movie, with the country's display name and
     * language code as parameters. The cover is chosen and downloaded before the movie is saved,
     * so a cover error returns without saving.
     */
    fun loadMovie(itemId: String, country: Country, language: Language): String? {
        val actorLimit = AppSettings.actorLimit.toInt()
        ItemDatabase.lookupItem(itemId)
        DataFolders.deleteAllCovers(itemId)
        val request = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
        request.addParam("movieid", itemId)
        request.addParam("country", country.displayName)
        request.addParam("languagecode", language.code)
        request.addParam("loadtype", "Synchronization")
        request.addParam("actorlimit", actorLimit.toString())
        request.execute()
        if (!request.isSuccessful()) return request.getError()

        @Suppress("UNCHECKED_CAST")
        val movieParser = request.getParser() as GenericApiResponseParser<Movie?>
        val movie = movieParser.result
        if (movie == null) return "Error parsing XML response of LoadMovieWithPersonalData command."

        // Stored as posterHash when the chosen poster has an empty id.
        val noPoster = "NO_POSTER"
        if (movie.images2.size > 0) {
            // Prefers the default poster, otherwise the one with the highest priority
            var maxPriority = Int.MIN_VALUE
            var poster: Poster? = null
            // Example: with ratings 3, 7 and 5 and none user-selected, the poster rated 7 wins.
            // Ties keep the earlier one because the comparison is strict. A user-selected
            // candidate ends the loop at once.
            for (candidate in movie.images2) {
                if (candidate.isUserSelected) {
                    poster = candidate
                    break
                }
                if (candidate.rating > maxPriority) {
                    maxPriority = candidate.rating
                    poster = candidate
                }
            }
            // maxPriority starts at Int.MIN_VALUE, so poster stays null only if every rating
            // equals Int.MIN_VALUE. The first poster is then used.
            if (poster == null && !movie.images2.isEmpty()) {
                poster = movie.images2[0]
            }
            if (poster != null) {
                val coverError = downloadCover(movie.idOnServer, poster)
                if (coverError != null) return coverError
                movie.posterHash = if (!TextUtils.isEmpty(poster.id)) poster.id else noPoster
            }
        } else {
            // With no posters in the response, the server is asked for an inherited cover. If that
            // request fails, it is skipped, and the movie is saved with posterHash unchanged.
            val coverRequest = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
            coverRequest.addParam("movieid", movie.idOnServer)
            coverRequest.addParam("languagecode", movie.settingsLanguage.code)
            coverRequest.execute()
            if (coverRequest.isSuccessful()) {
                @Suppress("UNCHECKED_CAST")
                val posterParser = coverRequest.getParser() as GenericApiResponseParser<Poster>
                val poster = posterParser.result
                val coverError = downloadCover(movie.idOnServer, poster)
                if (coverError != null) return coverError
                movie.posterHash = if (!TextUtils.isEmpty(poster.id)) poster.id else noPoster
            }
        }

        movie.cast.setActorLimit(actorLimit)
        val databaseError = movie.saveToDatabase()
        if (databaseError != null) return databaseError

        return null
    }

    /**
     * Evicts at most one cached file, then uses the first non-empty of director, title and studio
     * as the download URL, in that order. Returns null on success and otherwise an error string.
     */
    fun downloadBackdrop(backdrop: ItemDetails, backdropImageFilePath: String): String? {
        val error: String?

        // Keeps the backdrop cache bounded by deleting a random file
        val backdropsFolder = File(DataFolders.getBackdropsFolder())
        // listFiles returns null when the folder is missing or unreadable, and eviction is then
        // skipped.
        val files = backdropsFolder.listFiles()
        if (files != null && files.size > MAX_CACHED_BACKDROPS) {
            // The file is chosen at random among all entries in the folder, before the new
            // download and whatever its outcome.
            files[Random().nextInt(files.size)].delete()
        }

        if (!TextUtils.isEmpty(backdrop.director)) {
            error = downloadToFile(backdrop.director!!, backdropImageFilePath)
        } else if (!TextUtils.isEmpty(backdrop.title)) {
            error = downloadToFile(backdrop.title!!, backdropImageFilePath)
        } else if (!TextUtils.isEmpty(backdrop.studio)) {
            error = downloadToFile(backdrop.studio!!, backdropImageFilePath)
        } else {
            error = "Error no appropriate Backdrop."
        }

        return error
    }

    /**
     * Fetches only the size from AppSettings.coverSize and skips a file that already exists. The
     * disc's cover of that size is its front cover.
     */
    fun getDiscCoverError(disc: Disc2?): String? {
        // Returns null with no download for a null disc, for a size with no entry in coversByType,
        // for an image without a source URL, and for a file already on disk.
        if (disc == null) return null
        val size = AppSettings.coverSize
        val coverImage = disc.cover.coversByType[size]
        if (coverImage != null && coverImage.hasSourceUrl()) {
            val path = DataFolders.getCoverPath(disc.idOnServer, size, CoverImage.CoverSide.FRONT)
            if (!File(path).exists()) {
                val result = downloadFile(coverImage.sourceUrl!!, path, DOWNLOAD_RETRIES)
                val error: String?
                when (result) {
                    // The not-found message names the disc by title and edition. The other three
                    // errors use the same fixed strings as downloadCoverOfType.
                    DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND -> error = String.format(
                        LocalizedStrings.coverFailed, disc.title, disc.edition
                    )
                    DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED -> error = LocalizedStrings.connectionFailedPrompt
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE -> error = LocalizedStrings.storageProblem
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL -> error = LocalizedStrings.storageFullProblem
                    else -> error = null
                }
                if (!TextUtils.isEmpty(error)) return error
            }
        }
        return null
    }
}
