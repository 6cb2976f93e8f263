/*
 * For a disc, stores the local id column of the cursor's current row in localId2 as a string;
 * items of other types and cursors lacking the column stay unchanged.
 */
package app.movies

import android.database.Cursor

internal object LocalIdBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.LOCAL_ID.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.DISC -> { // Disc
                item as Disc2
                item.localId2 = cursor.getString(columnIndex)
            }

            else -> {
            }
        }
    }
}
