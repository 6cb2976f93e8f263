/*
 * Copies the aspect-ratio column of the cursor's current row onto disc items; other item types and
 * cursors without that column are left unchanged.
 */
package app.movies

import android.database.Cursor

object AspectRatioBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.ASPECT_RATIO.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.DISC -> (item as Disc2).aspectRatio = cursor.getString(index)
			else -> { }
		}
	}

}
