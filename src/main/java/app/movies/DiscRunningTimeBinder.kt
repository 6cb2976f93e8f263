/*
 * Copies the disc-running-time integer from the cursor onto TV series items; the column lookup
 * returns -1 when absent, which skips binding entirely.
 */
package app.movies

import android.database.Cursor

object DiscRunningTimeBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.DISC_RUNNING_TIME.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.TV_SERIES -> (item as TvSeries).discRunningTime = cursor.getInt(index)
			// Items of these types pass through without any change.
			ItemType.MOVIE, ItemType.DISC, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST, ItemType.TV_SERIES_EPISODE -> { }
			else -> TODO("Not implemented for "+item.itemType)
		}
	}

}
