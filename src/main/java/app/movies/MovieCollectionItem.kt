/*
 * Holds a movie collection and moves it between memory and the local database. loadFieldValues
 * reads the requested fields through one joined query and reads the child-movie table, and
 * saveFieldValues writes them back in one transaction. Both find the row by idOnServer and refresh
 * itemId from it first. The field handlers fill properties from columns aliased to each field's
 * columnName. Saving calls onLoaded before it builds the values, so a saved completeness score
 * reflects the current title, description and original title. loadChildren reports the same gaps
 * that onLoaded leaves unscored.
 */
package app.movies

import android.text.TextUtils
import app.database.ItemDatabase
import app.database.RawQuery

/**
 * A movie collection (box set of movies) and its rows in movie_collection_items, with the child
 * movies in movie_collection_item_child_movie_items.
 */
class MovieCollectionItem(itemId: String) : MediaItem(itemId, ItemType.MOVIE_COLLECTION) {
    var adult = false
    var country = Country.UNDEFINED
    var language = Language.UNDEFINED
    var countryWebsite: String? = null
    var posterHash: String? = null
    /** The original title as the contribution screens edit it. */
    var originalTitle3: String? = null
    var countryDataChanged: Long? = null
    var countryDataChangedNeutral: Long? = null
    var languageDataChanged: Long? = null
    var languageEnglishDataChanged: Long? = null
    /**
     * A field listed here stops the title or description from scoring in onLoaded and marks it
     * missing in loadChildren; it is saved as one string joined by "-=-".
     */
    val englishFields = ArrayList<ItemField>()
    val neutralFields = ArrayList<ItemField>()
    /**
     * Filled in sort order by loadFieldValues; on save the child rows are replaced wholesale, with
     * the list index as the new sort value.
     */
    val childMovies = ArrayList<Movie>()
    val covers = ArrayList<Poster>()
    /** Ids of the collection on other sites, by site name (IMDB). */
    val remoteIds = HashMap<String, String>()
    /** Discover list (GetMovieCollectionsForUser): the collection's movies the user owns, and all of them. */
    var optionalCountA: Int? = null
    var optionalCountB: Int? = null

    /** The poster to show: the one the user selected, else the best rated. */
    val bestCover: Poster? get() = covers.firstOrNull { it.isUserSelected } ?: covers.maxByOrNull { it.rating }

    /** The stored poster (its hash, with the front cover file kept on this device, if any). */
    fun loadCovers() {
        // Cleared first, so an empty or NO_POSTER hash leaves the list empty rather than keeping
        // an old poster; at most one poster is added here.
        covers.clear()
        loadField(ItemField.POSTER_HASH)
        if (TextUtils.isEmpty(posterHash) || posterHash == "NO_POSTER") return
        covers.add(Poster(hash = posterHash, file = app.database.DataFolders.findCoverPath(idOnServer, CoverImage.CoverSide.FRONT)))
    }

