/*
 * Describes one cover image for a single size class: its source URL, dimensions, file name,
 * rotation and sample size. The nested size enum maps a requested pixel size to a size class.
 * MovieCovers keeps one of these per size and reads sourceUrl to pick the best one.
 */
package app.movies

import android.text.TextUtils
import java.io.Serializable

class CoverImage(val type: CoverSize) : Serializable {

    var sourceUrl: String? = null
    var width: Int = -1
    var height: Int = -1
    var fileName: String? = null
    var rotation: Int = -1
    var sampleSize: Int = -1

    enum class CoverSize constructor(val minSize: Int, val maxSize: Int, val label: String) {
        UNDEFINED(-1, -1, ""),
        THUMB(100, 140, ""),
        BIG_THUMB(200, 280, "CoverSizeThumbnail"),
        MEDIUM(343, 480, "CoverSizeMedium"),
        FULL_SIZE(762, 888, "CoverSizeFullsize"),
        ULTRA(1524, -1, "CoverSizeUltra");

        companion object CoverSizeFactory {
            /**
             * The list runs largest first and leaves out UNDEFINED. Both accessors below hand out
             * this same list instance, not a copy.
             */
            private val DESCENDING_SIZES = arrayListOf(ULTRA, FULL_SIZE, MEDIUM, BIG_THUMB, THUMB)

            val orderedSizes: List<CoverSize> get() = DESCENDING_SIZES

            // Smallest size from BIG_THUMB upwards whose minSize covers the given size.
            fun forSize(size: Int): CoverSize {
                // THUMB is never returned by this method. For example, 150 gives BIG_THUMB, 250
                // gives MEDIUM, and anything above 762 gives ULTRA, even a value beyond ULTRA's
                // 1524.
                return if (size <= BIG_THUMB.minSize) {
                    BIG_THUMB
                } else if (size <= MEDIUM.minSize) {
                    MEDIUM
                } else if (size <= FULL_SIZE.minSize) {
                    FULL_SIZE
                } else {
                    ULTRA
                }
            }

            fun getOrderedSizes(): java.util.ArrayList<CoverSize> {
                return DESCENDING_SIZES
            }
        }
    }

    /**
     * Copies properties from the given cover into this cover.
     *
     * @param cover the cover the properties will be copied from
     */
    fun copyFrom(cover: CoverImage) {
        // type is a val and keeps the value it was constructed with; only the mutable fields are
        // taken from cover.
        this.sourceUrl = cover.sourceUrl
        this.width = cover.width
        this.height = cover.height
        this.fileName = cover.fileName
        this.rotation = cover.rotation
        this.sampleSize = cover.sampleSize
    }

    /**
     * True only when the value is non-null and non-empty, and the same holds for hasSourceUrl.
     */
    fun hasFileName() = !TextUtils.isEmpty(fileName)

    fun hasSourceUrl() = !TextUtils.isEmpty(sourceUrl)

    enum class CoverSide {
        FRONT,
        BACK
    }

}
