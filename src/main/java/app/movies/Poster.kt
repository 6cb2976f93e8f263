/*
 * Holds one poster's file fields, language, ratings, hash, number and selection flag, and is
 * Serializable so it can be passed whole. copyFrom overwrites an existing instance in place rather
 * than building a new one.
 */
package app.movies

import java.io.Serializable

data class Poster(
    var id: String? = null,
    var file: String? = null,
    var thumbFile: String? = null,
    var bigThumbFile: String? = null,
    var mediumFile: String? = null,
    var language: Language = Language.UNDEFINED,
    var rating: Int = -1,
    var userRating: Int = -1,
    var hash: String? = null,
    var serieGuid: String? = null,
    var resolution: Int = -1,
    var number: Int = -1,
    var isUserSelected: Boolean = false
) : Serializable {

    /**
     * Assigns all thirteen constructor properties, so every holder of this instance sees the new
     * values.
     */
    fun copyFrom(poster: Poster) {
        // copy the content
        id = poster.id
        file = poster.file
        thumbFile = poster.thumbFile
        bigThumbFile = poster.bigThumbFile
        mediumFile = poster.mediumFile
        language = poster.language
        rating = poster.rating
        userRating = poster.userRating
        hash = poster.hash
        serieGuid = poster.serieGuid
        resolution = poster.resolution
        number = poster.number
        isUserSelected = poster.isUserSelected
    }
}
