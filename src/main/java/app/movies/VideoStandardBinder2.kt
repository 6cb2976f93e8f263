package app.movies

import android.database.Cursor

object VideoStandardBinder2 {

	fun bind(item: MediaItem, cursor: Cursor) {

		// An absent column leaves the standard unchanged.
		val index = cursor.getColumnIndex(ItemField.VIDEO_STANDARD.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			// Discs only; the stored text is converted through VideoFormat.fromString.
			ItemType.DISC -> (item as Disc2).videoStandard = VideoFormat.fromString(cursor.getString(index))
			else -> { }
		}
	}

}
