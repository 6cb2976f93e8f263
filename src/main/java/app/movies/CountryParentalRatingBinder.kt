/*
 * Stores the country-parental-rating column's integer as the parentalRating position of a movie or
 * TV series.
 */
package app.movies

import android.database.Cursor

object CountryParentalRatingBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.COUNTRY_PARENTAL_RATING.columnName)

		if (index == -1) {
			return
		}

		// Each cast relies on itemType agreeing with the item's class; a mismatch throws
		// ClassCastException.
		when (item.itemType) {
			ItemType.MOVIE -> (item as Movie).parentalRating.position = cursor.getInt(index)
			ItemType.TV_SERIES -> (item as TvSeries).parentalRating.position = cursor.getInt(index)
			else -> { }

		}
	}

}
