/*
 * Lists the filterable fields, each with a label string resource, a FilterType and a string key.
 * fromKey maps a stored key back to an entry: first by matching keys in declaration order, then
 * through a fallback for watched-state keys, and otherwise to UNDEFINED.
 */
package app.filter

import dk.alvelor.mymovies4forandroidfree.R

@Suppress("UNUSED")
enum class FilterField(private val labelRes: Int, private val type: FilterType, private val key: String) {

    /**
     * Declared first, so fromKey with an empty string returns UNDEFINED, because every entry from
     * NAME to IS_AVAILABLE_IN_MENU also has an empty key but comes later.
     */
    UNDEFINED(R.string.empty_string, FilterType.UNDEFINED, ""),

    /**
     * These entries share the empty label resource, the UNDEFINED type and an empty key, so
     * fromKey can never return any of them.
     */
    NAME(R.string.empty_string, FilterType.UNDEFINED, ""),
    PLACEHOLDER(R.string.empty_string, FilterType.UNDEFINED, ""),
    UUID(R.string.empty_string, FilterType.UNDEFINED, ""),
    DATA_CHANGED(R.string.empty_string, FilterType.UNDEFINED, ""),
    UPLOADED(R.string.empty_string, FilterType.UNDEFINED, ""),
    DELETED(R.string.empty_string, FilterType.UNDEFINED, ""),
    IS_AVAILABLE_IN_MENU(R.string.empty_string, FilterType.UNDEFINED, ""),

    ITEM_TYPE(R.string.filter_Type, FilterType.ANY_AND_MULTI_SELECT, "Type"),

    MEDIA_TYPE(R.string.media_type, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "MediaType"),

    DIGITALCOPY(R.string.digital_copy, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "DigitalCopy"),
    REGIONCODE(R.string.region_code, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "RegionCode"),
    HIGHDYNAMICRANGE(R.string.high_dynamic_range, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "HDR"),

    COVERTYPE(R.string.cover_type, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "CoverType"),

    COUNTRY(R.string.details_country, FilterType.ANY_AND_MULTI_SELECT, "Country"),

    GENRE(R.string.filter_Genre, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Genre"),

    CATEGORIES(R.string.filter_Categories, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "InCategories"),

    ADDED_DATE(R.string.added_date, FilterType.ANY_AND_DATE_RANGE, "AddedDate"),

    /**
     * WATCHED has an empty key, so the key search never selects it; fromKey returns it only
     * through the watched-state fallback.
     */
    WATCHED(R.string.filter_Watched, FilterType.ANY_AND_SINGLE_SELECT, ""),

    /**
     * Both parental rating entries use the key ParentalRating, and fromKey returns the first
     * match, so it gives PARENTAL_RATING_FOR_MOVIES and never PARENTAL_RATING_FOR_TV_SERIES.
     */
    PARENTAL_RATING_FOR_MOVIES(R.string.filter_Titles_Parental_Rating, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ParentalRating"),
    PARENTAL_RATING_FOR_TV_SERIES(R.string.filter_Series_Parental_Rating, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ParentalRating"),
    /**
     * RATING and PERSONAL_RATING differ only in their types: the personal rating type adds the
     * not-specified option to the int range.
     */
    RATING(R.string.rating, FilterType.ANY_AND_INT_RANGE, "Rating"),
    PERSONAL_RATING(R.string.personal_rating, FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED, "PersonalRating"),
    RUNNING_TIME(R.string.filter_Running_Time, FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Runtime"),
    YEAR(R.string.filter_Year, FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Year"),
    RELEASE_DATE(R.string.details_release_date, FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED, "ReleaseDate"),
    STUDIO(R.string.studio, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Studio"),

    VIDEO_FORMAT(R.string.video_format, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "VideoStandart"),

    IS_MASTEREDIN4K(R.string.is_MasteredIn4K, FilterType.ANY_AND_SINGLE_SELECT, "MasteredIn4K"),
    IS_3D(R.string.is_3D, FilterType.ANY_AND_SINGLE_SELECT, "Is3D"),
    ASPECT_RATIO(R.string.details_aspect_ratio, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AspectRatio"),

    AUDIOTRACK_LANGUAGE(R.string.audiotrack_language, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AudioTrackLanguage"),
    AUDIOFORMAT(R.string.audioformat, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AudioFormat"),
    AUDIOCHANNELS(R.string.audiochannels, FilterType.ANY_AND_MULTI_SELECT, "AudioChannels"),

    SUBTITLE_LANGUAGE(R.string.subtitle_language, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "SubtitleLanguage"),

    LOANED_OUT(R.string.filter_loaned_out, FilterType.ANY_AND_SINGLE_SELECT, "Loaned"),
    LENT_DUE(R.string.lent_due, FilterType.ANY_AND_DATE_RANGE, "LentDue"),
    LENT_TO(R.string.lent_to, FilterType.ANY_AND_MULTI_SELECT, "LentTo"),

    PURCHASE_DATE(R.string.purchase_date, FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED, "PurchaseDate"),
    PURCHASE_PLACE(R.string.purchase_place, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "PurchasePlace"),

    CONDITION(R.string.condition, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Condition"),

    LOCATION(R.string.location, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Location"),

    /**
     * NOTES and TAGS are the only entries typed TEXT.
     */
    NOTES(R.string.notes, FilterType.TEXT, "Notes"),

    TAGS(R.string.tags, FilterType.TEXT, "Tags"),

    ONLINE(R.string.filter_Online, FilterType.ANY_AND_SINGLE_SELECT, "Online"),

    PRODUCTION_COMPANIES(R.string.filter_production_companies, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ProductionCompany"),
    SPOKEN_LANGUAGES(R.string.filter_spoken_languages, FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "SpokenLanguage"),
    BUDGET(R.string.filter_budget, FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Budget"),
    REVENUE(R.string.filter_revenue, FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Revenue"),

    COUNT_AS(R.string.filter_count_as, FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "CountAs"),

    HAS_CONNECTED_MOVIE(R.string.has_connected_movie, FilterType.ANY_AND_SINGLE_SELECT, "ConnectedMovie");

    fun getLabelRes(): Int {
        return labelRes
    }

    fun getType(): FilterType {
        return type
    }

    fun getKey(): String {
        return key
    }

    companion object FilterFieldCompanion {

        /**
         * Matching is exact and case-sensitive over values() in declaration order; for example
         * "Runtime" yields RUNNING_TIME, "WatchedBy" misses every key and reaches the fallback to
         * give WATCHED, and "runtime" or any unknown key yields UNDEFINED.
         */
        fun fromKey(value: String): FilterField {
            // The watched-state keys have no entry of their own and all map to WATCHED
            return values().find { it.getKey() == value } ?: when (value) {
                "Watched", "NotWatchedBy", "WatchedBy" -> WATCHED
                else -> UNDEFINED
            }
        }
    }
}
