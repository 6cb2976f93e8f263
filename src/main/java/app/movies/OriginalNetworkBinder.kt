/*
 * Copies the original-network string from the cursor onto TV series items, returning early when
 * getColumnIndex reports -1 for an absent column.
 */
package app.movies

import android.database.Cursor

object OriginalNetworkBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.ORIGINAL_NETWORK.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.TV_SERIES -> (item as TvSeries).originalNetwork = cursor.getString(index)
			// Items of these five types pass through unchanged.
			ItemType.MOVIE, ItemType.DISC, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST, ItemType.TV_SERIES_EPISODE -> { }
			else -> TODO("Not implemented for "+item.itemType)
		}
	}

}
