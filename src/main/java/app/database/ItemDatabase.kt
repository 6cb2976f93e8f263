package app.database

import app.favorites.Favorite
import app.favorites.FavoriteList

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.collection2.GroupSelection
import app.collection2.MovieGroup
import app.movies.ConnectionType
import app.movies.CoverImage
import app.movies.Country
import app.movies.Disc2
import app.movies.DigitalCopyType
import app.movies.DiscType
import app.movies.HdrType
import app.movies.CreditEntry
import app.movies.ItemField
import app.movies.ItemType
import app.movies.ListVisibility
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.PersonalData
import app.movies.PersonsInfo
import app.movies.RegionCodeType
import app.movies.SearchFilter
import app.movies.SortOption
import app.movies.SortOrder
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.movies.UserProfile
import app.movies.VideoInfo
import app.util.MediaUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Comparator

/**
 * The local item database: one SQLite file in DataFolders' database folder holding the
 * collection (disc_items, movie_items, serie_items, episode_items, movie_collection_items,
 * list_items and their child tables), the adding queue, groups, favorites and the collection
 * settings. The item tables carry one column for each ItemField key of their type.
 */
object ItemDatabase {
    @JvmField
    val instance: ItemDatabase = this

    const val DATABASE_NAME = "items.db"

    /** Held by every read-check-write sequence on the database. */
    val lock = Any()

    var database: SQLiteDatabase? = null
        private set

    /** Where the database lives; null means the app's own database folder. */
    var databaseFile: File? = null

    /**
     * Opens the database and creates the tables that are missing. Returns null when the database
     * is usable, else the error message.
     */
    fun ensureOpen(): String? {
        synchronized(lock) {
            if (database?.isOpen == true) {
                return null
            }
            return try {
                val file = databaseFile ?: File(DataFolders.getDatabaseFolder(), DATABASE_NAME)
                file.parentFile?.mkdirs()
                val db = SQLiteDatabase.openOrCreateDatabase(file, null)
                createTables(db)
                database = db
                null
            } catch (e: Exception) {
                "Failed to open the local database: ${e.message}"
            }
        }
    }

    fun close() {
        synchronized(lock) {
            database?.close()
            database = null
            // the collections loaded from the closed database are loaded anew from the next one
            collectionSettings = null
        }
    }

    private val textColumn = Regex("title|name|barcode|id_on_server|notes|description|tagline|location|place|curr|condition|tags|path|trailer|website|hash|fields|status|_type|imdb|language|edition|code|lent_to|network|air_day|air_time|media_type|count_as|video_standard|aspect_ratio|dynamic_range|audio|creator|country_id")

    /**
     * Every item table has a column for each ItemField key (the item classes also write some keys
     * of fields listed for other types) and for the disc's main type.
     */
    private fun itemColumns(): List<String> =
        (ItemField.values().map { it.key } + listOf("disc_item_type_id", "tags", "en_tags")).filter { it.isNotEmpty() && it != ItemField.ROWID.key }.distinct()
            .map { if (textColumn.containsMatchIn(it)) "$it TEXT" else "$it NUMERIC" }

    private fun createTables(db: SQLiteDatabase) {
        for (type in ItemType.values()) {
            val table = type.tableName ?: continue
            val columns = itemColumns()
            db.execSQL("CREATE TABLE IF NOT EXISTS $table (${columns.joinToString(", ")}, ${NORMALIZED.joinToString(", ") { "$it TEXT" }})")
            // Columns that a newer ItemField list names are added to an older file.
            val existing = HashSet<String>()
            db.rawQuery("PRAGMA table_info($table)", null).use { while (it.moveToNext()) existing.add(it.getString(1)) }
            for (column in columns) {
                if (!existing.contains(column.substringBefore(' '))) db.execSQL("ALTER TABLE $table ADD COLUMN $column")
            }
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ${table}_id_on_server ON $table (id_on_server)")
        }
        for (sql in SCHEMA) {
            db.execSQL(sql)
        }
        // Lookup tables that the item rows point into, filled from the app's own lists.
        for (country in Country.values()) db.execSQL("INSERT OR IGNORE INTO countries (name) VALUES (?)", arrayOf(country.displayName))
        for (group in MovieGroup.values()) db.execSQL("INSERT OR IGNORE INTO groups (name_internal, name, sort) VALUES (?, ?, ?)", arrayOf(group.label, group.label, group.ordinal))
        // each format (none for an undefined one) in the order of its rank, which the Disc formats chart's colours follow
        for (type in DiscType.values()) if (type != DiscType.UNDEFINED) db.execSQL("INSERT OR IGNORE INTO disc_item_types (rowid, name, sort) VALUES (?, ?, ?)", arrayOf(type.id, type.label, type.rank))
        for (code in RegionCodeType.values()) db.execSQL("INSERT OR IGNORE INTO region_codes (name_internal, name) VALUES (?, ?)", arrayOf(code.label, code.label))
        for (hdr in HdrType.values()) db.execSQL("INSERT OR IGNORE INTO high_dynamic_ranges (name_internal, name) VALUES (?, ?)", arrayOf(hdr.label, hdr.label))
        for (copy in DigitalCopyType.values()) db.execSQL("INSERT OR IGNORE INTO digital_copies (name_internal, name) VALUES (?, ?)", arrayOf(copy.label, copy.label))
    }

    private const val ITEM_KEYS = "disc_item_id INTEGER, movie_item_id INTEGER, serie_item_id INTEGER, episode_item_id INTEGER, movie_collection_item_id INTEGER, list_item_id INTEGER"

    private val SCHEMA = arrayOf(
        "CREATE TABLE IF NOT EXISTS persons ($ITEM_KEYS, id_on_server TEXT, name TEXT, type INTEGER, role TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS categories ($ITEM_KEYS, name TEXT)",
        "CREATE TABLE IF NOT EXISTS watched_events ($ITEM_KEYS, date INTEGER, name TEXT, notes TEXT, how TEXT, before INTEGER)",
        "CREATE TABLE IF NOT EXISTS genres (name TEXT UNIQUE, name_localized TEXT)",
        "CREATE TABLE IF NOT EXISTS items_genres ($ITEM_KEYS, genre_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS remotes ($ITEM_KEYS, name TEXT, id TEXT)",
        "CREATE TABLE IF NOT EXISTS countries (name TEXT UNIQUE)",
        "CREATE TABLE IF NOT EXISTS groups (name_internal TEXT UNIQUE, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS production_companies (movie_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS production_countries (movie_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS spoken_languages (movie_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS movie_items_alternative_titles (movie_item_id INTEGER, title TEXT)",
        "CREATE TABLE IF NOT EXISTS studios (disc_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS subtitles (disc_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS audiotracks (disc_item_id INTEGER, name TEXT, type TEXT, channels TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS disc_item_types (name TEXT UNIQUE, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS disc_items_types (disc_item_id INTEGER, disc_item_type_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS region_codes (name_internal TEXT UNIQUE, name TEXT)",
        "CREATE TABLE IF NOT EXISTS disc_items_region_codes (disc_item_id INTEGER, region_code_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS high_dynamic_ranges (name_internal TEXT UNIQUE, name TEXT)",
        "CREATE TABLE IF NOT EXISTS disc_items_high_dynamic_ranges (disc_item_id INTEGER, high_dynamic_range_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS digital_copies (name_internal TEXT UNIQUE, name TEXT)",
        "CREATE TABLE IF NOT EXISTS disc_items_digital_copies (disc_item_id INTEGER, digital_copy_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS disc_item_child_movie_items (disc_item_id INTEGER, id_on_server TEXT)",
        "CREATE TABLE IF NOT EXISTS disc_item_episodes (disc_item_id INTEGER, season_number INTEGER, episode_number INTEGER)",
        "CREATE TABLE IF NOT EXISTS discs (disc_item_id INTEGER, name TEXT, double_sided INTEGER, sort INTEGER, title_mode INTEGER, bonus_disc INTEGER, digital_copy INTEGER, disc_id_side_a TEXT, disc_id_side_b TEXT, credits_start_side_a TEXT, credits_start_side_b TEXT, second_credits_start_side_a TEXT, second_credits_start_side_b TEXT, main_movie_label_side_a TEXT, main_movie_label_side_b TEXT, second_main_movie_label_side_a TEXT, second_main_movie_label_side_b TEXT, chapternames_not_included INTEGER)",
        "CREATE TABLE IF NOT EXISTS discs_titles (disc_disc_item_id INTEGER, side INTEGER, title INTEGER, chapter INTEGER, hours INTEGER, minutes INTEGER, seconds INTEGER, frames INTEGER, frames_per_second INTEGER, title_text TEXT, mpls TEXT, main_movie INTEGER, contains_episode INTEGER, season INTEGER, episode INTEGER)",
        "CREATE TABLE IF NOT EXISTS movie_collection_item_child_movie_items (movie_collection_item_id INTEGER, id_on_server TEXT, title TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS list_item_child_movie_items (list_item_id INTEGER, id_on_server TEXT, title TEXT, production_year INTEGER, sort_title TEXT, _posterHash TEXT, cover_front_fullsize TEXT, cover_front_bigthumb TEXT, cover_front_thumb TEXT, cover_front_medium TEXT, backdrop_existence_info INTEGER)",
        "CREATE TABLE IF NOT EXISTS tags (list_item_rowid INTEGER, name TEXT, is_english_language_tag INTEGER)",
        "CREATE TABLE IF NOT EXISTS users (user_id TEXT UNIQUE, data_changed INTEGER, avatar_url TEXT, name TEXT, username TEXT)",
        "CREATE TABLE IF NOT EXISTS adding_queue (id_on_server TEXT UNIQUE, item_type TEXT, item BLOB, changed_fields TEXT, country TEXT, language TEXT)",
        "CREATE TABLE IF NOT EXISTS items_to_remove (id_on_server TEXT, item_type TEXT)",
        "CREATE TABLE IF NOT EXISTS favorites (list_name TEXT, id_on_server TEXT, item_type TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS collection_settings (kind TEXT UNIQUE, active INTEGER, settings TEXT, sort INTEGER)"
    )

