/*
 * Names what a backdrop image shows, with a stored label and a display resource for each kind, and
 * fromLabel maps a label back to its constant.
 */
package app.movies

import android.text.TextUtils
import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

enum class BackdropContentType(val label: String, @StringRes val resId: Int) {
    UNDEFINED("", -1),
    /**
     * The labels are mixed case, and fromLabel compares them exactly, so "Artwork" does not match
     * ARTWORK.
     */
    SCREEN_CAPTURE("ScreenCapture", R.string.backdrop_content_type_screen_capture),
    ARTWORK("ArtWork", R.string.backdrop_content_type_artwork);

    companion object {
        /**
         * This lets Java call BackdropContentType.fromLabel directly, without going through
         * Companion.
         */
        @JvmStatic
        fun fromLabel(label: String?): BackdropContentType {
            if (TextUtils.isEmpty(label)) return UNDEFINED
            for (backdropContentType in values()) if (backdropContentType.label == label) return backdropContentType
            return UNDEFINED
        }
    }
}
