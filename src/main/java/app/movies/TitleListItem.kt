/*
 * Moves a title-list item between its in-memory fields and a local SQLite database. It reads and
 * writes the list_items row plus child rows in categories, tags and list_item_child_movie_items.
 * Loading and saving take a list of ItemField values: the DUMMY_FIELD_* entries are served by
 * their own child-table statements and removed, and the remaining fields go through one SELECT
 * from buildQuery or one UPDATE built inline. When no row exists yet, saving inserts the whole
 * item instead. Both paths call onLoaded, which recomputes the completeness score in images that
 * saving then writes back, and both report failure as a message string and success as null.
 */
package app.movies

import android.graphics.Bitmap
import android.text.TextUtils
import app.database.ItemDatabase
import app.database.RawQuery
import java.io.Serializable

/**
 * Title-list item, keyed by idOnServer; itemId is refreshed from the list_items ROWID on every
 * load and save, so callers need not keep it in sync.
 */
class TitleListItem(itemId: String) : MediaItem(itemId, ItemType.TITLE_LIST) {

    /**
     * Written as toString() by the UPDATE path but through toValidDateString() by the INSERT path.
     */
    var languageDataChanged: Long? = null
    var languageEnglishDataChanged: Long? = null
    /**
     * Persisted through status.code, into the language column on insert and for SETTINGS_LANGUAGE
     * on update.
     */
    var status = Language.UNDEFINED

    var englishTitle: String? = null
    var englishSortTitle: String? = null
    var englishDescription: String? = null
    /**
     * Saved as one string joined with "-=-". onLoaded treats TITLE, SORT_TITLE or DESCRIPTION
     * listed here as not counting toward completeness even when the value is filled.
     */
    val englishFields = ArrayList<ItemField>()
    /**
     * Stored in the tags table with is_english_language_tag = 1; both load and save clear and
     * rebuild it as a whole.
     */
    val englishTags = ArrayList<String>()

    /**
     * A null or empty hash is saved as the literal "NO_POSTER" in both the update and insert
     * paths.
     */
    var posterHash: String? = null
    /**
     * copyFrom fills this with poster.copy() results, so the two items never share Poster
     * instances.
     */
    val covers = ArrayList<Poster>()

    /**
     * Tags stored with is_english_language_tag = 0, kept apart from englishTags by that flag
     * alone.
     */
    val tags2 = ArrayList<String>()

    var sortOrder: Int? = null
    var displayIndex: Int? = null
    /**
     * Persisted in list_item_child_movie_items with only the first entry of each movie's images2;
     * a movie with no images gets null for every image column.
     */
    var childMovies = ArrayList<Movie>()

    var priority: Int? = null
    var ownCreation = false

    var creatorId: String? = null
    var isRanked: Boolean = false

    var isMultilinguistic: Boolean = false
    var initialBackdropId: String? = null
    var likes: Int? = null
    var listPosition: Int? = null

    /**
     * Starts at -1; copyFrom copies it, but neither load nor save touches it.
     */
    var index: Int = -1

    val extras: ArrayList<String> = ArrayList()

    var excludedFromSync: Boolean = false

    /**
     * Not assigned by copyFrom, nor are descriptionSource, sortKey, owner, cover and coverPath
     * below.
     */
    var personsComplete: Boolean = false
    /** The id of the list this one is a copy of. */
    var descriptionSource: String? = null
    var sortKey: String? = null

    var owner: UserProfile? = null
    var cover: Bitmap? = null
    var coverPath: String? = null