    /** Runs a query with its bound arguments; null when the database can't be opened. */
    fun rawQuery2(query: RawQuery): Cursor? {
        if (ensureOpen() != null) {
            return null
        }
        return database?.rawQuery(query.query, query.arguments.toTypedArray())
    }

    fun rawQuery(query: String, arguments: Array<String?>? = null): Cursor? = rawQuery2(RawQuery(query, arrayListOf(*(arguments ?: arrayOf()))))

    fun rawQuery(query: RawQuery): Cursor? = rawQuery2(query)

    /** The rowid of the item with this id on server in its type's table, or -1. */
    fun findItemRowId(itemType: ItemType, idOnServer: String?): Int {
        val table = itemType.tableName ?: return -1
        rawQuery2(RawQuery("SELECT ROWID FROM $table WHERE id_on_server = ?", arrayListOf(idOnServer)))?.use {
            if (it.moveToFirst()) return it.getInt(0)
        }
        return -1
    }

    /** A time in milliseconds as stored text; null for null or invalid times. */
    fun toValidDateString(timeMillis: Long?): String? =
        if (timeMillis != null && MediaUtils.isValidTimeMillis(timeMillis)) timeMillis.toString() else null

    /** Doubles single quotes so the value can stand inside a quoted SQL literal. */
    fun escapeSqlValue(value: String?): String = value?.replace("'", "''") ?: ""

    /** A lookup's answer, or the error that stopped it. */
    class DbResult<T>(val value: T?, val error: String? = null) {
        val first: T? get() = value
        val orNull: T? get() = value
        val isError: Boolean get() = error != null
        val exists: Boolean get() = value == true
        fun value(): T? = value
        fun exists(): Boolean = value == true
        fun hasError(): Boolean = error != null
        fun state(): Boolean = error == null
        fun await(): DbResult<T> = this
        fun throwIfError() {
            if (error != null) throw Exception(error)
        }
    }

    /** Told when items are added to, changed in or removed from the database, and when a collection load ends (null error for success). */
    interface ChangeListener {
        fun onDatabaseChanged() {}
        fun onFailure(error: String?) {}
    }

    private val listeners = ArrayList<ChangeListener>()

    fun addListener(listener: ChangeListener) {
        synchronized(listeners) { if (!listeners.contains(listener)) listeners.add(listener) }
    }

    fun removeListener(listener: ChangeListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun notifyChanged() {
        val copy = synchronized(listeners) { ArrayList(listeners) }
        copy.forEach { it.onDatabaseChanged() }
    }

    private fun <T> query(sql: String, vararg args: Any?, read: (Cursor) -> T): DbResult<T> {
        return try {
            val cursor = rawQuery2(RawQuery(sql, args.map { it?.toString() })) ?: return DbResult(null, "The local database is not open.")
            cursor.use { DbResult(read(it)) }
        } catch (e: Exception) {
            DbResult(null, e.message ?: e.toString())
        }
    }

    private fun exists(table: String, idOnServer: String?): DbResult<Boolean> =
        query("SELECT COUNT(*) FROM $table WHERE id_on_server = ?", idOnServer) { it.moveToFirst() && it.getInt(0) > 0 }

    fun checkMovieExists(idOnServer: String?) = exists("movie_items", idOnServer)
    fun checkMovieCollectionItemExists(idOnServer: String?) = exists("movie_collection_items", idOnServer)
    fun checkListItemExists(idOnServer: String?) = exists("list_items", idOnServer)
    fun checkTvSeriesItemExists(idOnServer: String?) = exists("serie_items", idOnServer)
    fun hasDiscItem(idOnServer: String?) = exists("disc_items", idOnServer)
    fun isInCollection(idOnServer: String?): Boolean = exists("episode_items", idOnServer).value == true

    /** The type of the stored item with this id on server; UNDEFINED when none is stored. */
    fun getItemType(idOnServer: String?): DbResult<ItemType> {
        for (type in ItemType.values()) {
            val table = type.tableName ?: continue
            val found = exists(table, idOnServer)
            if (found.isError) return DbResult(ItemType.UNDEFINED, found.error)
            if (found.value == true) return DbResult(type)
        }
        return DbResult(ItemType.UNDEFINED)
    }

    /** True when the item is stored locally, so it opens from the database. */
    fun getItemStatus(idOnServer: String?): DbResult<Boolean> {
        val type = getItemType(idOnServer)
        return DbResult(type.value != null && type.value != ItemType.UNDEFINED, type.error)
    }

    /** A new, not yet loaded item of the type. */
    fun createItem(idOnServer: String, source: ConnectionType?, itemType: ItemType): MediaItem? = when (itemType) {
        ItemType.DISC -> Disc2(idOnServer)
        ItemType.MOVIE -> Movie(idOnServer)
        ItemType.TV_SERIES -> TvSeries(idOnServer)
        ItemType.TV_SERIES_EPISODE -> TvSeriesEpisode(idOnServer)
        ItemType.MOVIE_COLLECTION -> MovieCollectionItem(idOnServer)
        ItemType.TITLE_LIST -> TitleListItem(idOnServer)
        // a stored item of a type not named: the database tells it
        ItemType.UNDEFINED -> if (source == ConnectionType.DB) getItemType(idOnServer).value?.takeIf { it != ItemType.UNDEFINED }?.let { createItem(idOnServer, source, it) } else null
        else -> null
    }

    /** The stored item with this id on server, with its row id set; its fields are not loaded. */
    fun lookupItem(idOnServer: String): DbResult<MediaItem> {
        val type = getItemType(idOnServer)
        if (type.isError) return DbResult(null, type.error)
        val item = createItem(idOnServer, ConnectionType.DB, type.value ?: ItemType.UNDEFINED)
            ?: return DbResult(null, "Item $idOnServer is not in the local database.")
        item.itemId = findItemRowId(item.itemType, idOnServer)
        return DbResult(item)
    }

    private fun loadByRowId(itemType: ItemType, rowId: Int): MediaItem? {
        val idOnServer = query("SELECT id_on_server FROM ${itemType.tableName} WHERE rowid = ?", rowId) { if (it.moveToFirst()) it.getString(0) else null }.value
            ?: return null
        val item = createItem(idOnServer, ConnectionType.DB, itemType) ?: return null
        return if (item.loadFromDatabase() == null) item else null
    }

    fun getDiscByRowId(rowId: Int) = loadByRowId(ItemType.DISC, rowId) as Disc2?
    fun getMovieByRowId(rowId: Int) = loadByRowId(ItemType.MOVIE, rowId) as Movie?
    fun findSerieByRowId(rowId: Int) = loadByRowId(ItemType.TV_SERIES, rowId) as TvSeries?
    fun findMovieItemByRowId(rowId: Int) = loadByRowId(ItemType.MOVIE_COLLECTION, rowId) as MovieCollectionItem?

    /** Removes the item's row and every child row that points at it; null on success. */
    private fun deleteItem(itemType: ItemType, idOnServer: String?): String? {
        ensureOpen()?.let { return it }
        val table = itemType.tableName ?: return null
        val key = table.removeSuffix("s") + "_id"
        return synchronized(lock) {
            val db = database ?: return "The local database is not open."
            val rowId = findItemRowId(itemType, idOnServer)
            if (rowId == -1) return null
            db.beginTransaction()
            try {
                for (child in arrayOf("persons", "categories", "watched_events", "items_genres", "remotes")) {
                    db.execSQL("DELETE FROM $child WHERE $key = ?", arrayOf(rowId))
                }
                when (itemType) {
                    ItemType.DISC -> {
                        db.execSQL("DELETE FROM discs_titles WHERE disc_disc_item_id IN (SELECT ROWID FROM discs WHERE disc_item_id = ?)", arrayOf(rowId))
                        for (child in arrayOf("discs", "studios", "subtitles", "audiotracks", "disc_items_types", "disc_items_region_codes", "disc_items_high_dynamic_ranges", "disc_items_digital_copies", "disc_item_child_movie_items", "disc_item_episodes")) {
                            db.execSQL("DELETE FROM $child WHERE disc_item_id = ?", arrayOf(rowId))
                        }
                    }
                    ItemType.MOVIE -> for (child in arrayOf("production_companies", "production_countries", "spoken_languages", "movie_items_alternative_titles")) {
                        db.execSQL("DELETE FROM $child WHERE movie_item_id = ?", arrayOf(rowId))
                    }
                    ItemType.TV_SERIES -> {
                        for (child in arrayOf("persons", "categories", "watched_events", "items_genres", "remotes")) {
                            db.execSQL("DELETE FROM $child WHERE episode_item_id IN (SELECT ROWID FROM episode_items WHERE serie_item_id_on_server = ?)", arrayOf(idOnServer))
                        }
                        db.execSQL("DELETE FROM episode_items WHERE serie_item_id_on_server = ?", arrayOf(idOnServer))
                    }
                    ItemType.MOVIE_COLLECTION -> db.execSQL("DELETE FROM movie_collection_item_child_movie_items WHERE movie_collection_item_id = ?", arrayOf(rowId))
                    ItemType.TITLE_LIST -> {
                        db.execSQL("DELETE FROM tags WHERE list_item_rowid = ?", arrayOf(rowId))
                        db.execSQL("DELETE FROM list_item_child_movie_items WHERE list_item_id = ?", arrayOf(rowId))
                    }
                    else -> {}
                }
                db.execSQL("DELETE FROM $table WHERE rowid = ?", arrayOf(rowId))
                db.setTransactionSuccessful()
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            } finally {
                db.endTransaction()
            }
        }.also { if (it == null) notifyChanged() }
    }

    fun deleteDiscByIdOnServer(idOnServer: String?) = deleteItem(ItemType.DISC, idOnServer)
    fun deleteMovieByIdOnServer(idOnServer: String?) = deleteItem(ItemType.MOVIE, idOnServer)
    fun deleteTvSeries(idOnServer: String?) = deleteItem(ItemType.TV_SERIES, idOnServer)
    fun deleteTvSeriesEpisode(idOnServer: String?) = deleteItem(ItemType.TV_SERIES_EPISODE, idOnServer)
    fun deleteMovieCollection(idOnServer: String?) = deleteItem(ItemType.MOVIE_COLLECTION, idOnServer)
    fun removeTitleList(idOnServer: String?) = deleteItem(ItemType.TITLE_LIST, idOnServer)

    /**
     * Writes the personal data the server sent onto the stored item, through the item's own save;
     * null on success, else the error.
     */
    fun updatePersonalData(idOnServer: String, personalData: PersonalData): String? {
        val found = lookupItem(idOnServer)
        val item = found.value ?: return found.error
        item.crew.copyFrom(personalData)
        val fields = ItemField.personalFields.filter { it.itemTypes.contains(item.itemType) && it.key.isNotEmpty() }
        return (item.saveFieldValues(ArrayList(fields)) ?: normalizeTitles(idOnServer, item.itemType)).also { if (it == null) notifyChanged() }
    }

    /** The collection number after the highest one in use. */
    fun getNextCollectionNum(): Int {
        val union = COLLECTION_TABLES.joinToString(" UNION ALL ") { "SELECT MAX(${ItemField.COLLECTION_NUMBER.key}) AS n FROM $it" }
        return (query("SELECT MAX(n) FROM ($union)") { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else 0 }.value ?: 0).coerceAtLeast(0) + 1
    }

    @get:JvmName("nextCollectionNumValue")
    val nextCollectionNum: Int get() = getNextCollectionNum()

    private val COLLECTION_TABLES = arrayOf("disc_items", "movie_items", "serie_items", "movie_collection_items", "list_items")

    // The adding queue: items chosen to be added, kept until the sync has put them on the server.

    /** Queues the items (serialized whole, with their personal data) for the next add sync; an episode is stored only under its series' row, so a series neither stored nor queued goes first, under the title its opener knows. */
    fun enqueueItems(items: List<MediaItem>, changedFields: Any?, country: Any?, language: Any?, seriesTitle: String? = null): String? {
        ensureOpen()?.let { return it }
        val series = items.mapNotNull { (it as? TvSeriesEpisode)?.seriesItemId }.distinct().filter { checkTvSeriesItemExists(it).value != true && !isItemAddPending(it) }
        return synchronized(lock) {
            val db = database ?: return "The local database is not open."
            try {
                for (item in series.map { TvSeries(it).apply { sortTitle = seriesTitle } } + items) {
                    // the personal data chosen for the add is what the sync pushes (item.crew)
                    if (changedFields is PersonalData) item.crew.copyFrom(changedFields)
                    val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(item) } }.toByteArray()
                    db.execSQL("INSERT OR REPLACE INTO adding_queue (id_on_server, item_type, item, changed_fields, country, language) VALUES (?, ?, ?, ?, ?, ?)",
                        arrayOf(item.idOnServer, item.itemType.name, bytes, changedFields?.toString(), country?.toString(), language?.toString()))
                }
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
        }.also { notifyChanged() }
    }

