package app.filter

import android.os.AsyncTask
import android.util.Base64
import app.progress.LoadingStateTask
import app.util.LocalizedStrings
import settings.AppSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Keeps the saved collection filters, the quick filter and the filter that is applied to the
 * collection now. Filters are stored Java-serialized in the app preferences.
 */
object FilterManager {
    private const val KEY_FILTERS = "CollectionFilters"
    private const val KEY_QUICK_FILTER = "CollectionQuickFilter"
    private const val KEY_CURRENT_FILTER = "CollectionCurrentFilter"

    val instance: FilterManager
        get() = this

    private var loaded = false
    private val savedFilters = ArrayList<CollectionFilter>()
    private var quickFilter = CollectionFilter(FilterType2.QUICK_FILTER)
    private var activeFilter = CollectionFilter(FilterType2.NO_FILTER)
    private var syncTask: LoadingStateTask? = null

    /** The filter applied to the collection; a NO_FILTER filter when none is. */
    @get:JvmName("currentFilter")
    @set:JvmName("currentFilter")
    var currentFilter: CollectionFilter
        get() {
            load()
            return activeFilter
        }
        set(value) {
            load()
            activeFilter = value
            if (value.type == FilterType2.QUICK_FILTER) quickFilter = value
        }

    /** The saved user filters, deleted ones included (they stay hidden until synced). */
    @get:JvmName("filters")
    val filters: ArrayList<CollectionFilter>
        get() {
            load()
            return savedFilters
        }

    fun getCurrentFilter(): CollectionFilter = currentFilter

    fun setCurrentFilter(filter: CollectionFilter) {
        currentFilter = filter
    }

    fun getFilters(): ArrayList<CollectionFilter> = filters

    /** The saved filters offered as shortcuts in the drawer. */
    fun getEnabledFilters(): List<CollectionFilter> = filters.filter { it.isEnabled && !it.hidden }

    fun resetCurrentFilter() {
        currentFilter = CollectionFilter(FilterType2.NO_FILTER)
    }

    fun resetQuickFilter() {
        load()
        quickFilter = CollectionFilter(FilterType2.QUICK_FILTER)
        if (activeFilter.type == FilterType2.QUICK_FILTER) resetCurrentFilter()
    }

    /** Marks a saved filter as deleted: it is hidden and no longer applied. */
    fun selectFilter(filter: CollectionFilter) {
        filters.find { it.sortKey == filter.sortKey }?.hidden = true
        filter.hidden = true
        if (activeFilter.type == FilterType2.USER_FILTER && activeFilter.sortKey == filter.sortKey) resetCurrentFilter()
    }

    /** Adds a user filter, or replaces the saved filter with the same sort key. */
    fun saveFilter(filter: CollectionFilter) {
        if (filter.type != FilterType2.USER_FILTER) {
            currentFilter = filter
            return
        }
        val index = filters.indexOfFirst { it.sortKey == filter.sortKey }
        if (index >= 0) savedFilters[index] = filter else savedFilters.add(filter)
    }

    /**
     * A name for a filter that has no single criterion to describe it: the menu word and the
     * lowest number that no other saved filter uses, such as "Filter 2".
     */
    fun generateFilterName(except: CollectionFilter?): String {
        val used = filters.filter { it !== except }.map { if (it.name.isEmpty()) it.getStoredDisplayValue() else it.name }
        var number = 1
        while (used.contains("${LocalizedStrings.menuFilter} $number")) number++
        return "${LocalizedStrings.menuFilter} $number"
    }

    fun saveFilters() {
        load()
        val preferences = AppSettings.getPreferences() ?: return
        val current = when (activeFilter.type) {
            FilterType2.USER_FILTER -> activeFilter.sortKey
            else -> activeFilter.type.name
        }
        preferences.edit()
            .putString(KEY_FILTERS, encode(savedFilters))
            .putString(KEY_QUICK_FILTER, encode(quickFilter))
            .putString(KEY_CURRENT_FILTER, current)
            .apply()
    }

    /** Starts a background sync of the filter definitions unless one is running. */
    fun startSync() {
        if (syncTask != null) return
        val task = LoadingStateTask()
        syncTask = task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun setSyncTask(task: LoadingStateTask?) {
        syncTask = task
    }

    /**
     * Writes the filter definitions to storage; with force, filters marked deleted are dropped
     * for good.
     */
    fun syncFilters(force: Boolean) {
        synchronized(this) {
            if (force) savedFilters.removeAll { it.hidden }
            saveFilters()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        if (loaded) return
        // Before the app has set up its settings there is nothing stored to read yet.
        val preferences = try { AppSettings.getPreferences() } catch (e: IllegalStateException) { return }
        loaded = true
        (decode(preferences.getString(KEY_FILTERS, null)) as? ArrayList<CollectionFilter>)?.let { savedFilters.addAll(it) }
        (decode(preferences.getString(KEY_QUICK_FILTER, null)) as? CollectionFilter)?.let { quickFilter = it }
        val current = preferences.getString(KEY_CURRENT_FILTER, null)
        activeFilter = when (current) {
            null, FilterType2.NO_FILTER.name -> activeFilter
            FilterType2.QUICK_FILTER.name -> quickFilter
            else -> savedFilters.find { it.sortKey == current } ?: activeFilter
        }
    }

    private fun encode(value: java.io.Serializable): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    private fun decode(text: String?): Any? {
        if (text.isNullOrEmpty()) return null
        return try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
        } catch (e: Exception) {
            null
        }
    }
}
