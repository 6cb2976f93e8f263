/*
 * Maps a movie item to rows of the local database and back, and scores how complete its data is.
 * loadFieldValues fills only the requested fields. Each dummy field is read from its own child
 * table into a list, and the remaining fields go through one joined SELECT built by
 * buildSelectQuery, whose columns each field's handler reads. saveFieldValues looks the movie up
 * by idOnServer under the database lock. It then either updates the requested columns and rewrites
 * the requested child tables, or inserts the whole row and every child list, all inside one
 * transaction. Both load and save call onLoaded, which rebuilds completenessInfo from the current
 * values; loadChildren turns the same gaps into contribution fields.
 */
package app.movies

import android.graphics.Bitmap
import android.text.TextUtils
import app.database.ItemDatabase
import app.database.RawQuery
import app.util.MediaUtils

/**
 * A movie item, with the logic to load its fields from and save them to the local database.
 */
class Movie(itemId: String) : MediaItem(itemId, ItemType.MOVIE) {
    /**
     * Stored as "1" or "0" in the ADULT column by both save paths.
     */
    var adult: Boolean = false
    /**
     * Saved to movie_items_alternative_titles, one row per entry. The update path skips empty
     * titles, while the insert path writes every entry as it stands.
     */
    val alternativeTitles = ArrayList<String>()
    /**
     * Marked transient, so JVM serialization of the item leaves the bitmap out. copyFrom does not
     * copy it either.
     */
    @Transient var backdrop: Bitmap? = null
    /**
     * Starts as UNDEFINED and is neither saved nor copied by copyFrom.
     */
    var backdropState = BackdropState.UNDEFINED
    /**
     * -1 marks an unknown budget. onLoaded counts any value >= 0 as present, while loadChildren
     * still offers BUDGET for a contribution when the value is <= 0.
     */
    var budget: Long = -1
    /**
     * Nullable change times. The update path binds toString() of the value, or null when it is
     * null; the insert path passes the value through items.toValidDateString instead.
     */
    var countryDataChanged: Long? = null
    var countryNeutralDataChanged: Long? = null
    /**
     * -1 until a date is set. hasCountryData and loadChildren accept it only when
     * MediaUtils.isValidTimeMillis says it is a valid time, so -1 counts as missing.
     */
    var countryReleaseDate: Long = -1
    /**
     * Counts as present in onLoaded, hasCountryData and loadChildren only when non-empty.
     */
    var countryWebsite: String? = null
    var englishDataChanged: Long? = null
    /**
     * Fields whose current value is only in English. onLoaded and loadChildren treat a listed
     * field as missing even when it has text. The list is saved as one string joined with "-=-".
     */
    val englishFields = ArrayList<ItemField>()
    /**
     * Backing list of posters. preferredImage chooses from it, and copyFrom fills it with a copy()
     * of each poster instead of sharing the instances.
     */
    val images2 = ArrayList<Poster>()
    /**
     * Backing list of parentMovieCollections. copyFrom builds a new MovieCollectionItem for each
     * entry, so the two movies never share entries.
     */
    val linkedItems = ArrayList<MovieCollectionItem>()
    /** The movie collections the movie belongs to. */
    val parentMovieCollections: ArrayList<MovieCollectionItem> get() = linkedItems
    /** The movie's posters. */
    val posters: ArrayList<Poster> get() = images2
    /** The original title as the contribution screens edit it. */
    var originalTitle2: String?
        get() = originalTitle
        set(value) { originalTitle = value }
    /**
     * Saved as one string joined with "-=-" in the NEUTRAL_FIELDS column.
     */
    val neutralFields = ArrayList<ItemField>()
    var languageDataChanged: Long? = null
    /**
     * A val, so copyFrom copies into this same instance. A position of -1 or below means no rating
     * for onLoaded, loadChildren also asks for a rating at 0, and hasCountryData uses
     * hasPosition().
     */
    val parentalRating = Annotation()
    /**
     * Saved as the literal "NO_POSTER" whenever it is null or empty, so a save turns a missing
     * hash into that marker.
     */
    var posterHash: String? = null
    /**
     * -1 until set. hasProductionYear also treats 0, negative values, 1900 and 1753 as unset.
     */
    var productionYear: Int = -1
    /**
     * Order matters: on save the list index becomes the sort column, and loading reads the rows
     * back ORDER BY sort.
     */
    val productionCompanies = ArrayList<String>()
    /**
     * Saved by Country.displayName and read back with Country.fromName. Entries that come back as
     * UNDEFINED are dropped on load, and the update path does not save UNDEFINED or ANY.
     */
    val productionCountries = ArrayList<Country>()
    /**
     * Remote id per source name. A save writes every entry to the remotes table. buildSelectQuery
     * reads the IMDB field from the entry named 'IMDB'.
     */
    val remoteIds = HashMap<String, String>()
    /**
     * -1 marks unknown revenue. Presence is judged like budget: >= 0 in onLoaded, but a
     * contribution is still offered when the value is <= 0.
     */
    var revenue: Long = -1
    /**
     * Saved as the rowid of the countries row whose name equals displayName, through a subquery,
     * and loaded back through a join on that rowid.
     */
    var settingsCountry = Country.UNDEFINED
    /**
     * Saved by its code in the SETTINGS_LANGUAGE column.
     */
    var settingsLanguage = Language.UNDEFINED
    /** The data country and language of the item, as the item screens and tasks name them. */
    var country: Country
        get() = settingsCountry
        set(value) { settingsCountry = value }
    /**
     * Plain alias of settingsLanguage, in the same way as country is an alias of settingsCountry.
     */
    var language: Language
        get() = settingsLanguage
        set(value) { settingsLanguage = value }
    /**
     * Saved by Language.displayName and read back with Language.findByName. UNDEFINED results are
     * dropped on load, and the update path does not save UNDEFINED or NEUTRAL.
     */
    val spokenLanguages = ArrayList<Language>()
    /**
     * Counts as present only when non-empty, both in onLoaded and in loadChildren.
     */
    var status: String? = null
    /**
     * Goes to the TAGLINE column. The DESCRIPTION_SOURCE column is filled from the inherited
     * tagline property instead.
     */
    var tagline2: String? = null
    /**
     * Counts for completeness only when non-empty and not listed in englishFields.
     */
    var youtubeTrailer: String? = null