    fun countItemsToAdd(): Int = query("SELECT COUNT(*) FROM adding_queue") { if (it.moveToFirst()) it.getInt(0) else 0 }.value ?: 0

    fun hasItemsToAdd(): Boolean = countItemsToAdd() > 0

    fun getAddingItemIds(): ArrayList<String> =
        query("SELECT id_on_server FROM adding_queue ORDER BY rowid") { c -> ArrayList<String>().also { while (c.moveToNext()) it.add(c.getString(0)) } }.value ?: ArrayList()

    fun isItemAddPending(idOnServer: String?): Boolean = exists("adding_queue", idOnServer).value == true

    /** The item queued first, as it was queued; null when the queue is empty. */
    fun getNextAddingItem(): MediaItem? =
        query("SELECT item FROM adding_queue ORDER BY rowid LIMIT 1") {
            if (it.moveToFirst()) ObjectInputStream(ByteArrayInputStream(it.getBlob(0))).use { input -> input.readObject() as MediaItem } else null
        }.value

    /** Every queued item, in queue order, as it was queued. */
    val addingQueueItems: ArrayList<MediaItem>
        get() = query("SELECT item FROM adding_queue ORDER BY rowid") { c ->
            ArrayList<MediaItem>().also { while (c.moveToNext()) ObjectInputStream(ByteArrayInputStream(c.getBlob(0))).use { input -> it.add(input.readObject() as MediaItem) } }
        }.value ?: ArrayList()

    /** True when the collection holds a box set. */
    fun hasBoxSets(): Boolean = query("SELECT COUNT(*) FROM disc_items WHERE is_box_set = 1") { it.moveToFirst() && it.getInt(0) > 0 }.value == true

    fun isReadyForSync(): Boolean = ensureOpen() == null

    /** Titles of box sets (discs with a parent box set) that have a collection number. */
    fun getItemIdsInCollection(): ArrayList<Disc2> = getBoxSetTitles("_collection_num > 0")

    /** Titles of box sets that have no collection number. */
    fun getItemIdsNotInCollection(): ArrayList<Disc2> = getBoxSetTitles("(_collection_num IS NULL OR _collection_num <= 0)")

    private fun getBoxSetTitles(numberCondition: String): ArrayList<Disc2> {
        val ids = query("SELECT id_on_server FROM disc_items WHERE parent_id_on_server <> '' AND $numberCondition ORDER BY rowid") { c ->
            ArrayList<String>().also { while (c.moveToNext()) it.add(c.getString(0)) }
        }.value ?: ArrayList()
        return ids.mapNotNullTo(ArrayList()) { getDiscTitle(it) }
    }

