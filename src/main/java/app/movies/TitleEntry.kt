/*
 * Holds one title of a disc side: its number, its running time as hours, minutes, seconds and
 * frames at a frame rate, its text and mpls strings, main-movie and episode flags, and its
 * chapters. copy() fills a new entry field by field and gives it a chapter list of its own, built
 * from each chapter's copy().
 */
package app.movies

import java.io.Serializable

/**
 * A title (track) on one side of a physical disc, with its running time and its chapters.
 */
class TitleEntry : Serializable {
    var side = 0
    var title = 0
    var hours = 0
    var minutes = 0
    var seconds = 0
    var frames = 0
    var framesPerSecond = 0
    var titleText: String? = null
    var mpls: String? = null
    var isMainMovie = false
    var containsEpisode = false
    /**
     * Season and episode start at -1, not 0, and keep it until set.
     */
    var season = -1
    var episode = -1
    val chapters = ArrayList<ChapterEntry>()

    fun copy(): TitleEntry {
        val copied = TitleEntry()
        copied.side = side
        copied.title = title
        copied.hours = hours
        copied.minutes = minutes
        copied.seconds = seconds
        copied.frames = frames
        copied.framesPerSecond = framesPerSecond
        copied.titleText = titleText
        copied.mpls = mpls
        copied.isMainMovie = isMainMovie
        copied.containsEpisode = containsEpisode
        copied.season = season
        copied.episode = episode
        for (chapter in chapters) {
            copied.chapters.add(chapter.copy())
        }
        return copied
    }
}