    /**
     * Builds one SELECT over movie_items for the given fields, aliasing each column to
     * field.columnName so that field handlers can find it. It adds a join only for the special
     * fields that need one and binds idOnServer as the sole parameter. For example, the fields
     * [TITLE, IMDB] give "SELECT <title key> AS <name>, remotes.id AS <name> FROM movie_items LEFT
     * JOIN remotes ... WHERE id_on_server = ? GROUP BY movie_items.rowid".
     */
    private fun buildSelectQuery(fields: ArrayList<ItemField>): RawQuery {
        val sb = StringBuilder()
        sb.append("SELECT ")

        for (itemField in fields) {
            // Fields that do not apply to movies produce no column.
            if (itemField.itemTypes.contains(ItemType.MOVIE)) {
                when (itemField) {
                    // Rowid is qualified with movie_items because the joined tables also have a
                    // rowid, and an unqualified name would be ambiguous.
                    ItemField.ROWID -> sb.append("movie_items.${itemField.key} AS ${itemField.columnName}, ")
                    // These three fields read from joined tables: the IMDB id from remotes, the
                    // group's internal name, and the settings country's name, instead of the raw
                    // foreign-key columns.
                    ItemField.IMDB -> sb.append("remotes.id AS ${itemField.columnName}, ")
                    ItemField.GROUP -> sb.append("groups.name_internal AS ${itemField.columnName}, ")
                    ItemField.SETTINGS_COUNTRY -> sb.append("countries_for_setting.name AS ${itemField.columnName}, ")
                    else -> {
                        // Fields with an empty key have no column in movie_items and are skipped.
                        if (!TextUtils.isEmpty(itemField.key)) {
                            sb.append("${itemField.key} AS ${itemField.columnName}, ")
                        }
                    }
                }
            }
        }
        // Removes the trailing ", " left by the last column. This relies on at least one column
        // having been appended.
        sb.deleteCharAt(sb.length - 1)
        sb.deleteCharAt(sb.length - 1)
        sb.append(" ")
        sb.append("FROM movie_items ")
        // Each join is added only when its field was requested, because only then does the column
        // list refer to the joined table.
        if (fields.contains(ItemField.GROUP)) {
            sb.append("LEFT JOIN groups ON groups.rowid = movie_items.${ItemField.GROUP.key} ")
        }
        if (fields.contains(ItemField.IMDB)) {
            // Only the remote row named 'IMDB' is joined. A LEFT JOIN keeps the movie row even
            // when that row does not exist, and the column is then null.
            sb.append("LEFT JOIN remotes ON remotes.movie_item_id = movie_items.rowid AND remotes.name = 'IMDB' ")
        }
        if (fields.contains(ItemField.SETTINGS_COUNTRY)) {
            sb.append("LEFT JOIN countries AS countries_for_setting ON movie_items.${ItemField.SETTINGS_COUNTRY.key} = countries_for_setting.ROWID ")
        }
        // The item is matched by idOnServer rather than by rowid, so this query works before
        // itemId is known.
        sb.append("WHERE id_on_server = ? ")
        // Collapses to one row per movie in case a join matches several rows, such as two IMDB
        // remote rows.
        sb.append("GROUP BY movie_items.rowid")

        return RawQuery(sb.toString(), arrayListOf(idOnServer))
    }

