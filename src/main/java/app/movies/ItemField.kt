package app.movies

import android.database.Cursor
import app.util.MediaUtils

/**
 * The companion holds one BaseDomainModel.Field per column. The same binder runs for any
 * BaseCollectionItem, and each binder decides per item type whether the column applies.
 */
class ItemField {
    /**
     * These fields are created once, the first time ItemField is used, and are shared by every
     * query that binds them.
     */
    companion object {
        /**
         * Each field pairs a column name with the binder that copies that column from the cursor's
         * current row into an item. Binders read the current position and never move the cursor,
         * so the caller must position it first.
         */
        val MAX_COVER_WIDTH_FRONT = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.MAX_COVER_WIDTH_FRONT

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = Binders.maxCoverWidthFrontBinder
        }

        /**
         * The width counterpart lives in Binders, while the height binder is defined inline. Both
         * follow the same DISC-only rule.
         */
        val MAX_COVER_HEIGHT_FRONT = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.MAX_COVER_HEIGHT_FRONT

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = maxCoverHeightBinder

            // This binder is a property of the anonymous Field. Because the public val is typed as
            // BaseDomainModel.Field, callers reach the binder only through getBinder().
            // getBinder() returns this single instance on every call.
            val maxCoverHeightBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    // Cursor.getColumnIndex returns -1 when the column is not in the query's
                    // projection. In that case the item is left as it was, not reset. One binder
                    // can serve queries that select different column sets.
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            // Only DISC rows carry a front cover height. The other listed types
                            // fall through empty branches, and their fields are left untouched.
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                }
                                ItemType.TV_SERIES -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                // The cast relies on getItemType() agreeing with the runtime
                                // class. A DISC tag on an object that is not a Disc2 throws
                                // ClassCastException.
                                ItemType.DISC -> {
                                    (item as Disc2).cover.heightFront = cursor.getInt(columnIndex)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val PURCHASE_DATE = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.PURCHASE_INFO_PURCHASED_AT

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = purchaseDateBinder

            // Each branch decides on its own whether the item has a purchase date. TV_SERIES,
            // MOVIE_COLLECTION and TV_SERIES_EPISODE keep theirs unchanged.
            val purchaseDateBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                    // NULL is checked before getLong because what Cursor.getLong
                                    // returns for a NULL column is implementation-defined. A
                                    // non-null value rejected by
                                    // MediaUtils.instance.isValidTimeMillis is also stored as
                                    // null. purchaseDate therefore ends up either null or a value
                                    // that check accepted.
                                    item.crew.purchaseDate =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                ItemType.TV_SERIES -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                // This branch is the same as MOVIE. Both write through item.crew,
                                // so no cast to Disc2 is needed.
                                ItemType.DISC -> {
                                    item.crew.purchaseDate =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val EXTRA_FEATURES = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.EXTRA_FEATURES

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = Binders.extraFeaturesBinder
        }

        val LENT_TO = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.LOAN_INFO_LENT_TO

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = lentToBinder

            val lentToBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            // MOVIE and DISC store the borrower as text, and a NULL column clears
                            // it back to null. All other types keep their loan info.
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                    if (cursor.isNull(columnIndex)) {
                                        item.crew.loanInfo.lentTo = null
                                    } else {
                                        item.crew.loanInfo.lentTo = cursor.getString(columnIndex)
                                    }
                                }
                                ItemType.TV_SERIES -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.DISC -> {
                                    if (cursor.isNull(columnIndex)) {
                                        item.crew.loanInfo.lentTo = null
                                    } else {
                                        item.crew.loanInfo.lentTo = cursor.getString(columnIndex)
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val IS_COVERS_PERSONALIZED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.COVERS_PERSONALIZED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = coversPersonalizedBinder

            // Only Disc2 covers record whether they were personalized. Other item types are left
            // as they were.
            val coversPersonalizedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                }
                                ItemType.TV_SERIES -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                // Only exactly 1 counts as personalized. A stored 0, 2 or -1 all
                                // give false.
                                ItemType.DISC -> {
                                    (item as Disc2).cover.setPersonalized(cursor.getInt(columnIndex) == 1)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val IS_DATA_PERSONALIZED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.DATA_IS_PERSONALIZED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = dataPersonalizedBinder

            val dataPersonalizedBinder: Function2<BaseCollectionItem, Cursor, Unit> = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                }
                                ItemType.TV_SERIES -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                // The stored integer becomes a boolean: 1 gives true, and any
                                // other value, such as 0 or 2, gives false.
                                ItemType.DISC -> {
                                    (item as Disc2).dataPersonalized = cursor.getInt(columnIndex) == 1
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val ORIGINAL_TITLE = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.ORIGINAL_TITLE

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = Binders.originalTitleBinder
        }

        val POSTER_HASH = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.POSTER_HASH

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = posterHashBinder

            // Each branch checks for NULL first, so a missing hash is stored as null rather than
            // as whatever getString returns for NULL.
            val posterHashBinder: Function2<BaseCollectionItem, Cursor, Unit> = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            when (item.getItemType()) {
                                ItemType.MOVIE_COLLECTION -> {
                                    (item as MovieCollectionItem).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                                }
                                ItemType.MOVIE -> {
                                    (item as Movie).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                                }
                                ItemType.TITLE_LIST -> {
                                    (item as TitleListItem).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                                }
                                ItemType.TV_SERIES -> {
                                    (item as TvSeries).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.DISC -> {
                                }
                                else -> TODO("Not implemented for ${item.getItemType()}")
                            }
                        }
                    }
                }
            }
        }

        val PERSONAL_DISC_CONNECTED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.DISC_CONNECTED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = discConnectedBinder

            val discConnectedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let {
                        if (it != -1) {
                            when (item.getItemType()) {
                                // Only a stored 1 gives true, so 0, 2 or -1 all clear the
                                // connected flag.
                                ItemType.MOVIE -> (item as Movie).crew.setDiscConnected(cursor.getInt(it) == 1)
                                ItemType.TV_SERIES -> (item as TvSeries).crew.setDiscConnected(cursor.getInt(it) == 1)
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.DISC -> {
                                }
                                ItemType.TITLE_LIST -> {
                                }
                                else -> TODO("Not implemented for ${item.getItemType()}")
                            }
                        }
                    }
                }
            }
        }

        val LAST_EPISODE_ADDED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.LAST_EPISODE_ADDED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = lastEpisodeAddedBinder

            val lastEpisodeAddedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            // Only TV_SERIES rows set lastEpisodeAdded. Every other type,
                            // including unlisted ones, is ignored here rather than throwing.
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                }
                                // NULL is tested first because getLong on a NULL column is
                                // implementation-defined. A long that isValidTimeMillis rejects is
                                // stored as null.
                                ItemType.TV_SERIES -> {
                                    (item as TvSeries).crew.lastEpisodeAdded =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.DISC -> {
                                }
                                ItemType.TITLE_LIST -> {
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val ENGLISH_TITLE = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.ENGLISH_TITLE

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = englishTitleBinder

            // This binder casts every item to TitleListItem without checking getItemType(). If the
            // column is present and the row belongs to any other kind of item, the cast throws
            // ClassCastException. It must only be bound on cursors that hold title-list rows.
            val englishTitleBinder: Function2<BaseCollectionItem, Cursor, Unit> = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            (item as TitleListItem).englishTitle = cursor.getString(columnIndex)
                        }
                    }
                }
            }
        }

        val COUNTRY_AIR_DAY = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.COUNTRY_AIR_DAY

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = countryAirDayBinder

            val countryAirDayBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            // Only TV_SERIES takes this value, read with getInt. Every other type
                            // keeps its countryAirDay.
                            when (item.getItemType()) {
                                ItemType.TV_SERIES -> {
                                    (item as TvSeries).countryAirDay = cursor.getInt(columnIndex)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val PERSONAL_ONLINE = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.PERSONAL_ONLINE

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = personalOnlineBinder

            // Unlike most binders here, this one has no type switch. It sets watched on every item
            // type, and only a stored 1 reads as true.
            val personalOnlineBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) item.watched = cursor.getInt(columnIndex) == 1
                    }
                }
            }
        }

        val LAST_EPISODE_DATA_CHANGED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.LAST_EPISODE_DATA_CHANGED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = lastEpisodeDataChangedBinder

            val lastEpisodeDataChangedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                }
                                // The same NULL and validity rules as the other timestamps apply:
                                // NULL or a rejected long both become null.
                                ItemType.TV_SERIES -> {
                                    (item as TvSeries).lastEpisodeDataChanged =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.DISC -> {
                                }
                                ItemType.TITLE_LIST -> {
                                }
                                else -> TODO("Not implemented for ${item.getItemType()}")
                            }
                        }
                    }
                }
            }
        }

        val EXCLUDE_FROM_MOBILE_SOFTWARE = object : BaseDomainModel.Field {
            override fun getColumnName() = CommonFields.EXCLUDE_FROM_MOBILE_SOFTWARE

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = excludeFromMobileSoftwareBinder

            val excludeFromMobileSoftwareBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let {
                        // This applies to every item type through item.crew. A stored 1 gives
                        // true; 0 or any other value gives false.
                        if (it != -1) item.crew.excludeFromMobileSoftware = cursor.getInt(it) == 1
                    }
                }
            }
        }

        val LAST_EPISODE_PERSONAL_DATA_CHANGED = object : BaseDomainModel.Field {
            override fun getColumnName() = CommonFields.LAST_EPISODE_METADATA_CHANGED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = lastEpisodePersonalDataChangedBinder

            val lastEpisodePersonalDataChangedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                }
                                // This binder reads the LAST_EPISODE_METADATA_CHANGED column into
                                // crew.latestDate, for TV_SERIES only. It uses the same
                                // null-or-valid rule as the other timestamps.
                                ItemType.TV_SERIES -> {
                                    (item as TvSeries).crew.latestDate =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.DISC -> {
                                }
                                ItemType.TITLE_LIST -> {
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val DATA_CHANGED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.DATA_CHANGED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = dataChangedBinder

            val dataChangedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) item.dbId = if (cursor.isNull(columnIndex)) {
                            null
                        } else {
                            cursor.getLong(columnIndex).let {
                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                            }
                        }
                    }
                }
            }
        }

        val LENT_DUE = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.LOAN_INFO_LENT_DUE

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = lentDueBinder

            val lentDueBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) {
                            // MOVIE and DISC share the timestamp rule: NULL or a value
                            // isValidTimeMillis rejects both leave lentDue null.
                            when (item.getItemType()) {
                                ItemType.MOVIE -> {
                                    item.crew.loanInfo.lentDue =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                ItemType.TV_SERIES -> {
                                }
                                ItemType.MOVIE_COLLECTION -> {
                                }
                                ItemType.TV_SERIES_EPISODE -> {
                                }
                                ItemType.DISC -> {
                                    item.crew.loanInfo.lentDue =
                                        if (cursor.isNull(columnIndex)) {
                                            null
                                        } else {
                                            cursor.getLong(columnIndex).let {
                                                if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                            }
                                        }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        val PERSONAL_ADDED_DATE = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.PERSONAL_ADDED_DATE

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = dateAddedBinder

            val dateAddedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    // The if has no braces, so the whole assignment is skipped when the column is
                    // absent. The item then keeps its previous added value.
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1)
                            // This applies to every item type. NULL and values rejected by
                            // isValidTimeMillis both become null.
                            item.crew.added = if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                }
            }
        }

        val CHECKED = object : BaseDomainModel.Field {
            override fun getColumnName(): String = CommonFields.CHECKED

            override fun getBinder(): Function2<BaseCollectionItem, Cursor, Unit> = checkedBinder

            // This writes owned for every item type, whatever getItemType() reports. Only a stored
            // 1 marks the item as owned.
            val checkedBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
                override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
                    cursor.getColumnIndex(getColumnName()).let { columnIndex ->
                        if (columnIndex != -1) item.owned = cursor.getInt(columnIndex) == 1
                    }
                }
            }
        }
    }
}

