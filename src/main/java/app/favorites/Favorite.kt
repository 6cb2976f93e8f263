/*
 * Holds one favorite entry's text and a type state that starts as UNDEFINED.
 */
package app.favorites

import app.movies.ItemType

class Favorite() {

	var text:String? = null
	var state: ItemType = ItemType.UNDEFINED

}
