/*
 * Sets an episode's firstAiredCountry by passing the column's text to Country.fromInnerNameString;
 * items of other types and cursors lacking the column are skipped.
 */
package app.movies

import android.database.Cursor

object FirstAiredCountryBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.FIRST_AIRED_COUNTRY.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).firstAiredCountry = Country.fromInnerNameString(cursor.getString(index))
			else -> { }
		}
	}

}