/**
 * These binders look up their column name through ItemField only when invoked, not when this
 * object is created. The mutual reference between Binders and ItemField's companion therefore
 * never reads a field that is still being initialized.
 */
object Binders {
    val extraFeaturesBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(ItemField.EXTRA_FEATURES.getColumnName()).let { columnIndex ->
                if (columnIndex != -1) {
                    when (item.getItemType()) {
                        ItemType.MOVIE_COLLECTION -> {
                        }
                        ItemType.MOVIE -> {
                        }
                        ItemType.TITLE_LIST -> {
                        }
                        ItemType.TV_SERIES -> {
                        }
                        ItemType.TV_SERIES_EPISODE -> {
                        }
                        ItemType.DISC -> {
                            (item as Disc2).setMediaType(cursor.getString(columnIndex))
                        }
                        else -> TODO("Not implemented for ${item.getItemType()}")
                    }
                }
            }
        }
    }

    /**
     * MOVIE_COLLECTION and MOVIE store the original title, read with getString. The other listed
     * types are ignored, and unlisted ones throw NotImplementedError.
     */
    val originalTitleBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(ItemField.ORIGINAL_TITLE.getColumnName()).let { columnIndex ->
                if (columnIndex != -1) {
                    when (item.getItemType()) {
                        ItemType.MOVIE_COLLECTION -> {
                            (item as MovieCollectionItem).originalTitle = cursor.getString(columnIndex)
                        }
                        ItemType.MOVIE -> {
                            (item as Movie).originalTitle = cursor.getString(columnIndex)
                        }
                        ItemType.TITLE_LIST -> {
                        }
                        ItemType.TV_SERIES -> {
                        }
                        ItemType.TV_SERIES_EPISODE -> {
                        }
                        ItemType.DISC -> {
                        }
                        else -> TODO("Not implemented for ${item.getItemType()}")
                    }
                }
            }
        }
    }

    /**
     * DISC is the only type that takes the front cover width. The other types, including unlisted
     * ones, are left unchanged rather than throwing.
     */
    val maxCoverWidthFrontBinder = object : Function2<BaseCollectionItem, Cursor, Unit> {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(ItemField.MAX_COVER_WIDTH_FRONT.getColumnName()).let { columnIndex ->
                if (columnIndex != -1) {
                    when (item.getItemType()) {
                        ItemType.MOVIE -> {
                        }
                        ItemType.TV_SERIES -> {
                        }
                        ItemType.MOVIE_COLLECTION -> {
                        }
                        ItemType.TV_SERIES_EPISODE -> {

                        }
                        ItemType.DISC -> {
                            (item as Disc2).cover.widthFront = cursor.getInt(columnIndex)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }
}
