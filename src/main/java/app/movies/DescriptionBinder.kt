/*
 * Copies the description column of the current cursor row into any item's description, regardless
 * of item type, when that column exists.
 */
package app.movies

import android.database.Cursor

internal object DescriptionBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.DESCRIPTION.columnName)
        if (columnIndex == -1) return

        item.description = cursor.getString(columnIndex)
    }
}
