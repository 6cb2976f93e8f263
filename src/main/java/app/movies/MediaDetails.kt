package app.movies

import app.collection2.MovieGroup
import java.io.Serializable

/**
 * Serializable, so every stored field type, including MovieGroup, Language and
 * Country, must stay serializable.
 */
class MediaDetails : Serializable {

    var title: String? = null
    var sizeBytes: Long? = null
    var path: String? = null

    var language: String? = null
    var type: String? = null
    var format: String? = null
    @get:JvmName("isWatched") var watched: Boolean = false
    @get:JvmName("isFlagged") var flagged: Boolean = false

    var key: String? = null

    var kind: ItemType = ItemType.UNDEFINED
    var source: MovieGroup = MovieGroup.UNDEFINED

    var quality: Language = Language.UNDEFINED
    var status: Country = Country.UNDEFINED

}
