package app.movies

import android.content.Context
import android.text.TextUtils
import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

/**
 * Labels are region codes matched as text, digits and letters alike; e.g. "1" and "A" are separate
 * codes.
 */
enum class RegionCodeType constructor(
    /** Label */
    val label: String,
    @StringRes nameStringResId: Int
) {
    /**
     * UNDEFINED has -1 instead of a string resource, so it must never reach getString.
     */
    UNDEFINED("", -1),
    NO_REGION_CODE("NoRegionCode", R.string.region_code_type_no_region_code),
    REGION_CODE_1("1", R.string.region_code_type_1),
    REGION_CODE_2("2", R.string.region_code_type_2),
    REGION_CODE_3("3", R.string.region_code_type_3),
    REGION_CODE_4("4", R.string.region_code_type_4),
    REGION_CODE_5("5", R.string.region_code_type_5),
    REGION_CODE_6("6", R.string.region_code_type_6),
    REGION_CODE_A("A", R.string.region_code_type_A),
    REGION_CODE_B("B", R.string.region_code_type_B),
    REGION_CODE_C("C", R.string.region_code_type_C),
    ;

    val nameStringResId: Int = nameStringResId

    companion object {
        /**
         * Get the region code matching a label.
         *
         * @param label The region code label
         * @return The region code type (UNDEFINED if the region code was not found)
         */
        fun fromLabel(label: String?): RegionCodeType {
            // Exact, case-sensitive match; "a" does not find REGION_CODE_A, and null finds
            // nothing.
            for (type in values()) {
                if (type.label == label) {
                    return type
                }
            }

            return UNDEFINED
        }

        /**
         * Get the localized name matching an internal name (the internal name itself if no region code matches).
         */
        fun getLocalizedName(context: Context, internalName: String): String {
            // Returning early keeps an empty name from matching UNDEFINED and its -1 resource id.
            if (TextUtils.isEmpty(internalName)) {
                return internalName
            }

            for (regionCodeType in values()) {
                if (internalName == regionCodeType.label) {
                    return context.getString(regionCodeType.nameStringResId)
                }
            }

            return internalName
        }
    }
}
