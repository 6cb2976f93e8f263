/*
 * Sets crew.invisibleToFriends from its column for any item type; only a stored 1 counts as true,
 * so 0 or 2 give false.
 */
package app.movies

import android.database.Cursor

internal object InvisibleToFriendsBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.INVISIBLE_TO_FRIENDS.columnName)
        if (columnIndex == -1) return

        item.crew.invisibleToFriends = cursor.getInt(columnIndex) == 1
    }
}
