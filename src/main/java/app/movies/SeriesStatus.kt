/*
 * Maps TV series status names to enum entries that carry a localized title resource.
 */
package app.movies

import dk.alvelor.mymovies4forandroidfree.R

enum class SeriesStatus(val internalName: String, val titleResId: Int) {
    UNDEFINED("", -1),
    ENDED("Ended", R.string.tv_series_status_ended),
    CONTINUING("Continuing", R.string.tv_series_status_continuing);

    companion object {
        /**
         * Scans the entries in order for an exact, case-sensitive match; an unknown or empty name
         * yields UNDEFINED.
         */
        fun fromInternalName(internalName: String): SeriesStatus {
            for (status in SeriesStatus.values()) {
                if (status.internalName == internalName) {
                    return status
                }
            }
            return UNDEFINED
        }
    }
}