    /**
     * Loads the requested fields into this item and returns null on success or the exception
     * message on failure. Each dummy field is filled from its own table and then removed from the
     * working list; whatever is left is read in one query through buildSelectQuery. onLoaded runs
     * at the end so that completenessInfo reflects the loaded values.
     */
    override fun loadFieldValues(dataFields: ArrayList<ItemField>): String? {
        return try {
            // Works on a copy, so removing handled dummy fields never changes the caller's list.
            val fieldsToLoad = ArrayList(dataFields)

            val items = ItemDatabase
            // Refreshes itemId from the database. The child-table queries below filter on this
            // rowid.
            itemId = items.findItemRowId(ItemType.MOVIE, idOnServer)

            // Each dummy-field block first clears its target list, so the list ends up holding
            // exactly what the table contains, or stays empty when the cursor is null or has no
            // rows.
            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)) {
                crew.calroLia.clear()
                val query = RawQuery("SELECT * FROM watched_events WHERE movie_item_id = ?", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colIdxDate = it.getColumnIndex("date")
                    val colIdxName = it.getColumnIndex("name")
                    val colIdxNotes = it.getColumnIndex("notes")
                    val colIdxHow = it.getColumnIndex("how")
                    val colIdxBefore = it.getColumnIndex("before")

                    while (cursor.moveToNext()) {
                        val event = CreditEntry()
                        // A stored date is kept only if it is a valid time in milliseconds.
                        // Otherwise dateTimestamp stays null.
                        event.dateTimestamp = if (!cursor.isNull(colIdxDate)) {
                            val value = cursor.getLong(colIdxDate)
                            if (MediaUtils.isValidTimeMillis(value)) value else null
                        } else {
                            null
                        }
                        event.name = cursor.getString(colIdxName)
                        event.notes = cursor.getString(colIdxNotes)
                        event.how = cursor.getString(colIdxHow)
                        // The before column is stored as 1 or 0, and any other number reads as
                        // false.
                        event.before = 1 == cursor.getInt(colIdxBefore)
                        crew.calroLia.add(event)
                    }
                    it.close()
                }
                // Removing the field keeps it out of buildSelectQuery, which only handles real
                // columns.
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                crew.categories.clear()
                val query = RawQuery("SELECT name FROM categories WHERE movie_item_id = ?", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colidxName = it.getColumnIndex("name")
                    while (it.moveToNext()) {
                        val category = cursor.getString(colidxName)
                        // Null or empty category names in the table are skipped.
                        if (!category.isNullOrEmpty()) {
                            crew.categories.add(category)
                        }
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_CATEGORIES)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_PERSONS)) {
                cast.persons.clear()
                // Rows come back ordered by sort and then by type, so the persons list keeps the
                // order in which it was saved.
                val query = RawQuery("SELECT id_on_server, name, type, role, sort FROM persons WHERE movie_item_id = ? ORDER BY sort, type", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colIdxIdOnServer = it.getColumnIndex("id_on_server")
                    val colIdxName = it.getColumnIndex("name")
                    val colIdxRole = it.getColumnIndex("role")
                    val colIdxType = it.getColumnIndex("type")
                    val colIdxSort = it.getColumnIndex("sort")
                    while (cursor.moveToNext()) {
                        val person = SearchFilter()
                        person.keyword = it.getString(colIdxIdOnServer)
                        person.fullName = it.getString(colIdxName)
                        person.nickname = it.getString(colIdxRole)
                        // type holds the ordinal of PersonRole, the same value the save paths
                        // write, so reordering the enum constants changes how stored rows are
                        // read.
                        person.role = SearchFilter.PersonRole.values()[it.getInt(colIdxType)]
                        // The sort column is read into sortDirection, and both save paths write
                        // sortDirection back into sort.
                        person.sortDirection = it.getInt(colIdxSort)
                        cast.persons.add(person)
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_PERSONS)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_GENRES)) {
                tags.clearGenres()
                // Genres are linked through items_genres by genre rowid, and the names come from
                // the genres table.
                val query = RawQuery("SELECT name FROM genres WHERE ROWID IN (SELECT genre_id FROM items_genres WHERE movie_item_id = ?)", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colIndexName = it.getColumnIndex("name")
                    while (it.moveToNext()) {
                        tags.genres.add(it.getString(colIndexName))
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_GENRES)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)) {
                productionCompanies.clear()
                // Ordering by sort restores the list order, because the save paths store each
                // entry's list index as sort.
                val query = RawQuery("SELECT name FROM production_companies WHERE movie_item_id = ? ORDER BY sort", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colIndexName = it.getColumnIndex("name")
                    while (it.moveToNext()) {
                        productionCompanies.add(it.getString(colIndexName))
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)) {
                productionCountries.clear()
                val query = RawQuery("SELECT name FROM production_countries WHERE movie_item_id = ? ORDER BY sort", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colIndexName = it.getColumnIndex("name")
                    while (it.moveToNext()) {
                        // Names that do not resolve to a country give UNDEFINED and are left out.
                        val country = Country.fromName(it.getString(colIndexName))
                        if (country != Country.UNDEFINED) {
                            productionCountries.add(country)
                        }
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)) {
                spokenLanguages.clear()
                val query = RawQuery("SELECT name FROM spoken_languages WHERE movie_item_id = ? ORDER BY sort", arrayListOf(itemId.toString()))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    val colIndexName = it.getColumnIndex("name")
                    while (it.moveToNext()) {
                        // Names that do not resolve to a language give UNDEFINED and are left out.
                        val language = Language.findByName(it.getString(colIndexName))
                        if (language != Language.UNDEFINED) {
                            spokenLanguages.add(language)
                        }
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_REMOTEIDS)) {
                remoteIds.clear()
                // This query joins on idOnServer rather than using itemId. It reads name and id by
                // position 0 and 1, matching the column order in the SELECT.
                val query = RawQuery("SELECT name, id FROM remotes LEFT JOIN movie_items ON movie_items.rowid = remotes.movie_item_id WHERE id_on_server = ? ", arrayListOf(idOnServer))
                val cursor = items.rawQuery2(query)
                cursor?.let {
                    while (it.moveToNext()) {
                        // A later row with the same name replaces the earlier one in the map.
                        remoteIds.put(it.getString(0), it.getString(1))
                    }
                    it.close()
                }
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_REMOTEIDS)
            }

            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)) {
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)
            }
            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)) {
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)
            }
            if (fieldsToLoad.contains(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)) {
                fieldsToLoad.remove(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)
            }

            // Anything left here is a real column field. Without this check, an empty list would
            // produce a SELECT with no columns.
            if (fieldsToLoad.isNotEmpty()) {
                val query = buildSelectQuery(fieldsToLoad)
                val cursor = items.rawQuery2(query)

                cursor?.let {
                    // Only the first row is used, because buildSelectQuery groups by movie rowid
                    // and matches a single idOnServer.
                    if (it.moveToNext()) {
                        // Every remaining field with a handler reads its own column from the
                        // cursor into this item; a field without a handler is skipped.
                        fieldsToLoad.forEach { field: ItemField ->
                            field.handler?.let { handler ->
                                handler(this, it)
                            }
                        }
                    }
                    it.close()
                }
            }

            // Completeness is recomputed only after all lists and columns are loaded, since
            // onLoaded reads most of them.
            onLoaded()
            null
        } catch (ex: Exception) {
            // Any exception, including one from a handler or a cursor, ends the load and hands
            // back its message. Fields filled before the failure keep their new values.
            ex.message
        }
    }

    /**
     * True when at least one country-specific value is present: a valid release date, a parental
     * rating with a position, or a non-empty website. The double negation reduces to validDate ||
     * hasPosition || websiteNotEmpty.
     */
    val hasCountryData: Boolean
        get() {
            return !(!(MediaUtils.isValidTimeMillis(countryReleaseDate)) &&
                    !parentalRating.hasPosition() &&
                    countryWebsite.isNullOrEmpty())
        }

    /**
     * Writes this item to the local database and returns null on success or an error message.
     * Under items.lock it looks up the movie row by idOnServer. If the row exists, only dataFields
     * are written; otherwise a full row and every child list are inserted. All database writes of
     * either branch happen in one transaction.
     */
    override fun saveFieldValues(dataFields: ArrayList<ItemField>): String? {
        var error: String?
        val items = ItemDatabase
        // A non-null result from ensureOpen is an error message and is returned unchanged.
        error = items.ensureOpen()
        if (error != null) {
            return error
        }

        // Every lookup and write below keys on idOnServer, so an empty value is refused before
        // anything is touched.
        if (TextUtils.isEmpty(idOnServer)) {
            return "Failed to save movie to local database: id on server is empty. Please report receipt of this message to support@company.example. Info: item title = " + title
        }
        // The lookup and the write run under the same lock, so other code that takes items.lock
        // cannot come between them. When items.database is null, the let block is skipped and the
        // method returns null.
        return synchronized(items.lock) {
            items.database?.let { db ->
                itemId = -1
                // itemId stays -1 when no row matches, and that value chooses the insert branch
                // below.
                db.rawQuery("SELECT ROWID FROM movie_items WHERE id_on_server = ?", arrayOf<String?>(idOnServer))?.apply {
                    if (moveToFirst()) {
                        itemId = getInt(0)
                    }
                    close()
                }

                // Runs before the values are built, so the completeness count bound to
                // COMPLETENESS matches the current field values.
                onLoaded()
                // Update branch: the movie row already exists, and itemId is its rowid.
                if (itemId != -1) {
                    db.beginTransaction()
                    try {
                        val dataToSave = ArrayList(dataFields)
                        // The key columns are never rewritten. idOnServer is used only in the
                        // WHERE clause.
                        dataToSave.remove(ItemField.ID_ON_SERVER)
                        dataToSave.remove(ItemField.ROWID)
                        // These two dummy fields have no storage of their own here. Leaving them
                        // in the list would make the final check throw and roll back the save.
                        dataToSave.remove(ItemField.DUMMY_FIELD_DIRECTOR)
                        dataToSave.remove(ItemField.DUMMY_FIELD_WRITER)

                        // Each child list is saved by deleting all of the movie's rows in that
                        // table and inserting the current list, so entries removed from the list
                        // disappear from the table.
                        if (dataToSave.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                            db.execSQL("DELETE FROM categories WHERE movie_item_id = ?", arrayOf(itemId.toString()))
                            for (category in crew.categories) {
                                db.execSQL("INSERT INTO categories (movie_item_id, name) VALUES (?, ?)", arrayOf<String?>(itemId.toString(), category))
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_CATEGORIES)
                        }

                        // An empty calroLia list leaves no watched_events rows for this movie.
                        if (dataToSave.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)) {
                            db.execSQL("DELETE FROM watched_events WHERE movie_item_id = ?", arrayOf(itemId.toString()))
                            for (event in crew.calroLia) {
                                db.execSQL("INSERT INTO watched_events (movie_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                                        arrayOf<String?>(itemId.toString(), event.dateMillis.toString(), event.name, event.notes, event.how, if (event.before) "1" else "0"))
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                        }

                        if (dataToSave.contains(ItemField.DUMMY_FIELD_ALTERNATIVE_TITLES)) {
                            db.execSQL("DELETE FROM movie_items_alternative_titles WHERE movie_item_id = ?", arrayOf(itemId.toString()))
                            for ((index, altTitle) in alternativeTitles.withIndex()) {
                                // Empty alternative titles are not stored.
                                if (!TextUtils.isEmpty(altTitle)) {
                                    db.execSQL("INSERT INTO movie_items_alternative_titles   (movie_item_id, title) VALUES (?, ?)", arrayOf(itemId.toString(), altTitle))
                                }
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_ALTERNATIVE_TITLES)
                        }

                        // The remotes rows carry three owner columns. For a movie, the series and
                        // episode ids are bound as null and only movie_item_id is set.
                        if (dataToSave.contains(ItemField.DUMMY_FIELD_REMOTEIDS)) {
                            db.execSQL("DELETE FROM remotes WHERE movie_item_id = ?", arrayOf<String?>(itemId.toString()))
                            for (entry in remoteIds.entries) {
                                val key = entry.key
                                val value = entry.value
                                db.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>(null, null, itemId, key, value))
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_REMOTEIDS)
                        }

                        if (dataToSave.contains(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)) {
                            db.execSQL("DELETE FROM production_companies WHERE movie_item_id = ?", arrayOf(itemId.toString()))
                            // The list index is stored as sort. Skipped entries leave gaps, for
                            // example indexes 1 and 2 when entry 0 is empty, but the load order is
                            // still preserved.
                            for ((index, company) in productionCompanies.withIndex()) {
                                if (!TextUtils.isEmpty(company)) {
                                    db.execSQL("INSERT INTO production_companies (movie_item_id, name,sort) VALUES (?, ?, ?)",
                                            arrayOf(itemId.toString(), company, index.toString()))
                                }
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)
                        }

                        if (dataToSave.contains(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)) {
                            db.execSQL("DELETE FROM production_countries WHERE movie_item_id = ?", arrayOf(itemId.toString()))
                            for ((index, country) in productionCountries.withIndex()) {
                                // UNDEFINED and ANY are not stored as production countries.
                                if (country != Country.UNDEFINED && country != Country.ANY) {
                                    db.execSQL("INSERT INTO production_countries (movie_item_id, name,sort) VALUES (?, ?, ?)",
                                            arrayOf(itemId.toString(), country.displayName, index.toString()))
                                }
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)
                        }

                        if (dataToSave.contains(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)) {
                            db.execSQL("DELETE FROM spoken_languages WHERE movie_item_id = ?", arrayOf(itemId.toString()))
                            for ((index, language) in spokenLanguages.withIndex()) {
                                // UNDEFINED and NEUTRAL are not stored as spoken languages.
                                if (language != Language.UNDEFINED && language != Language.NEUTRAL) {
                                    db.execSQL("INSERT INTO spoken_languages (movie_item_id, name,sort) VALUES (?, ?, ?)",
                                            arrayOf(itemId.toString(), language.displayName, index.toString()))
                                }
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)
                        }

                        if (dataToSave.contains(ItemField.DUMMY_FIELD_PERSONS)) {
                            // type holds role.ordinal and sort holds sortDirection;
                            // loadFieldValues reads both back the same way.
                            db.execSQL("DELETE FROM persons WHERE movie_item_id = ?", arrayOf<String?>(itemId.toString()))
                            for ((index, person) in cast.persons.withIndex()) {
                                db.execSQL("INSERT INTO persons (movie_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                                        arrayOf<Any?>(itemId,
                                                person.keyword,
                                                person.fullName,
                                                person.role.ordinal.toString(),
                                                person.nickname,
                                                person.sortDirection.toString()))
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_PERSONS)
                        }

                        if (dataToSave.contains(ItemField.DUMMY_FIELD_GENRES)) {
                            db.execSQL("DELETE FROM items_genres WHERE movie_item_id = ?", arrayOf<String?>(itemId.toString()))
                            // Genres are linked by name to existing genres rows, so a name with no
                            // genres row produces no link.
                            if (tags.genres.isNotEmpty()) {
                                db.execSQL("INSERT INTO items_genres (movie_item_id, genre_id) SELECT ${itemId}, genres.ROWID FROM genres WHERE name IN (${tags.genreNamesForSql()})")
                            }
                            dataToSave.remove(ItemField.DUMMY_FIELD_GENRES)
                        }

                        // Saving the IMDB field rewrites every remotes row of the movie from
                        // remoteIds, not only the IMDB entry.
                        if (dataToSave.contains(ItemField.IMDB)) {
                            db.execSQL("DELETE FROM remotes WHERE movie_item_id = ?", arrayOf<String?>(itemId.toString()))
                            for (entry in remoteIds.entries) {
                                val key = entry.key
                                val value = entry.value
                                db.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>(null, null, itemId, key, value))
                            }
                            dataToSave.remove(ItemField.IMDB)
                        }

                        // Collects each column field that received a value, so that what remains
                        // can be checked after the UPDATE.
                        val handledFields = ArrayList<ItemField>()
                        if (!dataToSave.isEmpty()) {
                            val values = ArrayList<Any?>()
                            val sb = StringBuilder()
                            sb.append("UPDATE movie_items SET ")
                            for (itemField in dataToSave) {
                                // A field with no key or not valid for movies is skipped without
                                // being handled. It stays in dataToSave, and the check after the
                                // UPDATE then throws, rolling back the whole transaction.
                                if (TextUtils.isEmpty(itemField.key) || !itemField.itemTypes.contains(ItemType.MOVIE)) {
                                    continue
                                }
                                // The first when adds the column fragment and the second adds its
                                // bound value, so both must handle the same fields to keep the
                                // placeholders and values aligned.
                                when (itemField) {
                                    // Country and group are stored as foreign rowids, looked up by
                                    // name in a subquery at write time.
                                    ItemField.SETTINGS_COUNTRY -> sb.append("${itemField.key} = (SELECT rowid FROM countries WHERE name = ?), ")
                                    ItemField.GROUP -> sb.append("${itemField.key} = (SELECT rowid FROM groups WHERE name_internal = ?), ")
                                    else -> sb.append("${itemField.key} = ?, ")

                                }
                                // Values go into the array in the same order as the SET fragments.
                                // A column field missing from this list throws, and the save
                                // returns that message with everything rolled back.
                                when (itemField) {
                                    ItemField.GROUP -> values.add(crew.group.label)
                                    ItemField.SETTINGS_COUNTRY -> values.add(settingsCountry.displayName)
                                    ItemField.ORIGINAL_TITLE -> values.add(originalTitle)
                                    ItemField.RUNNING_TIME -> values.add(position.toString())
                                    ItemField.RATING -> values.add(price.toString())
                                    ItemField.BUDGET -> values.add(budget.toString())
                                    ItemField.REVENUE -> values.add(revenue.toString())
                                    ItemField.PRODUCTION_YEAR -> values.add(productionYear.toString())
                                    ItemField.STATUS -> values.add(status)
                                    ItemField.ADULT -> values.add(if (adult) "1" else "0")
                                    // The DATA_CHANGED column is bound from dbId.
                                    ItemField.DATA_CHANGED -> values.add(dbId?.toString())
                                    ItemField.IS_PERSONS_COMPLETE -> values.add(if (cast.isComplete) "1" else "0")
                                    ItemField.ACTORS_COUNT -> values.add(cast.actorsCount.toString())
                                    ItemField.COMPLETENESS -> values.add(completenessInfo.count.toString())
                                    ItemField.COUNTRY_RELEASE_DATE -> values.add(countryReleaseDate.toString())
                                    ItemField.COUNTRY_WEBSITE -> values.add(countryWebsite)
                                    ItemField.COUNTRY_PARENTAL_RATING -> values.add(parentalRating.position.toString())
                                    ItemField.COUNTRY_PARENTAL_DESCRIPTION -> values.add(parentalRating.description)
                                    ItemField.COUNTRY_DATA_CHANGED -> values.add(countryDataChanged?.toString())
                                    ItemField.COUNTRY_NEUTRAL_DATA_CHANGED -> values.add(countryNeutralDataChanged?.toString())
                                    ItemField.NEUTRAL_FIELDS -> values.add(neutralFields.joinToString("-=-"))
                                    ItemField.DESCRIPTION -> values.add(description)
                                    ItemField.DESCRIPTION_SOURCE -> values.add(tagline)
                                    ItemField.TITLE -> values.add(title)
                                    ItemField.SORT_TITLE -> values.add(sortTitle)
                                    ItemField.TAGLINE -> values.add(tagline2)
                                    ItemField.YOUTUBE_TRAILER -> values.add(youtubeTrailer)
                                    ItemField.SETTINGS_LANGUAGE -> values.add(settingsLanguage.code)
                                    ItemField.LANGUAGE_DATA_CHANGED -> values.add(languageDataChanged?.toString())
                                    ItemField.LANGUAGE_ENGLISH_DATA_CHANGED -> values.add(englishDataChanged?.toString())
                                    ItemField.ENGLISH_FIELDS -> values.add(englishFields.joinToString("-=-"))
                                    ItemField.COLLECTION_NUMBER -> values.add(crew.collectionNumber.toString())
                                    ItemField.LENT_TO -> values.add(crew.loan.lentTo)
                                    ItemField.LENT_DUE -> values.add(crew.loan.lentDue?.toString())
                                    ItemField.PERSONAL_ADDED_DATE -> values.add(items.toValidDateString(crew.addedDate))
                                    ItemField.PERSONAL_ONLINE -> values.add(if (crew.online) "1" else "0")
                                    ItemField.PERSONAL_TITLE -> values.add(crew.personalTitle)
                                    ItemField.PERSONAL_SORT_TITLE -> values.add(crew.personalSortTitle)
                                    ItemField.PERSONAL_RATING -> values.add(crew.personalRating.toString())
                                    ItemField.LOCATION -> values.add(crew.location)
                                    ItemField.PURCHASE_DATE -> values.add(crew.purchaseDate?.toString())
                                    ItemField.PURCHASE_PRICE -> values.add(crew.purchasePrice.toString())
                                    ItemField.PURCHASE_CURRENCY -> values.add(crew.purchaseCurrency)
                                    ItemField.PURCHASE_PLACE -> values.add(crew.purchasePlace)
                                    ItemField.VALUE_DATE -> values.add(crew.valueDate?.toString())
                                    ItemField.VALUE_PRICE -> values.add(crew.valuePrice.toString())
                                    ItemField.VALUE_CURRENCY -> values.add(crew.valueCurrency)
                                    ItemField.CONDITION -> values.add(crew.condition)
                                    ItemField.NOTES -> values.add(crew.notes)
                                    ItemField.PERSONAL_TAGS -> values.add(crew.personalTags)
                                    ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> values.add(if (crew.excludeFromZalviMex) "1" else "0")
                                    ItemField.EXCLUDE_FROM_MOBILE_SOFTWARE -> values.add(if (crew.excludeFromMobileSoftware) "1" else "0")
                                    ItemField.INVISIBLE_TO_FRIENDS -> values.add(if (crew.invisibleToFriends) "1" else "0")
                                    ItemField.DUNE_PATHS -> values.add(crew.dunePaths)
                                    ItemField.PERSONAL_PATH -> values.add(crew.personalPath)
                                    ItemField.PERSONAL_PATH_TYPE -> values.add(crew.personalPathType)
                                    ItemField.PERSONAL_TYPE -> values.add(crew.type)
                                    ItemField.LOCAL_TRAILER -> values.add(crew.localTrailer)
                                    ItemField.ONLY_DISC_CONNECTED -> values.add(if (crew.onlyDiscConnected) "1" else "0")
                                    ItemField.PERSONAL_DISC_CONNECTED -> values.add(if (crew.personalDiscConnected) "1" else "0")
                                    // An empty or null hash is stored as the literal "NO_POSTER".
                                    ItemField.POSTER_HASH -> values.add(if (posterHash.isNullOrEmpty()) "NO_POSTER" else posterHash)
                                    ItemField.PERSONAL_DATA_CHANGED -> values.add(crew.personalDataChanged?.toString())
                                    // CHECKED is always reset to "0" whenever it is saved.
                                    ItemField.CHECKED -> values.add("0")
                                    ItemField.ACTUALLY_LOADED_ACTORS -> values.add(cast.loadedActorsCount.toString())
                                    ItemField.PERSONAL_RUNNING_TIME -> values.add(crew.personalRunningTime.toString())
                                    ItemField.PERSONAL_VIDEO_STANDARD -> values.add(crew.personalVideoStandard)
                                    ItemField.PERSONAL_3D -> values.add(if (crew.personal3D) "1" else "0")
                                    ItemField.PERSONAL_ASPECT_RATIO -> values.add(crew.personalAspectRatio)
                                    ItemField.PERSONAL_HIGH_DYNAMIC_RANGE -> values.add(crew.personalHighDynamicRange)
                                    ItemField.PERSONAL_AUDIO_FORMAT -> values.add(crew.personalAudioFormat)
                                    ItemField.PERSONAL_AUDIO_CHANNELS -> values.add(crew.personalAudioChannels)
                                    ItemField.IS_PERSONAL -> values.add(if (isPrivate) "1" else "0")
                                    else -> throw Exception("Movie.saveToDataBase() data field $itemField value not put into arguments array.")
                                }
                                handledFields.add(itemField)
                            }
                            // Removes the trailing ", " after the last SET fragment.
                            sb.deleteCharAt(sb.length - 1)
                            sb.deleteCharAt(sb.length - 1)
                            sb.append(" ")
                            sb.append("WHERE id_on_server = ?")
                            // The last bound value belongs to the WHERE placeholder, after all SET
                            // values.
                            values.add(idOnServer)
                            db.execSQL(sb.toString(), values.toTypedArray())
                        }
                        // After the handled fields are removed, anything still listed was neither
                        // a dummy field nor a column field. Throwing here rolls back every delete
                        // and insert made above.
                        dataToSave.removeAll(handledFields)
                        if (!dataToSave.isEmpty()) {
                            throw Exception("Movie.saveToDataBase() not handled " + TextUtils.join(",", dataToSave) + " data fields")
                        }
                        // Only this call commits the work. Any earlier exit leaves the transaction
                        // unmarked, so endTransaction rolls it back.
                        db.setTransactionSuccessful()
                        null
                    } catch (e: Exception) {
                        // The message becomes the result, and the finally block ends the
                        // transaction without committing.
                        e.message
                    } finally {
                        db.endTransaction()
                    }
                } else {
                    // Insert branch: no row has this idOnServer, so the full row and all child
                    // lists are written.
                    db.beginTransaction()
                    try {
                        // column, value placeholder and bound value for each inserted column
                        val keyAndValue = arrayOf(
                                Triple(ItemField.ID_ON_SERVER.key, "?", idOnServer),
                                Triple(ItemField.ORIGINAL_TITLE.key, "?", originalTitle),
                                Triple(ItemField.RUNNING_TIME.key, "?", position.toString()),
                                Triple(ItemField.RATING.key, "?", price.toString()),
                                Triple(ItemField.BUDGET.key, "?", budget.toString()),
                                Triple(ItemField.REVENUE.key, "?", revenue.toString()),
                                Triple(ItemField.PRODUCTION_YEAR.key, "?", productionYear.toString()),
                                Triple(ItemField.STATUS.key, "?", status),
                                Triple(ItemField.ADULT.key, "?", if (adult) "1" else "0"),
                                Triple(ItemField.DATA_CHANGED.key, "?", items.toValidDateString(dbId)),
                                Triple(ItemField.IS_PERSONS_COMPLETE.key, "?", if (cast.isComplete) "1" else "0"),
                                Triple(ItemField.ACTORS_COUNT.key, "?", cast.actorsCount.toString()),
                                Triple(ItemField.COMPLETENESS.key, "?", completenessInfo.count.toString()),
                                Triple(ItemField.COUNTRY_RELEASE_DATE.key, "?", items.toValidDateString(countryReleaseDate)),
                                Triple(ItemField.COUNTRY_WEBSITE.key, "?", countryWebsite),
                                Triple(ItemField.SETTINGS_COUNTRY.key, "(SELECT ROWID FROM countries WHERE name=?)", settingsCountry.displayName),
                                Triple(ItemField.COUNTRY_PARENTAL_RATING.key, "?", parentalRating.position.toString()),
                                Triple(ItemField.COUNTRY_PARENTAL_DESCRIPTION.key, "?", parentalRating.description),
                                Triple(ItemField.COUNTRY_DATA_CHANGED.key, "?", items.toValidDateString(countryDataChanged)),
                                Triple(ItemField.COUNTRY_NEUTRAL_DATA_CHANGED.key, "?", items.toValidDateString(countryNeutralDataChanged)),
                                Triple(ItemField.NEUTRAL_FIELDS.key, "?", neutralFields.joinToString("-=-")),
                                Triple(ItemField.DESCRIPTION.key, "?", description),
                                Triple(ItemField.DESCRIPTION_SOURCE.key, "?", tagline),
                                Triple(ItemField.TITLE.key, "?", title),
                                Triple(ItemField.SORT_TITLE.key, "?", sortTitle),
                                Triple(ItemField.TAGLINE.key, "?", tagline2),
                                Triple(ItemField.YOUTUBE_TRAILER.key, "?", youtubeTrailer),
                                Triple(ItemField.SETTINGS_LANGUAGE.key, "?", settingsLanguage.code),
                                Triple(ItemField.LANGUAGE_DATA_CHANGED.key, "?", items.toValidDateString(languageDataChanged)),
                                Triple(ItemField.LANGUAGE_ENGLISH_DATA_CHANGED.key, "?", items.toValidDateString(englishDataChanged)),
                                Triple(ItemField.ENGLISH_FIELDS.key, "?", englishFields.joinToString("-=-")),
                                Triple(ItemField.COLLECTION_NUMBER.key, "?", crew.collectionNumber.toString()),
                                Triple(ItemField.GROUP.key, "(SELECT ROWID FROM groups WHERE name_internal=?)", crew.group.label),
                                Triple(ItemField.LENT_TO.key, "?", crew.loan.lentTo),
                                Triple(ItemField.LENT_DUE.key, "?", items.toValidDateString(crew.loan.lentDue)),
                                Triple(ItemField.PERSONAL_ADDED_DATE.key, "?", items.toValidDateString(crew.addedDate)),
                                Triple(ItemField.PERSONAL_ONLINE.key, "?", if (crew.online) "1" else "0"),
                                Triple(ItemField.PERSONAL_TITLE.key, "?", crew.personalTitle),
                                Triple(ItemField.PERSONAL_SORT_TITLE.key, "?", crew.personalSortTitle),
                                Triple(ItemField.PERSONAL_RATING.key, "?", crew.personalRating.toString()),
                                Triple(ItemField.LOCATION.key, "?", crew.location),
                                Triple(ItemField.PURCHASE_DATE.key, "?", items.toValidDateString(crew.purchaseDate)),
                                Triple(ItemField.PURCHASE_PRICE.key, "?", crew.purchasePrice.toString()),
                                Triple(ItemField.PURCHASE_CURRENCY.key, "?", crew.purchaseCurrency),
                                Triple(ItemField.PURCHASE_PLACE.key, "?", crew.purchasePlace),
                                Triple(ItemField.VALUE_DATE.key, "?", items.toValidDateString(crew.valueDate)),
                                Triple(ItemField.VALUE_PRICE.key, "?", crew.valuePrice.toString()),
                                Triple(ItemField.VALUE_CURRENCY.key, "?", crew.valueCurrency),
                                Triple(ItemField.CONDITION.key, "?", crew.condition),
                                Triple(ItemField.NOTES.key, "?", crew.notes),
                                Triple(ItemField.PERSONAL_TAGS.key, "?", crew.personalTags),
                                Triple(ItemField.EXCLUDE_FROM_ONLINE_COLLECTION.key, "?", if (crew.excludeFromZalviMex) "1" else "0"),
                                Triple(ItemField.EXCLUDE_FROM_MOBILE_SOFTWARE.key, "?", if (crew.excludeFromMobileSoftware) "1" else "0"),
                                Triple(ItemField.INVISIBLE_TO_FRIENDS.key, "?", if (crew.invisibleToFriends) "1" else "0"),
                                Triple(ItemField.DUNE_PATHS.key, "?", crew.dunePaths),
                                Triple(ItemField.PERSONAL_PATH.key, "?", crew.personalPath),
                                Triple(ItemField.PERSONAL_PATH_TYPE.key, "?", crew.personalPathType),
                                Triple(ItemField.PERSONAL_TYPE.key, "?", crew.type),
                                Triple(ItemField.LOCAL_TRAILER.key, "?", crew.localTrailer),
                                Triple(ItemField.ONLY_DISC_CONNECTED.key, "?", if (crew.onlyDiscConnected) "1" else "0"),
                                Triple(ItemField.PERSONAL_DISC_CONNECTED.key, "?", if (crew.personalDiscConnected) "1" else "0"),
                                Triple(ItemField.POSTER_HASH.key, "?", if (posterHash.isNullOrEmpty()) "NO_POSTER" else posterHash),
                                Triple(ItemField.PERSONAL_DATA_CHANGED.key, "?", items.toValidDateString(crew.personalDataChanged)),
                                Triple(ItemField.CHECKED.key, "?", "0"),
                                Triple(ItemField.ACTUALLY_LOADED_ACTORS.key, "?", cast.loadedActorsCount.toString()),
                                Triple(ItemField.PERSONAL_RUNNING_TIME.key, "?", crew.personalRunningTime.toString()),
                                Triple(ItemField.PERSONAL_VIDEO_STANDARD.key, "?", crew.personalVideoStandard),
                                Triple(ItemField.PERSONAL_3D.key, "?", if (crew.personal3D) "1" else "0"),
                                Triple(ItemField.PERSONAL_ASPECT_RATIO.key, "?", crew.personalAspectRatio),
                                Triple(ItemField.PERSONAL_HIGH_DYNAMIC_RANGE.key, "?", crew.personalHighDynamicRange),
                                Triple(ItemField.PERSONAL_AUDIO_FORMAT.key, "?", crew.personalAudioFormat),
                                Triple(ItemField.PERSONAL_AUDIO_CHANNELS.key, "?", crew.personalAudioChannels),
                                Triple(ItemField.IS_PERSONAL.key, "?", if (isPrivate) "1" else "0")
                        )

                        // Joins the keys and the value SQL in the same order, so column n gets
                        // placeholder n. For example, the first two Triples give "INSERT INTO
                        // movie_items (<id key>,<original title key>,...) VALUES (?,?,...)".
                        val sql = buildString {
                            append("INSERT INTO movie_items (")
                            append(keyAndValue.joinToString(",") { it.first })
                            append(") VALUES (")
                            append(keyAndValue.joinToString(",") { it.second })
                            append(")")
                        }
                        // Bound values follow the Triple order and so line up with the
                        // placeholders.
                        val values = keyAndValue.map { it.third }.toTypedArray()
                        db.execSQL(sql, values)
                        // Counts the '?' characters in the statement. Each value SQL contains
                        // exactly one, so the count should equal the number of bound values.
                        val sbQuestion = StringBuilder()
                        for (c in sql) {
                            if (c == '?') {
                                sbQuestion.append(c)
                            }
                        }
                        // Returning here skips setTransactionSuccessful, so the finally block
                        // rolls back the insert that was just executed.
                        if (sbQuestion.length != values.size) {
                            return "The insertion of the movie in the local database failed. Pressing synchronize on the settings page will likely add the title. Please report receipt of this message to support@company.example. Info: values count = " + values.size + ", item id = " + values[0] + "."
                        }

                        // Reads the rowid of the new row, because every child row below is keyed
                        // by itemId.
                        db.rawQuery("SELECT ROWID FROM movie_items WHERE id_on_server = ?", arrayOf<String?>(idOnServer))?.apply {
                            if (moveToFirst()) {
                                itemId = getInt(0)
                            }
                            close()
                        }
                        // Genre links are made by name, in the same way as in the update branch.
                        if (tags.genres.isNotEmpty()) {
                            db.execSQL("INSERT INTO items_genres (movie_item_id, genre_id) SELECT ${itemId}, genres.ROWID FROM genres WHERE name IN (${tags.genreNamesForSql()})")
                        }
                        // Every remote id is inserted with only the movie owner column set.
                        for (entry in remoteIds.entries) {
                            val key = entry.key
                            val value = entry.value
                            db.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>(null, null, itemId, key, value))
                        }
                        // Each person is stored with type = role.ordinal and sort = sortDirection.
                        cast.persons.forEachIndexed { index, person ->
                            db.execSQL("INSERT INTO persons (movie_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(itemId, person.keyword, person.fullName, person.role.ordinal.toString(), person.nickname, person.sortDirection.toString()))
                        }
                        for (category in crew.categories) {
                            db.execSQL("INSERT INTO categories (movie_item_id, name) VALUES (?, ?)", arrayOf<Any?>(itemId, category))
                        }
                        for (event in crew.calroLia) {
                            db.execSQL("INSERT INTO watched_events (movie_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(itemId, event.dateMillis.toString(), event.name, event.notes, event.how, if (event.before) "1" else "0"))
                        }
                        // Unlike in the update branch, titles are inserted without skipping empty
                        // ones.
                        alternativeTitles.forEach { title ->
                            db.execSQL("INSERT INTO movie_items_alternative_titles (movie_item_id, title) VALUES (?, ?)",
                                    arrayOf<Any?>(itemId, title))
                        }
                        productionCompanies.forEachIndexed { index, company ->
                            db.execSQL("INSERT INTO production_companies (movie_item_id, name, sort) VALUES (?, ?, ?)",
                                    arrayOf<Any?>(itemId, company, index.toString()))
                        }
                        // Countries and languages are inserted as they are, with no UNDEFINED, ANY
                        // or NEUTRAL filter, and each list index is stored as sort.
                        productionCountries.forEachIndexed { index, country ->
                            db.execSQL("INSERT INTO production_countries (movie_item_id, name, sort) VALUES (?, ?, ?)",
                                    arrayOf<Any?>(itemId, country.displayName, index.toString()))
                        }
                        spokenLanguages.forEachIndexed { index, language ->
                            db.execSQL("INSERT INTO spoken_languages (movie_item_id, name, sort) VALUES (?, ?, ?)",
                                    arrayOf<Any?>(itemId, language.displayName, index.toString()))
                        }
                        // Commits the row and all child rows together.
                        db.setTransactionSuccessful()
                        null
                    } catch (e: Exception) {
                        e.message
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        }
    }

    /**
     * True only for a positive year other than 1900 and 1753. For example, 0 or 1753 gives false
     * and 1999 gives true. onLoaded and loadChildren both use it.
     */
    fun hasProductionYear(): Boolean {
        // check for both the default and unset values for production year
        return if (productionYear <= 0 || productionYear == 1900 || productionYear == 1753) {
            false
        } else {
            true
        }
    }

    /**
     * Copies another movie's values into this one after the base class has copied its own. Lists
     * are cleared and refilled, so this item never shares a list with the source.
     */
    override fun copyFrom(item: MediaItem) {
        super.copyFrom(item)
        // For an item that is not a Movie, only the base values are copied.
        val movie = item as? Movie ?: return
        originalTitle = movie.originalTitle
        budget = movie.budget
        revenue = movie.revenue
        productionYear = movie.productionYear
        status = movie.status
        adult = movie.adult
        countryReleaseDate = movie.countryReleaseDate
        countryWebsite = movie.countryWebsite
        settingsCountry = movie.settingsCountry
        // parentalRating is a val, so the source's values are copied into the existing instance.
        parentalRating.copyFrom(movie.parentalRating)
        countryDataChanged = movie.countryDataChanged
        countryNeutralDataChanged = movie.countryNeutralDataChanged
        neutralFields.clear()
        neutralFields.addAll(movie.neutralFields)
        tagline2 = movie.tagline2
        youtubeTrailer = movie.youtubeTrailer
        settingsLanguage = movie.settingsLanguage
        languageDataChanged = movie.languageDataChanged
        alternativeTitles.clear()
        alternativeTitles.addAll(movie.alternativeTitles)
        remoteIds.clear()
        remoteIds.putAll(movie.remoteIds)
        productionCompanies.clear()
        productionCompanies.addAll(movie.productionCompanies)
        productionCountries.clear()
        productionCountries.addAll(movie.productionCountries)
        spokenLanguages.clear()
        spokenLanguages.addAll(movie.spokenLanguages)
        englishDataChanged = movie.englishDataChanged
        englishFields.clear()
        englishFields.addAll(movie.englishFields)
        // Each poster is replaced with image.copy(), so later changes to one movie's posters do
        // not reach the other.
        images2.clear()
        for (image in movie.images2) {
            images2.add(image.copy())
        }
        posterHash = movie.posterHash
        this.linkedItems.clear()
        for (linked in movie.linkedItems) {
            // New collection items are built from idOnServer and then filled by copyFrom, so no
            // collection item is shared.
            val copy = MovieCollectionItem(linked.idOnServer)
            copy.copyFrom(linked)
            this.linkedItems.add(copy)
        }
    }

    /**
     * Rebuilds completenessInfo from the current values. Each present value adds points to count;
     * each missing one is listed in actorFields, requiredFields or optionalFields. The points
     * added here sum to at most 100: 15 for actors, 35 for the other values in actorFields, 10 for
     * the two required fields, 2 always, and 50 for the optional fields. Both loadFieldValues and
     * saveFieldValues call it, and the save binds count to COMPLETENESS.
     */
    override fun onLoaded() {
        completenessInfo.reset()

        if (hasProductionYear()) {
            // A year that passes hasProductionYear is worth 2 points.
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.PRODUCTION_YEAR)
        }

        // Three actor tiers of 5 points each. If cast.isComplete, all three score. Otherwise, 0
        // actors scores none, 1 to 5 actors score the first tier, 6 to 9 score two, and 10 or more
        // score all three. For example, 3 actors add 5 points and set actors6To10 and
        // actorsOver11. ACTORS_COUNT is listed at most once.
        if (!cast.isComplete && cast.actorsCount <= 0) {
            if (!completenessInfo.actorFields.contains(ItemField.ACTORS_COUNT)) {
                completenessInfo.actorFields.add(ItemField.ACTORS_COUNT)
            }
            completenessInfo.actors1To5 = true
        } else {
            completenessInfo.count += 5
        }
        if (!cast.isComplete && cast.actorsCount <= 5) {
            if (!completenessInfo.actorFields.contains(ItemField.ACTORS_COUNT)) {
                completenessInfo.actorFields.add(ItemField.ACTORS_COUNT)
            }
            completenessInfo.actors6To10 = true
        } else {
            completenessInfo.count += 5
        }
        if (!cast.isComplete && cast.actorsCount < 10) {
            if (!completenessInfo.actorFields.contains(ItemField.ACTORS_COUNT)) {
                completenessInfo.actorFields.add(ItemField.ACTORS_COUNT)
            }
            completenessInfo.actorsOver11 = true
        } else {
            completenessInfo.count += 5
        }

        // Screenwriters count
        val writers = ArrayList<SearchFilter>()
        // Having at least one SCREEN_WRITER is worth 2 points; otherwise DUMMY_FIELD_WRITER is
        // listed as missing.
        for (person in cast.persons) {
            if (person.role === SearchFilter.PersonRole.SCREEN_WRITER) {
                writers.add(person)
            }
        }
        if (!writers.isEmpty()) {
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_WRITER)
        }

        // Director count
        val directors = ArrayList<SearchFilter>()
        // Having at least one DIRECTOR is worth 3 points; otherwise DUMMY_FIELD_DIRECTOR is listed
        // as missing.
        for (person in cast.persons) {
            if (person.role === SearchFilter.PersonRole.DIRECTOR) {
                directors.add(person)
            }
        }
        if (!directors.isEmpty()) {
            completenessInfo.count += 3
        } else {
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_DIRECTOR)
        }

        // position serves as the running time here, the same value that the save paths write to
        // RUNNING_TIME.
        if (position > 0) {
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.RUNNING_TIME)
        }
        if (!TextUtils.isEmpty(status)) {
            completenessInfo.count += 1
        } else {
            completenessInfo.actorFields.add(ItemField.STATUS)
        }
        // Budget and revenue count as present from 0 upward, so only the -1 default or other
        // negative values are missing.
        if (budget >= 0) {
            completenessInfo.count += 1
        } else {
            completenessInfo.actorFields.add(ItemField.BUDGET)
        }
        if (revenue >= 0) {
            completenessInfo.count += 1
        } else {
            completenessInfo.actorFields.add(ItemField.REVENUE)
        }
        if (tags.genres.size > 0) {
            completenessInfo.count += 3
        } else {
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_GENRES)
        }
        if (productionCompanies.size > 0) {
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_PRODUCTION_COMPANIES)
        }
        if (!TextUtils.isEmpty(originalTitle)) {
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.ORIGINAL_TITLE)
        }
        if (productionCountries.size > 0) {
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_PRODUCTION_COUNTRIES)
        }
        if (spokenLanguages.size > 0) {
            completenessInfo.count += 2
        } else {
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_SPOKEN_LANGUAGES)
        }
        // A parental rating with position 0 or more is worth 8 points. A missing rating and a
        // missing website go to requiredFields rather than actorFields.
        if (parentalRating.position > -1) {
            completenessInfo.count += 8
        } else {
            completenessInfo.requiredFields.add(ItemField.COUNTRY_PARENTAL_RATING)
        }
        if (!TextUtils.isEmpty(countryWebsite)) {
            completenessInfo.count += 2
        } else {
            completenessInfo.requiredFields.add(ItemField.COUNTRY_WEBSITE)
        }

        // optional fields
        completenessInfo.count += 2 // always added, not based on data on the item

        // A text field listed in englishFields counts as missing even when it has text. For
        // example, an English-only title lands in optionalFields and scores 0 instead of 10.
        if (!TextUtils.isEmpty(title) && !englishFields.contains(ItemField.TITLE)) {
            completenessInfo.count += 10
        } else {
            completenessInfo.optionalFields.add(ItemField.TITLE)
        }

        if (!TextUtils.isEmpty(sortTitle) && !englishFields.contains(ItemField.SORT_TITLE)) {
            completenessInfo.count += 5
        } else {
            completenessInfo.optionalFields.add(ItemField.SORT_TITLE)
        }

        if (!TextUtils.isEmpty(youtubeTrailer) && !englishFields.contains(ItemField.YOUTUBE_TRAILER)) {
            completenessInfo.count += 10
        } else {
            completenessInfo.optionalFields.add(ItemField.YOUTUBE_TRAILER)
        }

        if (!TextUtils.isEmpty(tagline2) && !englishFields.contains(ItemField.TAGLINE)) {
            completenessInfo.count += 5
        } else {
            completenessInfo.optionalFields.add(ItemField.TAGLINE)
        }

        // The description carries the largest weight, 20 points, which brings the total possible
        // score to 100.
        if (!TextUtils.isEmpty(description) && !englishFields.contains(ItemField.DESCRIPTION)) {
            completenessInfo.count += 20
        } else {
            completenessInfo.optionalFields.add(ItemField.DESCRIPTION)
        }
    }

    /**
     * Picks the poster to show. The first user-selected poster wins at once. Otherwise the highest
     * rating wins, and the first one wins a tie because the comparison is strict. For example,
     * ratings [3, 7, 7] give the poster at index 1. An empty list gives null.
     */
    val preferredImage: Poster?
        get() {
            var poster: Poster? = null
            val i = images2.iterator()
            var maxRating = Int.MIN_VALUE
            while (i.hasNext()) {
                val p = i.next()
                // A user choice overrides ratings, even when later posters are rated higher.
                if (p.isUserSelected) {
                    poster = p
                    break
                }
                if (p.rating > maxRating) {
                    maxRating = p.rating
                    poster = p
                }
            }
            // The fallback to the first poster applies only when no rating exceeded Int.MIN_VALUE.
            return if (poster == null && !images2.isEmpty()) {
                images2[0]
            } else poster
        }

    /**
     * Returns one ContributionField for each value that is missing or only present in English. Budget,
     * revenue, running time and parental rating treat 0 as missing.
     */
    override fun loadChildren(): ArrayList<ContributionField> {
        // Each check below adds at most one entry, in a fixed order, and reads only the current
        // field values without touching the database.
        val actions = ArrayList<ContributionField>()

        if (TextUtils.isEmpty(status)) {
            actions.add(ContributionField.STATUS)
        }
        if (budget <= 0) {
            actions.add(ContributionField.BUDGET)
        }
        if (revenue <= 0) {
            actions.add(ContributionField.REVENUE)
        }
        // position is the running time, the same value that onLoaded scores.
        if (position <= 0) {
            actions.add(ContributionField.RUNNING_TIME)
        }
        if (!hasProductionYear()) {
            actions.add(ContributionField.PRODUCTION_YEAR)
        }
        if (TextUtils.isEmpty(originalTitle)) {
            actions.add(ContributionField.ORIGINAL_TITLE)
        }
        if (tags.genres.isEmpty()) {
            actions.add(ContributionField.GENRES)
        }
        if (productionCompanies.isEmpty()) {
            actions.add(ContributionField.PRODUCTION_COMPANIES)
        }
        if (productionCountries.isEmpty()) {
            actions.add(ContributionField.PRODUCTION_COUNTRIES)
        }
        if (spokenLanguages.isEmpty()) {
            actions.add(ContributionField.SPOKEN_LANGUAGES)
        }
        // Position 0 asks for a rating here, although onLoaded already scores it as present.
        if (parentalRating.position <= 0) {
            actions.add(ContributionField.PARENTAL_RATING)
        }
        if (TextUtils.isEmpty(countryWebsite)) {
            actions.add(ContributionField.WEBSITE)
        }
        // -1 and any other value that is not a valid time in milliseconds ask for a release date.
        if (!MediaUtils.isValidTimeMillis(countryReleaseDate)) {
            actions.add(ContributionField.RELEASE_DATE)
        }
        if (TextUtils.isEmpty(description) || englishFields.contains(ItemField.DESCRIPTION)) {
            actions.add(ContributionField.DESCRIPTION)
        }
        // TITLE is added at most once: when the title is missing or English-only, or when the
        // title is fine but the sort title is missing or English-only.
        if (!TextUtils.isEmpty(title) && !englishFields.contains(ItemField.TITLE)) {
            if (TextUtils.isEmpty(sortTitle) || englishFields.contains(ItemField.SORT_TITLE)) {
                actions.add(ContributionField.TITLE)
            }
        } else {
            actions.add(ContributionField.TITLE)
        }
        if (TextUtils.isEmpty(tagline2) || englishFields.contains(ItemField.TAGLINE)) {
            actions.add(ContributionField.TAGLINE)
        }
        if (TextUtils.isEmpty(youtubeTrailer) || englishFields.contains(ItemField.YOUTUBE_TRAILER)) {
            actions.add(ContributionField.YOUTUBE_TRAILER_ID)
        }

        return actions
    }

    /**
     * The state of backdrop. It starts as UNDEFINED, and neither copyFrom nor the save paths carry
     * it over.
     */
    enum class BackdropState {
        UNDEFINED,
        EXISTS,
        NO_BACKDROP
    }
}
