/*
 * Holds the state of the collection screens: the selection, with its "show selected only" flag,
 * and the cursor holders of the regular collection, movie collections and lists. The companion's
 * refreshCollections keeps one ListState in ItemDatabase.collectionSettings. It rebuilds a kind's
 * holder only when that kind is queued in ItemDatabase.collectionKinds, so a kind must be queued
 * before a refresh reloads it. The load methods queue their kind and refresh when no holder exists
 * yet.
 */
package app.database

import android.database.Cursor
import app.movies.MediaItem
import app.movies.ListVisibility
import settings.SettingKey
import settings.AppSettings as SettingsManager

class ListState {

    var name: String? = null
        private set

    var items: ArrayList<Any>? = null

    var index: Int = 0

    val addedIds: ArrayList<Any> = ArrayList()
    val removedIds: ArrayList<Any> = ArrayList()
    val unsorted: ArrayList<SelectedItem> = ArrayList()

    var loadedCount: Int = 0
    var limit: Int = 0

    /**
     * useCursor is only read here, and while it is false, counts and selection work on
     * selectedIds.
     */
    private var cursor: Cursor? = null
    private var useCursor: Boolean = false

    var regularCollection: ItemDatabase.CollectionCursorHolder? = null
        private set

    val collections: ArrayList<SelectedItem> = ArrayList()

    val movies: ArrayList<MediaItem> = ArrayList()

    val series: ArrayList<MediaItem> = ArrayList()

    var movieCollections: ItemDatabase.EpisodeCursorHolder? = null
        private set

    var lists: ItemDatabase.ListCursorHolder? = null
        private set

    val scheduled: ArrayList<SelectedItem> = ArrayList()
    var totalCount: Int = 0

    /**
     * When true, ItemDatabase.selectedCondition limits the regular collection to selectedIds.
     */
    var modified: Boolean = false
    /**
     * Selected ids in the order they were chosen, with no duplicates, kept alongside selectedItems
     * under the same ids.
     */
    val selectedIds: ArrayList<String> = ArrayList()
    val selectedItems = HashMap<String, MediaItem>()

    var position: Int = 0

    /** The search term the shown collection is narrowed to, or null for none. */
    var listId: String? = null

    fun searchTerm(): String? = listId

    class SelectedItem(val itemIdOnServer: String) {

        var item: MediaItem? = null

        val children: ArrayList<Any> = ArrayList()
    }

    /**
     * With useCursor false, this is the number of selected titles.
     */
    fun getCount(): Int {
        return if (useCursor) {
            if (cursor != null) {
                (cursor as Cursor).count
            } else {
                0
            }
        } else selectedIds.size
    }

    fun isSelectedOnServer(idOnServer: String): Boolean {
        return !useCursor && selectedIds.contains(idOnServer)
    }

    /**
     * Adding an id that is already selected does nothing, so both collections stay in step.
     */
    fun updateSelection(item: MediaItem, selected: Boolean) {
        if (useCursor) {
            return
        }

        if (selected) {
            if (!selectedIds.contains(item.idOnServer)) {
                selectedIds.add(item.idOnServer)
                selectedItems.put(item.idOnServer, item)
            }
        } else {
            selectedIds.remove(item.idOnServer)
            selectedItems.remove(item.idOnServer)
        }
    }

    private var selectionMode = false

    /** Selection mode: taps select titles instead of opening them, until the last is deselected. */
    fun isSelectionMode(): Boolean = selectionMode

    fun setSelectionMode(on: Boolean) {
        selectionMode = on
    }

    fun getSelectedCount(): Int = selectedIds.size

    /**
     * Also clears modified, which turns off the selected-only condition for the next collection
     * load.
     */
    fun clearSelection() {
        if (!useCursor) {
            selectedIds.clear()
            selectedItems.clear()
        }

        modified = false
    }

    /**
     * refreshCollections fills the holders of the ListState in ItemDatabase.collectionSettings. So
     * the returned holder is the new one only when this object is that ListState.
     */
    fun loadRegularCollection(): ItemDatabase.CollectionCursorHolder? {
        if (regularCollection == null) {
            if (!ItemDatabase.collectionKinds.contains(CollectionKind.REGULAR_COLLECTION)) {
                ItemDatabase.collectionKinds.add(CollectionKind.REGULAR_COLLECTION)
            }

            refreshCollections(false, CollectionKind.REGULAR_COLLECTION)
        }

        return regularCollection
    }

