/*
 * Sets isSlipCover on a disc's cover to true only when the is-slip-cover column holds 1; other
 * item types are skipped.
 */
package app.movies

import android.database.Cursor

object SlipCoverBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.IS_SLIP_COVER.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.DISC -> (item as Disc2).cover.isSlipCover = cursor.getInt(index) == 1
			else -> { }
		}
	}

}
