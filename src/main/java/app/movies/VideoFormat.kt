/*
 * Maps a video format label such as "1080p" to its entry, returning UNDEFINED for empty, null or
 * unknown labels.
 */
package app.movies

import android.text.TextUtils

enum class VideoFormat(val label: String) {
    UNDEFINED(""),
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

    companion object {
        @JvmStatic
        fun fromLabel(name: String?) : VideoFormat {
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
