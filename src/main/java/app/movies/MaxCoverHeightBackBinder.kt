/*
 * Reads the maximum back cover height integer into the cover of Disc2 items only; every other item
 * type ignores the column, and a missing column changes nothing.
 */
package app.movies

import android.database.Cursor

object MaxCoverHeightBackBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.MAX_COVER_HEIGHT_BACK.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.DISC -> {
                    (item as Disc2).cover.maxHeightBack = cursor.getInt(columnIndex)
                }
                else -> {}
            }
        }
    }
}
