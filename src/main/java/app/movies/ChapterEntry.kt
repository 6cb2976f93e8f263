package app.movies

import java.io.Serializable

/**
 * A chapter of a disc title, with the time it starts at.
 */
data class ChapterEntry(
    var chapter: Int = 0,
    var hours: Int = 0,
    var minutes: Int = 0,
    var seconds: Int = 0,
    var frames: Int = 0,
    var framesPerSecond: Int = 0,
    var titleText: String? = null,
    var containsEpisode: Boolean = false,
    var season: Int = -1,
    var episode: Int = -1
) : Serializable