    fun removeFromAddingQueue(idOnServer: String?): String? {
        ensureOpen()?.let { return it }
        return try {
            database?.execSQL("DELETE FROM adding_queue WHERE id_on_server = ?", arrayOf(idOnServer))
            notifyChanged()
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    fun clearAddingItems() {
        if (ensureOpen() == null) database?.execSQL("DELETE FROM adding_queue")
        notifyChanged()
    }

    // Persons

    /**
     * The persons credited in the collection whose name contains the query, once each, with the
     * role of their first credit, ordered by name.
     */
    fun searchPersons(query: String?, creditedAs: SearchFilter.PersonRole, creditedIn: SearchFilter.MediaKind, displayType: SortOrder): Pair<ArrayList<SearchFilter>, String> {
        val where = StringBuilder("name LIKE ?")
        val args = arrayListOf<Any?>("%${query ?: ""}%")
        if (creditedAs != SearchFilter.PersonRole.ANY) {
            where.append(" AND type = ?")
            args.add(creditedAs.ordinal)
        }
        when (creditedIn) {
            SearchFilter.MediaKind.DISC -> where.append(" AND disc_item_id IS NOT NULL")
            SearchFilter.MediaKind.MOVIE -> where.append(" AND movie_item_id IS NOT NULL")
            SearchFilter.MediaKind.TV_SERIES -> where.append(" AND (serie_item_id IS NOT NULL OR episode_item_id IS NOT NULL)")
            else -> {}
        }
        val direction = if (displayType == SortOrder.DESCENDING) "DESC" else "ASC"
        val result = query("SELECT id_on_server, name, MIN(type), COUNT(*) FROM persons WHERE $where GROUP BY id_on_server, name ORDER BY name COLLATE NOCASE $direction", *args.toTypedArray()) { c ->
            val persons = ArrayList<SearchFilter>()
            while (c.moveToNext()) {
                val person = SearchFilter()
                person.keyword = c.getString(0)
                person.id = c.getString(0)
                person.limit = c.getInt(3)
                person.fullName = c.getString(1)
                person.role = SearchFilter.PersonRole.values().getOrElse(c.getInt(2)) { SearchFilter.PersonRole.ANY }
                persons.add(person)
            }
            persons
        }
        return Pair(result.value ?: ArrayList(), result.error ?: "")
    }

    /** Replaces the item's stored persons; null on success. */
    fun updatePersons(idOnServer: String?, itemType: ItemType, persons: PersonsInfo, actorLimit: Int): String? {
        ensureOpen()?.let { return it }
        val key = (itemType.tableName ?: return null).removeSuffix("s") + "_id"
        return synchronized(lock) {
            val db = database ?: return "The local database is not open."
            val rowId = findItemRowId(itemType, idOnServer)
            if (rowId == -1) return "Item $idOnServer is not in the local database."
            if (actorLimit > 0) persons.setActorLimit(actorLimit)
            db.beginTransaction()
            try {
                db.execSQL("DELETE FROM persons WHERE $key = ?", arrayOf(rowId))
                persons.persons.forEachIndexed { index, person ->
                    db.execSQL("INSERT INTO persons ($key, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                        arrayOf(rowId, person.keyword, person.fullName, person.role.ordinal, person.nickname, index))
                }
                db.setTransactionSuccessful()
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            } finally {
                db.endTransaction()
            }
        }
    }

    // The collection as the collection screen shows it: one cursor of rows with section headers.

    /**
     * Rows of a collection view: mainCursor holds id_on_server, collection_item_type_ordinal,
     * item_row_id, title and section; idCursor the ids in the same order. Each new section is
     * preceded by a header position, so positions count headers and rows together.
     */
    open class CursorHolder(private val main: Cursor?, private val ids: Cursor?) {
        private val sections = LinkedHashMap<Int, String>()

        init {
            if (main != null) {
                val sectionIndex = main.getColumnIndex("section")
                var last: String? = null
                main.moveToPosition(-1)
                while (main.moveToNext()) {
                    val section = if (sectionIndex == -1) "" else main.getString(sectionIndex) ?: ""
                    if (section != last) {
                        sections[main.position + sections.size] = section
                        last = section
                    }
                }
                main.moveToPosition(-1)
            }
        }

        fun getMainCursor(): Cursor? = main
        fun getIdCursor(): Cursor? = ids
        @get:JvmName("mainCursorValue") val mainCursor: Cursor? get() = main
        @get:JvmName("idCursorValue") val idCursor: Cursor? get() = ids
        fun getCount(): Int = main?.count ?: 0
        @get:JvmName("countValue") val count: Int get() = getCount()
        /** The rows of the kind before the filter: the collection the screens call empty or not. */
        fun getSize(): Int = totalCount()
        @get:JvmName("sizeValue") val size: Int get() = getSize()
        fun isEmpty(): Boolean = totalCount() == 0

        /** The rows of the kind before the collection filter; -1 while no filter applied. */
        var unfilteredCount: Int = -1

        /** The rows the filter lets through, and all rows of the kind. */
        fun filteredCount(): Int = getCount()
        fun totalCount(): Int = if (unfilteredCount >= 0) unfilteredCount else getCount()

        /** Header positions and their titles. */
        fun getSectionMap(): Map<Int, String> = sections

        /** True when the position is a section header. */
        fun hasSection(position: Int): Boolean = sections.containsKey(position)

        /** How many headers come at or before the position. */
        fun getSectionCount(position: Int): Int = sections.keys.count { it <= position }

        /** The title of the section the position falls in. */
        fun getTitleAt(position: Int): String = sections.entries.lastOrNull { it.key <= position }?.value ?: ""

        /** The row's title, which the views show until the whole item is loaded. */
        fun getIdAt(localPosition: Int): String? =
            if (main != null && main.moveToPosition(localPosition)) main.getString(main.getColumnIndexOrThrow("title")) else null

        /** The row's item, with its row id and title; its other fields are not loaded. */
        fun getItem(localPosition: Int): MediaItem? {
            val cursor = main ?: return null
            if (!cursor.moveToPosition(localPosition)) return null
            val type = ItemType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("collection_item_type_ordinal"))]
            val item = createItem(cursor.getString(cursor.getColumnIndexOrThrow("id_on_server")), ConnectionType.DB, type) ?: return null
            item.itemId = cursor.getInt(cursor.getColumnIndexOrThrow("item_row_id"))
            item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            item.sortTitle = item.title
            item.localId = localPosition
            return item
        }

        /** The row that shows the item with this id on server, or -1 when no row does. */
        fun positionOf(idOnServer: String?): Int = (0 until getCount()).firstOrNull {
            main!!.moveToPosition(it) && main.getString(main.getColumnIndexOrThrow("id_on_server")) == idOnServer
        } ?: -1

        fun close() {
            main?.close()
            ids?.close()
        }
    }

    class CollectionCursorHolder(main: Cursor?, ids: Cursor?) : CursorHolder(main, ids)
    class EpisodeCursorHolder(main: Cursor?, ids: Cursor?) : CursorHolder(main, ids)
    class ListCursorHolder(main: Cursor?, ids: Cursor?) : CursorHolder(main, ids)

    /** The columns of the sort options that a collection orders by before the title, the same in every item table. */
    private val sortColumns = mapOf(SortOption.PRODUCTION_YEAR to "production_year", SortOption.ADDED_DATE to "_added_date",
        SortOption.COLLECTION_NUM to ItemField.COLLECTION_NUMBER.key, SortOption.RATING to ItemField.RATING.key,
        SortOption.PERSONAL_RATING to ItemField.PERSONAL_RATING.key, SortOption.RUNNING_TIME to ItemField.RUNNING_TIME.key,
        SortOption.TYPE to ItemField.PERSONAL_TYPE.key, SortOption.MEDIA_TYPES to ItemField.MEDIA_TYPE.key, SortOption.COMPLETENESS to ItemField.COMPLETENESS.key)

    /** What the sort option orders the table's rows by before the title: its column, or a subquery on the child table that holds it. */
    private fun sortValue(option: SortOption, table: String, arguments: MutableList<String?>): String? {
        val key = "${table.dropLast(1)}_id = $table.rowid"
        val disc = table == "disc_items"
        return when (option) {
            in sortColumns -> "$table.${sortColumns[option]}"
            SortOption.PARENTAL_RATING -> "$table.${if (disc) ItemField.PARENTAL_RATING.key else ItemField.COUNTRY_PARENTAL_RATING.key}"
            SortOption.RELEASE_DATE -> "$table.${if (disc) ItemField.RELEASE_DATE.key else ItemField.COUNTRY_RELEASE_DATE.key}"
            SortOption.COUNTRY -> "(SELECT name FROM countries WHERE rowid = $table.${if (disc) ItemField.RELEASE_COUNTRY.key else ItemField.SETTINGS_COUNTRY.key})"
            SortOption.GROUPS -> "(SELECT sort FROM groups WHERE rowid = $table.${ItemField.GROUP.key})"
            SortOption.WATCHED_DATE -> "(SELECT MAX(date) FROM watched_events WHERE $key)"
            SortOption.GENRES -> "(SELECT MIN(genres.name) FROM items_genres JOIN genres ON genres.rowid = items_genres.genre_id WHERE $key)"
            SortOption.CATEGORY -> "(SELECT MIN(name) FROM categories WHERE $key)"
            SortOption.COMPANY -> if (table == "serie_items") null else "(SELECT name FROM ${if (disc) "studios" else "production_companies"} WHERE $key ORDER BY sort LIMIT 1)"
            SortOption.DIRECTOR -> "(SELECT name FROM persons WHERE $key AND type = ? ORDER BY sort LIMIT 1)".also { arguments.add(SearchFilter.PersonRole.DIRECTOR.ordinal.toString()) }
            else -> null
        }
    }

    private fun sectionSelect(table: String, type: ItemType, where: String = "", sortValue: String? = null): String {
        val sortKey = "COALESCE(NULLIF($table._sort_title, ''), NULLIF($table.sort_title, ''), $table.title, '')"
        return "SELECT $table.id_on_server AS id_on_server, ${type.ordinal} AS collection_item_type_ordinal, $table.rowid AS item_row_id, " +
            "$table.title AS title, ${sortValue ?: "NULL"} AS sort_value, $sortKey AS sort_key, CASE WHEN UPPER(SUBSTR($sortKey, 1, 1)) BETWEEN 'A' AND 'Z' THEN UPPER(SUBSTR($sortKey, 1, 1)) ELSE '#' END AS section " +
            "FROM $table $where"
    }

    private fun holderCursors(select: String, direction: SortOrder = SortOrder.ASCENDING, arguments: List<String?> = ArrayList()): kotlin.Pair<Cursor?, Cursor?> {
        // The collection kind's stored sort direction; UNDEFINED sorts ascending.
        val order = if (direction == SortOrder.DESCENDING) "DESC" else "ASC"
        val sql = "$select ORDER BY sort_value $order, sort_key COLLATE NOCASE $order"
        return rawQuery2(RawQuery(sql, arguments)) to rawQuery2(RawQuery("SELECT id_on_server FROM ($sql)", arguments))
    }

    /** The where part of one table with the current collection filter's and the selected groups' conditions added. */
    private fun filteredWhere(table: String, where: String, arguments: MutableList<String?>): String {
        val condition = listOfNotNull(app.filter.FilterManager.getCurrentFilter().sqlCondition(table, arguments), groupCondition(table, arguments), selectedCondition(table, arguments))
            .joinToString(" AND ").ifEmpty { return where }
        return if (where.isEmpty()) "WHERE $condition" else "$where AND $condition"
    }

    /** With "Show selected only" (the collection settings modified), the selected titles alone. */
    private fun selectedCondition(table: String, arguments: MutableList<String?>): String? {
        val selected = collectionSettings?.takeIf { it.modified }?.selectedIds ?: return null
        arguments.addAll(selected)
        return "$table.id_on_server IN (${selected.joinToString(", ") { "?" }})"
    }

    /** The items of the regular collection's selected groups; the combined group stands for the groups its label joins. */
    private fun groupCondition(table: String, arguments: MutableList<String?>): String? {
        val groups = settings.AppSettings.getSelectedGroups(ListState.CollectionKind.REGULAR_COLLECTION)
        if (groups.contains(MovieGroup.DUMMY_ALL)) return null
        val labels = groups.flatMap { it.label.split('_') }
        arguments.addAll(labels)
        return "$table._group_id IN (SELECT rowid FROM groups WHERE name_internal IN (${labels.joinToString(", ") { "?" }}))"
    }

    /**
     * The regular collection: discs, movies that stand on their own (not only through a disc)
     * and TV series, by sort title; favoritesOnly keeps the items of the favorites list.
     */
    fun loadSections(favoritesOnly: Boolean): CollectionCursorHolder {
        val (favorites, movieWhere) = regularWheres(favoritesOnly)
        val arguments = ArrayList<String?>()
        val sort = settings.AppSettings.getCollectionSortOrder()
        // each part's sort value comes before its where, and so do their arguments
        val part = { table: String, type: ItemType, where: String -> sortValue(sort, table, arguments).let { sectionSelect(table, type, filteredWhere(table, where, arguments), it) } }
        val select = part("disc_items", ItemType.DISC, favorites) + " UNION ALL " + part("movie_items", ItemType.MOVIE, movieWhere) + " UNION ALL " +
            part("serie_items", ItemType.TV_SERIES, favorites)
        val (main, ids) = holderCursors(select, settings.AppSettings.getCollectionSortDirection(), arguments)
        val holder = CollectionCursorHolder(main, ids)
        val all = sectionSelect("disc_items", ItemType.DISC, favorites) + " UNION ALL " +
            sectionSelect("movie_items", ItemType.MOVIE, movieWhere) + " UNION ALL " + sectionSelect("serie_items", ItemType.TV_SERIES, favorites)
        if (all != select) {
            rawQuery2(RawQuery("SELECT COUNT(*) FROM ($all)", ArrayList()))?.use { if (it.moveToFirst()) holder.unfilteredCount = it.getInt(0) }
        }
        return holder
    }

    /** The where parts of the regular collection's discs and series, and of its movies that stand on their own. */
    private fun regularWheres(favoritesOnly: Boolean): Pair<String, String> {
        val favorites = if (favoritesOnly) "WHERE id_on_server IN (SELECT id_on_server FROM favorites)" else ""
        return favorites to if (favoritesOnly) "$favorites AND IFNULL(_only_on_disc_item, 0) = 0" else "WHERE IFNULL(_only_on_disc_item, 0) = 0"
    }

    private fun searchColumns(table: String) =
        "$table.rowid AS item_row_id, $table.id_on_server, $table.original_title, $table.title, $table._title, $table.sort_title, $table._sort_title, $table._notes, $table._tags, $table._type"

    /**
     * The rows the collection search reads: discs, movies that stand on their own and TV series,
     * with their titles, notes, tags and type (collection_item_type is the ItemType name).
     * allItems reads the whole collection; else only the rows the regular collection shows now
     * (favorites mode, the current filter and the selected groups).
     */
    fun queryItemsCursor(allItems: Boolean): Cursor? {
        val arguments = ArrayList<String?>()
        val (favorites, movieWhere) = regularWheres(!allItems && settings.AppSettings.isFavoritesOnly)
        val where = { table: String, base: String -> if (allItems) base else filteredWhere(table, base, arguments) }
        return rawQuery2(RawQuery(
            "SELECT ${searchColumns("disc_items")}, disc_items.is3D, disc_items.disc_item_type_id, '${ItemType.DISC.name}' AS collection_item_type FROM disc_items ${where("disc_items", favorites)} UNION ALL " +
                "SELECT ${searchColumns("movie_items")}, 0, NULL, '${ItemType.MOVIE.name}' FROM movie_items ${where("movie_items", movieWhere)} UNION ALL " +
                "SELECT ${searchColumns("serie_items")}, 0, NULL, '${ItemType.TV_SERIES.name}' FROM serie_items ${where("serie_items", favorites)}", arguments))
    }

    /** The movie collections as the collection search reads them. */
    fun listCursor(allItems: Boolean): Cursor? = rawQuery2(RawQuery("SELECT ${searchColumns("movie_collection_items")} FROM movie_collection_items"))

    /** The lists of the visibility as the collection search reads them, with description, likes and creator. */
    fun queryListCursor(visibility: ListVisibility, allItems: Boolean): Cursor? {
        val where = when (visibility) {
            ListVisibility.PERSONAL -> "WHERE IFNULL(${ItemField.IS_OWN_CREATION.key}, 0) = 1"
            ListVisibility.PUBLIC -> "WHERE IFNULL(${ItemField.IS_OWN_CREATION.key}, 0) = 0"
            else -> ""
        }
        return rawQuery2(RawQuery("SELECT ${searchColumns("list_items")}, description, ${ItemField.LIKES.key}, creator_id FROM list_items $where"))
    }

    /** The movies of the list with the row id, in their stored order. */
    fun getListChildMovies(listRowId: Int): ArrayList<Movie> =
        query("SELECT id_on_server, title, production_year, sort_title FROM list_item_child_movie_items WHERE list_item_id = ?", listRowId) { c ->
            ArrayList<Movie>().also {
                while (c.moveToNext()) it.add(Movie(c.getString(0) ?: "").apply {
                    title = c.getString(1)
                    productionYear = if (c.isNull(2)) -1 else c.getInt(2)
                    sortTitle = c.getString(3)
                })
            }
        }.value ?: ArrayList()

    fun loadMovieCollectionSections(): EpisodeCursorHolder {
        val arguments = ArrayList<String?>()
        val sort = sortValue(settings.AppSettings.getMovieSortOrder(), "movie_collection_items", arguments)
        val (main, ids) = holderCursors(sectionSelect("movie_collection_items", ItemType.MOVIE_COLLECTION, sortValue = sort), settings.AppSettings.getMovieSortDirection(), arguments)
        return EpisodeCursorHolder(main, ids)
    }

    fun loadSectionedItems(visibility: ListVisibility): ListCursorHolder {
        val (main, ids) = holderCursors(sectionSelect("list_items", ItemType.TITLE_LIST), settings.AppSettings.getListsSortDirection())
        return ListCursorHolder(main, ids)
    }

    /** The loaded collections; filled by ListState.refreshCollections. */
    @get:JvmName("collectionSettingsValue")
    @set:JvmName("collectionSettingsValue")
    var collectionSettings: ListState? = null

    fun getCollectionSettings(): ListState? = collectionSettings

    fun currentCollection(): ListState? = collectionSettings

    /** Collection kinds waiting to be (re)loaded. */
    val collectionKinds = ArrayList<ListState.CollectionKind>()

    /** Kinds loaded at least once, reloaded when the database changes. */
    val savedCollectionKinds = HashSet<ListState.CollectionKind>()

    fun addCollectionKind(kind: ListState.CollectionKind) {
        if (!collectionKinds.contains(kind)) collectionKinds.add(kind)
    }

    fun addSavedCollectionKind(kind: ListState.CollectionKind) {
        savedCollectionKinds.add(kind)
    }

    /** Persons, credits and items with persons in the collection. */
    val personCount: Triple<Int, Int, Int>
        get() = query("SELECT COUNT(DISTINCT id_on_server), COUNT(*), COUNT(DISTINCT IFNULL(disc_item_id, '') || '-' || IFNULL(movie_item_id, '') || '-' || IFNULL(serie_item_id, '')) FROM persons") {
            if (it.moveToFirst()) Triple(it.getInt(0), it.getInt(1), it.getInt(2)) else Triple(0, 0, 0)
        }.value ?: Triple(0, 0, 0)

    /** True while a collection load is pending, so the views wait for it. */
    fun hasDataSource(): Boolean = isLoading()

    fun isLoading(): Boolean = collectionKinds.isNotEmpty()

    /** True while no disc, movie or TV series is stored. */
    fun hasNoItems(): Boolean = countItems() == 0

    /** How many discs, movies and TV series are stored. */
    fun countItems(): Int =
        query("SELECT (SELECT COUNT(*) FROM disc_items) + (SELECT COUNT(*) FROM movie_items) + (SELECT COUNT(*) FROM serie_items)") { if (it.moveToFirst()) it.getInt(0) else 0 }.value ?: 0

    /** The stored watched events of the item. */
    fun getWatchedEvents(item: MediaItem): ArrayList<CreditEntry> {
        item.loadField(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
        return ArrayList(item.crew.calroLia)
    }

    // Lists of values for the filters

    fun getDistinctValues(context: Context?, table: String, column: String, includeEmpty: Boolean): ArrayList<String> =
        queryDistinctValues(context, table, column, includeEmpty, ArrayList())

    /** The distinct values of the column in the table and in the other tables, sorted. */
    fun queryDistinctValues(context: Context?, table: String, column: String, includeEmpty: Boolean, tables: List<String>): ArrayList<String> {
        val union = (listOf(table) + tables).joinToString(" UNION ") { "SELECT $column AS v FROM $it" }
        val filter = if (includeEmpty) "" else "WHERE v IS NOT NULL AND v <> ''"
        return query("SELECT DISTINCT v FROM ($union) $filter ORDER BY v COLLATE NOCASE") { c ->
            ArrayList<String>().also { while (c.moveToNext()) it.add(c.getString(0) ?: "") }
        }.value ?: ArrayList()
    }

    /** Genre names with their localized names. */
    fun getLocalizedGenres(context: Context?, onlyUsed: Boolean = false, sorted: Boolean = false): ArrayList<Pair<String, String>> {
        val where = if (onlyUsed) "WHERE rowid IN (SELECT genre_id FROM items_genres)" else ""
        val order = if (sorted) "ORDER BY IFNULL(name_localized, name) COLLATE NOCASE" else ""
        return query("SELECT name, IFNULL(name_localized, name) FROM genres $where $order") { c ->
            ArrayList<Pair<String, String>>().also { while (c.moveToNext()) it.add(Pair(c.getString(0), c.getString(1))) }
        }.value ?: ArrayList()
    }

    /** The list owner stored under the user id, or null. */
    fun loadUserByCreatorId(userId: String?): UserProfile? =
        query("SELECT user_id, data_changed, avatar_url, name, username FROM users WHERE user_id = ?", userId) { c ->
            if (!c.moveToFirst()) null else UserProfile().also {
                it.userId = c.getString(0)
                it.username = c.getString(4)
                it.name = c.getString(3)
                it.avatarUrl = c.getString(2)
            }
        }.value

    // Smaller lookups of the item screens, sync and filters.

    /** True when a stored episode or series carries this IMDb id. */
    fun hasTvSeriesEpisodes(imdbId: String?): Boolean =
        query("SELECT COUNT(*) FROM remotes WHERE name = 'IMDB' AND id = ? AND (serie_item_id IS NOT NULL OR episode_item_id IS NOT NULL)", imdbId) { it.moveToFirst() && it.getInt(0) > 0 }.value == true

    fun hasDiscItemByImdbId(imdbId: String?): Boolean =
        query("SELECT COUNT(*) FROM disc_items WHERE imdb_id = ?", imdbId) { it.moveToFirst() && it.getInt(0) > 0 }.value == true

    /** True when the movie is in the collection only through a disc. */
    fun isOnlyOnDiscItem(idOnServer: String?): Boolean =
        query("SELECT IFNULL(${ItemField.ONLY_DISC_CONNECTED.key}, 0) FROM movie_items WHERE id_on_server = ?", idOnServer) { it.moveToFirst() && it.getInt(0) == 1 }.value == true

    /** Movies that come with a disc are edited through the disc. */
    fun isItemReadOnly(idOnServer: String?): Boolean = isOnlyOnDiscItem(idOnServer)

    /** Loads every field of the disc; null on success, else the error. */
    /** The stored disc; a box set with its titles (the discs stored with it as their parent). */
    fun fillDiscDetails(disc: Disc2): String? = disc.loadFromDatabase() ?: null.also {
        if (disc.boxSetInfo.isBoxSet) discIdsFor("parent_id_on_server", disc.idOnServer).mapNotNullTo(disc.boxSetInfo.entries.apply { clear() }) { getDiscTitle(it) }
    }

    fun loadMovie(movie: Movie): String? = movie.loadFromDatabase()

    /** The stored disc, loaded, or null. */
    fun getDiscTitle(idOnServer: String): Disc2? = Disc2(idOnServer).takeIf { exists("disc_items", idOnServer).value == true && it.loadFromDatabase() == null }

    /** A stored disc's id, title and parental ratings, as the download list reads them; null when it is not stored. */
    fun getDiscInfo(idOnServer: String?): HashMap<String, String>? {
        val disc = getDiscTitle(idOnServer ?: return null) ?: return null
        val info = hashMapOf("id" to disc.idOnServer, "title" to (disc.title ?: ""))
        if (disc.parentalRating.position >= 0) info["parental_rating"] = disc.parentalRating.position.toString()
        if (disc.seriesParentalRating >= 0) info["country_parental_rating"] = disc.seriesParentalRating.toString()
        return info
    }

    /** getDiscInfo of the disc with this collection number. */
    fun getDiscSummaryByCollection(collectionNumber: Int): HashMap<String, String>? =
        getDiscInfo(query("SELECT id_on_server FROM disc_items WHERE ${ItemField.COLLECTION_NUMBER.key} = ?", collectionNumber) { if (it.moveToFirst()) it.getString(0) else null }.value)

    /** The movie collection that holds the movie, or null. */
    fun findMovieCollectionItem(movieIdOnServer: String?): MovieCollectionItem? =
        query("SELECT movie_collection_items.id_on_server FROM movie_collection_items JOIN movie_collection_item_child_movie_items AS c ON c.movie_collection_item_id = movie_collection_items.rowid WHERE c.id_on_server = ?", movieIdOnServer) {
            if (it.moveToFirst()) it.getString(0) else null
        }.value?.let { id -> MovieCollectionItem(id).takeIf { it.loadFromDatabase() == null } }

    private fun discIdsFor(column: String, idOnServer: String?): ArrayList<String> =
        query("SELECT id_on_server FROM disc_items WHERE $column = ?", idOnServer) { c -> ArrayList<String>().also { while (c.moveToNext()) it.add(c.getString(0)) } }.value ?: ArrayList()

    fun getDiscIdsForMovie(movieIdOnServer: String?) = discIdsFor("movie_item_id_on_server", movieIdOnServer)
    fun getDiscIdsForSeries(seriesIdOnServer: String?) = discIdsFor("serie_item_id_on_server", seriesIdOnServer)

    /** The movie's data language code, or the empty string. */
    fun getMovieLanguageCode(idOnServer: String?): String =
        query("SELECT ${ItemField.SETTINGS_LANGUAGE.key} FROM movie_items WHERE id_on_server = ?", idOnServer) { if (it.moveToFirst()) it.getString(0) else null }.value ?: ""

    /** The stored cover file of the item for the size and side; errors are appended to error. */
    fun getCoverUrl(idOnServer: String, size: CoverImage.CoverSize, side: CoverImage.CoverSide, error: Appendable?, anySize: Boolean): String? {
        val path = if (anySize) DataFolders.findCoverPath(idOnServer, side) else DataFolders.getCoverPath(idOnServer, size, side)
        if (path == null || !File(path).exists()) {
            error?.append("No ${side.name.lowercase()} cover is stored for $idOnServer.")
            return null
        }
        return path
    }

    private fun typesOf(table: String): Pair<MutableList<String>, String> {
        val result = query("SELECT DISTINCT _type FROM $table WHERE _type IS NOT NULL AND _type <> '' ORDER BY _type COLLATE NOCASE") { c ->
            ArrayList<String>().also { while (c.moveToNext()) it.add(c.getString(0)) }
        }
        return Pair(result.value ?: ArrayList(), result.error ?: "")
    }

    fun getMovieItemTypes() = typesOf("movie_items")
    fun getSerieItemTypes() = typesOf("serie_items")

    /** The distinct tags of lists and personal tags of items. */
    fun getTags(): ArrayList<String> = queryDistinctValues(null, "tags", "name", false, ArrayList())

    fun getHighDynamicRanges(context: Context?, includeEmpty: Boolean): ArrayList<String> =
        queryDistinctValues(context, "high_dynamic_ranges", "name", includeEmpty, ArrayList())

    /** The high dynamic range formats by name, each shown as itself. */
    fun getHighDynamicRanges(context: Context?): LinkedHashMap<String, String> =
        LinkedHashMap<String, String>().also { map -> getHighDynamicRanges(context, false).forEach { map[it] = it } }

    fun getDistinctLongValues(tables: Array<String>, column: String): LongArray {
        val union = tables.joinToString(" UNION ") { "SELECT $column AS v FROM $it" }
        return query("SELECT DISTINCT v FROM ($union) WHERE v IS NOT NULL AND v >= 0 ORDER BY v") { c ->
            ArrayList<Long>().also { while (c.moveToNext()) it.add(c.getLong(0)) }
        }.value?.toLongArray() ?: LongArray(0)
    }

    /** The values once each, in their first order. */
    fun <T> removeDuplicateStrings(values: List<T>): ArrayList<T> = ArrayList(LinkedHashSet(values))

    /** The shown name of the group with this label or row id. */
    fun getGroupLabel(context: Context?, group: Any?): String {
        val label = when (group) {
            is MovieGroup -> group.label
            is Number -> query("SELECT name_internal FROM groups WHERE rowid = ?", group) { if (it.moveToFirst()) it.getString(0) else null }.value
            else -> group?.toString()
        }
        val movieGroup = MovieGroup.findByLabel(label)
        return if (context != null && movieGroup != MovieGroup.UNDEFINED) context.getString(movieGroup.stringResId) else label ?: ""
    }

    /** How many items of the collection kind are in each group. */
    fun countItemsByGroup(kind: ListState.CollectionKind): HashMap<MovieGroup, Int> {
        val tables = when (kind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> listOf("disc_items", "movie_items", "serie_items")
            ListState.CollectionKind.MOVIE_COLLECTIONS -> listOf("movie_collection_items")
            ListState.CollectionKind.LISTS -> listOf("list_items")
        }
        val union = tables.joinToString(" UNION ALL ") { "SELECT ${ItemField.GROUP.key} AS g FROM $it" }
        return query("SELECT groups.name_internal, COUNT(*) FROM ($union) AS items JOIN groups ON groups.rowid = items.g GROUP BY groups.name_internal") { c ->
            HashMap<MovieGroup, Int>().also { while (c.moveToNext()) it[MovieGroup.findByLabel(c.getString(0))] = c.getInt(1) }
        }.value ?: HashMap()
    }

    /** Replaces the stored items of the favorites list with the list's items, in their order. */
    fun saveFavoritesList(list: FavoriteList): String? {
        ensureOpen()?.let { return it }
        return synchronized(lock) {
            val db = database ?: return "The local database is not open."
            try {
                db.beginTransaction()
                try {
                    db.execSQL("DELETE FROM favorites WHERE IFNULL(list_name, '') = ?", arrayOf(list.name ?: ""))
                    list.favorites.forEachIndexed { i, favorite ->
                        db.execSQL("INSERT INTO favorites (list_name, id_on_server, item_type, sort) VALUES (?, ?, ?, ?)",
                            arrayOf(list.name ?: "", favorite.text, favorite.state.name, i))
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
        }
    }

    /** The stored favorites lists with their items, in their order. */
    fun getFavoriteLists(): ArrayList<FavoriteList> =
        query("SELECT IFNULL(list_name, ''), id_on_server, item_type FROM favorites ORDER BY list_name, sort") { c ->
            val lists = LinkedHashMap<String, FavoriteList>()
            while (c.moveToNext()) {
                val list = lists.getOrPut(c.getString(0)) { FavoriteList().also { it.name = c.getString(0).ifEmpty { null } } }
                if (c.getString(1) != null) {
                    list.favorites.add(Favorite().also { it.text = c.getString(1); it.state = ItemType.values().firstOrNull { t -> t.name == c.getString(2) } ?: ItemType.UNDEFINED })
                }
            }
            ArrayList(lists.values)
        }.value ?: ArrayList()

    /** Whether the item is in a favorites list, and the error of the lookup. */
    fun isFavorite(idOnServer: String?): Pair<Boolean, String?> {
        val result = exists("favorites", idOnServer)
        return Pair(result.value == true, result.error)
    }

    private val NORMALIZED = arrayOf("normalized_title", "normalized_original_title", "normalized_sort_title", "normalized__title", "normalized__sort_title")

    /** Items whose normalized (diacritics-free) titles are not built yet. */
    val itemsWithoutNormalizedTitles: Cursor?
        get() = rawQuery2(RawQuery(COLLECTION_TABLES.zip(listOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST)).joinToString(" UNION ALL ") { (table, type) ->
            "SELECT id_on_server, ${type.ordinal} AS collection_item_type_ordinal, title, original_title, sort_title, _title, _sort_title FROM $table WHERE normalized_title IS NULL"
        }))

    /** Writes the diacritics-free copies of the item's stored titles, as IndexBuildTask does for older rows. */
    fun normalizeTitles(idOnServer: String?, itemType: ItemType): String? {
        val table = itemType.tableName ?: return null
        val titles = query("SELECT title, original_title, sort_title, _title, _sort_title FROM $table WHERE id_on_server = ?", idOnServer) { c ->
            if (c.moveToFirst()) Array<String?>(5) { app.util.AppUtils.stripDiacritics(c.getString(it)) } else null
        }
        return titles.error ?: titles.value?.let { updateNormalizedTitles(idOnServer, itemType, *it) }
    }

    fun updateNormalizedTitles(idOnServer: String?, itemType: ItemType, vararg titles: String?): String? {
        val table = itemType.tableName ?: return null
        ensureOpen()?.let { return it }
        return try {
            val columns = NORMALIZED.take(titles.size).joinToString(", ") { "$it = ?" }
            database?.execSQL("UPDATE $table SET $columns WHERE id_on_server = ?", arrayOf(*titles.map { it ?: "" }.toTypedArray(), idOnServer))
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /** Writes the regular collection as "My Movies.csv" and "My Movies.txt" into the temp folder. */
    fun exportCollection(): String? {
        val holder = loadSections(false)
        return try {
            val csv = StringBuilder("\"Type\",\"Title\",\"Collection number\"\n")
            val txt = StringBuilder()
            val cursor = holder.getMainCursor() ?: return "The local database is not open."
            while (cursor.moveToNext()) {
                val type = ItemType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("collection_item_type_ordinal"))]
                val title = cursor.getString(cursor.getColumnIndexOrThrow("title")) ?: ""
                val number = query("SELECT ${ItemField.COLLECTION_NUMBER.key} FROM ${type.tableName} WHERE rowid = ?", cursor.getInt(cursor.getColumnIndexOrThrow("item_row_id"))) {
                    if (it.moveToFirst() && !it.isNull(0) && it.getInt(0) > 0) it.getInt(0).toString() else ""
                }.value ?: ""
                csv.append("\"${type.label}\",\"${title.replace("\"", "\"\"")}\",\"$number\"\n")
                txt.append(title).append(if (number.isEmpty()) "" else " ($number)").append('\n')
            }
            DataFolders.writeTextFile(csv.toString(), DataFolders.getTempFolder(), "My Movies.csv")
            DataFolders.writeTextFile(txt.toString(), DataFolders.getTempFolder(), "My Movies.txt")
            null
        } finally {
            holder.close()
        }
    }

    // Sync helpers

    /**
     * The stored discs, movies, TV series, movie collections and lists (id_on_server,
     * collection_item_type_ordinal, data_changed), and an error message ("" on success);
     * onlyUnchecked keeps the rows the running sync has not marked checked yet.
     */
    fun queryChangedItems(onlyUnchecked: Boolean): Pair<Cursor?, String> {
        val where = if (onlyUnchecked) "WHERE IFNULL(${ItemField.CHECKED.key}, 0) = 0" else ""
        val sql = COLLECTION_TABLES.zip(listOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST)).joinToString(" UNION ALL ") { (table, type) ->
            "SELECT id_on_server, ${type.ordinal} AS collection_item_type_ordinal, ${ItemField.PERSONAL_DATA_CHANGED.key} AS data_changed FROM $table $where"
        }
        return try {
            val cursor = rawQuery2(RawQuery(sql)) ?: return Pair(null, "The local database is not open.")
            Pair(cursor, "")
        } catch (e: Exception) {
            Pair(null, e.message ?: e.toString())
        }
    }

    /** The item of a queryChangedItems row: its id as name, its type as format. */
    fun fromCursor(cursor: Cursor): VideoInfo {
        val info = VideoInfo()
        info.name = cursor.getString(cursor.getColumnIndexOrThrow("id_on_server"))
        info.format = ItemType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("collection_item_type_ordinal"))]
        val changed = cursor.getColumnIndex("data_changed")
        if (changed != -1 && !cursor.isNull(changed)) info.duration = cursor.getLong(changed)
        return info
    }

    fun updateMovieItem(idOnServer: String, personalData: PersonalData) = updatePersonalData(idOnServer, personalData)
    fun updateSerieItem(idOnServer: String, personalData: PersonalData) = updatePersonalData(idOnServer, personalData)
    fun updateListItem(idOnServer: String, personalData: PersonalData) = updatePersonalData(idOnServer, personalData)
    fun updateMovieCollectionItem(idOnServer: String, personalData: PersonalData) = updatePersonalData(idOnServer, personalData)

    /** The ids on server of every stored item. */
    fun getAllIds(): ArrayList<String?> {
        val union = COLLECTION_TABLES.joinToString(" UNION ALL ") { "SELECT id_on_server FROM $it" }
        return query(union) { c -> ArrayList<String?>().also { while (c.moveToNext()) it.add(c.getString(0)) } }.value ?: ArrayList()
    }

    fun hasItemWithId(idOnServer: String?): Boolean = getItemStatus(idOnServer).value == true

    /** True when the series has the episode stored. */
    /** The stored episodes of a series, ordered by season and episode number. */
    fun getEpisodesForSerie(seriesIdOnServer: String): ArrayList<TvSeriesEpisode> {
        val episodes = ArrayList<TvSeriesEpisode>()
        rawQuery("SELECT id_on_server FROM episode_items WHERE serie_item_id_on_server = ? ORDER BY season_number, episode_number", arrayOf(seriesIdOnServer))?.use {
            while (it.moveToNext()) episodes.add(TvSeriesEpisode(it.getString(0)).also { episode -> episode.loadFromDatabase() })
        }
        return episodes
    }

    /** The stored episodes of a disc's series that the disc holds (its seasons and episode numbers), each marked as on the disc (isOnline). */
    fun getEpisodesForDisc(disc: Disc2): ArrayList<TvSeriesEpisode> {
        val seriesId = disc.connectedSerieItemId ?: return ArrayList()
        return getEpisodesForSerie(seriesId).filterTo(ArrayList()) { disc.episodes[it.seasonNumber]?.contains(it.episodeNumber) == true }.onEach { it.isOnline = true }
    }

    fun hasEpisode(seriesIdOnServer: String, seasonNumber: Int, episodeNumber: Int): Boolean =
        query("SELECT COUNT(*) FROM episode_items WHERE serie_item_id_on_server = ? AND season_number = ? AND episode_number = ?", seriesIdOnServer, seasonNumber, episodeNumber) {
            it.moveToFirst() && it.getInt(0) > 0
        }.value == true

    fun countDiscsInSeries(seriesIdOnServer: String?): Int =
        query("SELECT COUNT(*) FROM disc_items WHERE serie_item_id_on_server = ?", seriesIdOnServer) { if (it.moveToFirst()) it.getInt(0) else 0 }.value ?: 0

    fun hasCollectedDiscs(): Boolean = query("SELECT COUNT(*) FROM disc_items") { it.moveToFirst() && it.getInt(0) > 0 }.value == true

    /** True when items are stored that have no collection number. */
    fun hasItemsWithoutCollection(): Boolean {
        val union = COLLECTION_TABLES.joinToString(" UNION ALL ") { "SELECT ${ItemField.COLLECTION_NUMBER.key} AS n FROM $it" }
        return query("SELECT COUNT(*) FROM ($union) WHERE n IS NULL OR n <= 0") { it.moveToFirst() && it.getInt(0) > 0 }.value == true
    }

    fun clearItemsToRemove() {
        if (ensureOpen() == null) database?.execSQL("DELETE FROM items_to_remove")
    }

    fun getLanguageCode(collectionIdOnServer: String?): String =
        query("SELECT ${ItemField.SETTINGS_LANGUAGE.key} FROM movie_collection_items WHERE id_on_server = ?", collectionIdOnServer) { if (it.moveToFirst()) it.getString(0) else null }.value ?: ""

    fun getSerieLanguage(seriesIdOnServer: String?): String =
        query("SELECT ${ItemField.SETTINGS_LANGUAGE.key} FROM serie_items WHERE id_on_server = ?", seriesIdOnServer) { if (it.moveToFirst()) it.getString(0) else null }.value ?: ""

    fun getRegionCodes(context: Context?, includeEmpty: Boolean) = queryDistinctValues(context, "region_codes", "name", includeEmpty, ArrayList())
    fun getDigitalCopyNames(context: Context?, includeEmpty: Boolean) = queryDistinctValues(context, "digital_copies", "name", includeEmpty, ArrayList())
    fun getProductionCompanies() = queryDistinctValues(null, "production_companies", "name", false, ArrayList())
    fun getMediaTypes() = queryDistinctValues(null, "disc_items", ItemField.MEDIA_TYPE.key, false, ArrayList())

    @get:JvmName("studiosValue")
    val studios: ArrayList<String> get() = queryDistinctValues(null, "studios", "name", false, ArrayList())

    @get:JvmName("movieItemTypesValue")
    val movieItemTypes: Pair<MutableList<String>, String> get() = getMovieItemTypes()

    @get:JvmName("serieItemTypesValue")
    val serieItemTypes: Pair<MutableList<String>, String> get() = getSerieItemTypes()

    /** The titles the person is credited in (the items, loaded), and an error ("" on success). */
    fun getItemsForPerson(personIdOnServer: String?): Pair<ArrayList<MediaItem>, String> {
        val rows = query("SELECT disc_item_id, movie_item_id, serie_item_id FROM persons WHERE id_on_server = ?", personIdOnServer) { c ->
            ArrayList<kotlin.Pair<ItemType, Int>>().also {
                while (c.moveToNext()) when {
                    !c.isNull(0) -> it.add(ItemType.DISC to c.getInt(0))
                    !c.isNull(1) -> it.add(ItemType.MOVIE to c.getInt(1))
                    !c.isNull(2) -> it.add(ItemType.TV_SERIES to c.getInt(2))
                }
            }
        }
        val items = ArrayList<MediaItem>()
        rows.value?.distinct()?.forEach { (type, rowId) -> loadByRowId(type, rowId)?.let { items.add(it) } }
        return Pair(items, rows.error ?: "")
    }

    /** Forgets the cover sizes of every disc so the covers are downloaded again; error "" when done. */
    fun resetCovers(): Pair<Int, String> {
        ensureOpen()?.let { return Pair(0, it) }
        return try {
            // the extra sync reloads each item of the collection with its cover, movies and the rest as well as discs
            val count = COLLECTION_TABLES.sumOf { table -> query("SELECT COUNT(*) FROM $table") { if (it.moveToFirst()) it.getInt(0) else 0 }.value ?: 0 }
            database?.execSQL("UPDATE disc_items SET max_cover_width_front = NULL, max_cover_height_front = NULL, max_cover_width_back = NULL, max_cover_height_back = NULL, covers_changed = NULL")
            Pair(count, "")
        } catch (e: Exception) {
            Pair(0, e.message ?: e.toString())
        }
    }

    fun getInstance(): ItemDatabase = this

    /** Adds the genre names that the genres table lacks. */
    fun addGenres(names: List<String>) {
        if (ensureOpen() != null) return
        for (name in names) if (name.isNotEmpty()) database?.execSQL("INSERT OR IGNORE INTO genres (name) VALUES (?)", arrayOf(name))
    }


    /** Records whether a list's movie has a backdrop; null on success. */
    fun updateBackdropExistence(list: TitleListItem, movie: Movie): String? {
        ensureOpen()?.let { return it }
        return try {
            database?.execSQL("UPDATE list_item_child_movie_items SET backdrop_existence_info = ? WHERE list_item_id = ? AND id_on_server = ?",
                arrayOf(movie.backdropState.ordinal, findItemRowId(ItemType.TITLE_LIST, list.idOnServer), movie.idOnServer))
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }


    // Items of the collection views by row id or by their key

    fun findDiscItemByRowId(rowId: Int) = getDiscByRowId(rowId)
    fun getDiscItemByRowId(rowId: Int) = getDiscByRowId(rowId)
    fun loadMovieByRowId(rowId: Int) = getMovieByRowId(rowId)
    fun loadMovieByRowId2(rowId: Int) = getMovieByRowId(rowId)
    fun fetchSerieByRowId(rowId: Int) = findSerieByRowId(rowId)
    fun getSerieByRowId(rowId: Int) = findSerieByRowId(rowId)
    fun lookupItemByRowId(rowId: Int) = findMovieItemByRowId(rowId)
    fun findItemByRowId(rowId: Int) = findMovieItemByRowId(rowId)
    fun findDiscItemByIdentity(key: MediaItem.ItemKey) = getDiscByRowId(key.itemId)
    fun loadMovieByIdentity(key: MediaItem.ItemKey) = getMovieByRowId(key.itemId)
    fun loadSerieByIdentity(key: MediaItem.ItemKey) = findSerieByRowId(key.itemId)
    fun resolveItemIdentity(key: MediaItem.ItemKey) = findMovieItemByRowId(key.itemId)

    /** The stored movie, loaded, or null. */
    fun getMovie(idOnServer: String): Movie? = Movie(idOnServer).takeIf { exists("movie_items", idOnServer).value == true && it.loadFromDatabase() == null }

    /** The filter the collection views are loaded with. */
    var collectionFilter: Any? = null
        private set

    /** Reloads every collection kind with the new filter. */
    fun startSync(context: Context?, filter: Any?) {
        collectionFilter = filter
        ListState.CollectionKind.values().forEach { addCollectionKind(it) }
        val error = try {
            ListState.refreshCollections(true, ListState.CollectionKind.REGULAR_COLLECTION)
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        notifyChanged()
        synchronized(listeners) { ArrayList(listeners) }.forEach { it.onFailure(error) }
    }

    /** Stores the shown names of the groups (a custom group's text, else its label). */
    fun updateGroupNames(groups: Map<MovieGroup, GroupSelection>): String? {
        ensureOpen()?.let { return it }
        return try {
            for ((group, selection) in groups) {
                database?.execSQL("UPDATE groups SET name = ? WHERE name_internal = ?", arrayOf(selection.text?.takeIf { it.isNotEmpty() } ?: group.label, group.label))
            }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /** Region codes' shown names with their labels, as RegionCodesEditor reads them. */
    fun getRegionNames(context: Context): LinkedHashMap<String, String> =
        LinkedHashMap<String, String>().also { map ->
            RegionCodeType.values().filter { it != RegionCodeType.UNDEFINED }.forEach { map[context.getString(it.nameStringResId)] = it.label }
        }

    fun getDistinctIntColumn(tables: Array<String>, column: String): IntArray =
        getDistinctLongValues(tables, column).filter { it > 0 }.map { it.toInt() }.toIntArray()

    /** Marks every item's actors as not loaded so the next sync loads them again. */
    fun resetLoadedActors(): Pair<Int, String?> {
        ensureOpen()?.let { return Pair(0, it) }
        return try {
            var count = 0
            for (table in arrayOf("disc_items", "movie_items", "serie_items", "episode_items")) {
                database?.execSQL("UPDATE $table SET ${ItemField.ACTUALLY_LOADED_ACTORS.key} = 0")
                count += query("SELECT COUNT(*) FROM $table") { if (it.moveToFirst()) it.getInt(0) else 0 }.value ?: 0
            }
            Pair(count, null)
        } catch (e: Exception) {
            Pair(0, e.message ?: e.toString())
        }
    }

    class TitleComparator : Comparator<Pair<*, *>> {
        /**
         * A null o1 or a null first title compares as 0 against anything. A non-String second
         * value throws ClassCastException.
         */
        private fun compareNames(o1: Pair<*, *>?, o2: Pair<*, *>?): Int {
            var n = 0

            if (o1 != null) {
                val titleSelector1 = o1.second as String?
                if (titleSelector1 != null) {
                    // A missing second title sorts as an empty string
                    val titleSelector2 = o2?.second as String? ?: ""

                    n = titleSelector1.compareTo(titleSelector2)
                }
            }

            return n
        }

        override fun compare(o1: Pair<*, *>?, o2: Pair<*, *>?): Int {
            return compareNames(o1, o2)
        }
    }


}
