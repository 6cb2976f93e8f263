/*
 * Sets a disc's release date, in milliseconds, from the current cursor row; other item types are
 * ignored.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object ReleaseDateBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		// A -1 index means the cursor lacks the column, so releaseDate is not touched at all.
		var index = cursor.getColumnIndex(ItemField.RELEASE_DATE.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			// -1 when the column is null or holds no valid time
			ItemType.DISC -> (item as Disc2).releaseDate = if (cursor.isNull(index)) -1 else cursor.getLong(index).takeIf { MediaUtils.instance.isValidTimeMillis(it) } ?: -1
			else -> { }
		}
	}

}
