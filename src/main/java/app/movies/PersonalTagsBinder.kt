/*
 * Copies the personal tags column of the current row into crew.personalTags as a single string,
 * for any item type.
 */
package app.movies

import android.database.Cursor

internal object PersonalTagsBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PERSONAL_TAGS.columnName)
        if (columnIndex == -1) return

        item.crew.personalTags = cursor.getString(columnIndex)
    }
}
