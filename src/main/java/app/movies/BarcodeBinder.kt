/*
 * Reads the barcode column of the current cursor row into a disc item, mapping a NULL cell to a
 * null barcode; invoke just forwards to bind.
 */
package app.movies

import android.database.Cursor

object BarcodeBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.BARCODE.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {

			ItemType.DISC -> if (cursor.isNull(index)) {
				(item as Disc2).barcode = null
			} else {
				(item as Disc2).barcode = cursor.getString(index)
			}

			else -> { }
		}
	}

}