    /**
     * Builds a one-row SELECT for the given fields against list_items, bound to idOnServer, with
     * joins only for the lookup fields that need them.
     */
    private fun buildQuery(fields: ArrayList<ItemField>): RawQuery {
        val query = StringBuilder()
        query.append("SELECT ")
        for (field in fields) {
            // Fields not meant for TITLE_LIST are skipped here, yet their handlers are still
            // invoked by loadFieldValues on the resulting cursor.
            if (field.itemTypes.contains(ItemType.TITLE_LIST)) {
                when (field) {
                    // GROUP, SETTINGS_COUNTRY and IMDB read from joined tables, so their aliases
                    // point at the joined column rather than at list_items; ROWID is qualified
                    // because groups also has a rowid.
                    ItemField.GROUP -> query.append("groups.name_internal AS " + field.columnName + ", ")
                    ItemField.SETTINGS_COUNTRY -> query.append("countries_for_setting.name AS " + field.columnName + ", ")
                    ItemField.ROWID -> query.append("list_items." + field.key + " AS " + field.columnName + ", ")
                    ItemField.IMDB -> query.append("remotes.id AS " + field.columnName + ", ")
                    else -> if (!TextUtils.isEmpty(field.key)) query.append(field.key + " AS " + field.columnName + ", ")
                }
            }
        }
        // Each appended column ends with ", "; these two deletes strip that tail from the last one
        // before the FROM clause.
        query.deleteCharAt(query.length - 1)
        query.deleteCharAt(query.length - 1)
        query.append(" ")
        query.append("FROM list_items ")

        // Joins are added only when the matching field was requested, so the aliases used in the
        // column list always have a table behind them.
        if (fields.contains(ItemField.GROUP)) query.append("LEFT JOIN groups ON groups.rowid = list_items." + ItemField.GROUP.key + " ")

        // Only the remote row named 'IMDB' is joined, so at most one IMDB id per list item feeds
        // the IMDB column.
        if (fields.contains(ItemField.IMDB)) query.append("LEFT JOIN remotes ON remotes.list_item_id = list_items.rowid AND remotes.name = 'IMDB' ")
        if (fields.contains(ItemField.SETTINGS_COUNTRY)) query.append("LEFT JOIN countries AS countries_for_setting ON list_items." + ItemField.SETTINGS_COUNTRY.key + " = countries_for_setting.ROWID ")

        query.append("WHERE id_on_server = ? ")
        // Grouping by rowid keeps a single result row even when a join matches several rows.
        query.append("GROUP BY list_items.rowid")

        return RawQuery(query.toString(), arrayListOf(idOnServer))
    }

    /**
     * Loads the requested fields from the database into this object and returns null on success or
     * the exception message on any failure.
     */
    override fun loadFieldValues(dataFields: ArrayList<ItemField>): String? {
        try {
            // Works on a copy so the caller's list is not changed when dummy fields are removed
            // below.
            var list = ArrayList<ItemField>(dataFields)
            // Resolves the local row id first, because the child tables are keyed by it rather
            // than by idOnServer.
            itemId = ItemDatabase.instance.findItemRowId(ItemType.TITLE_LIST, idOnServer)

            if (list.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                // Cleared before reading so a repeated load replaces categories instead of
                // appending duplicates.
                crew.categories.clear()

                val query = RawQuery("SELECT name FROM categories WHERE list_item_id = ?", arrayListOf(itemId.toString()))

                val cursor = ItemDatabase.instance.rawQuery2(query)

                if (cursor != null) {
                    val nameIndex: Int = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        val name: String = cursor.getString(nameIndex)

                        if (!TextUtils.isEmpty(name)) crew.categories.add(name)

                    }
                    cursor.close()
                }

                // Removed so the remaining list holds only fields that buildQuery and the field
                // handlers can serve.
                list.remove(ItemField.DUMMY_FIELD_CATEGORIES)
            }

            if (list.contains(ItemField.DUMMY_FIELD_MOVIES)) {
                childMovies.clear()

                // Only movies saved by saveFieldValues appear here; the child table is a local
                // snapshot of the list's movies.
                val query = RawQuery("SELECT id_on_server, title, production_year, sort_title, _posterHash, cover_front_fullsize, cover_front_bigthumb, cover_front_thumb, cover_front_medium,backdrop_existence_info FROM list_item_child_movie_items WHERE list_item_id = ?", arrayListOf(itemId.toString()))

                val cursor = ItemDatabase.instance.rawQuery2(query)

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val itemOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"))
                        val movie = Movie(itemOnServer)
                        // The title column feeds sortTitle and sort_title feeds originalTitle, the
                        // same pairing saveFieldValues writes, so round trips keep each value in
                        // place.
                        movie.sortTitle = cursor.getString(cursor.getColumnIndex("title"))
                        movie.originalTitle = cursor.getString(cursor.getColumnIndex("sort_title"))
                        movie.productionYear = cursor.getInt(cursor.getColumnIndex("production_year"))
                        // A null first element from checkMovieExists counts as false.
                        movie.isHidden = ItemDatabase.instance.checkMovieExists(movie.idOnServer).first ?: false
                        // The stored ordinal indexes BackdropState directly; a value outside the
                        // enum throws, and the catch below returns its message.
                        movie.backdropState = Movie.BackdropState.values()[cursor.getInt(cursor.getColumnIndex("backdrop_existence_info"))]
                        val image = Poster()
                        image.hash = cursor.getString(cursor.getColumnIndex("_posterHash"))
                        image.file = cursor.getString(cursor.getColumnIndex("cover_front_fullsize"))
                        image.bigThumbFile = cursor.getString(cursor.getColumnIndex("cover_front_bigthumb"))
                        image.thumbFile = cursor.getString(cursor.getColumnIndex("cover_front_thumb"))
                        image.mediumFile = cursor.getString(cursor.getColumnIndex("cover_front_medium"))

                        movie.images2.add(image)

                        childMovies.add(movie)
                    }
                    cursor.close()
                }

