/*
 * Copies the like count, read as an int, onto title-list items. Other item types, and cursors
 * without the likes column, are left unchanged.
 */
package app.movies

import android.database.Cursor

object LikesBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindLikes(item, cursor)

    fun bindLikes(item: MediaItem, cursor: Cursor) {
        val columnLikes =
            cursor.getColumnIndex(ItemField.LIKES.columnName)
        if (columnLikes != -1)
            when (item.itemType) {
                ItemType.TITLE_LIST -> (item as TitleListItem)
                    .likes = cursor.getInt(columnLikes)
                else -> {
                }
            }
    }
}
