/*
 * Defines media types, each with a label string resource and a fixed plain label; fromLabel maps a
 * plain label back to a type, and buildEntries pairs resolved labels with types.
 */
package app.filter

import android.content.Context
import dk.alvelor.mymovies4forandroidfree.R
import java.util.AbstractMap

@Suppress("UNUSED")
enum class MediaType2(private val labelRes: Int, private val label: String) {

    /**
     * ANY has the empty label, so fromLabel returns it both for an empty string and for any
     * unmatched string.
     */
    ANY(R.string.any, ""),

    MOVIE(R.string.Movie, "Movie"),

    TV_SERIES(R.string.TVSerie, "TV Serie"),

    MUSIC(R.string.Music, "Music"),

    DOCUMENTARY(R.string.Documentary, "Documentary"),

    OTHER(R.string.Other, "Other");

    fun getLabelRes(): Int {
        return labelRes
    }

    fun getLabel(): String {
        return label
    }

    companion object MediaTypeCompanion {

        /**
         * Exact, case-sensitive match on the plain label: "TV Serie" gives TV_SERIES, while "TV
         * Series" falls back to ANY.
         */
        fun fromLabel(value: String): MediaType2 {
            return values().firstOrNull { it.getLabel() == value } ?: ANY
        }

        /**
         * Uses the resource label, not the plain one; with showUnspecified false, ANY is left out
         * and the other five types follow in declaration order.
         */
        fun buildEntries(context: Context, showUnspecified: Boolean): ArrayList<Map.Entry<String, MediaType2>> {
            val entries: ArrayList<Map.Entry<String, MediaType2>> = ArrayList()
            values().forEach {
                if (showUnspecified || it != ANY)
                    entries.add(AbstractMap.SimpleEntry(context.getString(it.getLabelRes()), it))
            }
            return entries
        }
    }
}
