/*
 * Defines video resolution choices, each with a plain text label that serves both for parsing and
 * for display entries, so no Context is needed.
 */
package app.filter

import java.util.AbstractMap

@Suppress("UNUSED")
enum class Resolution(private val label: String) {
    ANY(""),
    PAL("PAL"),
    NTSC("NTSC"),
    _480i("480i"),
    _480p("480p"),
    _720i("720i"),
    _720p("720p"),
    _1080i("1080i"),
    _1080p("1080p"),
    _2160i("2160i"),
    _2160p("2160p");

    fun getLabel(): String {
        return label
    }

    companion object ResolutionCompanion {

        /**
         * Exact, case-sensitive label match: "1080p" gives _1080p, while "1080P" or any unknown
         * string gives ANY.
         */
        fun fromLabel(value: String): Resolution {
            return values().firstOrNull { it.getLabel() == value } ?: ANY
        }

        /**
         * With showUnspecified true, ANY is included under its empty label; otherwise it is
         * skipped and the remaining ten follow in declaration order.
         */
        fun buildEntries(showUnspecified: Boolean): ArrayList<Map.Entry<String, Resolution>> {
            val entries: ArrayList<Map.Entry<String, Resolution>> = ArrayList()
            values().forEach {
                if (showUnspecified || it != ANY)
                    entries.add(AbstractMap.SimpleEntry(it.getLabel(), it))
            }
            return entries
        }

    }
}
