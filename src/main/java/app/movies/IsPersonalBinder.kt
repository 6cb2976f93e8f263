/*
 * Marks any item private when the is-personal column holds 1; every other integer, such as 0 or 2,
 * gives false.
 */
package app.movies

import android.database.Cursor

object IsPersonalBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.IS_PERSONAL.columnName)

		if (index == -1) {
			return
		}

		item.isPrivate = cursor.getInt(index) == 1
	}

}
