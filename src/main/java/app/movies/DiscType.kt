package app.movies

import android.text.TextUtils
import androidx.annotation.DrawableRes
import dk.alvelor.mymovies4forandroidfree.R

/**
 * Rank orders the types: 4K Ultra HD 1, Blu-ray 2, HD DVD 3, DVD 4, LaserDisc 5; UNDEFINED has -1.
 */
enum class DiscType constructor(
    /** Label */
    val label: String,
    /** High definition flag */
    val isHighDefinition: Boolean,
    @DrawableRes iconResId: Int,
    rank: Int
) {

    UNDEFINED("", false, R.drawable.disk_any, -1),
    DVD("DVD", false, R.drawable.collection_item_type_dvd, 4),
    HD_DVD("HD DVD", true, R.drawable.collection_item_type_hddvd, 3),
    BLU_RAY("Blu-ray", true, R.drawable.collection_item_type_bluray, 2),
    _4K_ULTRA_HD("4K Ultra HD", true, R.drawable.collection_item_type_4k_ultra_hd, 1),
    LASER_DISC("LaserDisc", false, R.drawable.collection_item_type_laser_disc, 5),
    ;

    val iconResId: Int = iconResId
    val rank: Int = rank
    /** The rowid of the type in the database's disc_item_types table. */
    val id: Int get() = ordinal

    companion object {

        fun fromId(id: Int): DiscType = values().getOrElse(id) { UNDEFINED }

        /**
         * Get the disc type matching a rank.
         *
         * @param rank The disc type rank
         * @return The disc type (UNDEFINED if the disc type was not found)
         */
        fun fromRank(rank: Int): DiscType {
            // A rank of -1 finds UNDEFINED through its own rank; any other unlisted rank reaches
            // the fallback.
            return DiscType.values().firstOrNull { it.rank == rank }
                    ?: UNDEFINED
        }

        /**
         * Get the disc type matching a label.
         *
         * @param label The disc type label
         * @return The disc type (UNDEFINED if the disc type was not found)
         */
        fun fromLabel(label: String?): DiscType {
            // Null or empty labels return UNDEFINED at once; others must match exactly, including
            // case and spacing, e.g. "Blu-ray".
            return if (TextUtils.isEmpty(label)) {
                UNDEFINED
            } else DiscType.values().firstOrNull { it.label == label }
                    ?: UNDEFINED
        }
    }
}