                list.remove(ItemField.DUMMY_FIELD_MOVIES)
            }

            if (list.contains(ItemField.DUMMY_FIELD_TAGS)) {
                tags2.clear()

                // The flag splits one tags table into two lists: 0 here, 1 in the next block.
                val query = RawQuery("SELECT name FROM tags WHERE list_item_rowid = ? AND is_english_language_tag=0", arrayListOf(itemId.toString()))

                val cursor = ItemDatabase.instance.rawQuery2(query)

                if (cursor != null) {
                    val nameIndex = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        val name: String = cursor.getString(nameIndex)

                        if (!TextUtils.isEmpty(name)) tags2.add(name)
                    }
                    cursor.close()
                }

                list.remove(ItemField.DUMMY_FIELD_TAGS)
            }

            if (list.contains(ItemField.DUMMY_FIELD_ENGLISH_TAGS)) {
                englishTags.clear()

                val query = RawQuery("SELECT name FROM tags WHERE list_item_rowid = ? AND is_english_language_tag=1", arrayListOf(itemId.toString()))

                val cursor = ItemDatabase.instance.rawQuery2(query)

                if (cursor != null) {
                    val nameIndex = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        val name: String = cursor.getString(nameIndex)

                        if (!TextUtils.isEmpty(name)) englishTags.add(name)
                    }
                    cursor.close()
                }

                list.remove(ItemField.DUMMY_FIELD_ENGLISH_TAGS)
            }

            // Skipped when only dummy fields were asked for, so no empty SELECT is built.
            if (0 < list.size) {
                val query = buildQuery(list)
                val cursor = ItemDatabase.instance.rawQuery2(query)

                // Only the first row is read; each remaining field's handler copies its value from
                // the cursor into this item, and fields without a handler are ignored.
                if (cursor != null && cursor.moveToNext()) {
                    for (field in list) {
                        field.handler?.invoke(this, cursor)
                    }
                }
                cursor?.close()
            }

            // Runs after every successful load so the completeness score matches the freshly
            // loaded values.
            onLoaded()

            return null
        } catch (e: Exception) {
            // Any exception, including a bad enum ordinal or a missing column, ends the load early
            // and may leave some fields loaded and others not.
            return e.message
        }
    }

    /**
     * Writes the requested fields for an existing row, or inserts the full item when no row
     * exists, and returns null on success or an error message.
     */
    override fun saveFieldValues(dataFields: ArrayList<ItemField>): String? {
        val instance = ItemDatabase.instance

        val errorMessage = instance.ensureOpen()
        if (errorMessage != null) return errorMessage

        // idOnServer is the only key both paths use to find or create the row, so an empty one
        // stops the save before any query.
        if (TextUtils.isEmpty(idOnServer)) return "Failed to save title list to local database: id on server is empty. Please report receipt of this message to support@vendor.example. Info: item title = $sortTitle"

        // All reads and writes below hold the database lock, so the row lookup and the following
        // write cannot interleave with another save through this instance.
        synchronized (instance.lock) {
            val database = instance.database
            // When the database handle is null the method returns null, the same value as success.
            return if (null != database) {
                // Reset so that a missing row leaves -1 and selects the insert branch below.
                itemId = -1
                database.rawQuery("SELECT ROWID FROM list_items WHERE id_on_server = ?", arrayOf(idOnServer))?.let { cursor ->
                    if (cursor.moveToFirst()) itemId = cursor.getInt(0)
                    cursor.close()
                }

                // Recomputed before writing so the COMPLETENESS field and the completeness column
                // store the current score.
                onLoaded()

                // Existing row: update only the requested fields
                if (-1 != itemId) {
                    database.beginTransaction()
                    try {
                        // A copy again, so removing handled fields does not change the caller's
                        // list.
                        val listFields = ArrayList<ItemField>(dataFields)

                        // These two identify the row and are never rewritten by the UPDATE.
                        listFields.remove(ItemField.ID_ON_SERVER)
                        listFields.remove(ItemField.ROWID)

                        if (listFields.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                            // Child rows are replaced wholesale: delete all for this item, then
                            // insert the current in-memory list, all inside the transaction.
                            database.execSQL("DELETE FROM categories WHERE list_item_id = ?", arrayOf(itemId.toString()))
                            for (category in crew.categories) database.execSQL("INSERT INTO categories (list_item_id, name) VALUES (?, ?)", arrayOf(itemId.toString(), category))
                            listFields.remove(ItemField.DUMMY_FIELD_CATEGORIES)
                        }

                        if (listFields.contains(ItemField.DUMMY_FIELD_MOVIES)) {
                            database.execSQL("DELETE FROM list_item_child_movie_items WHERE list_item_id = ?", arrayOf(itemId.toString()))
                            // production_year is bound as text and backdrop state as its ordinal;
                            // loadFieldValues reads them back with getInt and
                            // BackdropState.values().
                            for (movie in childMovies) database.execSQL("INSERT INTO list_item_child_movie_items (list_item_id, id_on_server,title,production_year,sort_title,_posterHash,cover_front_fullsize,cover_front_bigthumb,cover_front_thumb,cover_front_medium,backdrop_existence_info) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf(itemId.toString(), movie.idOnServer, movie.sortTitle, movie.productionYear.toString(), movie.originalTitle, if (0 < movie.images2.size) movie.images2[0].hash else null, if (0 < movie.images2.size) movie.images2[0].file else null, if (0 < movie.images2.size) movie.images2[0].bigThumbFile else null, if (0 < movie.images2.size) movie.images2[0].thumbFile else null, if (0 < movie.images2.size) movie.images2[0].mediumFile else null, movie.backdropState.ordinal.toString()))
                            listFields.remove(ItemField.DUMMY_FIELD_MOVIES)
                        }

                        if (listFields.contains(ItemField.DUMMY_FIELD_TAGS)) {
                            database.execSQL("DELETE FROM tags WHERE list_item_rowid = ? AND is_english_language_tag=0", arrayOf(itemId.toString()))
                            for (tag in tags2) database.execSQL("INSERT INTO tags (list_item_rowid, name, is_english_language_tag) VALUES (?, ?, ?)", arrayOf(itemId.toString(), tag, 0))
                            listFields.remove(ItemField.DUMMY_FIELD_TAGS)
                        }

                        if (listFields.contains(ItemField.DUMMY_FIELD_ENGLISH_TAGS)) {
                            database.execSQL("DELETE FROM tags WHERE list_item_rowid = ? AND is_english_language_tag=1", arrayOf(itemId.toString()))
                            for (tag in englishTags) database.execSQL("INSERT INTO tags (list_item_rowid, name, is_english_language_tag) VALUES (?, ?, ?)", arrayOf(itemId.toString(), tag, 1))
                            listFields.remove(ItemField.DUMMY_FIELD_ENGLISH_TAGS)
                        }

                        // Collects fields that got both a SET clause and a value; anything left
                        // afterwards fails the save.
                        val handledFields = ArrayList<ItemField>()

                        if (listFields.isNotEmpty()) {
                            val values = ArrayList<Any?>()
                            val statement = StringBuilder()
                            statement.append("UPDATE list_items SET ")
                            for (dataField in listFields) {
                                // Fields skipped here never reach handledFields, so they stay in
                                // listFields and trigger the "not handled" exception below,
                                // rolling the whole update back.
                                if (TextUtils.isEmpty(dataField.key) || !dataField.itemTypes.contains(ItemType.TITLE_LIST)) continue

                                // The two when blocks must stay in step: each field appends
                                // exactly one placeholder here and exactly one value below, in the
                                // same order.
                                when (dataField) {
                                    ItemField.GROUP -> {
                                        statement.append(dataField.key)
                                        // GROUP is bound by group name and resolved to its rowid
                                        // inside the statement, so an unknown name stores NULL.
                                        statement.append(" = (SELECT rowid FROM groups WHERE name_internal = ?), ")
                                    }
                                    ItemField.SETTINGS_COUNTRY -> {
                                        statement.append(dataField.key)
                                        statement.append(" = (SELECT rowid FROM countries WHERE name = ?), ")
                                    }
                                    else -> {
                                        statement.append(dataField.key)
                                        statement.append(" = ?, ")
                                    }
                                }

                                // Any field without a branch here throws, which aborts the
                                // transaction; adding a new field needs a case in both blocks.
                                when (dataField) {
                                    ItemField.TITLE -> values.add(sortTitle)
                                    ItemField.ENGLISH_TITLE -> values.add(englishTitle)
                                    ItemField.GROUP -> values.add(crew.group.label)
                                    ItemField.COLLECTION_NUMBER -> {
                                        values.add(crew.collectionNumber.toString())
                                    }
                                    ItemField.SORT_TITLE -> values.add(originalTitle)
                                    ItemField.ENGLISH_SORT_TITLE -> values.add(englishSortTitle)
                                    ItemField.DESCRIPTION -> values.add(description)
                                    ItemField.ENGLISH_DESCRIPTION -> values.add(englishDescription)
                                    // Several fields are fed from differently named properties,
                                    // for example RATING from price and RUNNING_TIME from
                                    // position; loading goes through each field's handler instead.
                                    ItemField.RATING -> values.add(price.toString())
                                    ItemField.PERSONAL_RATING -> values.add(crew.personalRating.toString())
                                    ItemField.LOCATION -> values.add(crew.location)
                                    ItemField.PERSONAL_TYPE -> values.add(crew.type)
                                    ItemField.PERSONAL_DATA_CHANGED -> values.add(crew.personalDataChanged?.toString())
                                    ItemField.PERSONAL_TAGS -> values.add(crew.personalTags)
                                    ItemField.NOTES -> values.add(crew.notes)
                                    ItemField.INVISIBLE_TO_FRIENDS -> values.add(if (crew.invisibleToFriends) "1" else "0")
                                    ItemField.LENT_TO -> values.add(crew.loan.lentTo)
                                    ItemField.LENT_DUE -> values.add(crew.loan.lentDue?.toString())
                                    ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> values.add(if (crew.excludeFromZalviMex) "1" else "0")
                                    ItemField.PURCHASE_DATE -> values.add(crew.purchaseDate?.toString())
                                    ItemField.PURCHASE_PRICE -> values.add(crew.purchasePrice.toString())
                                    ItemField.PURCHASE_CURRENCY -> values.add(crew.purchaseCurrency)
                                    ItemField.PURCHASE_PLACE -> values.add(crew.purchasePlace)
                                    ItemField.VALUE_DATE -> values.add(crew.valueDate?.toString())
                                    ItemField.VALUE_PRICE -> values.add(crew.valuePrice.toString())
                                    ItemField.VALUE_CURRENCY -> values.add(crew.valueCurrency)
                                    ItemField.CONDITION -> values.add(crew.condition)
                                    ItemField.PERSONAL_SORT_TITLE -> values.add(crew.personalSortTitle)
                                    ItemField.PERSONAL_TITLE -> values.add(crew.personalTitle)
                                    ItemField.ONLY_DISC_CONNECTED -> values.add(if (crew.onlyDiscConnected) "1" else "0")
                                    ItemField.RUNNING_TIME -> values.add(position.toString())
                                    // DATA_CHANGED takes dbId as plain toString(), while the
                                    // insert path formats the same value with toValidDateString().
                                    ItemField.DATA_CHANGED -> values.add(dbId?.toString())
                                    ItemField.IS_PERSONS_COMPLETE -> values.add(if (cast.isComplete) "1" else "0")
                                    ItemField.SETTINGS_LANGUAGE -> values.add(status.code)
                                    ItemField.LANGUAGE_DATA_CHANGED -> values.add(languageDataChanged?.toString())
                                    ItemField.LANGUAGE_ENGLISH_DATA_CHANGED -> values.add(languageEnglishDataChanged?.toString())
                                    ItemField.ENGLISH_FIELDS -> values.add(englishFields.joinToString("-=-"))
                                    ItemField.POSTER_HASH -> values.add(if (TextUtils.isEmpty(posterHash)) "NO_POSTER" else posterHash)
                                    // Every update resets the checked column to "0".
                                    ItemField.CHECKED -> values.add("0")
                                    ItemField.COMPLETENESS -> values.add(images.count.toString())
                                    ItemField.ACTORS_COUNT -> values.add(cast.actorsCount.toString())
                                    ItemField.ACTUALLY_LOADED_ACTORS -> values.add(cast.loadedActorsCount.toString())
                                    ItemField.PERSONAL_DISC_CONNECTED -> values.add(if (crew.personalDiscConnected) "1" else "0")
                                    ItemField.PERSONAL_ONLINE -> values.add(if (crew.online) "1" else "0")
                                    ItemField.PERSONAL_ADDED_DATE -> values.add(ItemDatabase.instance.toValidDateString(crew.addedDate))
                                    ItemField.IS_PERSONAL -> values.add(if (isPrivate) "1" else "0")
                                    ItemField.IS_OWN_CREATION -> values.add(if (ownCreation) "1" else "0")
                                    ItemField.IS_MULTILINGUISTIC -> values.add(if (isMultilinguistic) "1" else "0")
                                    ItemField.CREATOR_ID -> values.add(creatorId)
                                    ItemField.IS_RANKED -> values.add(if (isRanked) "1" else "0")
                                    ItemField.INITIAL_BACKDROP_ID -> values.add(initialBackdropId)
                                    ItemField.LIKES -> values.add(likes?.toString())
                                    else -> throw Exception("List.saveToDataBase() data field $dataField value not put into arguments array.")
                                }
                                handledFields.add(dataField)
                            }
                            // Strips the ", " left after the last SET clause before the WHERE is
                            // appended.
                            statement.deleteCharAt(statement.length - 1)
                            statement.deleteCharAt(statement.length - 1)
                            statement.append(" ").append("WHERE id_on_server = ?")
                            // idOnServer is added last to match the placeholder of the WHERE
                            // clause that was appended last.
                            values.add(idOnServer)

                            database.execSQL(statement.toString(), values.toArray())
                        }

                        // What remains now is every field that was skipped above or not named in
                        // either when block.
                        listFields.removeAll(handledFields)

                        if (listFields.isNotEmpty()) {
                            throw Exception("List.saveToDataBase() not handled " + TextUtils.join(",", listFields) + " data fields")
                        }

                        // Reached only when every step above succeeded; endTransaction in finally
                        // commits when this was called and rolls back otherwise.
                        database.setTransactionSuccessful()

                        null
                    } catch (e: Exception) {
                        // The message becomes the method's return value through the enclosing
                        // return if expression.
                        e.message
                    } finally {
                        database.endTransaction()
                    }
                } else {
                    // No row yet: insert the whole item
                    database.beginTransaction()
                    try {
                        // column name, placeholder, bound value
                        val values = arrayOf<Triple<String, String, Serializable?>>(
                            Triple("id_on_server", "?", idOnServer),
                            Triple("data_changed", "?", instance.toValidDateString(dbId)),
                            Triple("completeness", "?", images.count.toString()),
                            Triple("description", "?", description),
                            Triple("en_description", "?", englishDescription),
                            Triple("title", "?", sortTitle),
                            Triple("en_title", "?", englishTitle),
                            Triple("sort_title", "?", originalTitle),
                            Triple("en_sort_title", "?", englishSortTitle),
                            Triple("tags", "?", tags2),
                            Triple("en_tags", "?", englishTags),
                            Triple("language", "?", status.code),
                            Triple("language_data_changed", "?", instance.toValidDateString(languageDataChanged)),
                            Triple("language_data_changed_en", "?", instance.toValidDateString(languageEnglishDataChanged)),
                            Triple("en_fields", "?", englishFields.joinToString("-=-")),
                            Triple("_collection_num", "?", crew.collectionNumber.toString()),
                            Triple("_group_id", "(SELECT ROWID FROM groups WHERE name_internal=?)", crew.group.label),
                            Triple("_added_date", "?", instance.toValidDateString(crew.addedDate)),
                            Triple("_personal", "?", if (isPrivate) "1" else "0"),
                            Triple("_title", "?", crew.personalTitle),
                            Triple("_sort_title", "?", crew.personalSortTitle),
                            Triple("_rating", "?", crew.personalRating.toString()),
                            Triple("_notes", "?", crew.notes),
                            Triple("_tags", "?", crew.personalTags),
                            Triple("_exclude_online_collection", "?", if (crew.excludeFromZalviMex) "1" else "0"),
                            Triple("_exclude_mobile_software", "?", if (crew.excludeFromMobileSoftware) "1" else "0"),
                            Triple("_invisible_to_friends", "?", if (crew.invisibleToFriends) "1" else "0"),
                            Triple("_posterHash", "?", if (TextUtils.isEmpty(posterHash)) "NO_POSTER" else posterHash),
                            Triple("_data_changed", "?", instance.toValidDateString(crew.personalDataChanged)),
                            Triple("_checked", "?", "0"),
                            Triple("description_source", "?", tagline),
                            Triple("own_creation", "?", if (ownCreation) "1" else "0"),
                            Triple("creator_id", "?", creatorId),
                            Triple("is_multilinguistic", "?", if (isMultilinguistic) "1" else "0"),
                            Triple(ItemField.IS_RANKED.key, "?", if (isRanked) "1" else "0"),
                            Triple(ItemField.INITIAL_BACKDROP_ID.key, "?", initialBackdropId),
                            Triple(ItemField.LIKES.key, "?", likes?.toString())
                        )

                        // Column names and placeholder texts are joined in the same order as
                        // values, so the n-th column lines up with the n-th placeholder and the
                        // n-th bind value.
                        val insertStatement = StringBuilder().append("INSERT INTO list_items (").append(values.joinToString(",") { it.first }).append(") VALUES (").append(values.joinToString(",") { it.second }).append(")").toString()

                        val bindArgs = arrayOfNulls<Any>(values.size)

                        // Each bind value is the third element of its triple; the group name goes
                        // into the subselect placeholder just like a plain "?".
                        for (i in bindArgs.indices) bindArgs[i] = values[i].third

                        database.execSQL(insertStatement, bindArgs)

                        // Every placeholder holds one "?", so the 37 triples expect 37 bind
                        // arguments; returning here skips setTransactionSuccessful, so the insert
                        // is rolled back by the finally block.
                        val bindCount = insertStatement.count() { it == '?' }
                        if (bindCount != bindArgs.size) return "The insertion of the title list in the local database failed. Pressing synchronize on the settings page will likely add the title. Please report receipt of this message to support@vendor.example. Info: values count = ${bindArgs.size}, item id = ${bindArgs[0]}."

                        // Reads the new row's ROWID so the child rows below point at it; before
                        // this, itemId is still -1.
                        database.rawQuery("SELECT ROWID FROM list_items WHERE id_on_server = ?", arrayOf(idOnServer))?.let { cursor ->
                            if (cursor.moveToFirst()) itemId = cursor.getInt(0)
                            cursor.close()
                        }

                        // Child rows are inserted in the same transaction as the list row, so a
                        // failure here also undoes the list_items insert.
                        for (category in crew.categories) database.execSQL("INSERT INTO categories (list_item_id, name) VALUES (?, ?)", arrayOf(itemId, category))

                        for (movie in childMovies) database.execSQL("INSERT INTO list_item_child_movie_items (list_item_id, id_on_server,title,production_year,sort_title,_posterHash,cover_front_fullsize,cover_front_bigthumb,cover_front_thumb,cover_front_medium,backdrop_existence_info) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf(itemId.toString(), movie.idOnServer, movie.sortTitle, movie.productionYear.toString(), movie.originalTitle, if (0 < movie.images2.size) movie.images2[0].hash else null, if (0 < movie.images2.size) movie.images2[0].file else null, if (0 < movie.images2.size) movie.images2[0].bigThumbFile else null, if (0 < movie.images2.size) movie.images2[0].thumbFile else null, if (0 < movie.images2.size) movie.images2[0].mediumFile else null, movie.backdropState.ordinal.toString()))

                        for (tag in tags2) database.execSQL("INSERT INTO tags (list_item_rowid, name, is_english_language_tag) VALUES (?, ?, ?)", arrayOf(itemId, tag, 0))
                        for (tag in englishTags) database.execSQL("INSERT INTO tags (list_item_rowid, name, is_english_language_tag) VALUES (?, ?, ?)", arrayOf(itemId, tag, 1))

                        database.setTransactionSuccessful()

                        null
                    } catch (e: Exception) {
                        e.message
                    } finally {
                        database.endTransaction()
                    }
                }
            } else null
        }


    }

    /**
     * Copies state from another item; base fields are copied by super even when item is not a
     * TitleListItem, and only then do the list-specific fields follow.
     */
    override fun copyFrom(item: MediaItem) {
        super.copyFrom(item)

        val other = item as? TitleListItem ?: return

        status = other.status

        languageDataChanged = other.languageDataChanged
        languageEnglishDataChanged = other.languageEnglishDataChanged

        // Lists are cleared and refilled rather than reassigned, so this object keeps its own list
        // instances and never shares them with other.
        englishFields.clear(); englishFields.addAll(other.englishFields)
        englishTitle = other.englishTitle
        englishSortTitle = other.englishSortTitle
        englishDescription = other.englishDescription
        englishTags.clear(); englishTags.addAll(other.englishTags)
        tags2.clear(); tags2.addAll(other.tags2)

        posterHash = other.posterHash
        covers.clear()
        other.covers.forEach { poster -> covers.add(poster.copy()) }

        sortOrder = other.sortOrder
        displayIndex = other.displayIndex
        childMovies.clear()
        // Each child movie is rebuilt with its own Movie and copyFrom, so later edits to either
        // item's movies do not affect the other.
        other.childMovies.forEach { source -> val movie = Movie(source.idOnServer); movie.copyFrom(source); childMovies.add(movie) }

        ownCreation = other.ownCreation
        creatorId = other.creatorId
        isRanked = other.isRanked
        isMultilinguistic = other.isMultilinguistic

        excludedFromSync = other.excludedFromSync
        initialBackdropId = other.initialBackdropId
        likes = other.likes
        priority = other.priority
        listPosition = other.listPosition
        index = other.index

        // Plain string copy; clearing first keeps entries from an earlier copy out of the result.
        extras.clear(); extras.addAll(other.extras)
    }

    /**
     * Always returns an empty list; a list asks for no contributions.
     */
    override fun loadChildren(): ArrayList<ContributionField> {
        // A new list on every call, so callers may change it without affecting this item.
        return ArrayList<ContributionField>()
    }

    /**
     * Recomputes the completeness score from scratch and records which fields are missing, with
     * weights that add up to 100.
     */
    override fun onLoaded() {
        // Resetting first keeps repeated calls from one load and one save from adding the weights
        // twice.
        images.reset()

        // Child movies are worth 40; without them DUMMY_FIELD_MOVIES is listed in actorFields.
        if (childMovies.isNotEmpty()) images.count = images.count + 40 else images.actorFields.add(ItemField.DUMMY_FIELD_MOVIES)

        // Title and sort title are worth 10 each, counted only when filled and not listed in
        // englishFields; otherwise the field goes to optionalFields.
        if (!TextUtils.isEmpty(sortTitle) && !englishFields.contains(ItemField.TITLE)) images.count = images.count + 10 else images.optionalFields.add(ItemField.TITLE)
        if (!TextUtils.isEmpty(originalTitle) && !englishFields.contains(ItemField.SORT_TITLE)) images.count = images.count + 10 else images.optionalFields.add(ItemField.SORT_TITLE)

        // Description is worth 40. For example, with a title and description filled, no movies and
        // englishFields empty, the score is 10 + 40 = 50, with SORT_TITLE added to optionalFields.
        if (!TextUtils.isEmpty(description) && !englishFields.contains(ItemField.DESCRIPTION)) images.count = images.count + 40 else images.optionalFields.add(ItemField.DESCRIPTION)
    }
}
