/*
 * Enumerates audio formats with their display labels, and fromLabel resolves a label string back
 * to its constant by scanning every value.
 */
package app.movies

import android.text.TextUtils

// audio formats
enum class AudioFormat(val label: String) {
    UNDEFINED(""),  // non defined yet,

    DOLBY_DIGITAL("Dolby Digital"),
    DOLBY_DIGITAL_SURROUND_EX("Dolby Digital Surround EX"),
    DOLBY_DIGITAL_PLUS("Dolby Digital Plus"),
    DOLBY_TRUE_HD("Dolby TrueHD"),
    DOLBY_ATMOS("Dolby Atmos"),
    DOLBY_SURROUND("Dolby Surround"),

    DTS("DTS"),
    DTS_ES_MATRIX("DTS-ES Matrix"),
    DTS_ES_DISCRETE("DTS-ES Discrete"),
    DTS_HD_MASTER("DTS-HD Master"),
    DTS_HD_HIGH_RES("DTS-HD High Resolution"),
    DTS_X("DTS:X"),
    DTS_HEADPHONE_X("DTS Headphone:X"),

    AURO("Auro"),

    MPEG_AUDIO("MPEG Audio"),

    PCM_UNCOMPRESSED("PCM"),
    OTHER("Other");


    companion object {
        /**
         * Matching is exact and case-sensitive, so "dts" does not match DTS and yields UNDEFINED.
         */
        fun fromLabel(str: String?): AudioFormat {

            if(TextUtils.isEmpty(str))
                return UNDEFINED

            AudioFormat.values().forEach {
                if(it.label ==str)
                    return it
            }

            // Unknown labels map to UNDEFINED, not OTHER; OTHER comes back only for the exact
            // label "Other".
            return UNDEFINED
        }
    }
}
