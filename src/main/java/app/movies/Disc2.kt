/*
 * Moves one disc item between its in-memory fields and a local SQLite database, and scores how
 * complete its data is. loadFieldValues fills only the fields it is asked for. Each dummy field
 * reads its own child table, keyed by the item's rowid. The fields left over are read in one
 * SELECT over disc_items built by buildSelectQuery, and each is applied through its handler.
 * saveFieldValues works inside one transaction under the database lock: it updates chosen columns
 * of an existing row, or inserts a new row with every column and child collection. onLoaded
 * recomputes images.count and the lists of missing or doubtful fields; it runs after loads and
 * before every save, so the stored completeness matches the saved data, while loadChildren lists
 * what a user could still add.
 */
package app.movies

import android.content.ContentValues
import android.graphics.Bitmap
import android.text.TextUtils
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.RawQuery
import app.util.MediaUtils
import kotlin.math.roundToInt

/**
 * Disc item whose stored state spans the disc_items row and many child tables. Loads and saves
 * first find it by idOnServer, then use the rowid kept in itemId to reach the child rows.
 */
class Disc2(itemId: String) : MediaItem(itemId, ItemType.DISC) {

    /**
     * Free text. The insert path stores NULL when it is empty. onLoaded awards 2 points when it is
     * set or when the item is a box set or on the server, and flags ASPECT_RATIO otherwise.
     */
    var aspectRatio : String? = null
    /**
     * Saved as "1" or "0" in the MASTERED_IN_4K column on both the update and the insert path.
     */
    var mastered4K = false
    /**
     * The IMDB column. An empty value is always listed in images.actorFields, but it never adds to
     * or takes from images.count.
     */
    var imdbId : String? = null
    /**
     * Saved as "1" or "0" by the update path; the insert path passes the Boolean itself as the
     * bound value.
     */
    var noImdbId = false
    /**
     * An empty value together with noExtra false costs the 5 extra-feature points in onLoaded and
     * puts EXTRA_FEATURES in loadChildren's list.
     */
    var extraFeatures : String? = null
    var is3d = false
    var edition : String? = null
    var mediaType : String? = null
    /**
     * -1 means unset. Any value of zero or below is written as NULL, so 0 and -1 are stored the
     * same way; for example 2 is saved as "2", and -1 as NULL.
     */
    var countAs = -1
    /**
     * Saved as "1" or "0" in the IS_WORK_AS_TV_SERIES column; none of the checks in this class
     * read it.
     */
    var isWorkAsTvSeries = false
    /**
     * When true, an empty extraFeatures still earns the 5 points in onLoaded and keeps
     * EXTRA_FEATURES out of loadChildren's list.
     */
    var noExtra = false
    /** The disc's "no subtitles" flag, stored with its subtitles (is_no_subtitles). */
    var noSubtitlesFlag: Boolean
        get() = subtitles.changed
        set(value) { subtitles.changed = value }
    /**
     * Counts toward personsDone in onLoaded, so a personalized item is never flagged for missing
     * actors, writers or directors.
     */
    var dataPersonalized = false
    /**
     * Saved as "1" or "0" in the DATA_LOCKED column; copyFrom carries it over.
     */
    var dataLocked = false
    var unusedFlag = false
    var unusedText : String? = null
    var coverPath : String? = null
    @Transient var coverBitmap : Bitmap? = null
    /**
     * An empty value, with mediaType equal to the TV_SERIE label, adds CONNECTED_SERIE_ITEM_ID to
     * images.displayFields. With connectedMovieItemId also empty, loadChildren asks for TV_SERIES.
     */
    var connectedSerieItemId : String? = null
    var connectedMovieItemId : String? = null
    /**
     * Saved in the LOCAL_ID column. buildSelectQuery matches that column against idOnServer for
     * rows marked is_local = 1.
     */
    var localId2 : String? = null
    var isLocal = false
    var originalTitle4 : String? = null
    var barcode : String? = null
    /**
     * disc_items keeps the rowid of the country's countries row. Saves look that rowid up by
     * displayName, and the SELECT turns it back into the name. UNDEFINED and NEUTRAL both count as
     * missing in onLoaded.
     */
    var releaseCountry : Country = Country.UNDEFINED
    /**
     * -1 means unset; hasValidProductionYear decides whether a value counts.
     */
    var productionYear = -1
    /**
     * Epoch milliseconds, -1 when unset. Validity is judged by MediaUtils.isValidTimeMillis. The
     * update path writes the number as text, and the insert path passes it through
     * toValidDateString.
     */
    var releaseDate = -1L
    /**
     * Its position is saved as the PARENTAL_RATING column and its description as
     * PARENTAL_DESCRIPTION. onLoaded treats a position of -1 or below as missing, and loadChildren
     * treats 0 or below as missing.
     */
    val parentalRating = Annotation()
    var seriesParentalRating = -1
    var adultParentalRating = -1
    var videoStandard : VideoFormat = VideoFormat.UNDEFINED
    val cover = MovieCovers()
    /**
     * Its title is saved in the PARENT_ID_ON_SERVER column. isBoxSet and isOnServer exempt the
     * item from many completeness checks in onLoaded and loadChildren.
     */
    val boxSetInfo = TitleCollection()
    /**
     * Copied by copyFrom; neither the load nor the save code shown reads or writes it.
     */
    var completeness : Country = Country.UNDEFINED

    /**
     * Unordered for scoring purposes; getMainDiscType picks the entry with the highest ordinal.
     * Each entry is saved as a disc_items_types row, and the main type also goes into
     * disc_item_type_id on insert.
     */
    val discTypes = ArrayList<DiscType>()
    val studios = ArrayList<Studio>()
    val digitalCopies = ArrayList<String>()
    val regionCodes = ArrayList<String>()
    /**
     * Names matched against high_dynamic_ranges.name_internal. An empty list is flagged only when
     * the main disc type is _4K_ULTRA_HD.
     */
    val highDynamicRanges = ArrayList<String>()
    /**
     * The name column of each track holds either a language display name or a kind label;
     * loadFieldValues and saveFieldValues convert in opposite directions.
     */
    val audioTracks = ArrayList<AudioTrack>()
    /**
     * List order matters: each disc's index becomes its sort column on save. The load only fills
     * the columns it selects, so credits, labels and titles are not restored.
     */
    val physicalDiscs = ArrayList<Disc>()
    /**
     * Besides the tracks, its changed flag holds the "no subtitles" state, the same value
     * noSubtitlesFlag exposes.
     */
    val subtitles = TrackList()
    val movies = ArrayList<String>() // id's on server of child movie items
    val episodes = HashMap<Int, ArrayList<Int>>() // key = season number, value = array list of episode numbers
    /**
     * Rebuilt entry by entry in copyFrom; none of the load or save code shown touches it.
     */
    val childItems = ArrayList<MovieCollectionItem>()
    /** The movie collections of the disc's movies. */
    val parentMovieCollections: ArrayList<MovieCollectionItem> get() = childItems
    /**
     * Recomputed on every read, because it delegates to getMainDiscType.
     */
    val primaryDiscType: DiscType get() = getMainDiscType()

    /**
     * Builds one SELECT over disc_items for the non-dummy fields left by loadFieldValues. Each
     * column is aliased to the field's columnName, so the field handlers can read the cursor by
     * that alias.
     */
    private fun buildSelectQuery(dataFields: ArrayList<ItemField>): RawQuery {
        val sb = StringBuilder()

        sb.append("SELECT ")
        for (dataField in dataFields) {
            // Fields not used by discs add no column; their handlers are still called by
            // loadFieldValues, against the same cursor.
            if (!dataField.itemTypes.contains(ItemType.DISC)) {
                continue
            }
            when (dataField) {
                // The group is stored as a rowid. Its internal name comes through the LEFT JOIN
                // added below, so this alias only works when GROUP is in the list.
                ItemField.GROUP -> {
                    sb.append("groups.name_internal AS ${dataField.columnName}, ")
                }
                // the release country is stored as the rowid of its name in countries
                ItemField.RELEASE_COUNTRY -> sb.append("(SELECT name FROM countries WHERE countries.rowid = disc_items.${dataField.key}) AS ${dataField.columnName}, ")
                ItemField.ROWID -> {
                    // rowid is qualified with the table name because, when the groups join is
                    // present, an unqualified rowid would be ambiguous.
                    sb.append("disc_items.${dataField.key} AS ${dataField.columnName}, ")
                }
                else -> {
                    // Fields with a null or empty key add no column.
                    if (!dataField.key.isNullOrEmpty()) {
                        sb.append("${dataField.key} AS ${dataField.columnName}, ")
                    }
                }
            }
        }
        // remove the trailing ", "
        sb.deleteCharAt(sb.length - 1)
        // The two deletions assume that at least one column was appended before them.
        sb.deleteCharAt(sb.length - 1)
        sb.append(" ")
        sb.append("FROM disc_items ")
        // LEFT JOIN keeps the disc row even when its group id matches no groups row; the group
        // column then reads NULL.
        if (dataFields.contains(ItemField.GROUP)) {
            sb.append("LEFT JOIN groups ON groups.rowid = disc_items.${ItemField.GROUP.key} ")
        }
        // Both placeholders are bound to idOnServer. The same string finds a local item through
        // local_id and a synced item through id_on_server; is_local keeps the two cases apart.
        sb.append("WHERE (local_id = ? AND is_local = 1) OR (id_on_server = ? AND is_local = 0) ")
        // Grouping on the disc row makes sure there is at most one row per item; the caller reads
        // only the first row anyway.
        sb.append("GROUP BY disc_items.rowid")

        val arguments = arrayListOf(idOnServer, idOnServer)

        return RawQuery(sb.toString(), arguments)
    }

    /**
     * Returns the distinct keys of episodes, which are season numbers, in the map's iteration
     * order. For example, {1: [1, 2], 3: [5]} gives [1, 3].
     */
    fun getEpisodeNumbers(): ArrayList<Int> {
        val result = ArrayList<Int>()
        for (season in episodes) {
            // HashMap keys are already unique, so this check never finds a duplicate; it only
            // guards the result list.
            if (!result.contains(season.key)) {
                result.add(season.key)
            }
        }
        return result
    }

    fun hasEpisodes(): Boolean {
        // loadFieldValues only creates a season entry when it adds an episode, so after a load any
        // key means at least one episode.
        return episodes.size > 0
    }

    fun hasConnectedMovie(): Boolean {
        // TextUtils.isEmpty is true for both null and the empty string.
        return !TextUtils.isEmpty(connectedMovieItemId)
    }

    fun hasConnectedSerie(): Boolean {
        return !TextUtils.isEmpty(connectedSerieItemId)
    }

    fun hasValidProductionYear(): Boolean {
        // A year counts only when it is positive and is neither 1900 nor 1753. For example, -1
        // (unset), 0 and 1900 are rejected, and 1999 is accepted.
        val year = productionYear
        return year > 0 && year != 1900 && year != 1753
    }

    // The disc type with the highest ordinal wins
    fun getMainDiscType(): DiscType {
        // Starts from UNDEFINED, so an empty list returns UNDEFINED. When several entries share
        // the highest ordinal, the first one found stays. A type whose ordinal is not above
        // UNDEFINED's can never be picked.
        var result = DiscType.UNDEFINED
        for (discType in discTypes) {
            if (result.ordinal < discType.ordinal) {
                result = discType
            }
        }
        return result
    }

