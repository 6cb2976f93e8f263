package app.movies

import android.content.Context
import android.text.TextUtils
import dk.alvelor.mymovies4forandroidfree.R

// High Dynamic Range
enum class HdrType(val label: String, val nameStringResId: Int) {
    /**
     * -1 is not a string resource. localizeName never reaches it because empty names return before
     * the lookup.
     */
    UNDEFINED("", -1),  // non defined hdr type

    NOT_INCLUDED("Not Included", R.string.high_dynamic_range_type_not_included),
    HDR10("HDR10", R.string.high_dynamic_range_type_hdr10),
    DOLBY_VISION("Dolby Vision", R.string.high_dynamic_range_type_dolby_vision),
    HDR10PLUS("HDR10+", R.string.high_dynamic_range_type_hdr10plus);

    companion object {

        /**
         * Matching is exact and case-sensitive. Null or unmatched input gives UNDEFINED, and so
         * does an empty string, through UNDEFINED's empty label.
         */
        fun findByLabel(label: String?): HdrType {
            for (t in HdrType.values()) {
                if (t.label == label) {
                    return t
                }
            }
            return UNDEFINED
        }

        /**
         * Returns the localized display name for an internal HDR type name,
         * or the name itself if it is empty or unknown.
         */
        fun localizeName(context: Context, internalName: String): String {

            if (TextUtils.isEmpty(internalName)) {
                return internalName
            } else {
                for (item in HdrType.values()) {

                    if (internalName == item.label) {
                        return context.getString(item.nameStringResId)
                    }
                }
            }
            return internalName
        }
    }
}