    fun loadMovieCollections(): ItemDatabase.EpisodeCursorHolder? {
        if (movieCollections == null) {
            if (!ItemDatabase.collectionKinds.contains(CollectionKind.MOVIE_COLLECTIONS)) {
                ItemDatabase.collectionKinds.add(CollectionKind.MOVIE_COLLECTIONS)
            }

            refreshCollections(false, CollectionKind.MOVIE_COLLECTIONS)
        }

        return movieCollections
    }

    fun loadLists(): ItemDatabase.ListCursorHolder? {
        if (lists == null) {
            if (!ItemDatabase.collectionKinds.contains(CollectionKind.LISTS)) {
                ItemDatabase.collectionKinds.add(CollectionKind.LISTS)
            }

            refreshCollections(false, CollectionKind.LISTS)
        }
        return lists
    }

    /**
     * The ordinal order is also the order refreshCollections reloads the kinds in.
     */
    enum class CollectionKind {
        REGULAR_COLLECTION,
        MOVIE_COLLECTIONS,
        LISTS
    }

    companion object {

        /** Queues the kind and loads it into ItemDatabase.collectionSettings. */
        fun load(reloadAll: Boolean, kind: CollectionKind) {
            ItemDatabase.addCollectionKind(kind)
            refreshCollections(reloadAll, kind)
        }

        /**
         * Reloads each kind that is queued and either matches currentCollectionKind or falls under
         * reloadAll. Each reloaded kind is dequeued and marked saved, and its previous holder's
         * cursors are closed before the new holder replaces them.
         */
        fun refreshCollections(reloadAll: Boolean, currentCollectionKind: CollectionKind) {
            if (ItemDatabase.collectionSettings == null) {
                ItemDatabase.collectionSettings = ListState()
            }

            ItemDatabase.ensureOpen()
            val settings = ItemDatabase.collectionSettings

            // Set to the third count of ItemDatabase.personCount, the number of items that have
            // persons.
            settings!!.position = ItemDatabase.personCount.third
            if (reloadAll
                    || currentCollectionKind == CollectionKind.REGULAR_COLLECTION) {
                if (ItemDatabase.collectionKinds.contains(CollectionKind.REGULAR_COLLECTION)) {
                    ItemDatabase.collectionKinds.remove(CollectionKind.REGULAR_COLLECTION)
                    ItemDatabase.addSavedCollectionKind(CollectionKind.REGULAR_COLLECTION)

                    if (settings.regularCollection != null) {
                        settings.regularCollection!!.close()
                    }

                    settings.regularCollection = ItemDatabase.loadSections(SettingsManager.isFavoritesOnly)
                }
            }
            if (reloadAll
                    || currentCollectionKind == CollectionKind.MOVIE_COLLECTIONS) {
                if (ItemDatabase.collectionKinds.contains(CollectionKind.MOVIE_COLLECTIONS)) {
                    ItemDatabase.collectionKinds.remove(CollectionKind.MOVIE_COLLECTIONS)
                    ItemDatabase.addSavedCollectionKind(CollectionKind.MOVIE_COLLECTIONS)

                    if (settings.movieCollections != null) {
                        settings.movieCollections!!.close()
                    }

                    settings.movieCollections = ItemDatabase.loadMovieCollectionSections()
                }
            }
            if (reloadAll || currentCollectionKind == CollectionKind.LISTS) {
                if (ItemDatabase.collectionKinds.contains(CollectionKind.LISTS)) {
                    ItemDatabase.collectionKinds.remove(CollectionKind.LISTS)
                    ItemDatabase.addSavedCollectionKind(CollectionKind.LISTS)

                    if (settings.lists != null) {
                        settings.lists!!.close()
                    }

                    // The chosen list type is read from preferences, with DISCOVER_LISTS when
                    // nothing is stored. valueOf throws on a name that ListVisibility doesn't
                    // have.
                    val sp = SettingsManager.preferences
                    val s = sp?.getString(SettingKey.DisplayedTitleListType.name, ListVisibility.DISCOVER_LISTS.name)
                            ?: ListVisibility.DISCOVER_LISTS.name
                    val listType = ListVisibility.valueOf(s)

                    settings.lists = ItemDatabase.loadSectionedItems(listType)
                }
            }
        }
    }

    /** The lists loaded page by page for the connected-lists screen (CollectionDetailAdapter). */
    val connectedListsDataCache = ArrayList<Any>()
}
