/*
 * Stores the description source column's string in item.tagline, for every item type, whenever the
 * cursor includes that column.
 */
package app.movies

import android.database.Cursor

object DescriptionSourceBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.DESCRIPTION_SOURCE.columnName)
        if (columnIndex != -1) {
            item.tagline = cursor.getString(columnIndex)
        }
    }
}
