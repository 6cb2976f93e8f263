/*
 * Stores the title locations string in item.notes for every item type whenever the cursor contains
 * that column.
 */
package app.movies

import android.database.Cursor

object TitleLocationsBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.TITLE_LOCATIONS.columnName)
        if (columnIndex != -1) {
            item.notes = cursor.getString(columnIndex)
        }
    }
}
