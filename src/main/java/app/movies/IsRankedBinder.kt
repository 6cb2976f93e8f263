/*
 * Sets a title list's ranked flag from an integer column, true only for a stored 1. Other item
 * types, and cursors lacking the column, are ignored.
 */
package app.movies

import android.database.Cursor

object IsRankedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindIsRanked(item, cursor)

    fun bindIsRanked(item: MediaItem, cursor: Cursor) {
        val columnIsRanked =
            cursor.getColumnIndex(ItemField.IS_RANKED.columnName)
        if (columnIsRanked != -1)
            when (item.itemType) {
                ItemType.TITLE_LIST -> (item as TitleListItem)
                    .isRanked = cursor.getInt(columnIsRanked) == 1
                else -> {
                }
            }
    }
}