    /**
     * Loads only the requested fields and returns null on success or the exception message on
     * failure. Collection fields are cleared and refilled from their child tables, and every
     * remaining scalar field is filled from one disc_items row. Fields loaded before a failure
     * keep their new values.
     */
    override fun loadFieldValues(dataFields: ArrayList<ItemField>): String? {
        try {
            val db = ItemDatabase

            // Obtain ROWID and store in item ID so we use ROWID in the rest of the load method instead of id on server.
            itemId = db.findItemRowId(ItemType.DISC, idOnServer)
            // Works on a copy, so removing handled dummy fields does not change the caller's list.
            // The final completeness check still inspects the original dataFields.
            val fields = ArrayList<ItemField>(dataFields)

            if (fields.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)) {
                // Cleared first, so a reload replaces the list instead of adding to it; a missing
                // cursor leaves it empty.
                crew.calroLia.clear()

                // Child tables are keyed by the rowid that was just stored in itemId, passed as
                // text.
                val rawQuery = RawQuery("SELECT * FROM watched_events WHERE disc_item_id = ?", arrayListOf(itemId.toString()))

                val c = db.rawQuery2(rawQuery)

                if (c != null) {
                    val dateIndex = c.getColumnIndex("date")
                    val nameIndex = c.getColumnIndex("name")
                    val notesIndex = c.getColumnIndex("notes")
                    val howIndex = c.getColumnIndex("how")
                    val beforeIndex = c.getColumnIndex("before")

                    var date : Long?

                    while (c.moveToNext()) {
                        val watchedEvent = CreditEntry()

                        if (!c.isNull(dateIndex)){
                            date = c.getLong(dateIndex)
                            // A stored date that MediaUtils.isValidTimeMillis rejects is loaded as
                            // null, the same as a NULL column.
                            if (MediaUtils.isValidTimeMillis(date)) {
                                watchedEvent.dateTimestamp = date
                            } else {
                                watchedEvent.dateTimestamp = null
                            }
                        } else {
                            watchedEvent.dateTimestamp = null
                        }

                        watchedEvent.name = c.getString(nameIndex)
                        watchedEvent.notes = c.getString(notesIndex)
                        watchedEvent.how = c.getString(howIndex)
                        // Only the integer 1 means true; 0, NULL (read as 0) or any other value
                        // loads as false.
                        watchedEvent.before = 1 == c.getInt(beforeIndex)

                        crew.calroLia.add(watchedEvent)
                    }
                    c.close()
                }
                // Removed after handling, so buildSelectQuery never sees dummy fields; every dummy
                // block below ends the same way.
                fields.remove(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_PERSONS)) {
                cast.persons.clear()

                // ORDER BY sort keeps the saved order of persons, and each row's sort value is
                // restored as well.
                val q = "SELECT id_on_server, name, type, role, sort FROM persons WHERE disc_item_id = ? ORDER BY sort"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if(c != null) {
                    val idOnServerIndex = c.getColumnIndex("id_on_server")
                    val nameIndex = c.getColumnIndex("name")
                    val roleIndex = c.getColumnIndex("role")
                    val typeIndex = c.getColumnIndex("type")
                    val sortIndex = c.getColumnIndex("sort")

                    while(c.moveToNext()) {
                        val pe = SearchFilter()
                        pe.idOnServer = c.getString(idOnServerIndex)
                        pe.fullName = c.getString(nameIndex)
                        // The role column is stored in nickname, which is also where
                        // saveFieldValues reads it from.
                        pe.nickname = c.getString(roleIndex)
                        // type is stored as an enum ordinal, so the order of PersonRole must stay
                        // stable. An ordinal outside the enum throws, and the catch below turns
                        // that into the returned message.
                        pe.type = SearchFilter.PersonRole.values()[c.getInt(typeIndex)]
                        pe.sort = c.getInt(sortIndex)
                        cast.persons.add(pe)
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_PERSONS)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_GENRES)) {
                tags.clearGenres()

                // Genres are linked through items_genres. Only names are loaded, and their order
                // follows whatever the database returns.
                val q = "SELECT name FROM genres WHERE ROWID IN (SELECT genre_id FROM items_genres WHERE disc_item_id = ?)"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)
                if( c != null) {
                    val nameIndex = c.getColumnIndex("name")
                    while(c.moveToNext()) {
                        tags.genres.add(c.getString(nameIndex))
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_GENRES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_CATEGORIES)) {
                crew.categories.clear()

                val q = "SELECT name FROM categories WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if(c != null) {
                    val nameIndex = c.getColumnIndex("name")
                    while (c.moveToNext()) {
                        val s = c.getString(nameIndex)
                        // Null or empty category names are dropped, so they never come back after
                        // a save and reload.
                        if (!s.isNullOrEmpty()) {
                            crew.categories.add(s)
                        }
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_CATEGORIES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_DISC_TYPES)) {
                discTypes.clear()

                val q = "SELECT disc_item_type_id FROM disc_items_types WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if(c != null) {
                    val typeIndex = c.getColumnIndex("disc_item_type_id")
                    var value: Int
                    while (c.moveToNext()) {
                        // getColumnIndex returns -1 when the column is missing; each row then maps
                        // to UNDEFINED instead of throwing.
                        value = if (typeIndex >= 0) {
                            c.getInt(typeIndex)
                        } else {
                            DiscType.UNDEFINED.id
                        }
                        // The stored value is a disc_item_types rowid, but saves resolve that
                        // rowid by the type's label. A round trip therefore holds only while those
                        // rowids match DiscType ids.
                        discTypes.add(DiscType.fromId(value))
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_DISC_TYPES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_REGION_CODES)) {
                regionCodes.clear()

                // Region codes are joined through disc_items_region_codes by name_internal, the
                // same key the save uses to look up ids.
                val q = "SELECT name_internal FROM region_codes WHERE ROWID IN (SELECT region_code_id FROM disc_items_region_codes WHERE disc_item_id = ?)"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if(c != null) {
                    val nameIndex = c.getColumnIndex("name_internal")
                    while(c.moveToNext()) {
                        regionCodes.add(c.getString(nameIndex))
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_REGION_CODES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_HIGH_DYNAMIC_RANGES)) {
                highDynamicRanges.clear()

                val q = "SELECT name_internal FROM high_dynamic_ranges WHERE ROWID IN (SELECT high_dynamic_range_id FROM disc_items_high_dynamic_ranges WHERE disc_item_id = ?)"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if(c != null) {
                    val nameIndex = c.getColumnIndex("name_internal")
                    while(c.moveToNext()) {
                        highDynamicRanges.add(c.getString(nameIndex))
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_HIGH_DYNAMIC_RANGES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_DIGITAL_COPIES)) {
                digitalCopies.clear()

                val q = "SELECT name_internal FROM digital_copies WHERE ROWID IN (SELECT digital_copy_id FROM disc_items_digital_copies WHERE disc_item_id = ?)"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if(c != null) {
                    val nameIndex = c.getColumnIndex("name_internal")
                    while(c.moveToNext()) {
                        digitalCopies.add(c.getString(nameIndex))
                    }
                    c.close()
                }
                fields.remove(ItemField.DUMMY_FIELD_DIGITAL_COPIES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_AUDIO_TRACKS)) {
                audioTracks.clear()
                // sort is not selected, so loaded tracks keep the default sort of a new
                // AudioTrack.
                val q = "SELECT name, type, channels FROM audiotracks WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if (c != null) {
                    val nameIndex = c.getColumnIndex("name")
                    val typeIndex = c.getColumnIndex("type")
                    val channelsIndex = c.getColumnIndex("channels")

                    while (c.moveToNext()) {
                        val at = AudioTrack()
                        // The name column is first read as a kind label; only the kinds excluded
                        // below fall back to a language lookup.
                        at.type = AudioTrack.AudioCodec.fromLabel(c.getString(typeIndex))
                        at.channels = AudioTrack.ChannelLayout.fromLabel(c.getString(channelsIndex))
                        at.kind = AudioTrack.AudioKind.fromLabel(c.getString(nameIndex))
                        // Commentary, music and other tracks keep their kind. For every other
                        // kind, the same name is tried as a language name.
                        if (at.kind != AudioTrack.AudioKind.COMMENTARY && at.kind != AudioTrack.AudioKind.MUSIC && at.kind != AudioTrack.AudioKind.OTHER) {
                            val l = Language.findByName(c.getString(nameIndex))
                            at.language = l
                            // A name that matches a language makes the track a LANGUAGE track. An
                            // unmatched name keeps the kind from fromLabel and leaves the language
                            // UNDEFINED.
                            if (at.language != Language.UNDEFINED) {
                                at.kind = AudioTrack.AudioKind.LANGUAGE
                            }
                        }

                        audioTracks.add(at)
                    }
                    c.close()
                }

                fields.remove(ItemField.DUMMY_FIELD_AUDIO_TRACKS)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_SUBTITLES)) {
                // Resets both the track list and the flag before reading, so a missing cursor
                // leaves the item with no subtitles and the flag in its reset state.
                subtitles.reset()

                // The flag lives on the disc_items row and is looked up by id_on_server, not by
                // the rowid used for the child tables.
                var q = "SELECT is_no_subtitles FROM disc_items WHERE id_on_server = ?"
                var a = arrayListOf(idOnServer)
                var rq = RawQuery(q, a)

                var c = db.rawQuery2(rq)

                if (c != null) {
                    val noSubtitlesIndex =
                        c.getColumnIndex("is_no_subtitles")

                    while (c.moveToNext()) {
                        // If several rows match, the last one decides the flag.
                        subtitles.changed = (c.getInt(noSubtitlesIndex) == 1)
                    }
                    c.close()
                }

                // Tracks come from the child table keyed by rowid; sort is not selected.
                q = "SELECT name FROM subtitles WHERE disc_item_id = ?"
                a = arrayListOf(itemId.toString())
                rq = RawQuery(q, a)

                c = db.rawQuery2(rq)

                if (c != null) {
                    val nameIndex = c.getColumnIndex("name")

                    while (c.moveToNext()) {
                        val s = Subtitle()
                        // The name column holds a language name or a kind's (Other), mirroring save.
                        val l = Language.findByName(c.getString(nameIndex))
                        s.language = l
                        // For example, a name matching a language gives a LANGUAGE track, a name
                        // equal to the OTHER label gives OTHER, and any other text keeps the kind
                        // a new Subtitle starts with.
                        s.kind = if (l != Language.UNDEFINED) Subtitle.SubtitleKind.LANGUAGE else if (c.getString(nameIndex) == Subtitle.SubtitleKind.OTHER.label) Subtitle.SubtitleKind.OTHER else s.kind
                        subtitles.tracks.add(s)
                    }
                    c.close()
                }

                fields.remove(ItemField.DUMMY_FIELD_SUBTITLES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_STUDIOS)) {
                studios.clear()

                // Only names are read; sort is not restored.
                val q = "SELECT name FROM studios WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if (c != null) {
                    val nameIndex = c.getColumnIndex("name")

                    while (c.moveToNext()) {
                        val su = Studio()
                        su.name = c.getString(nameIndex)
                        studios.add(su)
                    }
                    c.close()
                }

                fields.remove(ItemField.DUMMY_FIELD_STUDIOS)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_MOVIES)) {
                movies.clear()

                // Child movies are kept only as server ids.
                val q = "SELECT id_on_server FROM disc_item_child_movie_items WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if (c != null) {
                    // Inside this block the local idOnServer is a column index that hides the
                    // item's idOnServer property.
                    val idOnServer = c.getColumnIndex("id_on_server")

                    while (c.moveToNext()) {
                        movies.add(c.getString(idOnServer))
                    }
                    c.close()
                }

                fields.remove(ItemField.DUMMY_FIELD_MOVIES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_EPISODES)) {
                episodes.clear()

                // Rows become a map from season to episode list, so the order of seasons is lost
                // once they are in the HashMap.
                val q = "SELECT season_number, episode_number FROM disc_item_episodes WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if (c != null) {
                    val seasonNumberIndex = c.getColumnIndex("season_number")
                    val episodeNumberIndex = c.getColumnIndex("episode_number")

                    var season : Int
                    var episode : Int

                    while (c.moveToNext()) {
                        season = c.getInt(seasonNumberIndex)
                        episode = c.getInt(episodeNumberIndex)

                        // The first row for a season creates its list, so the map never holds a
                        // season without episodes after a load.
                        if (!episodes.containsKey(season)) {
                            episodes[season] = ArrayList<Int>()
                        }

                        // A repeated season and episode pair is stored once. For example, rows
                        // (1,2), (1,2), (1,3) give {1: [2, 3]}.
                        if (!episodes[season]!!.contains(episode)) {
                            episodes[season]!!.add(episode)
                        }
                    }
                    c.close()
                }

                fields.remove(ItemField.DUMMY_FIELD_EPISODES)
            }

            if (fields.contains(ItemField.DUMMY_FIELD_PHYSICAL_DISCS)) {
                physicalDiscs.clear()

                // Selects only the core disc columns. Credits, labels, chapter-name flags and the
                // discs_titles rows written by the save are not read back here.
                val q = "SELECT rowid, name, double_sided, sort, title_mode, bonus_disc, disc_id_side_a, disc_id_side_b, digital_copy FROM discs WHERE disc_item_id = ?"
                val a = arrayListOf(itemId.toString())
                val rq = RawQuery(q, a)

                val c = db.rawQuery2(rq)

                if (c != null) {
                    val rowIdIndex = c.getColumnIndex("rowid")
                    val nameIndex = c.getColumnIndex("name")
                    val doubleSidedIndex = c.getColumnIndex("double_sided")
                    val sortIndex = c.getColumnIndex("sort")
                    val titleModeIndex = c.getColumnIndex("title_mode")
                    val bonusDiscIndex = c.getColumnIndex("bonus_disc")
                    val digitalCopyIndex = c.getColumnIndex("digital_copy")
                    val discIdSideAIndex = c.getColumnIndex("disc_id_side_a")
                    val discIdSideBIndex = c.getColumnIndex("disc_id_side_b")

                    while (c.moveToNext()) {
                        val d = Disc()

                        // The rowid is kept on the Disc, which ties it to its discs_titles rows
                        // through disc_disc_item_id.
                        d.rowId = c.getInt(rowIdIndex)
                        d.name = c.getString(nameIndex)
                        // Each flag column loads as true only when it holds 1.
                        d.isTitleMode = c.getInt(titleModeIndex) == 1
                        d.isDoubleSided = c.getInt(doubleSidedIndex) == 1
                        d.sortOrder = c.getInt(sortIndex)
                        d.isBonusDisc = c.getInt(bonusDiscIndex) == 1
                        d.isDigitalCopy = c.getInt(digitalCopyIndex) == 1
                        d.discIdSideA.value = c.getString(discIdSideAIndex)
                        d.discIdSideB.value = c.getString(discIdSideBIndex)

                        physicalDiscs.add(d)
                    }

                    c.close()
                }

                fields.remove(ItemField.DUMMY_FIELD_PHYSICAL_DISCS)
            }

            // Whatever fields are left need plain disc_items columns or joined lookups, so they
            // are fetched together in one query.
            if (fields.size > 0){
                val rawQuery = buildSelectQuery(fields)
                val c = db.rawQuery2(rawQuery)

                // Only the first row is read. With no cursor, or no matching row, the remaining
                // fields keep the values they already had.
                if (c != null && c.moveToNext()) {

                    for (dataField in fields) {

                        val handler = dataField.handler
                        // Fields without a handler are skipped quietly; a handler that throws
                        // aborts the load through the catch below.
                        handler?.invoke(this, c)
                    }

                    c.close()
                }
            }

            // loading only the completeness field does not recompute it
            if (dataFields.size != 1 || !dataFields.contains(ItemField.COMPLETENESS)) {
                // Recomputes completeness and the missing-field lists from the newly loaded
                // values.
                onLoaded()
            }
        } catch(e : Exception) {
            // Any failure, whether from a query or a handler, is returned as its message instead
            // of being thrown to the caller.
            return e.message
        }

        return null
    }

    /**
     * Writes the item to disc_items and its child tables and returns null on success or an error
     * message. An existing row gets only the requested fields, with each collection field's child
     * rows replaced. A new row gets every column and every collection, whatever the requested
     * fields are.
     */
    override fun saveFieldValues(dataFields : ArrayList<ItemField>) : String? {
        val db = ItemDatabase

        // Any error from opening the database is returned before anything else is tried.
        val dbError = db.ensureOpen()

        if(dbError != null) {
            return dbError
        }

        // Items without a server id are refused, because both the existence check and the UPDATE's
        // WHERE clause match on id_on_server.
        if (TextUtils.isEmpty(idOnServer)) {
            return "Failed to save item to local database: id on server is empty. Please report receipt of this message to support@discshelf.example. Info: item title = ${sortTitle}"
        }

        // The database lock is held for the whole lookup, recompute and write, so no other holder
        // of db.lock can add the same id_on_server between the existence check and the INSERT.
        synchronized(db.lock) {

            val ddb = db.database
            if (ddb != null){

                // -1 marks "not found". If the lookup below finds no row, the insert path runs.
                itemId = -1

                var q = "SELECT ROWID FROM disc_items WHERE id_on_server = ?"
                var a: Array<out Any?>
                val c = ddb.rawQuery(q, arrayOf(idOnServer))

                if (c != null) {

                    if (c.moveToFirst()) {
                        itemId = c.getInt(0)
                    }
                    c.close()
                }
                // The score is recomputed before writing, so the COMPLETENESS column, which stores
                // images.count, reflects the data being saved.
                onLoaded()

                // An existing row is updated field by field; otherwise the else branch inserts a
                // new row.
                if (itemId != -1){

                    // Every statement from here until setTransactionSuccessful either commits
                    // together or is rolled back together.
                    ddb.beginTransaction()
                    try {
                        // This copy hides the parameter, so the removals below only affect this
                        // method's bookkeeping.
                        val dataFields = ArrayList<ItemField>(
                            dataFields)

                        // These fields are never written on update. The ids identify the row, and
                        // the other removed dummy fields are flags computed by onLoaded that have
                        // no column.
                        dataFields.remove(ItemField.ID_ON_SERVER)
                        dataFields.remove(ItemField.ROWID)
                        dataFields.remove(ItemField.DUMMY_FIELD_PHYSICAL_DISCS_DISC_IDS)
                        dataFields.remove(ItemField.DUMMY_FIELD_CONNECTED_TV_SERIES_EPISODES)
                        dataFields.remove(ItemField.DUMMY_FIELD_FRONT_COVER)
                        dataFields.remove(ItemField.DUMMY_FIELD_BACK_COVER)
                        dataFields.remove(ItemField.DUMMY_FIELD_FRONT_COVER_AREA)
                        dataFields.remove(ItemField.DUMMY_FIELD_BACK_COVER_AREA)
                        dataFields.remove(ItemField.DUMMY_FIELD_FRONT_COVER_QUALITY)
                        dataFields.remove(ItemField.DUMMY_FIELD_BACK_COVER_QUALITY)
                        dataFields.remove(ItemField.DUMMY_FIELD_WRITER)
                        dataFields.remove(ItemField.DUMMY_FIELD_DIRECTOR)

                        if (dataFields.contains(ItemField.DUMMY_FIELD_CATEGORIES)){

                            // Each collection field is replaced completely: all old child rows are
                            // deleted first, then one row is inserted per current entry.
                            q = "DELETE FROM categories WHERE disc_item_id = ?"
                            a = arrayOf( itemId.toString() )
                            ddb.execSQL(q, a)

                            for (category : String in crew.categories) {
                                q = "INSERT INTO categories (disc_item_id, name) VALUES (?, ?)"

                                a = arrayOf(itemId.toString(), category)
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_CATEGORIES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_WATCHED_EVENTS)){

                            q = "DELETE FROM watched_events WHERE disc_item_id = ?"
                            a = arrayOf( itemId.toString() )
                            ddb.execSQL(q, a)

                            // The date is bound as the text form of dateTimestamp, and before is
                            // bound as "1" or "0".
                            for (watchedEvent : CreditEntry in crew.calroLia) {
                                q = "INSERT INTO watched_events (disc_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)"
                                a = arrayOf(itemId.toString(), watchedEvent.dateTimestamp.toString(), watchedEvent.name, watchedEvent.notes, watchedEvent.how, if (watchedEvent.before) "1" else "0")
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_PERSONS)){
                            q = "DELETE FROM persons WHERE disc_item_id = ?"
                            a = arrayOf( itemId.toString() )
                            ddb.execSQL(q, a)

                            for(pe : SearchFilter in cast.persons) {
                                q = "INSERT INTO persons (disc_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)"
                                // type is saved as its ordinal and nickname goes into the role
                                // column, matching how loadFieldValues reads them back.
                                a = arrayOf(itemId, pe.idOnServer, pe.fullName, pe.type.ordinal.toString(), pe.nickname, pe.sort.toString())
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_PERSONS)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_GENRES)) {
                            q = "DELETE FROM items_genres WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            // After the delete, an empty genre list leaves the item with no
                            // genres.
                            if (!tags.genres.isEmpty()) {

                                q =
                                    "INSERT INTO items_genres (disc_item_id, genre_id) SELECT ${itemId}, genres.ROWID FROM genres WHERE name IN (${tags.genreNamesForSql()})"
                                ddb.execSQL(q)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_GENRES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_AUDIO_TRACKS)) {
                            q = "DELETE FROM audiotracks WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (at : AudioTrack in audioTracks){
                                q = "INSERT INTO audiotracks (disc_item_id, name, type, channels, sort) VALUES (?, ?, ?, ?, ?)"
                                // LANGUAGE tracks store the language's display name and other
                                // tracks store their kind label; this is the pairing
                                // loadFieldValues undoes.
                                a = arrayOf(itemId, if (at.kind == AudioTrack.AudioKind.LANGUAGE) at.language.displayName else at.kind.label, at.type.label, at.channels.label, at.sort.toString())
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_AUDIO_TRACKS)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_SUBTITLES)) {
                            q = "DELETE FROM subtitles WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (s : Subtitle in subtitles.tracks){
                                q = "INSERT INTO subtitles (disc_item_id, name, sort) VALUES (?, ?, ?)"
                                // Same name encoding as audio tracks: a language display name for
                                // LANGUAGE entries, otherwise the kind label.
                                a = arrayOf(itemId, if (s.kind == Subtitle.SubtitleKind.LANGUAGE) s.language.displayName else s.kind.label, s.sort.toString())
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_SUBTITLES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_PHYSICAL_DISCS)) {

                            // Titles are deleted first because they are found through the discs
                            // rows; deleting discs first would leave this subquery empty and the
                            // old titles orphaned.
                            q = "DELETE FROM discs_titles WHERE disc_disc_item_id IN (SELECT ROWID FROM discs WHERE disc_item_id = ?)"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            q = "DELETE FROM discs WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            // The loop index, not the disc's own sortOrder, becomes the sort
                            // column, so list order is what persists.
                            physicalDiscs.forEachIndexed { i, d ->

                                val v = ContentValues()
                                v.put("disc_item_id", itemId)
                                v.put("name", d.name)
                                v.put("double_sided", if (d.isDoubleSided) 1 else 0)
                                v.put("disc_id_side_a", d.discIdSideA.value)
                                v.put("disc_id_side_b", d.discIdSideB.value)
                                v.put("title_mode", if (d.isTitleMode) 1 else 0)
                                v.put("bonus_disc", if (d.isBonusDisc) 1 else 0)
                                v.put("digital_copy", if (d.isDigitalCopy) 1 else 0)
                                v.put("credits_start_side_a", d.creditsStartSideA)
                                v.put("credits_start_side_b", d.creditsStartSideB)
                                v.put("second_credits_start_side_a", d.secondCreditsStartSideA)
                                v.put("second_credits_start_side_b", d.secondCreditsStartSideB)
                                v.put("main_movie_label_side_a", d.mainMovieLabelSideA)
                                v.put("main_movie_label_side_b", d.mainMovieLabelSideB)
                                v.put("second_main_movie_label_side_a", d.secondMainMovieLabelSideA)
                                v.put("second_main_movie_label_side_b", d.secondMainMovieLabelSideB)
                                v.put("chapternames_not_included", if (d.isChapterNamesNotIncluded) 1 else 0)
                                v.put("sort", i)
                                // insert returns the new discs rowid, which links every title and
                                // chapter row below to this disc.
                                val discDiscItemId = ddb.insert("discs", null, v)

                                for (t : TitleEntry in d.tracks) {

                                    val tv = ContentValues()
                                    tv.put("disc_disc_item_id", discDiscItemId)
                                    tv.put("side", t.side)
                                    tv.put("title", t.title)
                                    // Title rows use chapter 0; chapter rows carry the same side
                                    // and title with their own chapter number.
                                    tv.put("chapter", 0)
                                    tv.put("hours", t.hours)
                                    tv.put("minutes", t.minutes)
                                    tv.put("seconds", t.seconds)
                                    tv.put("frames", t.frames)
                                    tv.put("frames_per_second", t.framesPerSecond)
                                    tv.put("title_text", t.titleText ?: "")
                                    // Only title rows store mpls and main_movie; chapter rows
                                    // leave those columns out.
                                    tv.put("mpls", t.mpls)
                                    tv.put("main_movie", if (t.isMainMovie) 1 else 0)
                                    tv.put("contains_episode", if (t.containsEpisode) 1 else 0)
                                    tv.put("season", t.season)
                                    tv.put("episode", t.episode)

                                    // chapter rows are inserted before their title row
                                    for (ch : ChapterEntry in t.chapters) {
                                        val cv = ContentValues()
                                        cv.put("disc_disc_item_id", discDiscItemId)
                                        cv.put("side", t.side)
                                        cv.put("title", t.title)
                                        cv.put("chapter", ch.chapter)
                                        cv.put("hours", ch.hours)
                                        cv.put("minutes", ch.minutes)
                                        cv.put("seconds", ch.seconds)
                                        cv.put("frames", ch.frames)
                                        cv.put("frames_per_second", ch.framesPerSecond)
                                        cv.put("title_text", ch.titleText ?: "")
                                        cv.put("contains_episode", if (ch.containsEpisode) 1 else 0)
                                        cv.put("season", ch.season)
                                        cv.put("episode", ch.episode)

                                        ddb.insert("discs_titles", null, cv)
                                    }

                                    // Chapter rows were already inserted, so every
                                    // disc_disc_item_id, side and title group gets its chapters
                                    // before its title row.
                                    ddb.insert("discs_titles", null, tv)
                                }
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_PHYSICAL_DISCS)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_STUDIOS)) {

                            q = "DELETE FROM studios WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (s : Studio in studios){
                                q = "INSERT INTO studios (disc_item_id, name, sort) VALUES (?, ?, ?)"
                                // sort comes from each Studio, unlike discs, where the list index
                                // is used.
                                a = arrayOf(itemId, s.name, s.sort.toString())
                                ddb.execSQL(q, a)
                            }


                            dataFields.remove(ItemField.DUMMY_FIELD_STUDIOS)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_MOVIES)) {

                            q = "DELETE FROM disc_item_child_movie_items WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (m : String in movies){
                                q = "INSERT INTO disc_item_child_movie_items (disc_item_id, id_on_server) VALUES (?, ?)"
                                a = arrayOf(itemId, m)
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_MOVIES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_EPISODES)) {

                            q = "DELETE FROM disc_item_episodes WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            // One row per season and episode pair. For example, {2: [1, 4]} writes
                            // (2,1) and (2,4).
                            for ((k, v) in episodes) {
                                var v1: ContentValues
                                for (episode in v) {
                                    v1 = ContentValues()
                                    v1.put("disc_item_id", itemId)
                                    v1.put("season_number", k)
                                    v1.put("episode_number", episode)
                                    ddb.insert("disc_item_episodes", null, v1)
                                }
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_EPISODES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_DISC_TYPES)){

                            q = "DELETE FROM disc_items_types WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (discType : DiscType in discTypes){

                                val name = discType.label

                                // The type id is looked up by label in disc_item_types. A label
                                // with no row there binds NULL through the subquery and still
                                // inserts a row.
                                q = "INSERT INTO disc_items_types (disc_item_id, disc_item_type_id) VALUES (?, (SELECT ROWID FROM disc_item_types WHERE name = ?))"
                                a = arrayOf(itemId, name)
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_DISC_TYPES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_DIGITAL_COPIES)){

                            q = "DELETE FROM disc_items_digital_copies WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (digitalCopy : String in digitalCopies){
                                // Digital copies, region codes and high dynamic ranges are linked
                                // by name_internal. A name with no matching row is stored with a
                                // NULL id.
                                q = "INSERT INTO disc_items_digital_copies (disc_item_id, digital_copy_id) VALUES (?, (SELECT ROWID FROM digital_copies WHERE name_internal = ?))"
                                a = arrayOf(itemId, digitalCopy)
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_DIGITAL_COPIES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_REGION_CODES)){

                            q = "DELETE FROM disc_items_region_codes WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (regionCode : String in regionCodes) {
                                q = "INSERT INTO disc_items_region_codes (disc_item_id, region_code_id) VALUES (?, (SELECT ROWID FROM region_codes WHERE name_internal = ?))"
                                a = arrayOf(itemId, regionCode)
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_REGION_CODES)
                        }

                        if (dataFields.contains(ItemField.DUMMY_FIELD_HIGH_DYNAMIC_RANGES)){

                            q = "DELETE FROM disc_items_high_dynamic_ranges WHERE disc_item_id = ?"
                            a = arrayOf(itemId.toString())
                            ddb.execSQL(q, a)

                            for (hdr : String in highDynamicRanges) {
                                q = "INSERT INTO disc_items_high_dynamic_ranges (disc_item_id, high_dynamic_range_id) VALUES (?, (SELECT ROWID FROM high_dynamic_ranges WHERE name_internal = ?))"
                                a = arrayOf(itemId, hdr)
                                ddb.execSQL(q, a)
                            }

                            dataFields.remove(ItemField.DUMMY_FIELD_HIGH_DYNAMIC_RANGES)
                        }


                        // Collects the fields that got a SET clause, so any field still unhandled
                        // can be found afterwards.
                        val beenProcessed = ArrayList<ItemField>()

                        if (dataFields.size > 0) {

                            val arguments = ArrayList<String?>()
                            q = "UPDATE disc_items SET "
                            for(df in dataFields) {
                                // Fields skipped here are not marked as processed, so they remain
                                // in dataFields and make the save fail below.
                                if (df.key.isNullOrEmpty() || !df.itemTypes.contains(ItemType.DISC)) {
                                    continue
                                }

                                // This first when adds the SET clause and the second adds its
                                // value. Each field contributes exactly one "?" and one argument,
                                // in the same order, which keeps placeholders and values aligned.
                                when (df) {
                                    ItemField.GROUP -> {
                                        // The group is written as the rowid of the groups row
                                        // whose name_internal matches the bound label.
                                        q += "${df.key} = (SELECT rowid FROM groups WHERE name_internal = ?), "
                                    }
                                    ItemField.RELEASE_COUNTRY -> {
                                        // The country is written as the rowid of the countries row
                                        // whose name equals the bound display name.
                                        q += "${df.key} = (SELECT rowid FROM countries WHERE name = ?), "
                                    }
                                    else -> {
                                        q += "${df.key} = ?, "
                                    }
                                }

                                when (df) {

                                    ItemField.GROUP -> { arguments.add(crew.group.label) }

                                    ItemField.RELEASE_COUNTRY -> { arguments.add(releaseCountry.displayName) }

                                    ItemField.CONNECTED_SERIE_ITEM_ID -> { arguments.add(connectedSerieItemId) }

                                    ItemField.CONNECTED_MOVIE_ITEM_ID -> { arguments.add(connectedMovieItemId) }

                                    // The box set title goes into the PARENT_ID_ON_SERVER column.
                                    ItemField.PARENT_ID_ON_SERVER -> { arguments.add(boxSetInfo.title) }

                                    ItemField.IS_BOX_SET -> { arguments.add(if (boxSetInfo.isBoxSet) "1" else "0") }

                                    ItemField.IS_BOX_SET_ON_SERVER -> { arguments.add(if (boxSetInfo.isOnServer) "1" else "0") }

                                    ItemField.IS_BOX_SET_PARENT_IN_COLLECTION -> { arguments.add(if (boxSetInfo.isParentInCollection) "1" else "0") }

                                    ItemField.LOCAL_ID -> { arguments.add(localId2) }

                                    ItemField.IS_LOCAL -> { arguments.add(if (isLocal) "1" else "0") }

                                    // The TITLE column takes sortTitle, SORT_TITLE takes
                                    // originalTitle and ORIGINAL_TITLE takes originalTitle4; the
                                    // insert path uses the same pairing.
                                    ItemField.TITLE -> { arguments.add(sortTitle) }

                                    ItemField.ORIGINAL_TITLE -> { arguments.add(originalTitle4) }

                                    ItemField.SORT_TITLE -> { arguments.add(originalTitle) }

                                    ItemField.BARCODE -> { arguments.add(barcode) }

                                    // The RUNNING_TIME column is written from position.
                                    ItemField.RUNNING_TIME -> { arguments.add(position.toString()) }

                                    ItemField.PRODUCTION_YEAR -> { arguments.add(productionYear.toString()) }

                                    ItemField.DESCRIPTION -> { arguments.add(description) }

                                    ItemField.RELEASE_DATE -> { arguments.add(releaseDate.toString()) }

                                    ItemField.PARENTAL_RATING -> { arguments.add(parentalRating.position.toString()) }

                                    ItemField.PARENTAL_DESCRIPTION -> { arguments.add(parentalRating.description) }

                                    ItemField.SERIE_PARENTAL_RATING -> { arguments.add(seriesParentalRating.toString()) }

                                    ItemField.ADULT_PARENTAL_RATING -> { arguments.add(adultParentalRating.toString()) }

                                    ItemField.ASPECT_RATIO -> { arguments.add(aspectRatio) }

                                    ItemField.VIDEO_STANDARD -> { arguments.add(videoStandard.label) }

                                    ItemField.MASTERED_IN_4K -> { arguments.add(if (mastered4K) "1" else "0") }

                                    ItemField.COVER_TYPE -> { arguments.add(cover.type) }

                                    ItemField.IS_SLIP_COVER -> { arguments.add(if (cover.isSlipCover) "1" else "0") }

                                    ItemField.MAX_COVER_WIDTH_FRONT -> { arguments.add(cover.maxWidthFront.toString()) }

                                    ItemField.MAX_COVER_HEIGHT_FRONT -> { arguments.add(cover.maxHeightFront.toString()) }

                                    ItemField.MAX_COVER_WIDTH_BACK -> { arguments.add(cover.maxWidthBack.toString()) }

                                    ItemField.MAX_COVER_HEIGHT_BACK -> { arguments.add(cover.maxHeightBack.toString()) }

                                    ItemField.IMDB -> { arguments.add(imdbId) }

                                    ItemField.IS_NO_IMDB_ID -> { arguments.add(if (noImdbId) "1" else "0") }

                                    ItemField.EXTRA_FEATURES -> { arguments.add(extraFeatures) }

                                    // The RATING column is written from price.
                                    ItemField.RATING -> { arguments.add(price.toString()) }

                                    ItemField.IS_3D -> { arguments.add(if (is3d) "1" else "0") }

                                    ItemField.EDITION -> { arguments.add(edition) }

                                    ItemField.MEDIA_TYPE -> { arguments.add(mediaType) }

                                    // Zero or negative counts are bound as NULL, the same as on
                                    // insert.
                                    ItemField.COUNT_AS -> { arguments.add(if (countAs > 0) countAs.toString() else null) }

                                    ItemField.IS_WORK_AS_TV_SERIES -> { arguments.add(if (isWorkAsTvSeries) "1" else "0") }

                                    // The "no subtitles" column is written from subtitles.changed,
                                    // the state behind noSubtitlesFlag.
                                    ItemField.IS_NO_SUBTITLES -> { arguments.add(if (subtitles.changed) "1" else "0") }

                                    ItemField.IS_NO_EXTRA -> { arguments.add(if (noExtra) "1" else "0") }

                                    ItemField.IS_PERSONS_INHERITED -> { arguments.add(if (cast.isInherited) "1" else "0") }

                                    ItemField.IS_PERSONS_COMPLETE -> { arguments.add(if (cast.isComplete) "1" else "0") }

                                    ItemField.ACTORS_COUNT -> { arguments.add(cast.actorsCount.toString()) }

                                    // The COMPLETENESS column stores images.count, which onLoaded
                                    // recomputed above.
                                    ItemField.COMPLETENESS -> { arguments.add(images.count.toString()) }

                                    ItemField.IS_DATA_PERSONALIZED -> { arguments.add(if (dataPersonalized) "1" else "0") }

                                    ItemField.IS_COVERS_PERSONALIZED -> { arguments.add(if (cover.isPersonalized) "1" else "0") }

                                    ItemField.DATA_CHANGED -> { arguments.add(dbId?.toString()) }

                                    ItemField.COVERS_CHANGED -> { arguments.add(cover.changed?.toString()) }

                                    ItemField.DATA_LOCKED -> { arguments.add(if (dataLocked) "1" else "0") }

                                    ItemField.COVERS_LOCKED -> { arguments.add(if (cover.isLocked) "1" else "0") }

                                    ItemField.ACTUALLY_LOADED_ACTORS -> { arguments.add(cast.loadedActorsCount.toString()) }

                                    ItemField.COLLECTION_NUMBER -> { arguments.add(crew.collectionNumber.toString()) }

                                    ItemField.PERSONAL_ONLINE -> { arguments.add(if (crew.online) "1" else "0") }

                                    ItemField.IS_PERSONAL -> { arguments.add(if (isPrivate) "1" else "0") }

                                    ItemField.PERSONAL_ADDED_DATE -> { arguments.add(ItemDatabase.toValidDateString(crew.addedDate)) }

                                    ItemField.LENT_TO -> { arguments.add(crew.loan.lentTo) }

                                    ItemField.LENT_DUE -> { arguments.add(crew.loan.lentDue?.toString()) }

                                    ItemField.PERSONAL_TITLE -> { arguments.add(crew.personalTitle) }

                                    ItemField.PERSONAL_SORT_TITLE -> { arguments.add(crew.personalSortTitle) }

                                    ItemField.PERSONAL_RATING -> { arguments.add(crew.personalRating.toString()) }

                                    ItemField.LOCATION -> { arguments.add(crew.location) }

                                    ItemField.PURCHASE_DATE -> { arguments.add(crew.purchaseDate?.toString()) }

                                    ItemField.PURCHASE_PRICE -> { arguments.add(crew.purchasePrice.toString()) }

                                    ItemField.PURCHASE_CURRENCY -> { arguments.add(crew.purchaseCurrency) }

                                    ItemField.PURCHASE_PLACE -> { arguments.add(crew.purchasePlace) }

                                    ItemField.VALUE_DATE -> { arguments.add(crew.valueDate?.toString()) }

                                    ItemField.VALUE_PRICE -> { arguments.add(crew.valuePrice.toString()) }

                                    ItemField.VALUE_CURRENCY -> { arguments.add(crew.valueCurrency) }

                                    ItemField.CONDITION -> { arguments.add(crew.condition) }

                                    ItemField.NOTES -> { arguments.add(crew.notes) }

                                    ItemField.PERSONAL_TAGS -> { arguments.add(crew.personalTags) }

                                    ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> { arguments.add(if (crew.excludeFromZalviMex) "1" else "0") }

                                    ItemField.EXCLUDE_FROM_MOBILE_SOFTWARE -> { arguments.add(if (crew.excludeFromMobileSoftware) "1" else "0") }

                                    ItemField.INVISIBLE_TO_FRIENDS -> { arguments.add(if (crew.invisibleToFriends) "1" else "0") }

                                    ItemField.TITLE_LOCATIONS -> { arguments.add(notes) }

                                    ItemField.DUNE_PATHS -> { arguments.add(crew.dunePaths) }

                                    ItemField.PERSONAL_DATA_CHANGED -> { arguments.add(crew.personalDataChanged?.toString()) }

                                    ItemField.XBMC_PATHS -> { arguments.add(crew.xbmcPaths) }

                                    // CHECKED is always reset to "0" whenever it is saved.
                                    ItemField.CHECKED -> { arguments.add("0") }

                                    ItemField.PERSONAL_COUNT_AS -> { arguments.add(if (crew.personalCount > 0) crew.personalCount.toString() else null) }

                                    else -> {
                                        // A disc field with a column but no value mapping here
                                        // makes the whole save fail and roll back, instead of
                                        // writing a wrong value.
                                        throw Exception("Disc.saveToDataBase() data field $df value not put into arguments array.")
                                    }
                                }

                                beenProcessed.add(df)
                            }

                            // Drops the trailing ", " left by the last SET clause.
                            q = q.substring(0, q.length - 2) // remove comma

                            q += " WHERE id_on_server = ?"

                            // The WHERE argument is added last to match the final placeholder.
                            arguments.add(idOnServer)

                            ddb.execSQL(q, arguments.toArray())
                        }

                        // remove data fields which have been processed...
                        dataFields.removeAll(beenProcessed)

                        // Whatever is left is a field that no block handled. Throwing here skips
                        // setTransactionSuccessful, so every change made above is rolled back.
                        if(!dataFields.isEmpty()) {
                            throw(Exception("Disc.saveToDataBase() not handled ${TextUtils.join(",", dataFields)} data fields"))
                        }

                        // Without this call, endTransaction rolls back instead of committing.
                        ddb.setTransactionSuccessful()
                    } catch (ex : Exception) {
                        // Returning from the catch still runs the finally block. The transaction
                        // has not been marked successful, so it ends with a rollback.
                        return ex.message
                    } finally {
                        ddb.endTransaction()
                    }

                } else {

                    // Insert path for an item with no disc_items row: the full row and all child
                    // rows are written in one transaction.
                    ddb.beginTransaction()
                    try {
                        // column, value expression, bound value
                        val columns = arrayOf(
                            Triple(ItemField.ID_ON_SERVER.key, "?", idOnServer),
                            Triple(ItemField.CONNECTED_SERIE_ITEM_ID.key, "?", connectedSerieItemId),
                            Triple(ItemField.CONNECTED_MOVIE_ITEM_ID.key, "?", connectedMovieItemId),
                            Triple(ItemField.PARENT_ID_ON_SERVER.key, "?", boxSetInfo.title),
                            Triple(ItemField.IS_BOX_SET.key, "?", if (boxSetInfo.isBoxSet) "1" else "0"),
                            Triple(ItemField.IS_BOX_SET_ON_SERVER.key, "?", if (boxSetInfo.isOnServer) "1" else "0"),
                            Triple(ItemField.IS_BOX_SET_PARENT_IN_COLLECTION.key, "?", if (boxSetInfo.isParentInCollection) "1" else "0"),
                            Triple(ItemField.LOCAL_ID.key, "?", localId2),
                            Triple(ItemField.IS_LOCAL.key, "?", if (isLocal) "1" else "0"),
                            Triple(ItemField.TITLE.key, "?", sortTitle),
                            Triple(ItemField.ORIGINAL_TITLE.key, "?", originalTitle4),
                            Triple(ItemField.SORT_TITLE.key, "?", originalTitle),
                            Triple(ItemField.RELEASE_COUNTRY.key, "(SELECT ROWID FROM countries WHERE name=?)", releaseCountry.displayName),
                            Triple("disc_item_type_id", "(SELECT ROWID FROM disc_item_types WHERE name=?)", getMainDiscType().label),
                            Triple(ItemField.BARCODE.key, "?", barcode),
                            Triple(ItemField.RUNNING_TIME.key, "?", position.toString()),
                            Triple(ItemField.PRODUCTION_YEAR.key, "?", productionYear.toString()),
                            Triple(ItemField.DESCRIPTION.key, "?", description),
                            Triple(ItemField.RELEASE_DATE.key, "?", db.toValidDateString(releaseDate)),
                            Triple(ItemField.PARENTAL_RATING.key, "?", parentalRating.position.toString()),
                            Triple(ItemField.PARENTAL_DESCRIPTION.key, "?", parentalRating.description),
                            Triple(ItemField.SERIE_PARENTAL_RATING.key, "?", seriesParentalRating),
                            Triple(ItemField.ADULT_PARENTAL_RATING.key, "?", adultParentalRating),
                            Triple(ItemField.ASPECT_RATIO.key, "?", if (!TextUtils.isEmpty(aspectRatio)) aspectRatio else null),
                            Triple(ItemField.VIDEO_STANDARD.key, "?", videoStandard.label),
                            Triple(ItemField.MASTERED_IN_4K.key, "?", if (mastered4K) "1" else "0"),
                            Triple(ItemField.COVER_TYPE.key, "?", cover.type),
                            Triple(ItemField.IS_SLIP_COVER.key, "?", if (cover.isSlipCover) "1" else "0"),
                            Triple(ItemField.MAX_COVER_WIDTH_FRONT.key, "?", cover.maxWidthFront.toString()),
                            Triple(ItemField.MAX_COVER_HEIGHT_FRONT.key, "?", cover.maxHeightFront.toString()),
                            Triple(ItemField.MAX_COVER_WIDTH_BACK.key, "?", cover.maxWidthBack.toString()),
                            Triple(ItemField.MAX_COVER_HEIGHT_BACK.key, "?", cover.maxHeightBack.toString()),
                            Triple(ItemField.IMDB.key, "?", imdbId),
                            Triple(ItemField.IS_NO_IMDB_ID.key, "?", noImdbId),
                            Triple(ItemField.EXTRA_FEATURES.key, "?", extraFeatures),
                            Triple(ItemField.RATING.key, "?", price.toString()),
                            Triple(ItemField.IS_3D.key, "?", if (is3d) "1" else "0"),
                            Triple(ItemField.EDITION.key, "?", edition),
                            Triple(ItemField.MEDIA_TYPE.key, "?", mediaType),
                            Triple(ItemField.COUNT_AS.key, "?", if (countAs > 0) countAs.toString() else null),
                            Triple(ItemField.IS_WORK_AS_TV_SERIES.key, "?", if (isWorkAsTvSeries) "1" else "0"),
                            Triple(ItemField.IS_NO_SUBTITLES.key, "?", if (subtitles.changed) "1" else "0"),
                            Triple(ItemField.IS_NO_EXTRA.key, "?", if (noExtra) "1" else "0"),
                            Triple(ItemField.IS_PERSONS_INHERITED.key, "?", if (cast.isInherited) "1" else "0"),
                            Triple(ItemField.IS_PERSONS_COMPLETE.key, "?", if (cast.isComplete) "1" else "0"),
                            Triple(ItemField.ACTORS_COUNT.key, "?", cast.actorsCount.toString()),
                            Triple(ItemField.COMPLETENESS.key, "?", images.count.toString()),
                            Triple(ItemField.IS_DATA_PERSONALIZED.key, "?", if (dataPersonalized) "1" else "0"),
                            Triple(ItemField.IS_COVERS_PERSONALIZED.key, "?", if (cover.isPersonalized) "1" else "0"),
                            Triple(ItemField.DATA_CHANGED.key, "?", ItemDatabase.toValidDateString(dbId)),
                            Triple(ItemField.COVERS_CHANGED.key, "?", ItemDatabase.toValidDateString(cover.changed)),
                            Triple(ItemField.DATA_LOCKED.key, "?", if (dataLocked) "1" else "0"),
                            Triple(ItemField.COVERS_LOCKED.key, "?", if (cover.isLocked) "1" else "0"),
                            Triple(ItemField.ACTUALLY_LOADED_ACTORS.key, "?", cast.loadedActorsCount.toString()),
                            Triple(ItemField.GROUP.key, "(SELECT ROWID FROM groups WHERE name_internal=?)", crew.group.label),
                            Triple(ItemField.COLLECTION_NUMBER.key, "?", crew.collectionNumber.toString()),
                            Triple(ItemField.PERSONAL_ONLINE.key, "?", if (crew.online) "1" else "0"),
                            Triple(ItemField.IS_PERSONAL.key, "?", if (isPrivate) "1" else "0"),
                            Triple(ItemField.PERSONAL_ADDED_DATE.key, "?", ItemDatabase.toValidDateString(crew.addedDate)),
                            Triple(ItemField.LENT_TO.key, "?", if (!TextUtils.isEmpty(crew.loan.lentTo)) crew.loan.lentTo else null),
                            Triple(ItemField.LENT_DUE.key, "?", if (!TextUtils.isEmpty(crew.loan.lentTo)) ItemDatabase.toValidDateString(crew.loan.lentDue) else null),
                            Triple(ItemField.PERSONAL_TITLE.key, "?", crew.personalTitle),
                            Triple(ItemField.PERSONAL_SORT_TITLE.key, "?", crew.personalSortTitle),
                            Triple(ItemField.PERSONAL_RATING.key, "?", crew.personalRating.toString()),
                            Triple(ItemField.LOCATION.key, "?", crew.location),
                            Triple(ItemField.PURCHASE_DATE.key, "?", ItemDatabase.toValidDateString(crew.purchaseDate)),
                            Triple(ItemField.PURCHASE_PRICE.key, "?", crew.purchasePrice.toString()),
                            Triple(ItemField.PURCHASE_CURRENCY.key, "?", crew.purchaseCurrency),
                            Triple(ItemField.PURCHASE_PLACE.key, "?", crew.purchasePlace),
                            Triple(ItemField.VALUE_DATE.key, "?", ItemDatabase.toValidDateString(crew.valueDate)),
                            Triple(ItemField.VALUE_PRICE.key, "?", crew.valuePrice.toString()),
                            Triple(ItemField.VALUE_CURRENCY.key, "?", crew.valueCurrency),
                            Triple(ItemField.CONDITION.key, "?", crew.condition),
                            Triple(ItemField.NOTES.key, "?", crew.notes),
                            Triple(ItemField.PERSONAL_TAGS.key, "?", crew.personalTags),
                            Triple(ItemField.EXCLUDE_FROM_ONLINE_COLLECTION.key, "?", if (crew.excludeFromZalviMex) "1" else "0"),
                            Triple(ItemField.EXCLUDE_FROM_MOBILE_SOFTWARE.key, "?", if (crew.excludeFromMobileSoftware) "1" else "0"),
                            Triple(ItemField.INVISIBLE_TO_FRIENDS.key, "?", if (crew.invisibleToFriends) "1" else "0"),
                            Triple(ItemField.TITLE_LOCATIONS.key, "?", notes),
                            Triple(ItemField.DUNE_PATHS.key, "?", crew.dunePaths),
                            Triple(ItemField.PERSONAL_DATA_CHANGED.key, "?", ItemDatabase.toValidDateString(crew.personalDataChanged)),
                            Triple(ItemField.XBMC_PATHS.key, "?", crew.xbmcPaths),
                            Triple(ItemField.CHECKED.key, "?", "0"),
                            Triple(ItemField.PERSONAL_COUNT_AS.key, "?", if (crew.personalCount > 0) crew.personalCount.toString() else null)
                        )

                        // Each triple adds one column name and one value expression. Every
                        // expression holds exactly one "?", so the third parts bind in the same
                        // order.
                        q = "INSERT INTO disc_items (" + columns.joinToString(",") { it.first } + ") VALUES (" + columns.joinToString(",") { it.second } + ")"
                        // Bound values may be null, and some are not strings; each one binds to
                        // the placeholder at the same position.
                        val values = columns.map { it.third }.toTypedArray()
                        ddb.execSQL(q, values)

                        // every placeholder must have a bound value
                        if (q.filter { it == '?' }.length != values.size) {
                            // This message is returned after the INSERT has run, without marking
                            // the transaction successful, so the new row is rolled back. values[0]
                            // is the id on server.
                            return "The insertion of the title in the local database failed. Pressing synchronize on the settings page will likely add the title. Please report receipt of this message to support@discshelf.example. Info: values count = ${values.size}, item id = ${values[0]}."
                        }

                        // Reads back the new rowid, which becomes itemId and the key of every
                        // child row inserted below.
                        val rc = ddb.rawQuery("SELECT ROWID FROM disc_items WHERE id_on_server = ?", arrayOf(idOnServer))
                        if (rc != null) {
                            if (rc.moveToFirst()) {
                                itemId = rc.getInt(0)
                            }
                            rc.close()
                        }

                        // On insert every collection is written whatever dataFields asks for. No
                        // deletes are needed, since the row is new.
                        for (watchedEvent : CreditEntry in crew.calroLia) {
                            q = "INSERT INTO watched_events (disc_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)"
                            a = arrayOf(itemId, watchedEvent.dateTimestamp.toString(), watchedEvent.name, watchedEvent.notes, watchedEvent.how, if (watchedEvent.before) "1" else "0")
                            ddb.execSQL(q, a)
                        }

                        for (category : String in crew.categories) {
                            q = "INSERT INTO categories (disc_item_id, name) VALUES (?, ?)"
                            a = arrayOf(itemId, category)
                            ddb.execSQL(q, a)
                        }

                        if (tags.genres.size > 0) {
                            // Same INSERT ... SELECT as the update path; genre names with no
                            // genres row are skipped.
                            q = "INSERT INTO items_genres (disc_item_id, genre_id) SELECT ${itemId}, genres.ROWID FROM genres WHERE name IN (${tags.genreNamesForSql()})"
                            ddb.execSQL(q)
                        }

                        for (pe : SearchFilter in cast.persons) {
                            q = "INSERT INTO persons (disc_item_id, id_on_server, name, type, role, sort) VALUES (?, ?, ?, ?, ?, ?)"
                            a = arrayOf(itemId, pe.idOnServer, pe.fullName, pe.type.ordinal.toString(), pe.nickname, pe.sort.toString())
                            ddb.execSQL(q, a)
                        }

                        for (at : AudioTrack in audioTracks) {
                            q = "INSERT INTO audiotracks (disc_item_id, name, type, channels, sort) VALUES (?, ?, ?, ?, ?)"
                            a = arrayOf(itemId, if (at.kind == AudioTrack.AudioKind.LANGUAGE) at.language.displayName else at.kind.label, at.type.label, at.channels.label, at.sort.toString())
                            ddb.execSQL(q, a)
                        }

                        for (s : Subtitle in subtitles.tracks) {
                            q = "INSERT INTO subtitles (disc_item_id, name, sort) VALUES (?, ?, ?)"
                            a = arrayOf(itemId, if (s.kind == Subtitle.SubtitleKind.LANGUAGE) s.language.displayName else s.kind.label, s.sort.toString())
                            ddb.execSQL(q, a)
                        }

                        // Discs, titles and chapters are written exactly as in the update path,
                        // with the list index as sort.
                        physicalDiscs.forEachIndexed { i, d ->

                            val v = ContentValues()
                            v.put("disc_item_id", itemId)
                            v.put("name", d.name)
                            v.put("double_sided", if (d.isDoubleSided) 1 else 0)
                            v.put("disc_id_side_a", d.discIdSideA.value)
                            v.put("disc_id_side_b", d.discIdSideB.value)
                            v.put("title_mode", if (d.isTitleMode) 1 else 0)
                            v.put("bonus_disc", if (d.isBonusDisc) 1 else 0)
                            v.put("digital_copy", if (d.isDigitalCopy) 1 else 0)
                            v.put("credits_start_side_a", d.creditsStartSideA)
                            v.put("credits_start_side_b", d.creditsStartSideB)
                            v.put("second_credits_start_side_a", d.secondCreditsStartSideA)
                            v.put("second_credits_start_side_b", d.secondCreditsStartSideB)
                            v.put("main_movie_label_side_a", d.mainMovieLabelSideA)
                            v.put("main_movie_label_side_b", d.mainMovieLabelSideB)
                            v.put("second_main_movie_label_side_a", d.secondMainMovieLabelSideA)
                            v.put("second_main_movie_label_side_b", d.secondMainMovieLabelSideB)
                            v.put("chapternames_not_included", if (d.isChapterNamesNotIncluded) 1 else 0)
                            v.put("sort", i)
                            val discDiscItemId = ddb.insert("discs", null, v)

                            for (t : TitleEntry in d.tracks) {

                                val tv = ContentValues()
                                tv.put("disc_disc_item_id", discDiscItemId)
                                tv.put("side", t.side)
                                tv.put("title", t.title)
                                tv.put("chapter", 0)
                                tv.put("hours", t.hours)
                                tv.put("minutes", t.minutes)
                                tv.put("seconds", t.seconds)
                                tv.put("frames", t.frames)
                                tv.put("frames_per_second", t.framesPerSecond)
                                // Unlike the chapter rows, a null titleText is passed through here
                                // as it is.
                                tv.put("title_text", t.titleText)
                                tv.put("mpls", t.mpls)
                                tv.put("main_movie", if (t.isMainMovie) 1 else 0)
                                tv.put("contains_episode", if (t.containsEpisode) 1 else 0)
                                tv.put("season", t.season)
                                tv.put("episode", t.episode)

                                for (ch : ChapterEntry in t.chapters) {
                                    val cv = ContentValues()
                                    cv.put("disc_disc_item_id", discDiscItemId)
                                    cv.put("side", t.side)
                                    cv.put("title", t.title)
                                    cv.put("chapter", ch.chapter)
                                    cv.put("hours", ch.hours)
                                    cv.put("minutes", ch.minutes)
                                    cv.put("seconds", ch.seconds)
                                    cv.put("frames", ch.frames)
                                    cv.put("frames_per_second", ch.framesPerSecond)
                                    cv.put("title_text", ch.titleText ?: "")
                                    cv.put("contains_episode", if (ch.containsEpisode) 1 else 0)
                                    cv.put("season", ch.season)
                                    cv.put("episode", ch.episode)
                                    ddb.insert("discs_titles", null, cv)
                                }

                                ddb.insert("discs_titles", null, tv)
                            }
                        }

                        for (m : String in movies) {
                            q = "INSERT INTO disc_item_child_movie_items (disc_item_id, id_on_server) VALUES (?, ?)"
                            a = arrayOf(itemId, m)
                            ddb.execSQL(q, a)
                        }

                        for ((k, v) in episodes) {
                            var v1: ContentValues
                            for (episode in v) {
                                v1 = ContentValues()
                                v1.put("disc_item_id", itemId)
                                v1.put("season_number", k)
                                v1.put("episode_number", episode)
                                ddb.insert("disc_item_episodes", null, v1)
                            }
                        }

                        for (s : Studio in studios) {
                            q = "INSERT INTO studios (disc_item_id, name, sort) VALUES (?, ?, ?)"
                            a = arrayOf(itemId, s.name, s.sort.toString())
                            ddb.execSQL(q, a)
                        }

                        for (discType : DiscType in discTypes) {
                            q = "INSERT INTO disc_items_types (disc_item_id, disc_item_type_id) VALUES (?, (SELECT ROWID FROM disc_item_types WHERE name = ?))"
                            a = arrayOf(itemId, discType.label)
                            ddb.execSQL(q, a)
                        }

                        for (digitalCopy : String in digitalCopies) {
                            q = "INSERT INTO disc_items_digital_copies (disc_item_id, digital_copy_id) VALUES (?, (SELECT ROWID FROM digital_copies WHERE name_internal = ?))"
                            a = arrayOf(itemId, digitalCopy)
                            ddb.execSQL(q, a)
                        }

                        for (regionCode : String in regionCodes) {
                            q = "INSERT INTO disc_items_region_codes (disc_item_id, region_code_id) VALUES (?, (SELECT ROWID FROM region_codes WHERE name_internal = ?))"
                            a = arrayOf(itemId, regionCode)
                            ddb.execSQL(q, a)
                        }

                        for (hdr : String in highDynamicRanges) {
                            q = "INSERT INTO disc_items_high_dynamic_ranges (disc_item_id, high_dynamic_range_id) VALUES (?, (SELECT ROWID FROM high_dynamic_ranges WHERE name_internal = ?))"
                            a = arrayOf(itemId, hdr)
                            ddb.execSQL(q, a)
                        }

                        // Commits the row and all of its children together.
                        ddb.setTransactionSuccessful()
                    } catch (ex : Exception) {
                        return ex.message
                    } finally {
                        ddb.endTransaction()
                    }
                }
            }
        }

        // Reached when the save succeeded, and also when the database handle is null.
        return null
    }

    /**
     * Copies another item's disc data into this one. The base fields are copied first; a source
     * that is not a Disc2 stops after them.
     */
    override fun copyFrom(item: MediaItem) {
        super.copyFrom(item)
        if (item !is Disc2) {
            return
        }
        connectedSerieItemId = item.connectedSerieItemId
        connectedMovieItemId = item.connectedMovieItemId
        // Nested objects are copied through their own copyFrom, so this item keeps its own
        // instances.
        boxSetInfo.copyFrom(item.boxSetInfo)
        localId2 = item.localId2
        isLocal = item.isLocal
        originalTitle4 = item.originalTitle4
        releaseCountry = item.releaseCountry
        discTypes.clear()
        // Enum and String lists are copied by adding elements, which gives this item its own list
        // holding the same values.
        discTypes.addAll(item.discTypes)
        barcode = item.barcode
        productionYear = item.productionYear
        releaseDate = item.releaseDate
        parentalRating.copyFrom(item.parentalRating)
        aspectRatio = item.aspectRatio
        videoStandard = item.videoStandard
        mastered4K = item.mastered4K
        cover.copyFrom(item.cover)
        imdbId = item.imdbId
        extraFeatures = item.extraFeatures
        is3d = item.is3d
        edition = item.edition
        mediaType = item.mediaType
        isWorkAsTvSeries = item.isWorkAsTvSeries
        noExtra = item.noExtra
        noSubtitlesFlag = item.noSubtitlesFlag
        dataPersonalized = item.dataPersonalized
        dataLocked = item.dataLocked
        studios.clear()
        for (studio in item.studios) {
            // Studios, audio tracks and physical discs are copied one by one with copy(), so
            // changes to the source's elements do not show here.
            studios.add(studio.copy())
        }
        digitalCopies.clear()
        digitalCopies.addAll(item.digitalCopies)
        regionCodes.clear()
        regionCodes.addAll(item.regionCodes)
        highDynamicRanges.clear()
        highDynamicRanges.addAll(item.highDynamicRanges)
        audioTracks.clear()
        for (track in item.audioTracks) {
            audioTracks.add(track.copy())
        }
        physicalDiscs.clear()
        for (disc in item.physicalDiscs) {
            physicalDiscs.add(disc.copy())
        }
        subtitles.copyFrom(item.subtitles)
        unusedFlag = item.unusedFlag
        unusedText = item.unusedText
        noImdbId = item.noImdbId
        childItems.clear()
        for (child in item.childItems) {
            // Each child becomes a new MovieCollectionItem with the same server id, then takes the
            // rest of its data through copyFrom.
            val childCopy = MovieCollectionItem(child.idOnServer)
            childCopy.copyFrom(child)
            childItems.add(childCopy)
        }
        movies.clear()
        movies.addAll(item.movies)
        // Fields not assigned here, such as episodes, countAs and the series and adult parental
        // ratings, keep this item's own values.
        completeness = item.completeness
    }

    // Computes the completeness score and collects missing and questionable fields
    override fun onLoaded() {
        // Starts from an empty score and empty field lists, so repeated calls never add up.
        images.reset()
        // Each check either adds its weight to images.count or lists the field in actorFields.
        // Passing every check, including both cover quality checks, gives exactly 100. With
        // personalized covers the quality checks are skipped, so the highest score is 90.
        if (releaseCountry != Country.UNDEFINED && releaseCountry != Country.NEUTRAL) {
            images.count += 1
        } else {
            images.actorFields.add(ItemField.RELEASE_COUNTRY)
        }
        if (!TextUtils.isEmpty(barcode)) {
            images.count += 1
        } else {
            images.actorFields.add(ItemField.BARCODE)
        }
        if (discTypes.size > 0) {
            images.count += 1
        } else {
            images.actorFields.add(ItemField.DUMMY_FIELD_DISC_TYPES)
        }
        if (!TextUtils.isEmpty(sortTitle)) {
            images.count += 1
        } else {
            images.actorFields.add(ItemField.TITLE)
        }
        if (!TextUtils.isEmpty(originalTitle4)) {
            images.count += 1
        } else {
            images.actorFields.add(ItemField.ORIGINAL_TITLE)
        }
        // Box sets and items on the server pass this check even without data, as they do in most
        // checks below that test isBoxSet and isOnServer.
        if (TextUtils.isEmpty(aspectRatio) && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.ASPECT_RATIO)
        } else {
            images.count += 2
        }
        if (videoStandard == VideoFormat.UNDEFINED && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.VIDEO_STANDARD)
        } else {
            images.count += 2
        }
        if (!TextUtils.isEmpty(description)) {
            // The description alone is worth 15 of the 100 points, the largest single weight.
            images.count += 15
        } else {
            images.actorFields.add(ItemField.DESCRIPTION)
        }
        if (!hasValidProductionYear() && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.PRODUCTION_YEAR)
        } else {
            images.count += 2
        }
        if (MediaUtils.isValidTimeMillis(releaseDate)) {
            images.count += 2
        } else {
            images.actorFields.add(ItemField.RELEASE_DATE)
        }
        if (position > 0) {
            images.count += 2
        } else {
            images.actorFields.add(ItemField.RUNNING_TIME)
        }
        if (!TextUtils.isEmpty(cover.type)) {
            images.count += 2
        } else {
            images.actorFields.add(ItemField.COVER_TYPE)
        }
        // Both dimensions must be positive. For example, a front cover of 1500 by 0 counts as
        // missing.
        if (cover.maxWidthFront > 0 && cover.maxHeightFront > 0) {
            images.count += 5
        } else {
            images.actorFields.add(ItemField.DUMMY_FIELD_FRONT_COVER)
        }
        if (cover.maxWidthBack > 0 && cover.maxHeightBack > 0) {
            images.count += 5
        } else {
            images.actorFields.add(ItemField.DUMMY_FIELD_BACK_COVER)
        }
        // A position of -1 or below is missing, so 0 earns the 5 points here, although
        // loadChildren still asks for it.
        if (parentalRating.position <= -1 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.COUNTRY_PARENTAL_RATING)
        } else {
            images.count += 5
        }
        if (physicalDiscs.size > 0) {
            var missingDiscId = false
            for (d in physicalDiscs) {
                // && binds tighter than ||, so a disc that is not a digital copy misses its id
                // when side A is empty, or when it is double-sided and side B is empty. For
                // example, a double-sided disc with only side A set is flagged.
                if (!d.isDigitalCopy && (TextUtils.isEmpty(d.discIdSideA.value) || d.isDoubleSided && TextUtils.isEmpty(d.discIdSideB.value))) {
                    missingDiscId = true
                    break
                }
            }
            // One disc with a missing id is enough to withhold all 10 points.
            if (missingDiscId) {
                images.actorFields.add(ItemField.DUMMY_FIELD_PHYSICAL_DISCS_DISC_IDS)
            } else {
                images.count += 10
            }
        } else {
            images.actorFields.add(ItemField.DUMMY_FIELD_PHYSICAL_DISCS)
        }
        if (tags.genres.size <= 0 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.DUMMY_FIELD_GENRES)
        } else {
            images.count += 5
        }
        if (audioTracks.size <= 0 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.DUMMY_FIELD_AUDIO_TRACKS)
        } else {
            images.count += 5
        }
        // A set subtitles.changed (the "no subtitles" state) also passes this check, so a disc
        // with no subtitles can still reach full score.
        if (subtitles.tracks.size <= 0 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer && !subtitles.changed) {
            images.actorFields.add(ItemField.DUMMY_FIELD_SUBTITLES)
        } else {
            images.count += 5
        }
        if (studios.size <= 0 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.DUMMY_FIELD_STUDIOS)
        } else {
            images.count += 2
        }
        // Empty extras pass when noExtra is set. Unlike most checks, box sets are not exempt here.
        if (TextUtils.isEmpty(extraFeatures) && !noExtra) {
            images.actorFields.add(ItemField.EXTRA_FEATURES)
        } else {
            images.count += 5
        }
        // Any one of these conditions satisfies all three actor tiers and both the writer and
        // director checks below.
        val personsDone = cast.isComplete || cast.isInherited || boxSetInfo.isBoxSet || boxSetInfo.isOnServer || dataPersonalized
        // Three tiers add a point each. For example, 0 actors set all three flags, 3 actors earn 1
        // point and set actors6To10 and actorsOver11, 7 earn 2 and set actorsOver11, and 12 earn
        // all 3. ACTORS_COUNT is listed once at most.
        if (cast.actorsCount <= 0 && !personsDone) {
            if (!images.actorFields.contains(ItemField.ACTORS_COUNT)) {
                images.actorFields.add(ItemField.ACTORS_COUNT)
            }
            images.actors1To5 = true
        } else {
            images.count += 1
        }
        if (cast.actorsCount <= 5 && !personsDone) {
            if (!images.actorFields.contains(ItemField.ACTORS_COUNT)) {
                images.actorFields.add(ItemField.ACTORS_COUNT)
            }
            images.actors6To10 = true
        } else {
            images.count += 1
        }
        if (cast.actorsCount <= 10 && !personsDone) {
            if (!images.actorFields.contains(ItemField.ACTORS_COUNT)) {
                images.actorFields.add(ItemField.ACTORS_COUNT)
            }
            images.actorsOver11 = true
        } else {
            images.count += 1
        }
        // Writers and directors are judged by the type of each person in cast.persons; with none
        // of either, each check withholds 1 point.
        val writers = cast.persons.filter { it.type == SearchFilter.PersonRole.SCREEN_WRITER }
        if (!cast.isInherited && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer && !dataPersonalized && writers.isEmpty()) {
            images.actorFields.add(ItemField.DUMMY_FIELD_WRITER)
        } else {
            images.count += 1
        }
        val directors = cast.persons.filter { it.type == SearchFilter.PersonRole.DIRECTOR }
        if (!cast.isInherited && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer && !dataPersonalized && directors.isEmpty()) {
            images.actorFields.add(ItemField.DUMMY_FIELD_DIRECTOR)
        } else {
            images.count += 1
        }
        // A missing IMDb id is only listed and has no weight in the score.
        if (TextUtils.isEmpty(imdbId)) {
            images.actorFields.add(ItemField.IMDB)
        }
        if (digitalCopies.size <= 0 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.DUMMY_FIELD_DIGITAL_COPIES)
        } else {
            images.count += 2
        }
        if (regionCodes.size <= 0 && !boxSetInfo.isBoxSet && !boxSetInfo.isOnServer) {
            images.actorFields.add(ItemField.DUMMY_FIELD_REGION_CODES)
        } else {
            images.count += 2
        }
        if (!TextUtils.isEmpty(mediaType)) {
            images.count += 2
        } else {
            images.actorFields.add(ItemField.MEDIA_TYPE)
        }
        // displayFields holds warnings that do not affect the score. Here, a 4K_ULTRA_HD main type
        // without any high dynamic range entry raises one.
        if (highDynamicRanges.size == 0 && getMainDiscType() == DiscType._4K_ULTRA_HD) {
            images.displayFields.add(ItemField.DUMMY_FIELD_HIGH_DYNAMIC_RANGES)
        }
        val tvSerie = MediaType.TV_SERIE
        // A TV series whose serie id is empty is warned about; once the id is set, a missing
        // episode list raises a different warning below.
        if (tvSerie.label == mediaType && TextUtils.isEmpty(connectedSerieItemId)) {
            images.displayFields.add(ItemField.CONNECTED_SERIE_ITEM_ID)
        }
        if (tvSerie.label == mediaType && !TextUtils.isEmpty(connectedSerieItemId) && episodes.isEmpty()) {
            images.displayFields.add(ItemField.DUMMY_FIELD_CONNECTED_TV_SERIES_EPISODES)
        }
        // Shape and quality checks are only made for covers that are not personalized.
        if (!cover.isPersonalized) {
            val discType = getMainDiscType()
            if (discType == DiscType.HD_DVD || discType == DiscType.BLU_RAY || discType == DiscType._4K_ULTRA_HD) {
                if (cover.maxWidthFront > 0 && cover.maxHeightFront > 0) {
                    val ratio = (cover.maxWidthFront.toFloat() / cover.maxHeightFront).toDouble()
                    // Width over height must fall strictly between 0.83 and 0.88. For example,
                    // 1500 by 1800 gives 0.833 and passes, while 1500 by 1500 gives 1.0 and is
                    // flagged.
                    if (ratio <= 0.83 || ratio >= 0.88) {
                        images.displayFields.add(ItemField.DUMMY_FIELD_FRONT_COVER_AREA)
                    }
                }
                if (cover.maxWidthBack > 0 && cover.maxHeightBack > 0) {
                    val ratio = (cover.maxWidthBack.toFloat() / cover.maxHeightBack).toDouble()
                    if (ratio <= 0.83 || ratio >= 0.88) {
                        images.displayFields.add(ItemField.DUMMY_FIELD_BACK_COVER_AREA)
                    }
                }
            }
            // minimum cover size in pixels, with a 2% tolerance
            val minWidth = 1505.9055118110236.roundToInt()
            val minHeight = 2173.2283464566926.roundToInt()
            val widthLimit = minWidth * 0.98
            val heightLimit = minHeight * 0.98
            if (cover.maxWidthFront > 0 && cover.maxHeightFront > 0) {
                // A cover fails only when both its width and its height are at or under the
                // limits. For example, 1400 by 2200 earns 5 points because its height exceeds the
                // limit, while 1400 by 2000 is flagged.
                if (!(cover.maxWidthFront > widthLimit) && !(cover.maxHeightFront > heightLimit)) {
                    images.displayFields.add(ItemField.DUMMY_FIELD_FRONT_COVER_QUALITY)
                } else {
                    images.count += 5
                }
            }
            if (cover.maxWidthBack > 0 && cover.maxHeightBack > 0) {
                if (!(cover.maxWidthBack > widthLimit) && !(cover.maxHeightBack > heightLimit)) {
                    images.displayFields.add(ItemField.DUMMY_FIELD_BACK_COVER_QUALITY)
                } else {
                    images.count += 5
                }
            }
        }
    }

    /**
     * Lists the pieces of data a user could still add, judged from the current fields and the
     * cover files on disk. Unlike onLoaded, it exempts mainly items on the server, not box sets.
     */
    override fun loadChildren(): ArrayList<ContributionField> {
        val list = ArrayList<ContributionField>()
        // Items on the server are never asked for an edition; for all others an empty edition is
        // requested.
        if (TextUtils.isEmpty(edition) && !boxSetInfo.isOnServer) {
            list.add(ContributionField.EDITION)
        }
        if (TextUtils.isEmpty(cover.type)) {
            list.add(ContributionField.COVER_TYPE)
        }
        if (TextUtils.isEmpty(mediaType)) {
            list.add(ContributionField.MEDIA_TYPE)
        }
        if (digitalCopies.size == 0) {
            list.add(ContributionField.DIGITAL_COPY)
        }
        // A disc marked as having no subtitles, through subtitles.changed, is not asked for
        // subtitles.
        if (subtitles.tracks.isEmpty() && !subtitles.changed && !boxSetInfo.isOnServer) {
            list.add(ContributionField.SUBTITLES)
        }
        if (audioTracks.isEmpty() && !boxSetInfo.isOnServer) {
            list.add(ContributionField.AUDIO_TRACKS)
        }
        // Only items whose media type equals the TV_SERIE label are asked for a series link, and
        // only while neither a series nor a movie is connected.
        if (TextUtils.isEmpty(connectedSerieItemId) && MediaType.TV_SERIE.label == mediaType && TextUtils.isEmpty(connectedMovieItemId)) {
            list.add(ContributionField.TV_SERIES)
        }
        if (regionCodes.isEmpty() && !boxSetInfo.isOnServer) {
            list.add(ContributionField.REGION_CODES)
        }
        // High dynamic ranges are asked for when any entry in the list is _4K_ULTRA_HD, not only
        // when it is the main type as in onLoaded.
        if (discTypes.contains(DiscType._4K_ULTRA_HD) && highDynamicRanges.isEmpty() && !boxSetInfo.isOnServer) {
            list.add(ContributionField.HIGH_DYNAMIC_RANGES)
        }
        if (studios.isEmpty() && !boxSetInfo.isOnServer) {
            list.add(ContributionField.STUDIOS)
        }
        // Every Blu-ray disc not marked as 3D gets this entry, including discs that simply are not
        // 3D.
        if (discTypes.contains(DiscType.BLU_RAY) && !is3d) {
            list.add(ContributionField.IS_BLU_RAY_3D)
        }
        if (videoStandard == VideoFormat.UNDEFINED && !boxSetInfo.isOnServer) {
            list.add(ContributionField.VIDEO_FORMAT)
        }
        if (!MediaUtils.isValidTimeMillis(releaseDate)) {
            list.add(ContributionField.RELEASE_DATE)
        }
        // Here a position of 0 also counts as missing, while onLoaded accepts 0.
        if (parentalRating.position <= 0 && !boxSetInfo.isOnServer) {
            list.add(ContributionField.PARENTAL_RATING)
        }
        if (TextUtils.isEmpty(description)) {
            list.add(ContributionField.DESCRIPTION)
        }
        // The cover files are looked up on disk by server id; if either side has no path, covers
        // are always requested.
        val frontPath = DataFolders.findCoverPath(idOnServer, CoverImage.CoverSide.FRONT)
        val backPath = DataFolders.findCoverPath(idOnServer, CoverImage.CoverSide.BACK)
        if (!TextUtils.isEmpty(frontPath) && !TextUtils.isEmpty(backPath)) {
            val minWidth = 1505.9055118110236.roundToInt()
            val minHeight = 2173.2283464566926.roundToInt()
            val widthLimit = minWidth * 0.98
            val heightLimit = minHeight * 0.98
            // A side is too small only when both its width and its height are under the limits
            // worked out in onLoaded: 1475.88 and 2129.54.
            val frontTooSmall = cover.maxWidthFront < widthLimit && cover.maxHeightFront < heightLimit
            val backTooSmall = cover.maxWidthBack < widthLimit && cover.maxHeightBack < heightLimit
            if (backTooSmall || frontTooSmall) {
                list.add(ContributionField.COVERS)
            }
        } else {
            list.add(ContributionField.COVERS)
        }
        if (!hasValidProductionYear() && !boxSetInfo.isOnServer) {
            list.add(ContributionField.PRODUCTION_YEAR)
        }
        if (position <= 0 && !boxSetInfo.isOnServer) {
            list.add(ContributionField.RUNNING_TIME)
        }
        if (tags.genres.isEmpty() && !boxSetInfo.isOnServer) {
            list.add(ContributionField.GENRES)
        }
        if (TextUtils.isEmpty(aspectRatio) && !boxSetInfo.isOnServer) {
            list.add(ContributionField.ASPECT_RATIO)
        }
        if (TextUtils.isEmpty(extraFeatures) && !noExtra && !boxSetInfo.isOnServer) {
            list.add(ContributionField.EXTRA_FEATURES)
        }
        // Discs are requested when there are none, or when no disc passes the side-A id test
        // below.
        if (physicalDiscs.size == 0) {
            list.add(ContributionField.DISCS)
        } else {
            var hasDiscId = false
            for (d in physicalDiscs) {
                if (d.discIdSideA.value != "") {
                    hasDiscId = true
                }
            }
            if (!hasDiscId) {
                list.add(ContributionField.DISCS)
            }
        }
        TextUtils.isEmpty(connectedSerieItemId)
        // COUNT_AS is compared with the literal "TV Serie" string, not with the TV_SERIE label
        // used above, so the two tests agree only while that label has this text.
        if (countAs <= 0 && mediaType != "TV Serie") {
            list.add(ContributionField.COUNT_AS)
        }
        // Child movies are requested when none are linked, unless the item is on the server or its
        // media type is the "TV Serie" literal.
        if (movies.size == 0 && !boxSetInfo.isOnServer && mediaType != "TV Serie") {
            list.add(ContributionField.MOVIES)
        }
        // The list has no duplicates, because each entry is added by one check at most.
        return list
    }
}
