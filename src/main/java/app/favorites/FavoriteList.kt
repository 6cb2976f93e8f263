package app.favorites

/**
 * One named list of favorites (the items' ids on server), as it is stored locally and shared with
 * the user's other clients through the CrossPlatformFavoritesV1 preference.
 */
class FavoriteList {
	var name: String? = null
	var dataChanged: Long? = null
	val favorites = ArrayList<Favorite>()
}
