/*
 * Turns one chosen detail of a collection item into display text. Each constant's label is the
 * value stored in settings, and fromValue maps a stored value back to its constant. describe
 * switches on the constant, checks which item kind it got, and appends that kind's field,
 * formatted or localized through the context. Kinds a detail does not apply to, and empty or unset
 * values, yield an empty string. Parental rating is the exception and falls back to an unrated
 * label.
 */
package app.collections.list

import android.content.Context
import android.text.TextUtils
import app.collection2.GroupConfigManager
import app.movies.MediaItem
import app.movies.Disc2
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TvSeries
import app.util.AppUtils
import app.util.LocalizedStrings as LocalizedStringsCache
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

/**
 * fromValue scans constants in declaration order. Labels are the persisted strings, so renaming
 * one makes stored settings that use it come back as NONE.
 */
enum class RowType(val label: String) {
    NONE("none"),
    LENT_TO("lentToDescription"),
    CONDITION("condition"),
    PARENTAL_RATING("parentalRatingString"),
    GROUP("groupNameLocalized"),
    COUNTRY("countryLocalized"),
    ADDED_DATE("addedDateString"),
    MEDIA_TYPE("mediaTypeLocalized"),
    RELEASE_DATE("releaseDateString"),
    GENRES("genresLocalizedString"),
    NOTES("notes"),
    LOCATION("location"),
    PRODUCTION_YEAR("productionYear"),
    EDITION("edition"),
    CATEGORIES("categoriesString"),
    PURCHASE_DATE("purchaseDate"),
    COLLECTION_NUMBER("collectionNumberString"),
    RUNNING_TIME("runningTimeString"),
    TAGS("tags"),
    WATCHED("watchedDescription");

    /** The stored form of this choice in the settings. */
    val settingsValue: String get() = label

