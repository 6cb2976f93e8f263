/*
 * Holds one disc of a movie: technical media values, its list of track entries, and the stored
 * disc record with side ids, credits starts and main movie labels for sides A and B. copy() builds
 * a deep copy, and MovieRelease.copy() relies on it. toRelease() and of() convert to and from the
 * MovieRelease form. That form carries only the name, the sort order, three flags and the two side
 * ids.
 */
package app.movies

import java.io.Serializable

/**
 * Represents information about a disc of a movie.
 */
class Disc : Serializable {

    /**
     * Numeric fields start at -1, booleans at false and title empty until something assigns them.
     */
    var trackNumber: Int = -1
    var lengthMinutes: Int = -1
    var fileSize: Int = -1
    var depth: Int = -1
    var duration: Int = -1
    var channels: Int = -1
    var frameRate: Int = -1
    var title: String = ""
    var quality: Int = -1
    var isInterlaced: Boolean = false
    var isSurround: Boolean = false

    var sampleRate: Int = -1
    var bitrate: Int = -1

    /**
     * A val owned by this disc: callers add and remove entries in place and cannot swap the list
     * itself.
     */
    val tracks = ArrayList<TitleEntry>()

    // The physical disc as the disc item stores it in the discs table.
    var rowId: Int = -1
    var name: String? = null
    var sortOrder: Int = -1
    var isTitleMode: Boolean = false
    var isDoubleSided: Boolean = false
    var isBonusDisc: Boolean = false
    var isDigitalCopy: Boolean = false
    var isChapterNamesNotIncluded: Boolean = false
    /** The disc ids of the two sides; value is "" when unknown. */
    val discIdSideA = DiscId()
    val discIdSideB = DiscId()
    var creditsStartSideA: String? = null
    var creditsStartSideB: String? = null
    var secondCreditsStartSideA: String? = null
    var secondCreditsStartSideB: String? = null
    var mainMovieLabelSideA: String? = null
    var mainMovieLabelSideB: String? = null
    var secondMainMovieLabelSideA: String? = null
    var secondMainMovieLabelSideB: String? = null

    /**
     * Both holders are vals on Disc, so code updates value in place. copy() and of() therefore
     * assign value rather than replacing the holder.
     */
    class DiscId : Serializable {
        var value: String? = ""
    }

    fun copy(): Disc {
        val copied = Disc()

        copied.trackNumber = trackNumber
        copied.lengthMinutes = lengthMinutes
        copied.fileSize = fileSize
        copied.depth = depth
        copied.duration = duration
        copied.channels = channels
        copied.frameRate = frameRate
        copied.title = title
        copied.quality = quality
        copied.isInterlaced = isInterlaced
        copied.isSurround = isSurround

        copied.sampleRate = sampleRate
        copied.bitrate = bitrate

        // Each entry goes in through its own copy() instead of as the same reference, so the
        // copy's list is filled separately from this one.
        for (track in tracks) {
            copied.tracks.add(track.copy())
        }
        copied.rowId = rowId
        copied.name = name
        copied.sortOrder = sortOrder
        copied.isTitleMode = isTitleMode
        copied.isDoubleSided = isDoubleSided
        copied.isBonusDisc = isBonusDisc
        copied.isDigitalCopy = isDigitalCopy
        copied.isChapterNamesNotIncluded = isChapterNamesNotIncluded
        // The copy has its own DiscId holders, so only the strings are carried over. Later edits
        // to one disc's ids do not reach the other.
        copied.discIdSideA.value = discIdSideA.value
        copied.discIdSideB.value = discIdSideB.value
        copied.creditsStartSideA = creditsStartSideA
        copied.creditsStartSideB = creditsStartSideB
        copied.secondCreditsStartSideA = secondCreditsStartSideA
        copied.secondCreditsStartSideB = secondCreditsStartSideB
        copied.mainMovieLabelSideA = mainMovieLabelSideA
        copied.mainMovieLabelSideB = mainMovieLabelSideB
        copied.secondMainMovieLabelSideA = secondMainMovieLabelSideA
        copied.secondMainMovieLabelSideB = secondMainMovieLabelSideB

        return copied
    }

    /** The disc as the Discs editor edits it: bonus disc, digital copy and double-sided are isEnabled, isLocked and isHidden, the side ids its covers. */
    fun toRelease(): MovieRelease = MovieRelease().also {
        // Any field not set here, such as rowId, tracks, credits starts or labels, is left at its
        // MovieRelease or Disc default. So toRelease() followed by of() does not bring those
        // fields back.
        it.name = name
        it.sortOrder = sortOrder
        it.isEnabled = isBonusDisc
        it.isLocked = isDigitalCopy
        it.isHidden = isDoubleSided
        it.primaryCover.value = discIdSideA.value
        it.secondaryCover.value = discIdSideB.value
    }

    companion object {
        /** The disc that the Discs editor's release stands for (the reverse of toRelease). */
        fun of(release: MovieRelease): Disc = Disc().also {
            it.name = release.name
            it.sortOrder = release.sortOrder
            it.isBonusDisc = release.isEnabled
            it.isDigitalCopy = release.isLocked
            it.isDoubleSided = release.isHidden
            // A null side value from the release becomes "", so the side id keeps its
            // empty-when-unknown form.
            it.discIdSideA.value = release.primaryCover.value ?: ""
            it.discIdSideB.value = release.secondaryCover.value ?: ""
        }
    }
}
