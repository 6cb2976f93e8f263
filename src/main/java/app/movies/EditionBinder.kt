/*
 * Copies the edition string from the cursor's current row onto disc items and ignores every other
 * item type.
 */
package app.movies

import android.database.Cursor

object EditionBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.EDITION.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {

			ItemType.DISC -> (item as Disc2).edition = cursor.getString(index)

			else -> { }
		}
	}

}
