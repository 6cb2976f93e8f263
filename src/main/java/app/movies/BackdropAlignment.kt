/*
 * Lists the ways a backdrop can be aligned, each with a stored label and a display string
 * resource, and fromLabel maps a stored label back to a constant, or to UNDEFINED.
 */
package app.movies

import android.text.TextUtils
import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

enum class BackdropAlignment(val label: String, @StringRes val resId: Int) {
    /**
     * UNDEFINED carries -1 instead of a string resource id, so it has no display text to resolve.
     */
    UNDEFINED("", -1),
    FULL_SCREEN("Full screen", R.string.backdrop_alignment_type_full_screen),
    RIGHT_ALIGNED("Right aligned", R.string.backdrop_alignment_type_right_aligned),
    LEFT_ALIGNED("Left aligned", R.string.backdrop_alignment_left_aligned);

    companion object {
        fun fromLabel(label: String?): BackdropAlignment {
            // Null, empty and unmatched labels all return UNDEFINED.
            if (TextUtils.isEmpty(label)) return UNDEFINED
            for (backdropAlignmentType in values()) if (backdropAlignmentType.label == label) return backdropAlignmentType
            return UNDEFINED
        }
    }
}
