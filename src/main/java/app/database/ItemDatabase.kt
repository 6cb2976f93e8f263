package app.database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.movies.ItemField
import app.movies.ItemType
import app.util.MediaUtils
import java.io.File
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
        }
    }

    private val textColumn = Regex("title|name|barcode|id_on_server|notes|description|tagline|location|place|curr|condition|tags|path|trailer|website|hash|fields|status|_type|imdb|language|edition|code|lent_to|network|air_day|air_time|media_type|count_as|video_standard|aspect_ratio|dynamic_range|audio|creator|country_id")

    private fun itemColumns(type: ItemType): List<String> =
        ItemField.getFieldsFor(type).map { it.key }.filter { it.isNotEmpty() && it != ItemField.ROWID.key }.distinct()
            .map { if (textColumn.containsMatchIn(it)) "$it TEXT" else "$it NUMERIC" }

    private fun createTables(db: SQLiteDatabase) {
        for (type in ItemType.values()) {
            val table = type.tableName ?: continue
            val columns = itemColumns(type)
            db.execSQL("CREATE TABLE IF NOT EXISTS $table (${columns.joinToString(", ")}, normalized_title TEXT)")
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
        "CREATE TABLE IF NOT EXISTS disc_item_types (name TEXT UNIQUE)",
        "CREATE TABLE IF NOT EXISTS disc_items_types (disc_item_id INTEGER, disc_item_type_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS region_codes (name TEXT UNIQUE)",
        "CREATE TABLE IF NOT EXISTS disc_items_region_codes (disc_item_id INTEGER, region_code_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS high_dynamic_ranges (name TEXT UNIQUE)",
        "CREATE TABLE IF NOT EXISTS disc_items_high_dynamic_ranges (disc_item_id INTEGER, high_dynamic_range_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS digital_copies (name TEXT UNIQUE)",
        "CREATE TABLE IF NOT EXISTS disc_items_digital_copies (disc_item_id INTEGER, digital_copy_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS disc_item_child_movie_items (disc_item_id INTEGER, id_on_server TEXT)",
        "CREATE TABLE IF NOT EXISTS disc_item_episodes (disc_item_id INTEGER, episode_id_on_server TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS discs (disc_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS discs_titles (disc_disc_item_id INTEGER, name TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS movie_collection_item_child_movie_items (movie_collection_item_id INTEGER, id_on_server TEXT, title TEXT, sort INTEGER)",
        "CREATE TABLE IF NOT EXISTS list_item_child_movie_items (list_item_id INTEGER, id_on_server TEXT, title TEXT, production_year INTEGER, sort_title TEXT, _posterHash TEXT, cover_front_fullsize TEXT, cover_front_bigthumb TEXT, cover_front_thumb TEXT, cover_front_medium TEXT, backdrop_existence_info INTEGER)",
        "CREATE TABLE IF NOT EXISTS tags (list_item_rowid INTEGER, name TEXT, is_english_language_tag INTEGER)",
        "CREATE TABLE IF NOT EXISTS users (user_id TEXT UNIQUE, data_changed INTEGER, avatar_url TEXT, name TEXT, username TEXT)",
        "CREATE TABLE IF NOT EXISTS adding_queue (id_on_server TEXT, item_type TEXT, title TEXT, barcode TEXT, collection_kind TEXT, status INTEGER DEFAULT 0, error TEXT, sort INTEGER)",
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
