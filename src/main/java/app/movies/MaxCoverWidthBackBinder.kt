/*
 * Reads the maximum back cover width integer into the cover of Disc2 items only; every other item
 * type ignores the column, and a missing column changes nothing.
 */
package app.movies

import android.database.Cursor

object MaxCoverWidthBackBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.MAX_COVER_WIDTH_BACK.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.DISC -> {
                    (item as Disc2).cover.maxWidthBack = cursor.getInt(columnIndex)
                }
                else -> {}
            }
        }
    }
}
