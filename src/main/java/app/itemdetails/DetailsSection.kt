/*
 * Lists the sections of an item details screen, gives each a fixed expandable flag, and maps each
 * one to a display string from the app resources. getLabel and getShortLabel use the same when
 * structure and differ only for FULL_CAST and FULL_CREW, where the short form uses different
 * strings. Both when expressions cover every constant with no else branch, so a new constant will
 * not compile until both give it a case.
 */
package app.itemdetails

import android.content.Context
import dk.alvelor.mymovies4forandroidfree.R

/**
 * expandable is fixed per constant at declaration and is read only through isExpandable.
 */
enum class DetailsSection(private val expandable:Boolean) {

    /**
     * Five constants pass true (CONNECTED_ITEMS_SUMMARY, DETAILS, DETAILS_COUNTRY,
     * COUNTRY_AND_LANGUAGE and PERSONAL_DATA); every other constant passes false.
     */
    UNDEFINED(false),
    TOP_VIEW(false),FOOTER_VIEW(false),
    CONNECTED_ITEMS_SUMMARY(true),DETAILS(true),DETAILS_COUNTRY(true),DESCRIPTION(false),EXTRA_FEATURES(false),TOP_CAST(false),TOP_CREW(false), FULL_CAST(
        false),FULL_CREW(false),AUDIO_TRACKS(false),SUBTITLES(false),
    COUNTRY_AND_LANGUAGE(true), PRODUCTION_COUNTRIES(false), SPOKEN_LANGUAGES(false),
    PERSONAL_DATA(true), COMPLETENESS(false),
    CHILDREN_FLOW(false),PART_OF(false), COMMENTS(false), REVIEWS(false), CHILDREN_ITEM_COLLECTION(false), TAGS_FLOW(false);



    fun isExpandable(): Boolean {
        return expandable
    }

    /**
     * Only DETAILS_COUNTRY uses specific, and every other case ignores it, so callers may pass any
     * string for those sections.
     */
    fun getLabel(context: Context, specific: String): String {
        return when(this) {
            TOP_VIEW -> context.getString(R.string.top_view)
            FOOTER_VIEW -> context.getString(R.string.footer_view)
            CONNECTED_ITEMS_SUMMARY -> context.getString(R.string.connected_items)
            DETAILS -> context.getString(R.string.details)
            // The country text is appended in parentheses after a space; if the details string is
            // D and specific is US, the label is "D (US)".
            DETAILS_COUNTRY -> context.getString(R.string.details) + " (" + specific + ")"
            DESCRIPTION -> context.getString(R.string.details_description)
            EXTRA_FEATURES -> context.getString(R.string.details_extra_features)
            TOP_CAST -> context.getString(R.string.details_top_cast)
            TOP_CREW -> context.getString(R.string.details_top_crew)
            FULL_CAST -> context.getString(R.string.details_complete_cast)
            FULL_CREW -> context.getString(R.string.details_complete_crew)
            AUDIO_TRACKS -> context.getString(R.string.audio_tracks)
            SUBTITLES -> context.getString(R.string.subtitles)
            COUNTRY_AND_LANGUAGE -> context.getString(R.string.country_and_language)
            PRODUCTION_COUNTRIES -> context.getString(R.string.details_production_countries)
            SPOKEN_LANGUAGES -> context.getString(R.string.details_spoken_languages)
            PERSONAL_DATA -> context.getString(R.string.personal_data)
            COMPLETENESS -> context.getString(R.string.completeness)
            // CHILDREN_FLOW and CHILDREN_ITEM_COLLECTION both use R.string.movies, so their labels
            // cannot be told apart.
            CHILDREN_FLOW -> context.getString(R.string.movies)
            PART_OF  -> context.getString(R.string.part_of)
            COMMENTS  -> context.getString(R.string.comments)
            REVIEWS  -> context.getString(R.string.reviews)
            CHILDREN_ITEM_COLLECTION -> context.getString(R.string.movies)
            TAGS_FLOW -> context.getString(R.string.tags)
            // UNDEFINED returns an empty string and does no resource lookup, so its label is never
            // shown as text.
            UNDEFINED -> ""
        }
    }

    /**
     * Works like getLabel and also uses specific only for DETAILS_COUNTRY; only the two full cast
     * and crew cases resolve to other strings.
     */
    fun getShortLabel(context: Context, specific: String): String {
        return when(this) {
            TOP_VIEW -> context.getString(R.string.top_view)
            FOOTER_VIEW -> context.getString(R.string.footer_view)
            CONNECTED_ITEMS_SUMMARY -> context.getString(R.string.connected_items)
            DETAILS -> context.getString(R.string.details)
            DETAILS_COUNTRY -> context.getString(R.string.details) + " (" + specific + ")"
            DESCRIPTION -> context.getString(R.string.details_description)
            EXTRA_FEATURES -> context.getString(R.string.details_extra_features)
            TOP_CAST -> context.getString(R.string.details_top_cast)
            TOP_CREW -> context.getString(R.string.details_top_crew)
            // FULL_CAST uses R.string.details_cast here instead of details_complete_cast, and
            // FULL_CREW below uses R.string.crew instead of details_complete_crew.
            FULL_CAST -> context.getString(R.string.details_cast)
            FULL_CREW -> context.getString(R.string.crew)
            AUDIO_TRACKS -> context.getString(R.string.audio_tracks)
            SUBTITLES -> context.getString(R.string.subtitles)
            COUNTRY_AND_LANGUAGE -> context.getString(R.string.country_and_language)
            PRODUCTION_COUNTRIES -> context.getString(R.string.details_production_countries)
            SPOKEN_LANGUAGES -> context.getString(R.string.details_spoken_languages)
            PERSONAL_DATA -> context.getString(R.string.personal_data)
            COMPLETENESS -> context.getString(R.string.completeness)
            CHILDREN_FLOW -> context.getString(R.string.movies)
            PART_OF  -> context.getString(R.string.part_of)
            COMMENTS  -> context.getString(R.string.comments)
            REVIEWS  -> context.getString(R.string.reviews)
            CHILDREN_ITEM_COLLECTION -> context.getString(R.string.movies)
            TAGS_FLOW -> context.getString(R.string.tags)
            UNDEFINED -> ""
        }
    }
}
