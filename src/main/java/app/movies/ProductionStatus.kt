/*
 * Turns a production status string into an entry with a string resource for display; UNDEFINED has
 * -1 in place of a resource.
 */
package app.movies

import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

enum class ProductionStatus(val label: String, @StringRes val stringRes: Int) {
    UNDEFINED("", -1),
    IN_PRODUCTION("In Production", R.string.in_production),
    CANCELLED("Cancelled", R.string.cancelled),
    PLANNED("Planned", R.string.planned),
    RUMORED("Rumored", R.string.rumored),
    POST_PRODUCTION("Post Production", R.string.post_production),
    RELEASED("Released", R.string.released);

    companion object {
        /**
         * Exact match only: "Released" gives RELEASED, "released" gives UNDEFINED, and "" matches
         * UNDEFINED itself.
         */
        fun fromInternalName(internalName: String) : ProductionStatus {
            for (item in values()) {
                if (item.label == internalName) {
                    return item
                }
            }
            return UNDEFINED
        }
    }
}