    override fun loadFieldValues(fields: ArrayList<ItemField>): String? {
        return try {
            val db = ItemDatabase
            val toLoad = ArrayList(fields)
            // The row id is looked up again on every load, so itemId follows the database; the
            // child-movie query below binds it.
            itemId = db.findItemRowId(ItemType.MOVIE_COLLECTION, idOnServer)
            // DUMMY_FIELD_MOVIES names no column: remove() both tests for it and keeps it out of
            // the column query below.
            if (toLoad.remove(ItemField.DUMMY_FIELD_MOVIES)) {
                childMovies.clear()
                db.rawQuery2(RawQuery("SELECT id_on_server, title FROM movie_collection_item_child_movie_items WHERE movie_collection_item_id = ? ORDER BY sort", arrayListOf(itemId.toString())))?.use {
                    while (it.moveToNext()) {
                        val movie = Movie(it.getString(0))
                        movie.title = it.getString(1)
                        // the Movies section's cover flow reads the movie's stored front cover through its first poster
                        movie.images2.add(Poster())
                        childMovies.add(movie)
                    }
                }
            }
            val columns = toLoad.filter { it.itemTypes.contains(ItemType.MOVIE_COLLECTION) && !TextUtils.isEmpty(it.key) }
            if (columns.isNotEmpty()) {
                // Each column is aliased to the field's columnName, the name the field handlers
                // pass to getColumnIndex. GROUP and SETTINGS_COUNTRY come through the LEFT JOINs
                // as names instead of row ids, and read as null when no group or country row
                // matches.
                val select = columns.joinToString(", ") {
                    when (it) {
                        ItemField.ROWID -> "movie_collection_items.rowid AS ${it.columnName}"
                        ItemField.GROUP -> "groups.name_internal AS ${it.columnName}"
                        ItemField.SETTINGS_COUNTRY -> "countries.name AS ${it.columnName}"
                        else -> "movie_collection_items.${it.key} AS ${it.columnName}"
                    }
                }
                val sql = "SELECT $select FROM movie_collection_items " +
                        "LEFT JOIN groups ON groups.rowid = movie_collection_items.${ItemField.GROUP.key} " +
                        "LEFT JOIN countries ON countries.rowid = movie_collection_items.${ItemField.SETTINGS_COUNTRY.key} " +
                        "WHERE id_on_server = ?"
                db.rawQuery2(RawQuery(sql, arrayListOf(idOnServer)))?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        for (field in columns) {
                            @Suppress("UNCHECKED_CAST")
                            (field.handler as? (MediaItem, android.database.Cursor) -> Unit)?.invoke(this, cursor)
                        }
                    }
                }
            }
            // Null means success; any exception is returned as its message instead of thrown.
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /** The value written for a field, with the SQL placeholder that takes it. */
    private fun columnValue(field: ItemField): kotlin.Pair<String, String?>? {
        val db = ItemDatabase
        // A null result means the field is not written, and saveFieldValues drops it. The
        // placeholder is usually "?", but GROUP and SETTINGS_COUNTRY use a subquery that turns the
        // stored name back into a row id, the reverse of the joins in loadFieldValues.
        return when (field) {
            ItemField.ID_ON_SERVER -> "?" to idOnServer
            ItemField.COMPLETENESS -> "?" to completenessInfo.count.toString()
            ItemField.TITLE -> "?" to title
            ItemField.SORT_TITLE -> "?" to sortTitle
            ItemField.DESCRIPTION -> "?" to description
            ItemField.DESCRIPTION_SOURCE -> "?" to tagline
            ItemField.PERSONAL_RATING -> "?" to crew.personalRating.toString()
            ItemField.PERSONAL_DATA_CHANGED -> "?" to db.toValidDateString(crew.personalDataChanged)
            ItemField.PERSONAL_ADDED_DATE -> "?" to db.toValidDateString(crew.addedDate)
            ItemField.DATA_CHANGED -> "?" to db.toValidDateString(dbId)
            // Every save that includes this field writes the checked column as 0.
            ItemField.CHECKED -> "?" to "0"
            ItemField.GROUP -> "(SELECT ROWID FROM groups WHERE name_internal=?)" to crew.group.label
            ItemField.COLLECTION_NUMBER -> "?" to crew.collectionNumber.toString()
            ItemField.PERSONAL_TAGS -> "?" to crew.personalTags
            ItemField.NOTES -> "?" to crew.notes
            ItemField.INVISIBLE_TO_FRIENDS -> "?" to if (crew.invisibleToFriends) "1" else "0"
            ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> "?" to if (crew.excludeFromZalviMex) "1" else "0"
            ItemField.PERSONAL_SORT_TITLE -> "?" to crew.personalSortTitle
            ItemField.PERSONAL_TITLE -> "?" to crew.personalTitle
            ItemField.IS_PERSONAL -> "?" to if (isPrivate) "1" else "0"
            ItemField.SETTINGS_COUNTRY -> "(SELECT ROWID FROM countries WHERE name=?)" to country.displayName
            ItemField.SETTINGS_LANGUAGE -> "?" to language.code
            ItemField.COUNTRY_DATA_CHANGED -> "?" to db.toValidDateString(countryDataChanged)
            ItemField.COUNTRY_NEUTRAL_DATA_CHANGED -> "?" to db.toValidDateString(countryDataChangedNeutral)
            ItemField.LANGUAGE_DATA_CHANGED -> "?" to db.toValidDateString(languageDataChanged)
            ItemField.LANGUAGE_ENGLISH_DATA_CHANGED -> "?" to db.toValidDateString(languageEnglishDataChanged)
            ItemField.ENGLISH_FIELDS -> "?" to englishFields.joinToString("-=-")
            ItemField.POSTER_HASH -> "?" to posterHash
            ItemField.ORIGINAL_TITLE -> "?" to originalTitle
            ItemField.ADULT -> "?" to if (adult) "1" else "0"
            ItemField.COUNTRY_WEBSITE -> "?" to countryWebsite
            else -> null
        }
    }