    companion object {
        /**
         * Uses an exact, case-sensitive match on label, and the first hit wins. An empty or
         * unknown string returns NONE; for example, "genres" gives NONE while
         * "genresLocalizedString" gives GENRES.
         */
        fun fromValue(valueStr: String): RowType {
            for (type in values()) {
                if (type.label == valueStr) {
                    return type
                }
            }
            return NONE
        }

        /**
         * Starts from an empty string and appends the value chosen by the rowType branch, so the
         * result stays empty unless that branch finds data for this item kind.
         */
        fun describe(context: Context, rowType: RowType, item: MediaItem): String {
            var result = ""
            when (rowType) {
                NONE -> {
                }
                // Shows only when both a borrower name and a due date exist; a name without a due
                // date adds nothing.
                LENT_TO -> if ((item is Disc2 || item is Movie)) {
                    if (!TextUtils.isEmpty((if (item is Disc2) item.crew.loan.lentTo else item.crew.loan.lentTo)) &&
                        ((item is Disc2 && (item as? Disc2)?.crew?.loan?.lentDue != null) || (item as? Movie)?.crew?.loan?.lentDue != null)
                    ) {
                        // The condition above ensures lentDue is non-null for the item's own kind.
                        // It is read as epoch milliseconds and formatted as a long date in the
                        // device's default time zone, then put into the lent_to_due text with the
                        // borrower first.
                        val date = Date((if (item is Disc2) (item as? Disc2)?.crew?.loan?.lentDue else (item as? Movie)?.crew?.loan?.lentDue)!!)
                        val dateStr = DateFormat.getDateInstance(DateFormat.LONG).format(date)
                        result += String.format(
                            context.getString(R.string.lent_to_due),
                            (if (item is Disc2)item.crew.loan.lentTo else (item as? Movie)?.crew?.loan?.lentTo),
                            dateStr
                        )
                    }
                }
                CONDITION ->
                    if ((item is Disc2 || item is Movie))
                        // A Disc2 whose condition is null falls through to the Movie cast, which
                        // is null too, so the result is an empty string rather than null.
                        result += (item as? Disc2)?.crew?.condition ?: (item as? Movie)?.crew?.condition.orEmpty()

                PARENTAL_RATING ->
                    when (item) {
                        is Disc2 -> {
                            // Looks up the localized rating list for the disc's release country
                            // and takes the entry at the rating's position. With no list for that
                            // country or no entry there, the stored description is used, and if
                            // that is empty too the unrated label is shown. Movie and TvSeries do
                            // the same with settingsCountry, with TvSeries using its own table.
                            val localizedParentalRatings = LocalizedStringsCache.otherParentalRatingsShared[item.releaseCountry]
                            result += localizedParentalRatings?.get(item.parentalRating.position) ?: item.parentalRating.description.orEmpty()
                            if (TextUtils.isEmpty(result)) {
                                result = context.getString(R.string.unrated)
                            }
                        }

                        is Movie -> {
                            val localizedParentalRatings = LocalizedStringsCache.otherParentalRatingsShared[item.settingsCountry]
                            result += localizedParentalRatings?.get(item.parentalRating.position) ?: item.parentalRating.description.orEmpty()
                            if (TextUtils.isEmpty(result)) {
                                result = context.getString(R.string.unrated)
                            }
                        }

                        is TvSeries -> {
                            val localizedParentalRatings = LocalizedStringsCache.tvSeriesParentalRatingsShared[item.settingsCountry]
                            result += localizedParentalRatings?.get(item.parentalRating.position) ?: item.parentalRating.description.orEmpty()
                            if (TextUtils.isEmpty(result)) {
                                result = context.getString(R.string.unrated)
                            }
                        }

                        else -> {
                            // Other item kinds have no rating data and always show the unrated
                            // label.
                            result = context.getString(R.string.unrated)
                        }
                    }

                GROUP ->
                    if ((item is Disc2 || item is Movie || item is TvSeries || item is MovieCollectionItem))
                        result += GroupConfigManager.getDisplayName(context, item.crew.group)

                // Country names come from each country's string resource. Disc2 uses its release
                // country, Movie and TvSeries use the settings country, and other kinds show
                // nothing.
                COUNTRY -> result += when (item) {
                        is Disc2 -> context.getString(item.releaseCountry.nameResId)
                        is Movie -> context.getString(item.settingsCountry.nameResId)
                        is TvSeries -> context.getString(item.settingsCountry.nameResId)
                        else -> ""
                    }

                ADDED_DATE ->
                        if (item is Disc2 || item is Movie || item is TvSeries || item is MovieCollectionItem) {
                            val addedDate = if (item is Disc2)item.crew.addedDate else if (item is Movie) item.crew.addedDate else if (item is TvSeries) item.crew.addedDate else if (item is MovieCollectionItem) item.crew.addedDate else null
                            // Zero or negative added dates count as unset and show nothing. The
                            // date is formatted in the device's default zone, unlike the release
                            // date.
                            if (addedDate != null && addedDate > 0L)
                                result += DateFormat.getDateInstance(DateFormat.LONG).format(addedDate)
                        }

                // Disc2 shows its own stored mediaType text, while Movie and TvSeries get a fixed
                // localized label.
                MEDIA_TYPE -> result += (if (item is Disc2) item.mediaType ?: "" else if (item is Movie)  context.getString(R.string.movie) else if (item is TvSeries) context.getString(R.string.tv_series) else "")

                // A release date of 0 or -1 means unset and shows nothing; one before 1970 is
                // negative. Item kinds other than Disc2 and Movie add nothing.
                RELEASE_DATE ->
                    when (item) {
                        is Disc2 -> if (MediaUtils.isValidTimeMillis(item.releaseDate)) {
                            // Formatting in UTC keeps a date stored as UTC midnight on its
                            // calendar day; in a zone west of UTC it would otherwise show the day
                            // before.
                            result += DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(item.releaseDate)
                        }
                        is Movie -> if (MediaUtils.isValidTimeMillis(item.countryReleaseDate)) {
                            result += DateFormat.getDateInstance(DateFormat.LONG).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(item.countryReleaseDate)
                        }
                    }

                GENRES ->
                    if ((item is Disc2 || item is Movie || item is TvSeries))
                        result += item.tags.toString()

                NOTES ->
                    if ((item is Disc2 || item is Movie || item is TvSeries || item is MovieCollectionItem)) {
                        val notes = if (item is Disc2) item.crew.notes else if (item is Movie) (item as? Movie)?.crew?.notes else if (item is TvSeries) (item as? TvSeries)?.crew?.notes else if (item is MovieCollectionItem) (item as? MovieCollectionItem)?.crew?.notes else null
                        // Line breaks become spaces so the note fits a single row; a null note
                        // adds nothing.
                        notes?.let {  result += it.replace("\n", " ") }
                    }

                LOCATION ->
                    if ((item is Disc2 || item is Movie)) {
                        val location = if (item is Disc2) item.crew.location else (item as? Movie)?.crew?.location
                        location?.let { result += it.replace("\n", " ") }
                    }

                PRODUCTION_YEAR ->
                    when (item) {
                        is Disc2 -> if (item.hasValidProductionYear()) {
                            result += item.productionYear.toString()
                        }
                        is Movie -> if (item.hasProductionYear()) {
                            result += item.productionYear.toString()
                        }
                    }

                EDITION ->
                    if (item is Disc2)
                        result += item.edition ?: ""

                CATEGORIES ->
                    if ((item is Disc2 || item is Movie || item is TvSeries || item is MovieCollectionItem)) {
                        val genres = if (item is Disc2) item.crew.categories else if (item is Movie) (item as? Movie)?.crew?.categories else if (item is TvSeries) (item as? TvSeries)?.crew?.categories else if (item is MovieCollectionItem) (item as? MovieCollectionItem)?.crew?.categories else java.util.ArrayList<String>()
                        // Categories are joined with a comma and a space, so [Drama, War] becomes
                        // "Drama, War"; an empty list adds nothing.
                        result += TextUtils.join(", ", genres!!)
                    }

                PURCHASE_DATE ->
                    if ((item is Disc2 || item is Movie)) {
                        val purchasedDate = if (item is Disc2)item.crew.purchaseDate else (item as? Movie)?.crew?.purchaseDate
                        // Only positive purchase timestamps are shown, as a long date in the
                        // default zone; null or zero adds nothing.
                        purchasedDate?.let { if (it > 0) result += DateFormat.getDateInstance(DateFormat.LONG).format(it) } }

                COLLECTION_NUMBER ->
                    if (item.crew.collectionNumber > 0)
                        result += "#" + item.crew.collectionNumber

                RUNNING_TIME ->
                    if ((item is Disc2 || item is Movie || item is TvSeries)) {
                        // position is read as minutes: 135 gives "2:15", and 65 gives "1:05"
                        // thanks to the two-digit minute padding. Zero or negative shows nothing.
                        val hours = item.position / 60
                        val minutes = item.position % 60
                        if (item.position > 0) {
                            result += hours.toString() + ":" + String.format("%02d", minutes)
                        }
                    }
                TAGS ->
                    if ((item is Disc2 || item is Movie || item is TvSeries || item is MovieCollectionItem)) {
                        val tags = if (item is Disc2) item.crew.personalTags else if (item is Movie) (item as? Movie)?.crew?.personalTags else if (item is TvSeries) (item as? TvSeries)?.crew?.personalTags else if (item is MovieCollectionItem) (item as? MovieCollectionItem)?.crew?.personalTags else null
                        tags?.let { result += it.replace("\n", " ") }
                    }

                WATCHED ->
                    if ((item is Disc2 || item is Movie)) {

                        // A watched item shows the latest date among its calroLia entries when
                        // that date is valid and below 4000000000000; otherwise it shows just the
                        // watched label. Unwatched items show the not-watched label, and other
                        // kinds show nothing.
                        if (item.crew.isWatched) {
                            val watchedString =
                                item.crew.calroLia
                                    .maxOf { e -> e.dateMillis }

                            if (MediaUtils.isValidTimeMillis(watchedString) && watchedString < 4000000000000) {
                                val watchedDateStr = AppUtils.formatDate(watchedString)
                                result += String.format(context.getString(R.string.last_watched_on), watchedDateStr)
                            } else {
                                result += context.getString(R.string.watched)
                            }
                        } else {
                            result += context.getString(R.string.not_watched)
                        }
                    }
            }

            return result
        }
    }
}
