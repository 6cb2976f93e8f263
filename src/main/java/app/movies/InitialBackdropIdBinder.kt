/*
 * Copies the initial backdrop id string onto title-list items from the cursor's current row. Every
 * other type falls into the empty else branch, so no type throws here.
 */
package app.movies

import android.database.Cursor

object InitialBackdropIdBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindInitialBackdropId(item, cursor)

    fun bindInitialBackdropId(item: MediaItem, cursor: Cursor) {
        val columnInitialBackdropId =
            cursor.getColumnIndex(ItemField.INITIAL_BACKDROP_ID.columnName)
        if (columnInitialBackdropId != -1)
            when (item.itemType) {
                ItemType.TITLE_LIST -> (item as TitleListItem)
                    .initialBackdropId = cursor.getString(columnInitialBackdropId)
                else -> {
                }
            }
    }
}
