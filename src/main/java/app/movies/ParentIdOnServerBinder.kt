/*
 * For a disc, writes the parent id on server column of the cursor's current row into
 * boxSetInfo.title; other item types, and cursors without the column, are ignored.
 */
package app.movies

import android.database.Cursor

internal object ParentIdOnServerBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PARENT_ID_ON_SERVER.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.DISC -> { // Disc
                item as Disc2
                item.boxSetInfo.title = cursor.getString(columnIndex)
            }

            else -> {
            }
        }
    }
}
