/*
 * Copies the location string from a cursor row into the crew of movie and disc items. Every other
 * item type is left unchanged, as is a cursor without that column.
 */
package app.movies

import android.database.Cursor

object LocationBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindLocation(item, cursor)
    }

    private fun bindLocation(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.LOCATION.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE, ItemType.DISC -> item.crew.location = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
