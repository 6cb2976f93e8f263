/*
 * Lists the packaging types a cover can have. Each type pairs the internal label stored with a
 * movie to a string resource, and the factory turns a stored label into its localized display
 * name.
 */
package app.movies

import android.content.Context
import android.text.TextUtils
import dk.alvelor.mymovies4forandroidfree.R

enum class CoverType constructor(val label: String, val nameStringResId: Int) {
    UNDEFINED("", -1),
    BOX("Box", R.string.cover_type_Box),
    CLAMSHELL("Clamshell", R.string.cover_type_Clamshell),
    DIGIBOOK("Digibook", R.string.cover_type_Digibook),
    DIGIPACK("Digipack", R.string.cover_type_Digipack),
    DRAWER("Drawer", R.string.cover_type_Drawer),
    ENVELOPE("Envelope", R.string.cover_type_Envelope),
    JEWEL_CASE("Jewel Case", R.string.cover_type_JewelCase),
    KEEP_CASE_HD_LOW("Keep Case (HD, Low)", R.string.cover_type_KeepCaseHDLow),
    KEEP_CASE_HD_SLIM_LOW("Keep Case (HD Slim, Low)", R.string.cover_type_KeepCaseHDSlimLow),
    KEEP_CASE_SDT("Keep Case (Std.)", R.string.cover_type_KeepCaseStd),
    METAL_CASE("Metal Case", R.string.cover_type_MetalCase),
    SLIP_CASE("Slip Case", R.string.cover_type_SlipCase),
    SNAPPER("Snapper", R.string.cover_type_Snapper),
    STEELBOOK("SteelBook", R.string.cover_type_SteelBook),
    THINPAK("THINpak", R.string.cover_type_THINpak),
    OTHER("Other", R.string.cover_type_Other);

    companion object CoverTypeFactory {
        /**
         * Looks for the entry whose label equals internalName exactly, with case counting. For
         * example, "Jewel Case" yields the localized cover_type_JewelCase string. A label that
         * matches no entry is returned unchanged.
         */
        fun getLocalizedName(context: Context, internalName: String): String {
            // An empty name returns early. Because of this, UNDEFINED, whose label is empty and
            // whose resource id is -1, is never passed to getString.
            if (TextUtils.isEmpty(internalName)) {
                return internalName
            } else {
                for (coverType in values()) {
                    if (internalName == coverType.label) {
                        return context.getString(coverType.nameStringResId)
                    }
                }
                return internalName
            }
        }
    }

}
