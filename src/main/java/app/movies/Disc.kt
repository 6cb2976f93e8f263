package app.movies

import java.io.Serializable

/**
 * Represents information about a disc of a movie.
 */
class Disc : Serializable {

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

    val tracks = ArrayList<Track>()

    /**
     * Deep copy: tracks is a val, so each track copy is appended to the new disc's own list and
     * none is shared with this disc.
     */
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

        for (track in tracks) {
            copied.tracks.add(track.copy())
        }

        return copied
    }
}
