/*
 * Turns the video-standard text of the cursor's current row into a disc's videoStandard; the
 * object is a (MediaItem, Cursor) function whose invoke calls bind.
 */
package app.movies

import android.database.Cursor

object DiscVideoStandardBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.VIDEO_STANDARD.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			// Discs only; the stored text is converted through VideoFormat.fromLabel.
			ItemType.DISC -> (item as Disc2).videoStandard = VideoFormat.fromLabel(cursor.getString(index))
			else -> { }
		}
	}

}
