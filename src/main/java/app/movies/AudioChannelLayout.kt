/*
 * Enumerates audio channel layouts with display labels, and fromLabel maps a label string back to
 * its constant, falling back to UNDEFINED.
 */
package app.movies

import android.text.TextUtils

enum class AudioChannelLayout(val label: String) {
    UNDEFINED(""), // non defined yet,

    _1_0("1.0"),
    _2_0("2.0"),

    _4_0("4.0"),

    _5_1("5.1"),
    _6_1("6.1"),
    _7_1("7.1");

    companion object {
        fun fromLabel(str: String?): AudioChannelLayout {

            // Null or empty input returns UNDEFINED without scanning the values.
            if(TextUtils.isEmpty(str))
                return UNDEFINED

            AudioChannelLayout.values().forEach {
                if(it.label ==str)
                    return it
            }

            return UNDEFINED
        }
    }
}
