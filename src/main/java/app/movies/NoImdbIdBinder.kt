/*
 * Sets a disc's noImdbId flag to true only when the is-no-imdb-id column equals 1; other item
 * types are skipped.
 */
package app.movies

import android.database.Cursor

object NoImdbIdBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.IS_NO_IMDB_ID.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.DISC -> (item as Disc2).noImdbId = cursor.getInt(index) == 1
			else -> { }
		}
	}

}
