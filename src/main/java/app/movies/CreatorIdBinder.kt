/*
 * For a title list, copies the creator id column of the cursor's current row into creatorId as a
 * string; any other item type, or a cursor without that column, leaves the item unchanged.
 */
package app.movies

import android.database.Cursor

internal object CreatorIdBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex(ItemField.CREATOR_ID.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.TITLE_LIST -> { // TitleListItem
                item as TitleListItem
                item.creatorId = cursor.getString(columnIndex)
            }

            else -> {
            }
        }
    }
}
