/*
 * Copies the completeness integer from the current cursor row into item.images.completeness
 * whenever the cursor has that column.
 */
package app.movies

import android.database.Cursor

object CompletenessBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.COMPLETENESS.columnName)
        if (columnIndex != -1) {
            item.images.completeness = cursor.getInt(columnIndex)
        }
    }
}
