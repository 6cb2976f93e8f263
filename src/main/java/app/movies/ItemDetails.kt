/*
 * Holds an item's descriptive details as serializable mutable properties; null marks a value that
 * is not set, while adult defaults to false and language to UNDEFINED.
 */
package app.movies

import java.io.Serializable

class ItemDetails : Serializable {
	var originalTitle: String? = null
	var director: String? = null
	var writer: String? = null
	var producer: String? = null
	var studio: String? = null
	var genre: String? = null
	var country: String? = null

	var adult = false
	var language: Language = Language.UNDEFINED
	var year: Int? = null
	var imdbId: String? = null
	var votes: Int? = null
	var score: Int? = null
	var tagline: String? = null
	var overview: String? = null
	var certification: String? = null
	var budget: Int? = null
	var title: String? = null
}
