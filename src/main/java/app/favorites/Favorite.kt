package app.favorites

import app.movies.MediaType3

class Favorite() {

	var text:String? = null
	/**
	 * Parsing sets only text, so favorites read from XML keep UNDEFINED.
	 */
	var state: MediaType3 = MediaType3.UNDEFINED

}
