/*
 * Names the places a movie's text can come from. Each entry pairs a stored label with a string
 * resource, and the factory maps a stored label back to its entry.
 */
package app.movies

import dk.alvelor.mymovies4forandroidfree.R

enum class MetadataSource constructor(val label: String, val nameResId: Int) {
    UNDEFINED("", -1),
    BLURAY_DVD_HDDVD_COVER("Cover", R.string.bluray_dvd_or_hddvd_cover),
    IMDB("IMDB", R.string.imdb),
    MANUAL_TEXT_ENTRY("Manual", R.string.manual_text_entry),
    THE_MOVIE_DB("MovieDB", R.string.the_movie_db),
    STUDIO_WEBSITE("Studio", R.string.studio_website),
    WIKIPEDIA("Wikipedia", R.string.wikipedia),
    TRANSLATION_OF_EXISTING_ENGLISH("Translation", R.string.translation_of_existing_english);

    companion object MetadataSourceFactory {
        /**
         * Matches the label exactly, with case counting. For example, "IMDB" gives IMDB, while
         * "imdb" or any unknown label falls through to UNDEFINED.
         */
        fun fromInternalName(internalName: String): MetadataSource {
            for (source in values()) {
                if (source.label == internalName) {
                    return source
                }
            }
            return UNDEFINED
        }
    }

}
