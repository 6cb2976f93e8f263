/*
 * Models a TV series item that is read from and written to the local item database, and derives
 * completeness and episode-collection figures from what it holds. loadFieldValues takes a list of
 * ItemField values. Each dummy field is served by its own child-table query and then removed from
 * a working copy, and the rest become one generated SELECT whose row each field's handler reads.
 * saveFieldValues takes the same kind of list under the database lock: it finds the series row by
 * idOnServer, then either updates the requested columns and replaces the child rows, or inserts a
 * full new row with its children. Both load and save call onLoaded, so completenessInfo is rebuilt
 * from the current field values.
 */
package app.movies

import android.text.TextUtils
import app.database.ItemDatabase
import app.database.RawQuery

class TvSeries(itemId: String) : MediaItem(itemId, ItemType.TV_SERIES) {
    /**
     * Starts at -1.0; copyFrom is the only shown code that sets it.
     */
    private var ratingScore : Double = -1.0

    /**
     * These three counters, with seasonCount and matchingSeasonCount, are zeroed and refilled only
     * when DUMMY_FIELD_SEASONS_AND_EPISODES_INFO is loaded, so they keep their old values between
     * such loads.
     */
    var collectedEpisodeCount = 0
    var partialEpisodeCount = 0
    var episodeCount = 0

    /**
     * When this is null or empty, both save paths store the text NO_POSTER in its column.
     */
    var posterHash: String? = null

    var lastRowIndex = -1

    var hasData: Boolean = false

    /**
     * copyFrom assigns the other item's list itself here, not a copy, so after a copy both items
     * share one list.
     */
    var pendingFields = arrayListOf<ItemField>()

    // Returns the user-selected season, otherwise the season with the highest rating
    fun getPrimarySeason(): Poster? {
        // Starting at Int.MIN_VALUE lets any real rating win the first comparison, and the strict
        // > keeps the earlier season on a tie; for ratings 3, 7, 7 with none user-selected, the
        // first 7 is returned.
        var maxRating = Int.MIN_VALUE
        var selectedSeason: Poster? = null
        for (season in seasons) {
            // A user-selected season ends the search at once, even when a season seen before it
            // had a higher rating.
            if (season.isUserSelected) {
                selectedSeason = season
                break
            } else if (season.rating > maxRating) {
                maxRating = season.rating
                selectedSeason = season
            }
        }

        // If no season selected, use first in list.
        if (selectedSeason == null && seasons.isNotEmpty())
            // This is reached with a non-empty list only when every season checked has a rating
            // equal to Int.MIN_VALUE, since any higher rating is picked in the loop; an empty list
            // returns null.
            selectedSeason = seasons[0]

        return selectedSeason
    }

    /**
     * Builds a one-row SELECT over serie_items for the given fields, aliasing each value to the
     * field's columnName so the field handlers can find it, with LEFT JOINs that resolve group,
     * countries and the IMDB remote id to readable values.
     */
    private fun buildSelectQuery(fields: ArrayList<ItemField>): RawQuery {
        val buffer = StringBuilder()
        buffer.append("SELECT ")
        for (field in fields) {
            // Fields that don't list TV_SERIES add no column here, and loadFieldValues skips their
            // handlers too.
            if (!field.itemTypes.contains(ItemType.TV_SERIES))
                continue
            when (field) {
                // These aliases name the join tables added below, so each of these five fields
                // needs its matching join, and that is present only because the same field is in
                // the list.
                ItemField.GROUP -> buffer.append("groups.name_internal AS ${field.columnName}, ")
                ItemField.ORIGINAL_COUNTRY -> buffer.append("countries_for_original.name AS ${field.columnName}, ")
                ItemField.SETTINGS_COUNTRY -> buffer.append("countries_for_setting.name AS ${field.columnName}, ")
                ItemField.ROWID -> buffer.append("serie_items.${field.key} AS ${field.columnName}, ")
                ItemField.IMDB -> buffer.append("remotes.id AS ${field.columnName}, ")
                else -> {
                    // A field with an empty key adds no column; its handler still runs later and
                    // must cope with the missing column.
                    if (!TextUtils.isEmpty(field.key))
                        buffer.append("${field.key} AS ${field.columnName}, ")
                }
            }
        }
        // Every appended column ends in ", ", so these two deletions strip the last one; this
        // needs at least one column to have been appended.
        buffer.deleteCharAt(buffer.length - 1) // Remove last space
        buffer.deleteCharAt(buffer.length - 1) // Remove last comma
        buffer.append(" ")
        buffer.append("FROM serie_items ")
        if (fields.contains(ItemField.GROUP))
            buffer.append("LEFT JOIN groups ON serie_items.${ItemField.GROUP.key} = groups.ROWID ")
        if (fields.contains(ItemField.SETTINGS_COUNTRY))
            buffer.append("LEFT JOIN countries AS countries_for_setting ON serie_items.${ItemField.SETTINGS_COUNTRY.key} = countries_for_setting.ROWID ")
        if (fields.contains(ItemField.ORIGINAL_COUNTRY))
            buffer.append("LEFT JOIN countries AS countries_for_original ON serie_items.${ItemField.ORIGINAL_COUNTRY.key} = countries_for_original.ROWID ")
        if (fields.contains(ItemField.IMDB))
            // Only remotes rows named IMDB join, so other remote ids never reach the IMDB column.
            buffer.append("LEFT JOIN remotes ON remotes.serie_item_id = serie_items.ROWID AND remotes.name = 'IMDB' ")
        buffer.append("WHERE id_on_server = ? ")
        // Grouping by the series ROWID gives one row per series even if the remotes join matches
        // more than one IMDB row.
        buffer.append("GROUP BY serie_items.ROWID")
        // The one bound argument fills the single ? in the WHERE clause.
        return RawQuery(buffer.toString(), arrayListOf(idOnServer))
    }

