/*
 * Sets noExtra on Disc2 items only, reading the integer 1 as true and any other value as false;
 * other item types skip the column.
 */
package app.movies

import android.database.Cursor

object IsNoExtraBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.IS_NO_EXTRA.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.DISC -> {
                    (item as Disc2).noExtra = cursor.getInt(columnIndex) == 1
                }
                else -> {}
            }
        }
    }
}
