package api.response

/**
 * Reply of a call that adds or removes items of the user's collection: the ids of the discs,
 * movies, series and lists it touched, the collection's new SynchronizedDate, or the error.
 */
open class CollectionChange {
    var error: String? = null
    val discIds = ArrayList<String>()
    val movieIds = ArrayList<String>()
    val serieIds = ArrayList<String>()
    val listIds = ArrayList<String>()
    var synchronizedDate: String? = null
}

typealias RemoveTitleResult = CollectionChange
typealias RemoveMovieResult = CollectionChange
typealias RemoveTVSeriesResult = CollectionChange
typealias RemoveMovieCollectionResult = CollectionChange
typealias RemoveListResult = CollectionChange
