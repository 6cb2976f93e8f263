/*
 * Stores one TV series episode in the local SQLite item database and reads it back, field by
 * field. saveFieldValues first resolves the parent series row. It then either updates only the
 * requested columns of an existing episode_items row or inserts a full row, and rewrites the child
 * rows in watched_events, persons and remotes, all inside one transaction under ItemDatabase.lock.
 * loadFieldValues fills the child lists from their tables, then runs one aliased SELECT built by
 * buildSelectQuery and lets each ItemField handler copy its column into this object. Both paths
 * call onLoaded, which recomputes the completeness score and the lists of missing fields from the
 * current values, and both return null on success or an error message otherwise.
 */
package app.movies

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.database.ItemDatabase
import app.database.RawQuery
import app.util.MediaUtils

/**
 * Episode-specific state sits in the fields below. Title, description, notes, price and the cast,
 * crew and images groups are not declared here and are read from the base item by the save and
 * load methods.
 */
class TvSeriesEpisode
    (itemId: String) : MediaItem(itemId, ItemType.TV_SERIES_EPISODE) {
    // -1 marks no known row. copyFrom carries it over, but neither saveFieldValues nor
    // loadFieldValues sets it; both work through itemId instead.
    var rowId = -1L
    // Server id of the parent series. When it is empty, saveFieldValues tries to recover it from
    // the stored episode row before it refuses the save.
    var seriesItemId : String? = null
    // -1 means unknown, and the same holds for episodeNumber below. onLoaded counts only values
    // above 0, so both -1 and 0 are treated as missing, and both save paths store the value as its
    // decimal string.
    var seasonNumber = -1
    var episodeNumber = -1
    var productionCode: String? = null
    // Stored as its decimal string, so an unset value is written as "-1".
    var absoluteNumber = -1
    var dvdDiscId: String? = null
    // The three DVD fields default to empty strings rather than null, so they are written as ""
    // when never set.
    var dvdSeason = ""
    var dvdEpisodeNumber = ""
    var dvdChapter = ""
    // Nullable timestamp. The insert path passes it through ItemDatabase.toValidDateString, while
    // the update path binds toString() of the raw value, or null.
    var originalFirstAired: Long? = null
    // Stored by displayName. onLoaded counts any value other than Country.UNDEFINED toward
    // completeness.
    var firstAiredCountry: Country =
        Country.UNDEFINED
    // Both load flags are stored as "1" or "0".
    var isDataLoaded = false
    var isCoverLoaded = false
    var countryFirstAired: Long? = null
    // Written as the rowid of the countries row whose name equals its displayName, through a
    // subquery in both save paths, and read back as the country name through a LEFT JOIN in
    // buildSelectQuery. A name with no matching row makes the subquery yield NULL.
    var settingsCountry: Country =
        Country.UNDEFINED
    var countryDataChanged: Long? = null
    // Stored as Language.code, not as a row reference like the country.
    var settingsLanguage: Language = Language.UNDEFINED
    /** The data country and language of the item, as the item screens and tasks name them. */
    var country: Country
        get() = settingsCountry
        set(value) { settingsCountry = value }
    var language: Language
        get() = settingsLanguage
        set(value) { settingsLanguage = value }
    var languageDataChanged: Long? = null
    var languageEnglishDataChanged: Long? = null
    // Saved as one string joined with "-=-" using each element's toString, so [X, Y] is written as
    // "X-=-Y".
    val englishFields = ArrayList<ItemField>()
    // Stored as "1" or "0" under IS_IN_DATABASE. isOnline below is copied by copyFrom but not
    // written by either save path here.
    var isInDatabase = false
    var isOnline = false
    // Maps a remote name to its id. Saving IMDB replaces every remotes row of this episode with
    // these entries, while loading IMDB reads only the row whose name is 'IMDB'.
    val remotes = HashMap<String, String>()
    var imageHash: String? = null

    // Writes the given fields and returns null on success or an error message. The series link is
    // resolved first. If the episode row already exists, only the requested fields change;
    // otherwise a full row and all child rows are inserted. Nothing is written, and null is
    // returned, when ItemDatabase.database is null.
    override fun saveFieldValues(
        dataFields: ArrayList<ItemField>
    ): String? {
        val resultString = ItemDatabase.ensureOpen()
        if (resultString != null) {
            // Datenbank ist fehlerhaft
            return resultString // Gibt den String zurück
        }
        // The lock serialises this read-then-write sequence with other holders of
        // ItemDatabase.lock, so the row lookups and the writes that depend on them see the same
        // state.
        synchronized(ItemDatabase.lock) {
            val database: SQLiteDatabase? = ItemDatabase.database
            if (database != null) {

                // Falls back to the series id recorded by an earlier save of this episode. With no
                // stored row the id stays empty and the check below rejects the save.
                if (TextUtils.isEmpty(seriesItemId)) {
                    val cursor = database.rawQuery(
                        "SELECT serie_item_id_on_server FROM episode_items WHERE id_on_server = ?",
                        arrayOf(idOnServer)
                    )
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            seriesItemId = cursor.getString(0)
                        }
                        cursor.close()
                    }
                }
                if (TextUtils.isEmpty(seriesItemId)) {
                    return java.lang.String.format("Missing tv series item id when trying to add episode with id = '%s' and title = '%s'", idOnServer, sortTitle)
                }
                val serieItemId = seriesItemId
                // seriesRowId is the ROWID of the parent in serie_items and is the value stored in
                // the SERIE_ITEM_ID column. A negative value means no such series row exists, so
                // the episode is refused rather than stored without a parent.
                var seriesRowId = -1
                var cursor = database.rawQuery(
                    "SELECT ROWID FROM serie_items WHERE id_on_server = ?",
                    arrayOf<String?>(serieItemId)
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        seriesRowId = cursor.getInt(0)
                    }
                    cursor.close()
                }
                if (seriesRowId < 0) {
                    return java.lang.String.format(
                        "Missing tv series with id = %s when trying to add episode with id = '%s' and title = '%s'",
                        serieItemId,
                        idOnServer,
                        sortTitle
                    )
                }

                // itemId is reset before the lookup so that -1 reliably selects the insert branch
                // when no episode_items row has this id_on_server.
                itemId = -1
                cursor = database.rawQuery(
                    "SELECT ROWID FROM episode_items WHERE id_on_server = ?", arrayOf<String?>(
                        idOnServer
                    )
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        itemId = cursor.getInt(0)
                    }
                    cursor.close()
                }
                // onLoaded runs before any write so that the COMPLETENESS value saved below is
                // computed from the current field values.
                onLoaded()

                if (itemId != -1) {
                    // Every child-table rewrite and the UPDATE share this transaction. Any
                    // exception skips setTransactionSuccessful, so endTransaction rolls everything
                    // back and the exception message is returned.
                    database.beginTransaction()
                    try {
                        // The method works on a copy because handled fields are removed as they
                        // are written, and the caller's list must stay intact.
                        val dataFieldsCopy = ArrayList(dataFields)

                        // ID_ON_SERVER is the WHERE key and ROWID is not a settable column.
                        // Neither has an argument branch below, so leaving them in would raise the
                        // 'not put into arguments array' exception.
                        dataFieldsCopy.remove(ItemField.ID_ON_SERVER)
                        dataFieldsCopy.remove(ItemField.ROWID)

                        // Watched events are replaced wholesale from crew.calroLia: all
                        // stored rows for this episode are deleted, then the current list is
                        // inserted. An empty list leaves none.
                        if (dataFieldsCopy.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)) {
                            database.execSQL(
                                "DELETE FROM watched_events WHERE episode_item_id = ?",
                                arrayOf<String?>(
                                    itemId.toString()
                                )
                            )
                            // Each event's date is bound as the decimal string of dateMillis and
                            // its before flag as "1" or "0".
                            for (e in crew.calroLia) {
                                database.execSQL(
                                    "INSERT INTO watched_events (episode_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                                    arrayOf<String?>(
                                        itemId.toString(),
                                        e.dateMillis.toString(),
                                        e.name,
                                        e.notes,
                                        e.how,
                                        if (e.before) "1" else "0"
                                    )
                                )
                            }
                            dataFieldsCopy.remove(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                        }
                        // Persons are replaced the same way. The role ordinal goes to type,
                        // nickname to role and sortDirection to sort, which is how loadFieldValues
                        // reads them back.
                        if (dataFieldsCopy.contains(ItemField.DUMMY_FIELD_PERSONS)) {
                            database.execSQL(
                                "DELETE FROM persons WHERE episode_item_id = ?",
                                arrayOf<String?>(
                                    itemId.toString()
                                )
                            )
                            for (e in cast.persons) {
                                database.execSQL(
                                    "INSERT INTO persons (episode_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                                    arrayOf<String?>(
                                        itemId.toString(),
                                        e.keyword,
                                        e.fullName,
                                        e.role.ordinal.toString(),
                                        e.nickname,
                                        e.sortDirection.toString()
                                    )
                                )
                            }
                            dataFieldsCopy.remove(ItemField.DUMMY_FIELD_PERSONS)
                        }
                        // The IMDB field stands for the whole remotes map: all rows of this
                        // episode are dropped, and every map entry, not only IMDB, is inserted
                        // with serie_item_id and movie_item_id left NULL.
                        if (dataFieldsCopy.contains(ItemField.IMDB)) {
                            database.execSQL(
                                "DELETE FROM remotes WHERE episode_item_id = ?",
                                arrayOf<String?>(
                                    itemId.toString()
                                )
                            )
                            for ((name, id) in remotes) {
                                database.execSQL(
                                    "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(
                                        null,
                                        itemId,
                                        null,
                                        name,
                                        id
                                    )
                                )
                            }
                            dataFieldsCopy.remove(ItemField.IMDB)
                        }
                        // fieldsUsed records each field that received a SET clause, so leftovers
                        // can be detected after the UPDATE.
                        val fieldsUsed = ArrayList<ItemField>()
                        if (dataFieldsCopy.size > 0) {
                            val argumentsList = ArrayList<Any?>()
                            val queryBuilder = StringBuilder()
                            queryBuilder.append("UPDATE episode_items SET ")
                            // Each accepted field adds one clause and exactly one argument in the
                            // same order, so the placeholders and the arguments line up.
                            for (field in dataFieldsCopy) {
                                // A field with an empty key, or one not meant for episodes, is
                                // skipped and never reaches fieldsUsed. It therefore stays in
                                // dataFieldsCopy and makes the save fail with the 'not handled'
                                // message.
                                if (TextUtils.isEmpty(field.key) ||
                                    !field.itemTypes.contains(ItemType.TV_SERIES_EPISODE)
                                ) {
                                    continue
                                }
                                when (field) {
                                    // The country column gets a rowid looked up by name at write
                                    // time; every other field binds its value directly.
                                    ItemField.SETTINGS_COUNTRY -> {
                                        queryBuilder
                                            .append(field.key)
                                            .append(" = (SELECT rowid FROM countries WHERE name = ?), ")
                                    }
                                    ItemField.IMDB -> {}
                                    else -> {
                                        queryBuilder.append(field.key).append(" = ?, ")
                                    }
                                }
                                // Any field without a branch here throws, which aborts the
                                // transaction. A new episode field needs a branch here as well as
                                // an entry in the insert list.
                                when (field) {
                                    ItemField.SETTINGS_COUNTRY -> {
                                        argumentsList.add(settingsCountry.displayName)
                                    }
                                    ItemField.CONNECTED_SERIE_ITEM_ID -> {
                                        argumentsList.add(seriesItemId)
                                    }
                                    ItemField.RATING -> {
                                        argumentsList.add(price.toString())
                                    }
                                    ItemField.SEASON_NUMBER -> {
                                        argumentsList.add(seasonNumber.toString())
                                    }
                                    ItemField.EPISODE_NUMBER -> {
                                        argumentsList.add(episodeNumber.toString())
                                    }
                                    ItemField.PRODUCTION_CODE -> {
                                        argumentsList.add(productionCode)
                                    }
                                    ItemField.ABSOLUTE_NUMBER -> {
                                        argumentsList.add(absoluteNumber.toString())
                                    }
                                    ItemField.DVD_DISC_ID -> {
                                        argumentsList.add(dvdDiscId)
                                    }
                                    ItemField.DVD_SEASON -> {
                                        argumentsList.add(dvdSeason)
                                    }
                                    ItemField.DVD_EPISODE_NUMBER -> {
                                        argumentsList.add(dvdEpisodeNumber)
                                    }
                                    ItemField.DVD_CHAPTER -> {
                                        argumentsList.add(dvdChapter)
                                    }
                                    ItemField.DATA_CHANGED -> {
                                        argumentsList.add(dbId?.toString())
                                    }
                                    // These nullable values bind as null when unset and otherwise
                                    // as toString() of the raw number.
                                    ItemField.ORIGINAL_FIRST_AIRED -> {
                                        argumentsList.add(originalFirstAired?.toString())
                                    }
                                    ItemField.FIRST_AIRED_COUNTRY -> {
                                        argumentsList.add(firstAiredCountry.displayName)
                                    }
                                    ItemField.IS_DATA_LOADED -> {
                                        argumentsList.add(if (isDataLoaded) "1" else "0")
                                    }
                                    ItemField.IS_COVER_LOADED -> {
                                        argumentsList.add(if (isCoverLoaded) "1" else "0")
                                    }
                                    ItemField.ACTORS_COUNT -> {
                                        argumentsList.add(cast.actorsCount.toString())
                                    }
                                    ItemField.COUNTRY_FIRST_AIRED -> {
                                        argumentsList.add(countryFirstAired?.toString())
                                    }
                                    ItemField.COUNTRY_DATA_CHANGED -> {
                                        argumentsList.add(countryDataChanged?.toString())
                                    }
                                    ItemField.DESCRIPTION -> {
                                        argumentsList.add(description)
                                    }
                                    ItemField.TITLE -> {
                                        argumentsList.add(sortTitle)
                                    }
                                    ItemField.SORT_TITLE -> {
                                        argumentsList.add(originalTitle)
                                    }
                                    ItemField.SETTINGS_LANGUAGE -> {
                                        argumentsList.add(settingsLanguage.code)
                                    }
                                    ItemField.LANGUAGE_DATA_CHANGED -> {
                                        argumentsList.add(languageDataChanged?.toString())
                                    }
                                    ItemField.LANGUAGE_ENGLISH_DATA_CHANGED -> {
                                        argumentsList.add(languageEnglishDataChanged?.toString())
                                    }
                                    ItemField.ENGLISH_FIELDS -> {
                                        argumentsList.add(englishFields.joinToString("-=-"))
                                    }
                                    ItemField.COMPLETENESS -> {
                                        argumentsList.add(images.completeness.toString())
                                    }
                                    ItemField.PERSONAL_RATING -> {
                                        argumentsList.add(crew.personalRating.toString())
                                    }
                                    ItemField.IS_IN_COLLECTION -> {
                                        argumentsList.add(if (isHidden) "1" else "0")
                                    }
                                    ItemField.IS_IN_DATABASE -> {
                                        argumentsList.add(if (isInDatabase) "1" else "0")
                                    }
                                    ItemField.PERSONAL_ONLINE -> {
                                        argumentsList.add(if (crew.online) "1" else "0")
                                    }
                                    ItemField.PERSONAL_ADDED_DATE -> {
                                        argumentsList.add(ItemDatabase.toValidDateString(crew.addedDate))
                                    }
                                    ItemField.PERSONAL_DATA_CHANGED -> {
                                        argumentsList.add(crew.personalDataChanged?.toString())
                                    }
                                    ItemField.TITLE_LOCATIONS -> {
                                        argumentsList.add(notes)
                                    }
                                    ItemField.DUNE_PATHS -> {
                                        argumentsList.add(crew.dunePaths)
                                    }
                                    ItemField.IMAGE_HASH -> {
                                        argumentsList.add(imageHash)
                                    }
                                    ItemField.ACTUALLY_LOADED_ACTORS -> {
                                        argumentsList.add(cast.loadedActorsCount.toString())
                                    }
                                    ItemField.SERIE_ITEM_ID -> {
                                        argumentsList.add(seriesRowId.toString())
                                    }

                                    else -> throw Exception("TvSeriesEpisode.saveToDataBase() data field $field value not put into arguments array.")
                                }
                                fieldsUsed.add(field)
                            }
                            // Removes the trailing ", " left by the last clause. For example, "SET
                            // a = ?, b = ?, " becomes "SET a = ?, b = ?" before the WHERE clause
                            // is appended.
                            queryBuilder.deleteCharAt(queryBuilder.length - 1)
                            queryBuilder.deleteCharAt(queryBuilder.length - 1)
                            queryBuilder.append(" ").append("WHERE id_on_server = ?")
                            // The id is added last to match the final placeholder, which sits in
                            // the WHERE clause.
                            argumentsList.add(idOnServer)
                            database.execSQL(
                                queryBuilder.toString(),
                                argumentsList.toTypedArray<Any?>()
                            )
                        }

                        // Any field still left after the written ones are removed had no write
                        // path. The method then throws, and the transaction is rolled back rather
                        // than reporting a partial save as success.
                        dataFieldsCopy.removeAll(fieldsUsed)
                        if (!dataFieldsCopy.isEmpty()) {
                            throw Exception("TvSeriesEpisode.saveToDataBase() not handled " + TextUtils.join(
                                    ",",
                                    dataFieldsCopy
                                ).toString() + " data fields")
                        }
                        database.setTransactionSuccessful()
                    } catch (ex: Exception) {
                        return ex.message
                    } finally {
                        database.endTransaction()
                    }
                } else {
                    // Insert branch: dataFields is not consulted, and every column plus all child
                    // rows are written from the current state.
                    database.beginTransaction()
                    try {
                        // Each triple holds the column key, the value expression and the bound
                        // value. Most expressions are a plain ?, while the country entry wraps its
                        // ? in a subquery on countries.
                        val list = arrayOf<kotlin.Triple<String, String, Any?>>(
                            kotlin.Triple(
                                ItemField.SERIE_ITEM_ID.key,
                                "?",
                                seriesRowId
                            ),
                            kotlin.Triple(
                                ItemField.ID_ON_SERVER.key,
                                "?",
                                idOnServer
                            ),
                            kotlin.Triple(
                                ItemField.CONNECTED_SERIE_ITEM_ID.key,
                                "?",
                                seriesItemId
                            ),
                            kotlin.Triple(
                                ItemField.RATING.key,
                                "?",
                                price.toString()
                            ),
                            kotlin.Triple(
                                ItemField.SEASON_NUMBER.key,
                                "?",
                                seasonNumber.toString()
                            ),
                            kotlin.Triple(
                                ItemField.EPISODE_NUMBER.key,
                                "?",
                                episodeNumber.toString()
                            ),
                            kotlin.Triple(
                                ItemField.PRODUCTION_CODE.key,
                                "?",
                                productionCode
                            ),
                            kotlin.Triple(
                                ItemField.ABSOLUTE_NUMBER.key,
                                "?",
                                absoluteNumber.toString()
                            ),
                            kotlin.Triple(
                                ItemField.DVD_DISC_ID.key,
                                "?",
                                dvdDiscId
                            ),
                            kotlin.Triple(
                                ItemField.DVD_SEASON.key,
                                "?",
                                dvdSeason
                            ),
                            kotlin.Triple(
                                ItemField.DVD_EPISODE_NUMBER.key,
                                "?",
                                dvdEpisodeNumber
                            ),
                            kotlin.Triple(
                                ItemField.DVD_CHAPTER.key,
                                "?",
                                dvdChapter
                            ),
                            kotlin.Triple(
                                ItemField.DATA_CHANGED.key,
                                "?",
                                ItemDatabase.toValidDateString(dbId)
                            ),
                            kotlin.Triple(
                                ItemField.ORIGINAL_FIRST_AIRED.key,
                                "?",
                                ItemDatabase.toValidDateString(originalFirstAired)
                            ),
                            kotlin.Triple(
                                ItemField.FIRST_AIRED_COUNTRY.key,
                                "?",
                                firstAiredCountry.displayName
                            ),
                            kotlin.Triple(
                                ItemField.IS_DATA_LOADED.key,
                                "?",
                                if (isDataLoaded) "1" else "0"
                            ),
                            kotlin.Triple(
                                ItemField.IS_COVER_LOADED.key,
                                "?",
                                if (isCoverLoaded) "1" else "0"
                            ),
                            kotlin.Triple(
                                ItemField.ACTORS_COUNT.key,
                                "?",
                                cast.actorsCount.toString()
                            ),
                            kotlin.Triple(
                                ItemField.COUNTRY_FIRST_AIRED.key,
                                "?",
                                ItemDatabase.toValidDateString(countryFirstAired)
                            ),
                            kotlin.Triple(
                                ItemField.SETTINGS_COUNTRY.key,
                                "(SELECT rowid FROM countries WHERE name=?)",
                                settingsCountry.displayName
                            ),
                            kotlin.Triple(
                                ItemField.COUNTRY_DATA_CHANGED.key,
                                "?",
                                ItemDatabase.toValidDateString(countryDataChanged)
                            ),
                            kotlin.Triple(
                                ItemField.DESCRIPTION.key,
                                "?",
                                description
                            ),
                            kotlin.Triple(
                                ItemField.TITLE.key,
                                "?",
                                sortTitle
                            ),
                            kotlin.Triple(
                                ItemField.SORT_TITLE.key,
                                "?",
                                originalTitle
                            ),
                            kotlin.Triple(
                                ItemField.SETTINGS_LANGUAGE.key,
                                "?",
                                settingsLanguage.code
                            ),
                            kotlin.Triple(
                                ItemField.LANGUAGE_DATA_CHANGED.key,
                                "?",
                                ItemDatabase.toValidDateString(languageDataChanged)
                            ),
                            kotlin.Triple(
                                ItemField.LANGUAGE_ENGLISH_DATA_CHANGED.key,
                                "?",
                                ItemDatabase.toValidDateString(
                                    languageEnglishDataChanged
                                )
                            ),
                            kotlin.Triple(
                                ItemField.ENGLISH_FIELDS.key,
                                "?",
                                englishFields.joinToString("-=-")
                            ),
                            kotlin.Triple(
                                ItemField.COMPLETENESS.key, "?",
                                images.completeness.toString()
                            ),
                            kotlin.Triple(
                                ItemField.PERSONAL_RATING.key,
                                "?",
                                crew.personalRating.toString()
                            ),
                            kotlin.Triple(
                                ItemField.IS_IN_COLLECTION.key,
                                "?",
                                if (isHidden) "1" else "0"
                            ),
                            kotlin.Triple(
                                ItemField.IS_IN_DATABASE.key,
                                "?",
                                if (isInDatabase) "1" else "0"
                            ),
                            kotlin.Triple(
                                ItemField.PERSONAL_ONLINE.key,
                                "?",
                                if (crew.online) "1" else "0"
                            ),
                            kotlin.Triple(
                                ItemField.PERSONAL_ADDED_DATE.key,
                                "?",
                                ItemDatabase.toValidDateString(crew.addedDate)
                            ),
                            kotlin.Triple(
                                ItemField.PERSONAL_DATA_CHANGED.key,
                                "?",
                                ItemDatabase.toValidDateString(crew.personalDataChanged)
                            ),
                            kotlin.Triple(
                                ItemField.TITLE_LOCATIONS.key,
                                "?",
                                notes
                            ),
                            kotlin.Triple(
                                ItemField.DUNE_PATHS.key,
                                "?",
                                crew.dunePaths
                            ),
                            kotlin.Triple(
                                ItemField.IMAGE_HASH.key,
                                "?",
                                imageHash
                            ),
                            kotlin.Triple(
                                ItemField.ACTUALLY_LOADED_ACTORS.key,
                                "?",
                                cast.loadedActorsCount.toString()
                            )
                        )
                        // Columns and expressions come from the same list in the same order, so
                        // two entries give "INSERT INTO episode_items (a,b) VALUES (?,?)".
                        // executeList supplies one value per ?, which holds because each
                        // expression contains exactly one placeholder.
                        val insertQuery = "INSERT INTO episode_items (${list.joinToString(",") { it.first }}) VALUES (${list.joinToString(",") { it.second }})"
                        val executeList = Array(list.size) { idx -> list[idx].third }
                        database.execSQL(insertQuery,executeList)
                        // The new ROWID is read back by id_on_server because the child rows below
                        // need it as episode_item_id. If no row is found, itemId stays -1.
                        cursor = database.rawQuery(
                            "SELECT ROWID FROM episode_items WHERE id_on_server = ?", 
                            arrayOf<String?>(idOnServer)
                        )
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                itemId = cursor.getInt(0)
                            }
                            cursor.close()
                        }
                        // Child rows are inserted here without deleting first, unlike in the
                        // update branch.
                        for (e in crew.calroLia) {
                            database.execSQL(
                                "INSERT INTO watched_events (episode_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                                arrayOf<Any?>(itemId, e.dateMillis.toString(), e.name, e.notes,e.how, if (e.before) "1" else "0")
                            )
                        }
                        for ((name, id) in remotes) {
                            database.execSQL(
                                "INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                                arrayOf<Any?>(
                                    null,
                                    itemId,
                                    null,
                                    name,
                                    id
                                )
                            )
                        }
                        for (e in cast.persons) {
                            database.execSQL(
                                "INSERT INTO persons (episode_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                                arrayOf<Any?>(
                                    itemId,
                                    e.keyword,
                                    e.fullName,
                                    e.role.ordinal.toString(),
                                    e.nickname,
                                    e.sortDirection.toString()
                                )
                            )
                        }
                        database.setTransactionSuccessful()
                    } catch (ex: Exception) {
                        return ex.message
                    } finally {
                        database.endTransaction()
                    }
                }
            }
        }
        // Reached on success and also when ItemDatabase.database is null, so a null result alone
        // does not show that a row was written.
        return null
    }

    // Builds a one-row SELECT for the given fields, aliasing every column to its columnName and
    // adding joins only for the fields that need them. For example, [TITLE, SETTINGS_COUNTRY]
    // gives "SELECT <table>.<title key> AS <title column>, countries_for_setting.name AS <country
    // column> FROM episode_items LEFT JOIN countries AS countries_for_setting ON ... WHERE
    // id_on_server = ? GROUP BY episode_items.ROWID".
    private fun buildSelectQuery(dataFields: ArrayList<ItemField>): RawQuery {
        val selectQuery = StringBuilder()
        selectQuery.append("SELECT ")
        for (field in dataFields) {
            // Fields of other item types are skipped. Fields with an empty key fall through to the
            // else branch and add nothing.
            if (!field.itemTypes.contains(ItemType.TV_SERIES_EPISODE)) {
                continue
            }
            when (field) {
                // Selects the country name, not the stored rowid, so the loaded value matches the
                // displayName used when saving.
                ItemField.SETTINGS_COUNTRY -> {
                    selectQuery
                        .append("countries_for_setting.name AS ")
                        .append(field.columnName)
                        .append(", ")
                }
                // Reads the id of the IMDB remotes row through the join added further down.
                ItemField.IMDB -> {
                    selectQuery
                        .append("remotes.id AS ")
                        .append(field.columnName)
                        .append(", ")
                }
                // ROWID is qualified with the table name because the joined countries and remotes
                // tables have rowids of their own.
                ItemField.ROWID -> {
                    selectQuery
                        .append("episode_items.")
                        .append(field.key)
                        .append(" AS ")
                        .append(field.columnName)
                        .append(", ")
                }
                else ->
                    if (!TextUtils.isEmpty(field.key)) {
                        selectQuery
                            .append(ItemType.TV_SERIES_EPISODE.tableName)
                            .append(".")
                            .append(field.key)
                            .append(" AS ")
                            .append(field.columnName)
                            .append(", ")
                    }
            }
        }
        // Drops the trailing ", " after the last selected column.
        selectQuery.deleteCharAt(selectQuery.length - 1)
        selectQuery.deleteCharAt(selectQuery.length - 1)
        selectQuery.append(" ")

        selectQuery.append("FROM episode_items ")
        // LEFT JOINs keep the episode row even when no country or IMDB row matches, and yield NULL
        // for that column in that case.
        if (dataFields.contains(
                ItemField.SETTINGS_COUNTRY
            )
        ) {
            selectQuery
                .append("LEFT JOIN countries AS countries_for_setting ON episode_items.")
                .append(ItemField.SETTINGS_COUNTRY.key)
                .append(" = countries_for_setting.ROWID ")
        }
        if (dataFields.contains(
                ItemField.IMDB
            )
        ) {
            selectQuery
                .append("LEFT JOIN remotes ON remotes.episode_item_id = episode_items.ROWID AND remotes.name = 'IMDB' ")
        }
        selectQuery.append("WHERE id_on_server = ? ")
        // GROUP BY folds the rows multiplied by the remotes join into one per episode, so the
        // caller only needs to read the first row.
        selectQuery.append("GROUP BY episode_items.ROWID")

        return RawQuery(
            selectQuery.toString(),
            arrayListOf(idOnServer)
        )
    }

    // Reads the requested fields into this object and returns null on success or the exception
    // message. Child lists are rebuilt first, then all plain columns come from one query. Fields
    // whose row is absent keep their current values.
    override fun loadFieldValues(dataFields: ArrayList<ItemField>): String? {
        try {
            val dataFieldsCopy = ArrayList(dataFields)
            // The child tables are keyed by the episode ROWID, so it is looked up first; the main
            // query itself filters by id_on_server.
            itemId = ItemDatabase.findItemRowId(ItemType.TV_SERIES_EPISODE, idOnServer)
            var cursor: Cursor? = null

            if (dataFieldsCopy.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)) {
                // The list is cleared before reading so that it mirrors the table exactly. An
                // episode with no rows, or a null cursor, leaves it empty.
                crew.calroLia.clear()
                val query = RawQuery(
                    "SELECT * FROM watched_events WHERE episode_item_id = ?",
                    arrayListOf(itemId.toString())
                )
                cursor = ItemDatabase.rawQuery2(query)
                if (cursor != null) {
                    // Column positions are looked up by name once, since SELECT * gives no fixed
                    // column order.
                    val colIdx = cursor.getColumnIndex("date")
                    val colIdx2 = cursor.getColumnIndex("name")
                    val colIdx3 = cursor.getColumnIndex("notes")
                    val colIdx4 = cursor.getColumnIndex("how")
                    val colIdx5 = cursor.getColumnIndex("before")

                    while (cursor.moveToNext()) {
                        val event = CreditEntry()
                        // A NULL date, or one that MediaUtils.isValidTimeMillis rejects, is kept
                        // as null rather than as the raw number.
                        event.dateTimestamp =
                            if (!cursor.isNull(colIdx) && MediaUtils.isValidTimeMillis(
                                    cursor.getLong(
                                        colIdx
                                    )
                                )
                            ) cursor.getLong(colIdx) else null
                        event.name = cursor.getString(colIdx2)
                        event.notes = cursor.getString(colIdx3)
                        event.how = cursor.getString(colIdx4)
                        // before is stored as "1" or "0"; any value other than 1 reads as false.
                        event.before = 1 == cursor.getInt(colIdx5)

                        crew.calroLia.add(event)
                    }
                    cursor.close()
                }
                dataFieldsCopy.remove(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
            }

            if (dataFieldsCopy.contains(ItemField.DUMMY_FIELD_PERSONS)) {
                cast.persons.clear()
                // ORDER BY sort, type returns persons in the order held in the sort column, with
                // ties broken by role ordinal.
                val query = RawQuery(
                    "SELECT id_on_server, name, type, role, sort FROM persons WHERE episode_item_id = ? ORDER BY sort, type",
                    arrayListOf(itemId.toString())
                )
                cursor = ItemDatabase.rawQuery2(query)
                if (cursor != null) {
                    val colIdx = cursor.getColumnIndex("id_on_server")
                    val colIdx2 = cursor.getColumnIndex("name")
                    val colIdx3 = cursor.getColumnIndex("role")
                    val colIdx4 = cursor.getColumnIndex("type")
                    val colIdx5 = cursor.getColumnIndex("sort")

                    while (cursor.moveToNext()) {
                        val person = SearchFilter()
                        person.keyword = cursor.getString(colIdx)
                        person.fullName = cursor.getString(colIdx2)
                        person.nickname = cursor.getString(colIdx3)
                        // type holds the PersonRole ordinal written by saveFieldValues, so the
                        // enum order must stay stable. An ordinal outside the enum throws, and the
                        // method returns that exception's message. The role column feeds nickname.
                        person.role = SearchFilter.PersonRole.values()[cursor.getInt(colIdx4)]
                        person.sortDirection = cursor.getInt(colIdx5)
                        cast.persons.add(person)
                    }
                    cursor.close()
                }
                dataFieldsCopy.remove(ItemField.DUMMY_FIELD_PERSONS)
            }
            if (dataFieldsCopy.size > 0) {
                val query = buildSelectQuery(dataFieldsCopy)
                cursor = ItemDatabase.rawQuery2(query)
                // Only the first row is used; if no row matches, the handlers never run.
                if (cursor != null && cursor.moveToNext()) {
                    for (field in dataFieldsCopy) {
                        if (!field.itemTypes.contains(ItemType.TV_SERIES_EPISODE)) {
                            continue
                        }
                        // Each field's handler, when present, copies its aliased column from the
                        // cursor into this item. Fields without a handler are left as they are.
                        field.handler?.invoke(this, cursor)
                    }
                }
                cursor?.close()
            }

            // Recomputes completeness and the missing-field lists from the freshly loaded values.
            onLoaded()
        } catch (ex: Exception) {
            return ex.message
        }
        return null
    }
    /**
     * Copy data from itemSource to this
     * @param itemSource source object
     */
   override fun copyFrom(itemSource: MediaItem) {
        // Base fields are copied first. Episode fields are copied only when the source is also an
        // episode, so copying from another item type leaves them unchanged.
        super.copyFrom(itemSource)
        if (itemSource is TvSeriesEpisode) {
            val source = itemSource as TvSeriesEpisode
            this.rowId = source.rowId
            this.seriesItemId = source.seriesItemId
            this.seasonNumber = source.seasonNumber
            this.episodeNumber = source.episodeNumber
            this.productionCode = source.productionCode
            this.absoluteNumber = source.absoluteNumber
            this.dvdDiscId = source.dvdDiscId
            this.dvdSeason = source.dvdSeason
            this.dvdEpisodeNumber = source.dvdEpisodeNumber
            this.dvdChapter = source.dvdChapter
            this.originalFirstAired = source.originalFirstAired
            this.firstAiredCountry = source.firstAiredCountry
            this.isDataLoaded = source.isDataLoaded
            this.isCoverLoaded = source.isCoverLoaded
            this.countryFirstAired = source.countryFirstAired
            this.settingsCountry = source.settingsCountry
            this.countryDataChanged = source.countryDataChanged
            this.settingsLanguage = source.settingsLanguage
            this.languageDataChanged = source.languageDataChanged
            this.languageEnglishDataChanged = source.languageEnglishDataChanged
            // englishFields and remotes are vals, so they are emptied and refilled rather than
            // reassigned. This item therefore keeps its own collection instances instead of
            // sharing the source's.
            this.englishFields.clear()
            this.englishFields.addAll(source.englishFields)
            this.isHidden = itemSource.isHidden
            this.isInDatabase = source.isInDatabase
            this.isOnline = source.isOnline
            this.remotes.clear()
            this.remotes.putAll(source.remotes)
            this.imageHash = source.imageHash
        }
    }

    // Episodes ask for no contributions, so each call returns a new empty list.
    override fun loadChildren(): ArrayList<ContributionField> {
        return ArrayList<ContributionField>()
    }

    // Scores how complete the episode is and records what is missing: each check either adds its
    // weight to images.completeness or puts a field into one of the images lists. The weights sum
    // to 100. For example, actors present, season 2, episode 7, and title and description set, but
    // no other persons, no first-aired country and no originalTitle, gives 15 + 5 + 5 + 10 + 40 =
    // 75.
    override fun onLoaded() {
        images.reset()
        if (cast.actorsCount > 0) {
            images.completeness += 15
        } else {
            images.actorFields.add(ItemField.ACTORS_COUNT)
        }

        // Counts only persons whose role is neither ANY nor ACTOR. When there are none, the gap is
        // reported as DUMMY_FIELD_DIRECTOR.
        if (cast.persons.filter {it.role != SearchFilter.PersonRole.ANY && it.role != SearchFilter.PersonRole.ACTOR }.isNotEmpty()) {
            images.completeness += 15
        } else {
            images.actorFields.add(ItemField.DUMMY_FIELD_DIRECTOR)
        }

        if (seasonNumber > 0) {
            images.completeness += 5
        } else {
            images.actorFields.add(ItemField.SEASON_NUMBER)
        }
        if (episodeNumber > 0) {
            images.completeness += 5
        } else {
            images.actorFields.add(ItemField.EPISODE_NUMBER)
        }
        // An undefined first-aired country goes to requiredFields under COUNTRY_FIRST_AIRED,
        // whereas the other misses go to actorFields or optionalFields.
        if (firstAiredCountry != Country.UNDEFINED) {
            images.completeness += 5
        } else {
            images.requiredFields.add(ItemField.COUNTRY_FIRST_AIRED)
        }
        // Null or empty titles and description count as missing, and the description carries the
        // largest weight.
        if (!TextUtils.isEmpty(sortTitle)) {
            images.completeness += 10
        } else {
            images.optionalFields.add(ItemField.TITLE)
        }
        if (!TextUtils.isEmpty(originalTitle)) {
            images.completeness += 5
        } else {
            images.optionalFields.add(ItemField.SORT_TITLE)
        }
        if (!TextUtils.isEmpty(description)) {
            images.completeness += 40
        } else {
            images.optionalFields.add(ItemField.DESCRIPTION)
        }
    }
}