    /**
     * Loads the requested fields into this object and always returns null. Each dummy field is
     * handled by a child-table query keyed on itemId or idOnServer and then removed, so only real
     * columns reach buildSelectQuery. Child lists are cleared before they are refilled, so a load
     * replaces earlier contents.
     */
    override fun loadFieldValues(dataFields: ArrayList<ItemField>): String? {
        // A working copy, so removing handled dummy fields leaves the caller's list unchanged.
        val localFields = ArrayList(dataFields)
        val db = ItemDatabase
        // itemId is re-read from idOnServer first, because the persons, genres, remote id and
        // category queries below bind it as their serie_item_id.
        itemId = db.findItemRowId(ItemType.TV_SERIES, idOnServer)

        // Persons come back sorted by sort, then type, and are appended in that order.
        if (localFields.contains(ItemField.DUMMY_FIELD_PERSONS)) {
            cast.persons.clear()
            db.rawQuery2(RawQuery(
                                "SELECT id_on_server, name, type, role, sort " +
                                    "FROM persons " +
                                    "WHERE serie_item_id = ? " +
                                    "ORDER BY sort, type",
                                    arrayListOf(itemId.toString())))?.let {
                val idColumn = it.getColumnIndex("id_on_server")
                val nameColumn = it.getColumnIndex("name")
                val typeColumn = it.getColumnIndex("type")
                val roleColumn = it.getColumnIndex("role")
                val sortColumn = it.getColumnIndex("sort")
                while (it.moveToNext()) {
                    // Each person row is held in a SearchFilter; the role column goes into
                    // nickname, which the save path writes back to role.
                    val person = SearchFilter()
                    person.idOnServer = it.getString(idColumn)
                    person.fullName = it.getString(nameColumn)
                    person.nickname = it.getString(roleColumn)
                    // type is stored as the enum ordinal (the save path writes
                    // person.type.ordinal), so a stored number outside the range of PersonRole
                    // values makes values()[...] throw.
                    person.type = SearchFilter.PersonRole.values()[it.getInt(typeColumn)]
                    person.sort = it.getInt(sortColumn)
                    cast.persons.add(person)
                }
                it.close()
            }
            localFields.remove(ItemField.DUMMY_FIELD_PERSONS)
        }
        if (localFields.contains(ItemField.DUMMY_FIELD_GENRES)) {
            // Genres are read by name through items_genres, so only names present in the genres
            // table come back.
            tags.clearGenres()
            val query = RawQuery("SELECT name FROM genres WHERE ROWID IN " +
                    "(SELECT genre_id FROM items_genres WHERE serie_item_id = ?)",
                    arrayListOf(itemId.toString()))
            db.rawQuery(query)?.let {
                val genreNameColumn = it.getColumnIndex("name")
                while (it.moveToNext()) {
                    val genreName = it.getString(genreNameColumn)
                    tags.genres.add(genreName)
                }
                it.close()
            }
            localFields.remove(ItemField.DUMMY_FIELD_GENRES)
        }
        if (localFields.contains(ItemField.DUMMY_FIELD_REMOTEIDS)) {
            remoteIds.clear()
            // Columns are read by position: 0 is the remote name and 1 is its id.
            val query = RawQuery("SELECT name, id FROM remotes LEFT JOIN serie_items ON serie_items.rowid = remotes.serie_item_id WHERE serie_items.ROWID = ? ",
                    arrayListOf(itemId.toString()))
            db.rawQuery(query)?.let {
                while (it.moveToNext()) {
                    val key = it.getString(0)
                    val value = it.getString(1)
                    // Because remoteIds is a map keyed by name, a second row with the same name
                    // overwrites the first.
                    remoteIds[key] = value
                }
                it.close()
            }
            localFields.remove(ItemField.DUMMY_FIELD_REMOTEIDS)
        }
        if (localFields.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
            crew.categories.clear()
            val query = RawQuery("SELECT name FROM categories WHERE serie_item_id = ?",
                    arrayListOf(itemId.toString()))
            db.rawQuery(query)?.let {
                val nameColumn = it.getColumnIndex("name")
                while (it.moveToNext()) {
                    val name = it.getString(nameColumn)
                    // Empty or null category names are dropped while loading.
                    if (!TextUtils.isEmpty(name))
                        crew.categories.add(name)
                }
                it.close()
            }
            localFields.remove(ItemField.DUMMY_FIELD_CATEGORIES)
        }
        if (localFields.contains(ItemField.DUMMY_FIELD_SEASONS_AND_EPISODES_INFO)) {
            // Every counter is zeroed first, so the increments below count only this load.
            matchingSeasonCount = 0
            seasonCount = 0
            episodeCount = 0
            collectedEpisodeCount = 0
            partialEpisodeCount = 0

            // Load episodes from our database
            val seasonsEpisodes = HashMap<Int, HashMap<Int, ArrayList<Boolean>>>()
            // seasonsEpisodes maps season number to episode number to one flag per episode_items
            // row, so two rows for S1E3 give a list of two flags.
            val query = RawQuery("SELECT id_on_server, season_number, episode_number, _is_in_collection FROM episode_items WHERE serie_item_id_on_server = ?",
                    arrayListOf(idOnServer))
            db.rawQuery(query)?.let {
                val idOnServerColumn = it.getColumnIndex("id_on_server")
                val seasonNumberColumn = it.getColumnIndex("season_number")
                val episodeNumberColumn = it.getColumnIndex("episode_number")
                val collectedInFilesystemColumn = it.getColumnIndex("_is_in_collection")
                while (it.moveToNext()) {
                    val episodeIdOnServer = it.getString(idOnServerColumn)
                    val seasonNumber = it.getInt(seasonNumberColumn)
                    val episodeNumber = it.getInt(episodeNumberColumn)
                    // Only a stored 1 counts as collected; 0 or any other value gives false.
                    val collectedInFilesystem = it.getInt(collectedInFilesystemColumn) == 1
                    if (!seasonsEpisodes.containsKey(seasonNumber))
                        seasonsEpisodes[seasonNumber] = HashMap()
                    if (!seasonsEpisodes[seasonNumber]!!.containsKey(episodeNumber))
                        seasonsEpisodes[seasonNumber]!![episodeNumber] = ArrayList()
                    seasonsEpisodes[seasonNumber]!![episodeNumber]!!.add(collectedInFilesystem)
                    if (collectedInFilesystem)
                        // episodeCount counts every row and collectedEpisodeCount only flagged
                        // rows; for rows [true, false] of one episode they become 2 and 1.
                        collectedEpisodeCount++
                    episodeCount++
                }
                it.close()
            }

            // Load episodes from our disc database
            val discSeasonsEpisodes = HashMap<Int, HashMap<Int, ArrayList<Boolean>>>()
            // Disc episodes are found through disc_items rows that share this series' idOnServer;
            // each matching row adds one true, so only the list length matters below.
            val discQuery = RawQuery("SELECT season_number, episode_number FROM disc_item_episodes WHERE disc_item_id IN (SELECT ROWID FROM disc_items WHERE serie_item_id_on_server = ?)",
                    arrayListOf(idOnServer))
            db.rawQuery(discQuery)?.let {
                val seasonNumberColumn = it.getColumnIndex("season_number")
                val episodeNumberColumn = it.getColumnIndex("episode_number")
                while (it.moveToNext()) {
                    val seasonNumber = it.getInt(seasonNumberColumn)
                    val episodeNumber = it.getInt(episodeNumberColumn)
                    if (!discSeasonsEpisodes.containsKey(seasonNumber))
                        discSeasonsEpisodes[seasonNumber] = HashMap()
                    if (!discSeasonsEpisodes[seasonNumber]!!.containsKey(episodeNumber))
                        discSeasonsEpisodes[seasonNumber]!![episodeNumber] = ArrayList()
                    discSeasonsEpisodes[seasonNumber]!![episodeNumber]!!.add(true)
                }
                it.close()
            }

            // Now, cross-compare episodes
            val seasonsEpisodesCount = HashMap<Int, HashMap<Int, Int>>()
            // Each episode found in episode_items adds to partialEpisodeCount as follows: with
            // disc rows, the disc row count, unless the file rows outnumber it, in which case the
            // larger of the disc count and the flagged file-row count is added; without disc rows,
            // only flagged file rows are added. Episodes that appear only in disc rows are never
            // visited and add nothing.
            for (seasonEntry in seasonsEpisodes.entries) {
                val seasonNumber = seasonEntry.key
                val episodes = seasonEntry.value
                for (episodeEntry in episodes.entries) {
                    val episodeNumber = episodeEntry.key
                    val collectedInFileSystems = episodeEntry.value
                    // The safe call yields null when the season or the episode has no disc rows,
                    // and that leads to the file-only branch.
                    val collectedInDiscSystems = discSeasonsEpisodes[seasonNumber]?.get(episodeNumber)
                    if (collectedInDiscSystems != null) {
                        if (collectedInDiscSystems.size == collectedInFileSystems.size) {
                            if (!seasonsEpisodesCount.containsKey(seasonNumber))
                                seasonsEpisodesCount[seasonNumber] = HashMap()
                            // Each season and episode pair is visited once by these loops, so this
                            // check only guards the first write for that episode.
                            if (!seasonsEpisodesCount[seasonNumber]!!.containsKey(episodeNumber)) {
                                val count = collectedInDiscSystems.size
                                // Equal counts add the disc count; 2 file rows and 2 disc rows add
                                // 2, whichever file flags are set.
                                seasonsEpisodesCount[seasonNumber]!![episodeNumber] = collectedInDiscSystems.size
                                partialEpisodeCount += count
                            }
                        } else if (collectedInDiscSystems.size > collectedInFileSystems.size) {
                            if (!seasonsEpisodesCount.containsKey(seasonNumber))
                                seasonsEpisodesCount[seasonNumber] = HashMap()
                            if (!seasonsEpisodesCount[seasonNumber]!!.containsKey(episodeNumber)) {
                                val count = collectedInDiscSystems.size
                                // More disc rows than file rows add the disc count; 1 file row
                                // flagged false and 3 disc rows add 3.
                                seasonsEpisodesCount[seasonNumber]!![episodeNumber] = collectedInDiscSystems.size
                                partialEpisodeCount += count
                            }
                        } else if (collectedInDiscSystems.size < collectedInFileSystems.size) {
                            val validCount = collectedInFileSystems.count { it }
                            // Here validCount is the number of file rows flagged collected, and
                            // the larger of that and the disc row count is added. For example, 3
                            // file rows with 2 flagged collected and 1 disc row add 2.
                            if (validCount > collectedInDiscSystems.size) {
                                if (!seasonsEpisodesCount.containsKey(seasonNumber))
                                    seasonsEpisodesCount[seasonNumber] = HashMap()
                                if (!seasonsEpisodesCount[seasonNumber]!!.containsKey(episodeNumber)) {
                                    seasonsEpisodesCount[seasonNumber]!![episodeNumber] = validCount
                                    partialEpisodeCount += validCount
                                }
                            } else if (validCount <= collectedInDiscSystems.size) {
                                if (!seasonsEpisodesCount.containsKey(seasonNumber))
                                    seasonsEpisodesCount[seasonNumber] = HashMap()
                                if (!seasonsEpisodesCount[seasonNumber]!!.containsKey(episodeNumber)) {
                                    // Here the flagged file rows are no more than the disc rows; 3
                                    // file rows with none flagged and 2 disc rows add 2.
                                    seasonsEpisodesCount[seasonNumber]!![episodeNumber] = collectedInDiscSystems.size
                                    partialEpisodeCount += collectedInDiscSystems.size
                                }
                            }
                        }
                    } else {
                        // Just add those that are collected in filesystem
                        for (collectedInFileSystem in collectedInFileSystems) {
                            // Without disc rows each flagged row adds one; rows [true, true,
                            // false] store 2 for the episode and add 2.
                            if (collectedInFileSystem) {
                                if (!seasonsEpisodesCount.containsKey(seasonNumber))
                                    seasonsEpisodesCount[seasonNumber] = HashMap()
                                if (!seasonsEpisodesCount[seasonNumber]!!.containsKey(episodeNumber))
                                    seasonsEpisodesCount[seasonNumber]!![episodeNumber] = 0
                                seasonsEpisodesCount[seasonNumber]!![episodeNumber] =
                                    seasonsEpisodesCount[seasonNumber]!![episodeNumber]!! + 1
                                // If none of an episode's file rows is flagged, it gets no entry
                                // in seasonsEpisodesCount here.
                                partialEpisodeCount++
                            }
                        }
                    }
                }
            }

            // Number of seasons, and number of seasons with counted episodes
            seasonCount = seasonsEpisodes.keys.size
            // seasonCount is the number of distinct season numbers in episode_items rows, and
            // matchingSeasonCount is the number of those seasons with at least one counted
            // episode; a season whose only rows are unflagged and have no disc rows counts in the
            // first and not the second.
            matchingSeasonCount = seasonsEpisodesCount.values.size
            localFields.remove(ItemField.DUMMY_FIELD_SEASONS_AND_EPISODES_INFO)
        }

        // Fetch remaining fields
        if (localFields.size > 0) {
            // Whatever is left after the dummy fields are removed is read in one query.
            val query = buildSelectQuery(localFields)
            db.rawQuery(query)?.let {
                // Only the first row is used; when no row matches, no handler runs and those
                // fields keep their previous values.
                if (it.moveToNext()) {
                    for (field in localFields) {
                        if (!field.itemTypes.contains(ItemType.TV_SERIES))
                            continue
                        // A field without a handler is skipped; each handler reads its own aliased
                        // column from this cursor into this object.
                        field.handler?.invoke(this, it)
                    }
                }
                it.close()
            }
        }

        // Completeness is recomputed from the values just loaded.
        onLoaded()

        return null
    }

