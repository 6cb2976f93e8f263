package api.response

import app.movies.MovieCollectionItem

/**
 * Reply of LoadElementAdditionalInfo: the element's price, rating, cover path and the movie
 * collection it belongs to, or the error the server gave.
 */
class ElementAdditionalInfo {
    var error: String? = null
    var price: Double? = null
    var rating: Int = 0
    var coverPath: String? = null
    var collectionItem: MovieCollectionItem? = null
}
