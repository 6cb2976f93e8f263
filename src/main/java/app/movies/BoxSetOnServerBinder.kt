/*
 * Copies the box-set on-server flag from the cursor's current row onto disc items. Other item
 * types are left unchanged, and so is every item when the cursor lacks the column.
 */
package app.movies

import android.database.Cursor

object BoxSetOnServerBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindBoxSetOnServer(item, cursor)

    fun bindBoxSetOnServer(item: MediaItem, cursor: Cursor) {
        val columnIsBoxSetOnServer =
            cursor.getColumnIndex(ItemField.IS_BOX_SET_ON_SERVER.columnName)
        if (columnIsBoxSetOnServer != -1)
            when (item.itemType) {
                // Only a stored 1 yields true.
                ItemType.DISC -> (item as Disc2).boxSetInfo
                    .isOnServer = cursor.getInt(columnIsBoxSetOnServer) == 1
                else -> {
                }
            }
    }
}
