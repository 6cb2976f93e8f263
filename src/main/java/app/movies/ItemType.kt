/*
 * Links each kind of stored item to its database table name and to the label the web service uses,
 * with lookup by label.
 */
package app.movies

import android.text.TextUtils

enum class ItemType(val tableName: String?, val label: String) {
    UNDEFINED(null, ""),
    DISC("disc_items", "DiscTitle"),
    MOVIE("movie_items", "Movie"),
    TV_SERIES("serie_items", "TVSeries"),
    TV_SERIES_EPISODE("episode_items", "TVEpisode"),
    MOVIE_COLLECTION("movie_collection_items", ""),
    TITLE_LIST("list_items", "");

    /** The kind's name in the web service's replies (DiscTitle, Movie, TVSeries). */
    fun getName(): String = label

    companion object {
        /**
         * Empty or null input returns UNDEFINED before the scan, so MOVIE_COLLECTION and
         * TITLE_LIST, whose labels are empty, are never returned.
         */
        fun fromLabel(name: String?) : ItemType {
            if (TextUtils.isEmpty(name)) {
                return UNDEFINED
            }
            for (item in values()) {
                if (item.label == name) {
                    return item
                }
            }
            return UNDEFINED
        }
    }
}
