/*
 * Puts the serie-item-id column's long into a TV series episode's rowId; other item types and
 * cursors without the column are left alone.
 */
package app.movies

import android.database.Cursor

object SerieItemIdBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.SERIE_ITEM_ID.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).rowId = cursor.getLong(index)
			else -> { }
		}
	}

}
