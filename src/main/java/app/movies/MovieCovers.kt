/*
 * Holds a movie's cover metadata and one CoverImage per size from THUMB to ULTRA. The metadata
 * covers flags, type, timestamps, per-size values and the largest front and back dimensions.
 * copyFrom overwrites this object's state from another instance by copying into its existing
 * CoverImage objects. getBestCover picks the largest size that has a source URL.
 */
package app.movies

import android.text.TextUtils
import java.io.Serializable

class MovieCovers : Serializable {
    var isComplete: Boolean = false
    var isCustom: Boolean = false
    var type: String? = null
    var updatedAt: Long? = null
    var thumbSize: Int = -1
    var fullSize: Int = -1
    var mediumSize: Int = -1
    var ultraSize: Int = -1
    var isVerified: Boolean = false
    var maxWidthFront: Int = -1
    var maxHeightFront: Int = -1
    var maxWidthBack: Int = -1
    var maxHeightBack: Int = -1
    var isLocked: Boolean = false
    var isPersonalized: Boolean = false
    var isSlipCover: Boolean = false
    /** When the covers last changed on the server, in milliseconds. */
    var changed: Long? = null
    /**
     * The map is fixed at construction with exactly these five keys and no UNDEFINED, so getValue
     * on any of them cannot throw here. The CoverImage objects are changed in place, never
     * replaced.
     */
    val coversByType: Map<CoverImage.CoverSize, CoverImage> = mapOf(
            CoverImage.CoverSize.THUMB to CoverImage(CoverImage.CoverSize.THUMB),
            CoverImage.CoverSize.BIG_THUMB to CoverImage(CoverImage.CoverSize.BIG_THUMB),
            CoverImage.CoverSize.MEDIUM to CoverImage(CoverImage.CoverSize.MEDIUM),
            CoverImage.CoverSize.FULL_SIZE to CoverImage(CoverImage.CoverSize.FULL_SIZE),
            CoverImage.CoverSize.ULTRA to CoverImage(CoverImage.CoverSize.ULTRA)
    )

    /**
     * Copies the metadata fields listed below. thumbSize, mediumSize, fullSize, ultraSize and
     * isCustom keep their current values.
     */
    fun copyFrom(coversInfo: MovieCovers) {
        this.updatedAt = coversInfo.updatedAt
        this.type = coversInfo.type

        this.isVerified = coversInfo.isVerified
        this.isComplete = coversInfo.isComplete
        this.maxWidthFront = coversInfo.maxWidthFront
        this.maxHeightFront = coversInfo.maxHeightFront
        this.maxWidthBack = coversInfo.maxWidthBack
        this.maxHeightBack = coversInfo.maxHeightBack
        this.isLocked = coversInfo.isLocked
        this.isPersonalized = coversInfo.isPersonalized
        this.isSlipCover = coversInfo.isSlipCover
        this.changed = coversInfo.changed

        // Copies into this object's own CoverImage instances. Any reference already held to them
        // sees the new values, while the two MovieCovers objects still share no CoverImage.
        coversByType.getValue(CoverImage.CoverSize.THUMB).copyFrom(coversInfo.coversByType.getValue(CoverImage.CoverSize.THUMB))
        coversByType.getValue(CoverImage.CoverSize.BIG_THUMB).copyFrom(coversInfo.coversByType.getValue(CoverImage.CoverSize.BIG_THUMB))
        coversByType.getValue(CoverImage.CoverSize.MEDIUM).copyFrom(coversInfo.coversByType.getValue(CoverImage.CoverSize.MEDIUM))
        coversByType.getValue(CoverImage.CoverSize.FULL_SIZE).copyFrom(coversInfo.coversByType.getValue(CoverImage.CoverSize.FULL_SIZE))
        coversByType.getValue(CoverImage.CoverSize.ULTRA).copyFrom(coversInfo.coversByType.getValue(CoverImage.CoverSize.ULTRA))
    }

    /**
     * Checks sizes from ULTRA down to THUMB and returns the first whose sourceUrl is non-null and
     * non-empty. For example, with only MEDIUM and THUMB URLs set it returns MEDIUM, and with none
     * set it returns null. A cover with a file name but no URL is never chosen.
     */
    fun getBestCover(): CoverImage? {
        if (!TextUtils.isEmpty(coversByType.getValue(CoverImage.CoverSize.ULTRA).sourceUrl)) {
            return coversByType.getValue(CoverImage.CoverSize.ULTRA)
        } else if (!TextUtils.isEmpty(coversByType.getValue(CoverImage.CoverSize.FULL_SIZE).sourceUrl)) {
            return coversByType.getValue(CoverImage.CoverSize.FULL_SIZE)
        } else if (!TextUtils.isEmpty(coversByType.getValue(CoverImage.CoverSize.MEDIUM).sourceUrl)) {
            return coversByType.getValue(CoverImage.CoverSize.MEDIUM)
        } else if (!TextUtils.isEmpty(coversByType.getValue(CoverImage.CoverSize.BIG_THUMB).sourceUrl)) {
            return coversByType.getValue(CoverImage.CoverSize.BIG_THUMB)
        } else if (!TextUtils.isEmpty(coversByType.getValue(CoverImage.CoverSize.THUMB).sourceUrl)) {
            return coversByType.getValue(CoverImage.CoverSize.THUMB)
        }
        return null
    }
}
