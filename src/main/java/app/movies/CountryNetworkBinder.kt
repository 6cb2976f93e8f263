/*
 * Sets a TV series' countryNetwork from the matching cursor column; a missing column (index -1) or
 * any other item type leaves the item untouched.
 */
package app.movies

import android.database.Cursor

object CountryNetworkBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.COUNTRY_NETWORK.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.TV_SERIES -> (item as TvSeries).countryNetwork = cursor.getString(index)
			else -> { }
		}
	}

}