    override fun saveFieldValues(fields: ArrayList<ItemField>): String? {
        val db = ItemDatabase
        // ensureOpen returns an error message or null; a message ends the save before the lock is
        // taken.
        db.ensureOpen()?.let { return it }
        if (TextUtils.isEmpty(idOnServer)) {
            return "Failed to save movie collection to local database: id on server is empty."
        }
        // The lock and the transaction make the row and its child rows change together; if an
        // exception skips setTransactionSuccessful, endTransaction rolls all of it back.
        return synchronized(db.lock) {
            val database = db.database ?: return "The local database is not open."
            database.beginTransaction()
            try {
                itemId = db.findItemRowId(ItemType.MOVIE_COLLECTION, idOnServer)
                // Completeness is recomputed before the values are read, so COMPLETENESS stores
                // the current score.
                onLoaded()
                val isNew = itemId == -1
                // A new row gets every collection field, not only the requested ones; ROWID is
                // never written.
                val toSave = if (isNew) ItemField.getFieldsFor(ItemType.MOVIE_COLLECTION) else fields
                val values = toSave.filter { it != ItemField.ROWID }.mapNotNull { f -> columnValue(f)?.let { f to it } }
                if (isNew) {
                    // Column names and placeholders come from the same list in the same order, so
                    // the bound values line up with them.
                    database.execSQL("INSERT INTO movie_collection_items (${values.joinToString(",") { it.first.key }}) VALUES (${values.joinToString(",") { it.second.first }})",
                            values.map { it.second.second }.toTypedArray())
                    // The child inserts below need the new row's id.
                    itemId = db.findItemRowId(ItemType.MOVIE_COLLECTION, idOnServer)
                } else if (values.isNotEmpty()) {
                    // idOnServer is appended last to bind the WHERE placeholder; an update with no
                    // writable fields runs no SQL.
                    database.execSQL("UPDATE movie_collection_items SET ${values.joinToString(", ") { "${it.first.key} = ${it.second.first}" }} WHERE id_on_server = ?",
                            (values.map { it.second.second } + idOnServer).toTypedArray())
                }
                // Child rows are rewritten whole: all are deleted, then inserted with the list
                // index as sort, so a list of three gets 0, 1 and 2. A movie without a title is
                // stored under its sort title.
                if (isNew || toSave.contains(ItemField.DUMMY_FIELD_MOVIES)) {
                    database.execSQL("DELETE FROM movie_collection_item_child_movie_items WHERE movie_collection_item_id = ?", arrayOf(itemId.toString()))
                    childMovies.forEachIndexed { index, movie ->
                        database.execSQL("INSERT INTO movie_collection_item_child_movie_items (movie_collection_item_id, id_on_server, title, sort) VALUES (?, ?, ?, ?)",
                                arrayOf<Any?>(itemId, movie.idOnServer, movie.title ?: movie.sortTitle, index))
                    }
                }
                database.setTransactionSuccessful()
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            } finally {
                database.endTransaction()
            }
        }
    }

    override fun onLoaded() {
        // Reset first, so calling this again does not add to an old score.
        completenessInfo.reset()
        // Scores add up to 100: title 40, description 40, original title 20, and a title or
        // description listed in englishFields scores nothing. Example: a title, a description
        // listed in englishFields and no original title give 40, with DESCRIPTION in
        // optionalFields and ORIGINAL_TITLE in actorFields.
        if (!TextUtils.isEmpty(title) && !englishFields.contains(ItemField.TITLE)) completenessInfo.count += 40 else completenessInfo.optionalFields.add(ItemField.TITLE)
        if (!TextUtils.isEmpty(description) && !englishFields.contains(ItemField.DESCRIPTION)) completenessInfo.count += 40 else completenessInfo.optionalFields.add(ItemField.DESCRIPTION)
        if (!TextUtils.isEmpty(originalTitle)) completenessInfo.count += 20 else completenessInfo.actorFields.add(ItemField.ORIGINAL_TITLE)
    }

    override fun loadChildren(): ArrayList<ContributionField> {
        val missing = ArrayList<ContributionField>()
        // Mirrors onLoaded: each field that scores nothing there is reported missing here.
        if (TextUtils.isEmpty(title) || englishFields.contains(ItemField.TITLE)) missing.add(ContributionField.TITLE)
        if (TextUtils.isEmpty(description) || englishFields.contains(ItemField.DESCRIPTION)) missing.add(ContributionField.DESCRIPTION)
        if (TextUtils.isEmpty(originalTitle)) missing.add(ContributionField.ORIGINAL_TITLE)
        return missing
    }

    override fun copyFrom(item: MediaItem) {
        super.copyFrom(item)
        // The base copy always runs; the collection fields are copied only from another
        // MovieCollectionItem.
        val other = item as? MovieCollectionItem ?: return
        adult = other.adult
        country = other.country
        language = other.language
        countryWebsite = other.countryWebsite
        posterHash = other.posterHash
        originalTitle3 = other.originalTitle3
        countryDataChanged = other.countryDataChanged
        countryDataChangedNeutral = other.countryDataChangedNeutral
        languageDataChanged = other.languageDataChanged
        languageEnglishDataChanged = other.languageEnglishDataChanged
        englishFields.clear(); englishFields.addAll(other.englishFields)
        neutralFields.clear(); neutralFields.addAll(other.neutralFields)
        // childMovies shares the other item's Movie objects, while covers gets a copy() of each
        // Poster.
        childMovies.clear(); childMovies.addAll(other.childMovies)
        covers.clear(); other.covers.forEach { covers.add(it.copy()) }
    }
}