    /**
     * Writes this series under db.lock and returns null on success, or an error message. An
     * existing row found by idOnServer gets only the requested fields written, inside one
     * transaction; with no row, a full insert is done with every column and child row. Any
     * exception inside a transaction is caught, its message returned and the transaction rolled
     * back.
     */
    override fun saveFieldValues(dataFields: ArrayList<ItemField>): String? {
        var error: String? = null
        val db = ItemDatabase
        // An error from ensureOpen is returned as is and nothing is written.
        error = db.ensureOpen()
        if (error != null)
            return error
        // An empty idOnServer is refused because every lookup and update here keys on it.
        if (TextUtils.isEmpty(idOnServer))
            return "Failed to save tv series to local database: id on server is empty. Please report receipt of this message to support@app.example. Info: item title = $sortTitle"

        // The lock is held through the lookup, both branches and the return, so no other holder of
        // db.lock runs in between.
        synchronized(db.lock) {
            val database = db.database
            if (database != null) {
                // itemId is reset so that, if no row matches, it stays -1 and the insert branch is
                // chosen.
                itemId = -1
                var cursor = database.rawQuery("SELECT ROWID FROM serie_items WHERE id_on_server = ?",
                        arrayOf(idOnServer))
                cursor?.let {
                    if (it.moveToFirst()) {
                        itemId = it.getInt(0)
                    }
                    it.close()
                }
                // onLoaded runs before any write, so a COMPLETENESS field saved below stores the
                // freshly computed count.
                onLoaded()

                if (itemId != -1) {
                    database.beginTransaction()
                    try {
                        // The row key and identifier are never updated, and the season and episode
                        // figures are derived on load, so these three are dropped before the
                        // generic handling below.
                        val localFields = ArrayList(dataFields)
                        localFields.remove(ItemField.ID_ON_SERVER)
                        localFields.remove(ItemField.ROWID)
                        localFields.remove(ItemField.DUMMY_FIELD_SEASONS_AND_EPISODES_INFO)

                        if (localFields.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                            // Categories are replaced wholesale: all old rows for this series are
                            // deleted, then each current name is inserted.
                            database.execSQL("DELETE FROM categories WHERE serie_item_id = ?", arrayOf(itemId.toString()))
                            for (category in crew.categories)
                                database.execSQL("INSERT INTO categories (serie_item_id, name) VALUES (?, ?)", arrayOf(itemId.toString(), category))
                            localFields.remove(ItemField.DUMMY_FIELD_CATEGORIES)
                        }

                        if (localFields.contains(ItemField.DUMMY_FIELD_PERSONS)) {
                            // Persons are replaced the same way; type is written as its ordinal
                            // text, which the load path turns back into PersonRole.
                            database.execSQL("DELETE FROM persons WHERE serie_item_id = ?",
                                    arrayOf(itemId.toString()))
                            for (person in cast.persons) {
                                database.execSQL("INSERT INTO persons (serie_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(itemId, person.idOnServer, person.fullName,
                                            person.type.ordinal.toString(), person.nickname,
                                            person.sort.toString()))
                            }
                            localFields.remove(ItemField.DUMMY_FIELD_PERSONS)
                        }

                        if (localFields.contains(ItemField.DUMMY_FIELD_GENRES)) {
                            // Genre links are deleted first, so the insert below leaves exactly
                            // the current genre names linked.
                            database.execSQL("DELETE FROM items_genres WHERE serie_item_id = ?",
                                    arrayOf(itemId.toString()))
                            // The names are added to the genres table first, as a movie's are, so
                            // the INSERT…SELECT finds every one of them; the names are bound.
                            ItemDatabase.instance.addGenres(tags.genres)
                            // With no genres the INSERT is skipped, since IN () would be empty,
                            // and the series keeps no genre links after the delete.
                            if (tags.genres.isNotEmpty())
                                // itemId is an Int placed into the SQL text, while the genre names
                                // are bound through one ? each.
                                database.execSQL("INSERT INTO items_genres (serie_item_id, genre_id) " +
                                        "SELECT $itemId, genres.ROWID " +
                                        "FROM genres " +
                                        "WHERE name IN (${tags.genres.joinToString(",") { "?" }})",
                                        tags.genres.toTypedArray())
                            localFields.remove(ItemField.DUMMY_FIELD_GENRES)
                        }
                        if (localFields.contains(ItemField.DUMMY_FIELD_REMOTEIDS)) {
                            // Every remote id row for the series is deleted and rewritten from
                            // remoteIds.
                            database.execSQL("DELETE FROM remotes WHERE serie_item_id = ?",
                                    arrayOf(itemId.toString()))
                            for (entry in remoteIds.entries) {
                                database.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                                        arrayOf<Any?>(itemId, null, null, entry.key, entry.value))
                            }
                            localFields.remove(ItemField.DUMMY_FIELD_REMOTEIDS)
                        }
                        if (localFields.contains(ItemField.IMDB)) {
                            // A requested IMDB field also rewrites every remote id from the
                            // remoteIds map, not just the IMDB one.
                            database.execSQL("DELETE FROM remotes WHERE serie_item_id = ?",
                                    arrayOf(itemId.toString()))
                            for (entry in remoteIds.entries) {
                                database.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(itemId, null, null, entry.key, entry.value))
                            }
                            localFields.remove(ItemField.IMDB)
                        }

                        // Build update statement from remaining fields
                        val handledFields = ArrayList<ItemField>()
                        // The UPDATE gets one "column = ?" piece and one argument per field, in
                        // the same order, so the placeholders and args line up.
                        if (localFields.size > 0) {
                            val args = ArrayList<Any?>()
                            val buffer = StringBuilder()
                            buffer.append("UPDATE serie_items SET ")
                            for (field in localFields) {
                                // Skipped fields are not added to handledFields, so the check
                                // after the UPDATE rejects them.
                                if (TextUtils.isEmpty(field.key) || !field.itemTypes.contains(ItemType.TV_SERIES))
                                    continue
                                buffer.append(field.key)
                                when (field) {
                                    // Group and both countries are stored as row ids looked up by
                                    // name, so a name with no matching row stores NULL.
                                    ItemField.GROUP -> buffer.append(" = (SELECT rowid FROM groups WHERE name_internal = ?), ")
                                    ItemField.ORIGINAL_COUNTRY -> buffer.append(" = (SELECT rowid FROM countries WHERE name = ?), ")
                                    ItemField.SETTINGS_COUNTRY -> buffer.append(" = (SELECT rowid FROM countries WHERE name = ?), ")
                                    else -> buffer.append(" = ?, ")
                                }

                                // This second when must push exactly one argument for each field
                                // that the first when wrote a placeholder for; a field missing
                                // here throws and the whole save is rolled back.
                                when (field) {
                                    ItemField.GROUP -> args.add(crew.group.label)
                                    ItemField.ORIGINAL_COUNTRY -> args.add(originalCountry.displayName)
                                    ItemField.SETTINGS_COUNTRY -> args.add(settingsCountry.displayName)
                                    ItemField.RUNNING_TIME -> args.add(position.toString())
                                    ItemField.DISC_RUNNING_TIME -> args.add(discRunningTime.toString())
                                    ItemField.RATING -> args.add(price.toString())
                                    ItemField.ORIGINAL_NETWORK -> args.add(originalNetwork)
                                    ItemField.ORIGINAL_FIRST_AIRED -> args.add(originalFirstAired?.toString())
                                    ItemField.STATUS -> args.add(status)
                                    ItemField.ORIGINAL_AIR_TIME -> args.add(originalAirTime?.toString())
                                    ItemField.DATA_CHANGED -> args.add(dbId?.toString())
                                    ItemField.ACTORS_COUNT -> args.add(cast.actorsCount.toString())
                                    ItemField.COUNTRY_FIRST_AIRED -> args.add(countryFirstAired?.toString())
                                    ItemField.COUNTRY_AIR_DAY -> args.add(countryAirDay.toString())
                                    ItemField.COUNTRY_AIR_TIME -> args.add(countryAirTime?.toString())
                                    ItemField.COUNTRY_RUNNING_TIME -> args.add(countryRunningTime.toString())
                                    ItemField.COUNTRY_PARENTAL_RATING -> args.add(parentalRating.position.toString())
                                    ItemField.COUNTRY_STATUS -> args.add(countryStatus)
                                    ItemField.COUNTRY_NETWORK -> args.add(countryNetwork)
                                    ItemField.COUNTRY_DATA_CHANGED -> args.add(countryDataChanged?.toString())
                                    ItemField.COUNTRY_NEUTRAL_DATA_CHANGED -> args.add(countryNeutralDataChanged?.toString())
                                    // The list of fields is saved as one text value, joined with
                                    // "-=-".
                                    ItemField.NEUTRAL_FIELDS -> args.add(neutralFields.joinToString("-=-"))
                                    ItemField.DESCRIPTION -> args.add(description)
                                    ItemField.TITLE -> args.add(sortTitle)
                                    ItemField.SORT_TITLE -> args.add(originalTitle)
                                    ItemField.SETTINGS_LANGUAGE -> args.add(settingsLanguage.code)
                                    ItemField.LANGUAGE_DATA_CHANGED -> args.add(languageDataChanged?.toString())
                                    ItemField.LANGUAGE_ENGLISH_DATA_CHANGED -> args.add(languageEnglishDataChanged?.toString())
                                    ItemField.ENGLISH_FIELDS -> args.add(englishFields.joinToString("-=-"))
                                    ItemField.LAST_EPISODE_DATA_CHANGED -> args.add(lastEpisodeDataChanged?.toString())
                                    ItemField.LAST_EPISODE_COUNTRY_DATA_CHANGED -> args.add(lastEpisodeCountryDataChanged?.toString())
                                    ItemField.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED -> args.add(lastEpisodeNeutralCountryDataChanged?.toString())
                                    ItemField.LAST_EPISODE_LANGUAGE_DATA_CHANGED -> args.add(lastEpisodeLanguageDataChanged?.toString())
                                    ItemField.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED -> args.add(lastEpisodeLanguageEnglishDataChanged?.toString())
                                    ItemField.COMPLETENESS -> args.add(completenessInfo.count.toString())
                                    ItemField.PERSONAL_RATING -> args.add(crew.personalRating.toString())
                                    ItemField.PERSONAL_DISC_CONNECTED -> args.add(if (crew.personalDiscConnected) "1" else "0")
                                    ItemField.PERSONAL_ONLINE -> args.add(if (crew.online) "1" else "0")
                                    ItemField.PERSONAL_ADDED_DATE -> args.add(db.toValidDateString(crew.addedDate))
                                    ItemField.COLLECTION_NUMBER -> args.add(crew.collectionNumber.toString())
                                    ItemField.ONLY_DISC_CONNECTED -> args.add(if (crew.onlyDiscConnected) "1" else "0")
                                    ItemField.LAST_EPISODE_ADDED -> args.add(crew.lastEpisodeAdded?.toString())
                                    ItemField.LAST_EPISODE_PERSONAL_DATA_CHANGED -> args.add(crew.lastEpisodePersonalDataChanged?.toString())
                                    // An absent hash is stored as NO_POSTER, the same as in the
                                    // insert branch.
                                    ItemField.POSTER_HASH -> args.add(if (!TextUtils.isEmpty(posterHash))
                                                                        posterHash
                                                                      else
                                                                          "NO_POSTER")
                                    ItemField.PERSONAL_DATA_CHANGED -> args.add(crew.personalDataChanged?.toString())
                                    ItemField.PERSONAL_TITLE -> args.add(crew.personalTitle)
                                    ItemField.PERSONAL_SORT_TITLE -> args.add(crew.personalSortTitle)
                                    ItemField.NOTES -> args.add(crew.notes)
                                    ItemField.PERSONAL_TAGS -> args.add(crew.personalTags)
                                    ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> args.add(if (crew.excludeFromZalviMex) "1" else "0")
                                    ItemField.INVISIBLE_TO_FRIENDS -> args.add(if (crew.invisibleToFriends) "1" else "0")
                                    ItemField.PERSONAL_TYPE -> args.add(crew.type)
                                    ItemField.CHECKED -> args.add("0")
                                    ItemField.ACTUALLY_LOADED_ACTORS -> args.add(cast.loadedActorsCount.toString())
                                    ItemField.IS_PERSONAL -> args.add(if (isPrivate) "1" else "0")
                                    else -> throw Exception("TvSeries.saveToDataBase() data field ${field} value not put into arguments array.")
                                }
                                // Only fields that reached this point count as written.
                                handledFields.add(field)
                            }
                            // Removes the trailing ", " left by the last column piece.
                            buffer.deleteCharAt(buffer.length - 1)
                            buffer.deleteCharAt(buffer.length - 1)
                            buffer.append(" ")
                            buffer.append("WHERE id_on_server = ?")
                            // idOnServer goes last, matching the ? in the WHERE clause.
                            args.add(idOnServer)
                            // The list is cast to Array<Any> to fit execSQL's parameter type,
                            // though some entries are null.
                            val argArray = args.toTypedArray() as Array<Any>
                            database.execSQL(buffer.toString(), argArray)
                        }

                        // Any field still left was neither a handled dummy field nor a written
                        // column, for example one with an empty key or without TV_SERIES, and it
                        // fails the save.
                        localFields.removeAll(handledFields)
                        if (localFields.isNotEmpty())
                            throw Exception("TvSeries.saveToDataBase() not handled ${TextUtils.join(",", localFields)} data fields")
                        // Reached only when every step above succeeded; without it endTransaction
                        // rolls everything back.
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        // The exception message becomes the return value, and endTransaction in
                        // finally rolls the transaction back.
                        error = e.message
                    } finally {
                        database.endTransaction()
                    }
                } else {

                    // insert new
                    database.beginTransaction()
                    try {
                        // Each Triple is a column key, the SQL value expression for it, and the
                        // bound value; group and both countries use subselects that turn a name
                        // into a row id, and every other column uses a plain ?. The five
                        // last-episode timestamp columns start as empty strings.
                        val values = arrayOf(
                                Triple(ItemField.ID_ON_SERVER.key, "?", this.idOnServer),
                                Triple(ItemField.RUNNING_TIME.key, "?", this.position.toString()),
                                Triple(ItemField.DISC_RUNNING_TIME.key, "?", this.discRunningTime.toString()),
                                Triple(ItemField.RATING.key, "?", this.price.toString()),
                                Triple(ItemField.ORIGINAL_NETWORK.key, "?", this.originalNetwork),
                                Triple(ItemField.ORIGINAL_FIRST_AIRED.key, "?", db.toValidDateString(this.originalFirstAired)),
                                Triple(ItemField.STATUS.key, "?", this.status),
                                Triple(ItemField.ORIGINAL_AIR_TIME.key, "?", db.toValidDateString(this.originalAirTime)),
                                Triple(ItemField.ORIGINAL_COUNTRY.key, "(SELECT ROWID FROM countries WHERE name=?)", this.originalCountry.displayName),
                                Triple(ItemField.DATA_CHANGED.key, "?", db.toValidDateString(this.dbId)),
                                Triple(ItemField.ACTORS_COUNT.key, "?", this.cast.actorsCount.toString()),
                                Triple(ItemField.COUNTRY_FIRST_AIRED.key, "?", db.toValidDateString(this.countryFirstAired)),
                                Triple(ItemField.COUNTRY_AIR_DAY.key, "?", this.countryAirDay.toString()),
                                Triple(ItemField.COUNTRY_AIR_TIME.key, "?", db.toValidDateString(this.countryAirTime)),
                                Triple(ItemField.COUNTRY_RUNNING_TIME.key, "?", this.countryRunningTime.toString()),
                                Triple(ItemField.COUNTRY_PARENTAL_RATING.key, "?", this.parentalRating.position.toString()),
                                Triple(ItemField.COUNTRY_STATUS.key, "?", this.countryStatus),
                                Triple(ItemField.COUNTRY_NETWORK.key, "?", this.countryNetwork),
                                Triple(ItemField.SETTINGS_COUNTRY.key, "(SELECT rowid FROM countries WHERE name=?)", this.settingsCountry.displayName),
                                Triple(ItemField.COUNTRY_DATA_CHANGED.key, "?", db.toValidDateString(this.countryDataChanged)),
                                Triple(ItemField.COUNTRY_NEUTRAL_DATA_CHANGED.key, "?", db.toValidDateString(this.countryNeutralDataChanged)),
                                Triple(ItemField.NEUTRAL_FIELDS.key, "?", this.neutralFields.joinToString("-=-")),
                                Triple(ItemField.DESCRIPTION.key, "?", this.description),
                                Triple(ItemField.TITLE.key, "?", this.sortTitle),
                                Triple(ItemField.SORT_TITLE.key, "?", this.originalTitle),
                                Triple(ItemField.SETTINGS_LANGUAGE.key, "?", this.settingsLanguage.code),
                                Triple(ItemField.LANGUAGE_DATA_CHANGED.key, "?", db.toValidDateString(this.languageDataChanged)),
                                Triple(ItemField.LANGUAGE_ENGLISH_DATA_CHANGED.key, "?", db.toValidDateString(this.languageEnglishDataChanged)),
                                Triple(ItemField.ENGLISH_FIELDS.key, "?", this.englishFields.joinToString("-=-")),
                                Triple(ItemField.LAST_EPISODE_DATA_CHANGED.key, "?", ""),
                                Triple(ItemField.LAST_EPISODE_COUNTRY_DATA_CHANGED.key, "?", ""),
                                Triple(ItemField.LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED.key, "?", ""),
                                Triple(ItemField.LAST_EPISODE_LANGUAGE_DATA_CHANGED.key, "?", ""),
                                Triple(ItemField.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED.key, "?", ""),
                                Triple(ItemField.COMPLETENESS.key, "?", this.completenessInfo.count.toString()),
                                Triple(ItemField.PERSONAL_RATING.key, "?", this.crew.personalRating.toString()),
                                Triple(ItemField.PERSONAL_DISC_CONNECTED.key, "?", if (this.crew.personalDiscConnected) "1" else "0"),
                                Triple(ItemField.PERSONAL_ONLINE.key, "?", if (this.crew.online) "1" else "0"),
                                Triple(ItemField.PERSONAL_ADDED_DATE.key, "?", db.toValidDateString(this.crew.addedDate)),
                                Triple(ItemField.GROUP.key, "(SELECT rowid FROM groups WHERE name_internal=?)", this.crew.group.label),
                                Triple(ItemField.COLLECTION_NUMBER.key, "?", this.crew.collectionNumber.toString()),
                                Triple(ItemField.ONLY_DISC_CONNECTED.key, "?", if (this.crew.onlyDiscConnected) "1" else "0"),
                                Triple(ItemField.LAST_EPISODE_ADDED.key, "?", db.toValidDateString(this.crew.lastEpisodeAdded)),
                                Triple(ItemField.LAST_EPISODE_PERSONAL_DATA_CHANGED.key, "?", db.toValidDateString(this.crew.lastEpisodePersonalDataChanged)),
                                Triple(ItemField.POSTER_HASH.key, "?", if (!TextUtils.isEmpty(posterHash)) posterHash else "NO_POSTER"),
                                Triple(ItemField.PERSONAL_DATA_CHANGED.key, "?", db.toValidDateString(this.crew.personalDataChanged)),
                                Triple(ItemField.PERSONAL_TITLE.key, "?", this.crew.personalTitle),
                                Triple(ItemField.PERSONAL_SORT_TITLE.key, "?", this.crew.personalSortTitle),
                                Triple(ItemField.NOTES.key, "?", this.crew.notes),
                                Triple(ItemField.PERSONAL_TAGS.key, "?", this.crew.personalTags),
                                Triple(ItemField.EXCLUDE_FROM_ONLINE_COLLECTION.key, "?", if (this.crew.excludeFromZalviMex) "1" else "0"),
                                Triple(ItemField.INVISIBLE_TO_FRIENDS.key, "?", if (this.crew.invisibleToFriends) "1" else "0"),
                                Triple(ItemField.PERSONAL_TYPE.key, "?", this.crew.type),
                                Triple(ItemField.CHECKED.key, "?", "0"),
                                Triple(ItemField.ACTUALLY_LOADED_ACTORS.key, "?", this.cast.loadedActorsCount.toString()),
                                Triple(ItemField.IS_PERSONAL.key, "?", if (this.isPrivate) "1" else "0")
                        )
                        // Column list and value expressions come from the same array, so the
                        // position of each column matches its expression and bound value.
                        val questionMarksString = "INSERT INTO serie_items (" +
                                values.joinToString(",") { triple -> triple.first } + ") VALUES (" +
                                values.joinToString(",") { item -> item.second } + ")"
                        // One bound value per Triple; each expression holds exactly one ?, so the
                        // counts agree.
                        val valuesArgs = values.map { item -> item.third }.toTypedArray()
                        database.execSQL(questionMarksString, valuesArgs)
                        // Check that the number of placeholders matches the number of values
                        val testQ = StringBuilder()
                        for (c in questionMarksString)
                            if (c == '?')
                                testQ.append(c)
                        // A return from inside try still runs finally, so endTransaction is
                        // reached without setTransactionSuccessful and the insert is rolled back.
                        if (testQ.toString().length != valuesArgs.size)
                            return "The insertion of the tv series in the local database failed. Pressing synchronize on the settings page will likely add the title. Please report receipt of this message to support@app.example. Info: values count = ${valuesArgs.size}, item id = ${valuesArgs[0]}."
                        // The new row's ROWID is read back into itemId, because every child insert
                        // below links to it.
                        cursor = database.rawQuery("SELECT ROWID FROM serie_items WHERE id_on_server = ?",
                                arrayOf(idOnServer))
                        cursor?.let {
                            if (it.moveToFirst()) {
                                itemId = it.getInt(0)
                            }
                            it.close()
                        }

                        // Genre names are ensured in the genres table before the INSERT…SELECT
                        // looks them up by name.
                        ItemDatabase.instance.addGenres(this.tags.genres)
                        if (this.tags.genres.size > 0)
                            database.execSQL("INSERT INTO items_genres (serie_item_id, genre_id) " +
                                    "SELECT $itemId, genres.ROWID " +
                                    "FROM genres " +
                                    "WHERE name IN (${this.tags.genres.joinToString(",") { "?" }})",
                                    this.tags.genres.toTypedArray())

                        // Persons, categories and remote ids are inserted without a prior delete,
                        // since the series row is new.
                        for (person in this.cast.persons) {
                            database.execSQL("INSERT INTO persons (serie_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(itemId, person.idOnServer, person.fullName,
                                            person.type.ordinal.toString(), person.nickname,
                                            person.sort.toString()))
                        }

                        for (category in crew.categories)
                            database.execSQL("INSERT INTO categories (serie_item_id, name) VALUES (?, ?)", arrayOf<Any?>(itemId, category))

                        for (entry in remoteIds.entries) {
                            database.execSQL("INSERT INTO remotes (serie_item_id, episode_item_id, movie_item_id, name, id) VALUES (?, ?, ?, ?, ?)",
                                    arrayOf<Any?>(itemId, null, null, entry.key, entry.value))
                        }

                        // Only when all child rows are in is the insert committed together with
                        // them.
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        // As in the update branch, the message is returned and the transaction
                        // rolled back by endTransaction.
                        error = e.message
                    } finally {
                        database.endTransaction()
                    }
                }
            }
            // error is still null here when a branch committed, and also when db.database was null
            // and nothing ran.
            return error
        }
    }

    /**
     * Copies another item's state into this one; with a non-series item only the base class fields
     * are copied.
     */
    override fun copyFrom(item: MediaItem) {
        // Base fields are copied first, and the series fields below are set on top of them.
        super.copyFrom(item)
        if (item is TvSeries) {
            discRunningTime = item.discRunningTime
            originalNetwork = item.originalNetwork
            originalFirstAired = item.originalFirstAired
            status = item.status
            originalAirTime = item.originalAirTime
            originalCountry = item.originalCountry
            countryFirstAired = item.countryFirstAired
            countryAirDay = item.countryAirDay
            countryAirTime = item.countryAirTime
            countryRunningTime = item.countryRunningTime
            // parentalRating is a val, so its contents are copied into the existing object.
            parentalRating.copyFrom(item.parentalRating)
            countryStatus = item.countryStatus
            countryNetwork = item.countryNetwork
            settingsCountry = item.settingsCountry
            countryDataChanged = item.countryDataChanged
            countryNeutralDataChanged = item.countryNeutralDataChanged
            // The field lists are refilled element by element, so each item keeps its own list.
            neutralFields.clear()
            neutralFields.addAll(item.neutralFields)
            settingsLanguage = item.settingsLanguage
            languageDataChanged = item.languageDataChanged
            languageEnglishDataChanged = item.languageEnglishDataChanged
            englishFields.clear()
            englishFields.addAll(item.englishFields)
            lastEpisodeDataChanged = item.lastEpisodeDataChanged
            lastEpisodeCountryDataChanged = item.lastEpisodeCountryDataChanged
            lastEpisodeNeutralCountryDataChanged = item.lastEpisodeNeutralCountryDataChanged
            lastEpisodeLanguageDataChanged = item.lastEpisodeLanguageDataChanged
            lastEpisodeLanguageEnglishDataChanged = item.lastEpisodeLanguageEnglishDataChanged
            // Seasons are cleared here and refilled with copy() of each source season below, so
            // the two items don't share Poster objects.
            seasons.clear()
            matchingSeasonCount = item.matchingSeasonCount
            collectedEpisodeCount = item.collectedEpisodeCount
            partialEpisodeCount = item.partialEpisodeCount
            seasonCount = item.seasonCount
            episodeCount = item.episodeCount
            for (season in item.seasons) {
                seasons.add(season.copy())
            }
            posterHash = item.posterHash
            hasData = item.hasData
            // This assigns the same list object, so both items then share their pending fields.
            pendingFields = item.pendingFields
            lastRowIndex = item.lastRowIndex
            remoteIds.clear()
            // The map itself stays this item's own, and only its entries are copied.
            remoteIds.putAll(item.remoteIds)
            ratingScore = item.ratingScore
        }
    }

    var isDirty = false

    var originalNetwork: String? = null
    var originalFirstAired: Long? = null
    var status: String? = null
    var originalAirTime: Long? = null
    /**
     * onLoaded treats UNDEFINED and NEUTRAL alike, as no original country, and then grants no
     * points for the original first aired date, network or status either.
     */
    var originalCountry: Country = Country.UNDEFINED
    var countryFirstAired: Long? = null
    /**
     * -1 means unset; onLoaded counts the air day only for values 0 to 7.
     */
    var countryAirDay = -1
    var countryAirTime: Long? = null
    /**
     * -1 means unset; onLoaded counts it only when above zero.
     */
    var countryRunningTime = -1
    /**
     * onLoaded counts the parental rating only when its position is zero or more; both save paths
     * store that position as text.
     */
    val parentalRating = Annotation()
    var countryStatus: String? = null
    var countryNetwork: String? = null
    var discRunningTime = -1

    var settingsCountry: Country = Country.UNDEFINED
    var countryDataChanged: Long? = null
    var countryNeutralDataChanged: Long? = null
    /**
     * A country field listed here earns no completeness points in onLoaded even when it has a
     * value; both save paths store the list joined with "-=-".
     */
    val neutralFields = ArrayList<ItemField>()

    var settingsLanguage: Language = Language.UNDEFINED
    /** The data country and language of the item, as the item screens and tasks name them. */
    var country: Country
        get() = settingsCountry
        set(value) { settingsCountry = value }
    /**
     * Same aliasing as country, over settingsLanguage, so writing either name changes the one
     * stored value.
     */
    var language: Language
        get() = settingsLanguage
        set(value) { settingsLanguage = value }
    var languageDataChanged: Long? = null
    var languageEnglishDataChanged: Long? = null
    /**
     * Title, sort title or description listed here earns no points in onLoaded even when filled;
     * saved joined with "-=-".
     */
    val englishFields = ArrayList<ItemField>()

    var lastEpisodeDataChanged: Long? = null
    var lastEpisodeCountryDataChanged: Long? = null
    var lastEpisodeNeutralCountryDataChanged: Long? = null
    var lastEpisodeLanguageDataChanged: Long? = null
    var lastEpisodeLanguageEnglishDataChanged: Long? = null

    /**
     * Read by getPrimarySeason; copyFrom fills it with copies, and the load and save paths shown
     * don't touch it.
     */
    val seasons = ArrayList<Poster>()
    var matchingSeasonCount = 0
    var seasonCount = 0

    /**
     * Keyed by remote name; the load path fills it from remotes rows and both save paths rewrite
     * those rows from it.
     */
    val remoteIds = HashMap<String, String>()

    /**
     * Rebuilds completenessInfo from scratch: each filled field adds its points, and each missing
     * one is put in actorFields, requiredFields or optionalFields. The maximum is 100: 8 for the
     * original country group, 15 for actors, 2 for running time, 5 for genres, 12 for the six
     * country fields, 8 for parental rating, and 10, 5 and 35 for title, sort title and
     * description.
     */
    override fun onLoaded() {
        completenessInfo.reset()
        // The next three checks also need this, so with no original country a series set to have a
        // network and status still gets none of those points.
        val haveOriginalCountry = this.originalCountry != Country.UNDEFINED && this.originalCountry != Country.NEUTRAL
        if (haveOriginalCountry)
            completenessInfo.count += 2
        else
            completenessInfo.actorFields.add(ItemField.ORIGINAL_COUNTRY)
        if (haveOriginalCountry && this.originalFirstAired != null)
            completenessInfo.count += 2
        else
            completenessInfo.actorFields.add(ItemField.ORIGINAL_FIRST_AIRED)
        if (haveOriginalCountry && !TextUtils.isEmpty(this.originalNetwork))
            completenessInfo.count += 2
        else
            completenessInfo.actorFields.add(ItemField.ORIGINAL_NETWORK)
        if (haveOriginalCountry && !TextUtils.isEmpty(this.status))
            completenessInfo.count += 2
        else
            completenessInfo.actorFields.add(ItemField.STATUS)
        // The three actor checks give 5 points each for more than 0, 5 and 10 actors; with 7
        // actors the first two add 10 and actorsOver11 is set. ACTORS_COUNT is listed once at most
        // because of the contains checks.
        if (cast.actorsCount > 0)
            completenessInfo.count += 5
        else {
            if (!completenessInfo.actorFields.contains(ItemField.ACTORS_COUNT))
                completenessInfo.actorFields.add(ItemField.ACTORS_COUNT)
            completenessInfo.actors1To5 = true
        }
        if (cast.actorsCount > 5)
            completenessInfo.count += 5
        else {
            if (!completenessInfo.actorFields.contains(ItemField.ACTORS_COUNT))
                completenessInfo.actorFields.add(ItemField.ACTORS_COUNT)
            completenessInfo.actors6To10 = true
        }
        if (cast.actorsCount > 10)
            completenessInfo.count += 5
        else {
            if (!completenessInfo.actorFields.contains(ItemField.ACTORS_COUNT))
                completenessInfo.actorFields.add(ItemField.ACTORS_COUNT)
            completenessInfo.actorsOver11 = true
        }
        if (position > 0)
            completenessInfo.count += 2
        else
            completenessInfo.actorFields.add(ItemField.RUNNING_TIME)
        if (tags.genres.size > 0)
            completenessInfo.count += 5
        else
            completenessInfo.actorFields.add(ItemField.DUMMY_FIELD_GENRES)

        // Each country field below scores 2 only when it has a value and is not marked in
        // neutralFields; otherwise it is put in requiredFields.
        if (!TextUtils.isEmpty(this.countryNetwork) && !neutralFields.contains(ItemField.COUNTRY_NETWORK))
            completenessInfo.count += 2
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_NETWORK)
        if (this.countryAirTime != null && !neutralFields.contains(ItemField.COUNTRY_AIR_TIME))
            completenessInfo.count += 2
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_AIR_TIME)
        if (this.countryFirstAired != null && !neutralFields.contains(ItemField.COUNTRY_FIRST_AIRED))
            completenessInfo.count += 2
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_FIRST_AIRED)
        // Values 0 to 7 count as a valid air day; the default of -1 lands in requiredFields.
        if (this.countryAirDay >= 0 && this.countryAirDay < 8 && !neutralFields.contains(ItemField.COUNTRY_AIR_DAY))
            completenessInfo.count += 2
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_AIR_DAY)
        if (this.countryRunningTime > 0 && !neutralFields.contains(ItemField.COUNTRY_RUNNING_TIME))
            completenessInfo.count += 2
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_RUNNING_TIME)
        if (!TextUtils.isEmpty(countryStatus) && !neutralFields.contains(ItemField.COUNTRY_STATUS))
            completenessInfo.count += 2
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_STATUS)

        // Parental rating is worth 8, the most of any country field.
        if (this.parentalRating.position >= 0 && !neutralFields.contains(ItemField.COUNTRY_PARENTAL_RATING))
            completenessInfo.count += 8
        else
            completenessInfo.requiredFields.add(ItemField.COUNTRY_PARENTAL_RATING)

        // The three text checks add 10, 5 and 35 points, and a field marked in englishFields is
        // put in optionalFields even when filled.
        if (!TextUtils.isEmpty(this.sortTitle) && !this.englishFields.contains(ItemField.TITLE))
            completenessInfo.count += 10
        else
            completenessInfo.optionalFields.add(ItemField.TITLE)
        if (!TextUtils.isEmpty(this.originalTitle) && !this.englishFields.contains(ItemField.SORT_TITLE))
            completenessInfo.count += 5
        else
            completenessInfo.optionalFields.add(ItemField.SORT_TITLE)
        if (!TextUtils.isEmpty(this.description) && !this.englishFields.contains(ItemField.DESCRIPTION))
            // Description alone is worth 35 of the 100 points.
            completenessInfo.count += 35
        else
            completenessInfo.optionalFields.add(ItemField.DESCRIPTION)
    }

    /**
     * A series asks for no contributions here, so a new empty list is returned each time.
     */
    override fun loadChildren(): ArrayList<ContributionField> {
        return ArrayList()
    }
}
