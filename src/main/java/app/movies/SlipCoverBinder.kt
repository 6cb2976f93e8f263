package app.movies

import android.database.Cursor

object SlipCoverBinder {

	fun bind(item: MediaItem, cursor: Cursor) {

		// An absent column leaves the item unchanged.
		val index = cursor.getColumnIndex(ItemField.IS_SLIP_COVER.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			// Only a stored 1 counts as true; any other integer gives false.
			ItemType.DISC -> (item as Disc2).cover._isSlipCover = cursor.getInt(index) == 1
			else -> { }
		}
	}

}
