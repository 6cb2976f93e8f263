/*
 * For discs only, sets isLocal from the is local column of the cursor's current row, treating
 * exactly 1 as true and any other integer as false.
 */
package app.movies

import android.database.Cursor

internal object IsLocalBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex(ItemField.IS_LOCAL.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.DISC -> { // Disc
                item as Disc2
                item.isLocal = cursor.getInt(columnIndex) == 1
            }
            else -> {
            }
        }
    }
}
