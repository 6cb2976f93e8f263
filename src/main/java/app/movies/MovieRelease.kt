/*
 * Holds one release of a movie: an index and sort order, flags, descriptive strings, two cover
 * snapshots and its discs. copy() duplicates the release field by field. It copies the snapshots
 * through their own copy() and each disc through Disc.copy().
 */
package app.movies

import java.io.Serializable

class MovieRelease : Serializable {

    var primaryIndex: Int = -1
    var sortOrder: Int = -1
    var name: String? = null
    var isFlagged: Boolean = false
    var isEnabled: Boolean = false
    var isLocked: Boolean = false
    var mediaType: String? = null
    var mediaLabel: String? = null
    var labelCode: String? = null
    var country: String? = null
    var genre: String? = null
    var format: String? = null
    var language: String? = null
    var region: String? = null
    var isDirty: Boolean = false
    var isHidden: Boolean = false
    var primaryCover: Snapshot = Snapshot()
    var secondaryCover: Snapshot = Snapshot()
    /**
     * A release made by Disc.toRelease() starts with this list empty.
     */
    var discs: ArrayList<Disc> = ArrayList()

    fun copy(): MovieRelease {
        val copied = MovieRelease()

        copied.primaryIndex = primaryIndex
        copied.sortOrder = sortOrder
        copied.name = name
        copied.isFlagged = isFlagged
        copied.isEnabled = isEnabled
        copied.isLocked = isLocked
        copied.mediaType = mediaType
        copied.mediaLabel = mediaLabel
        copied.labelCode = labelCode
        copied.country = country
        copied.genre = genre
        copied.format = format
        copied.language = language
        copied.region = region
        copied.isDirty = isDirty
        copied.isHidden = isHidden
        copied.primaryCover = primaryCover.copy()
        copied.secondaryCover = secondaryCover.copy()

        // Each disc is added through Disc.copy(), so editing the copy's Disc objects leaves this
        // release's discs untouched.
        copied.discs.clear()
        for (disc in discs) {
            copied.discs.add(disc.copy())
        }

        return copied
    }

}
