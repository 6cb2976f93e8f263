/*
 * Holds item data as nullable strings, two replaceable lists of any element type, and fixed genre,
 * people and ratings collections; the class is declared Serializable.
 */
package app.fragments

import app.movies.TrackList

import java.io.Serializable

class MissingDataItem : Serializable {

    var sortKey: String? = null

    var countryCode: String? = null
    var languageCode: String? = null

    var coverPath: String? = null
    var backCoverPath: String? = null
    var barcode: String? = null

    var relatedItems: java.util.ArrayList<*> = java.util.ArrayList<Any>()
    var subItems: java.util.ArrayList<*> = java.util.ArrayList<Any>()


    val genres = java.util.ArrayList<Any>()
    val people = java.util.ArrayList<String>()

    val ratings = TrackList()

}
