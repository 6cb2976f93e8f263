/*
 * Maps stored digital copy labels to enum entries and to Android string resources for display.
 * Each entry pairs a fixed label with a string resource id. fromLabel turns a stored label back
 * into an entry and falls back to UNDEFINED. getLocalizedName turns a label into text from the
 * given Context and passes unknown text through unchanged.
 */
package app.movies

import android.content.Context
import android.text.TextUtils
import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

enum class DigitalCopyType constructor(
    /** Label */
    val label: String,
    @StringRes nameStringResId: Int
) {
    /**
     * UNDEFINED carries -1 in place of a resource id, so it must never reach Context.getString;
     * getLocalizedName keeps it out by returning early on empty input.
     */
    UNDEFINED("", -1),
    NOT_INCLUDED("Not Included", R.string.digital_copy_type_not_included),
    DIGITAL_COPY_CODE("Digital Copy (Code)", R.string.digital_copy_type_digital_copy_code),
    DIGITAL_COPY_DISC("Digital Copy (Disc)", R.string.digital_copy_type_digital_copy_disc),
    DIGITAL_COPY_PLUS("Digital Copy Plus", R.string.digital_copy_type_digital_copy_plus),
    DIGITAL_HD("Digital HD", R.string.digital_copy_type_digital_hd),
    DISNEY_DIGITAL_COPY("Disney Digital Copy", R.string.digital_copy_type_disney_digital_copy),
    DISNEY_E_COPY("Disney e-copy", R.string.digital_copy_type_disney_e_copy),
    ITUNES_DIGITAL_COPY("iTunes Digital Copy", R.string.digital_copy_type_itunes_digital_copy),
    ULTRA_VIOLET("UltraViolet", R.string.digital_copy_type_ultra_violet),
    ULTRA_VIOLET_HD("UltraViolet HD", R.string.digital_copy_type_ultra_violet_hd),
    OTHER("Other", R.string.digital_copy_type_other),
    ;

    val nameStringResId: Int = nameStringResId

    companion object {
        /**
         * Get the type matching a label.
         *
         * @param label The type label
         * @return The digital copy type (UNDEFINED if the type was not found)
         */
        fun fromLabel(label: String?): DigitalCopyType {
            // Scans the entries in declaration order; a null or unknown label matches nothing and
            // yields UNDEFINED.
            for (type in values()) {
                if (type.label == label) {
                    return type
                }
            }

            return UNDEFINED
        }

        /**
         * Get the localized name matching an internal name (the internal name itself if no type matches).
         */
        fun getLocalizedName(context: Context, internalName: String): String {
            if (TextUtils.isEmpty(internalName)) {
                return internalName
            }

            // Example: "Digital HD" resolves to the digital_copy_type_digital_hd string, while
            // "Blu-ray Copy" matches no label and comes back as given.
            for (digitalCopyType in values()) {
                if (internalName == digitalCopyType.label) {
                    return context.getString(digitalCopyType.nameStringResId)
                }
            }

            return internalName
        }
    }
}
