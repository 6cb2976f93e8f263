/*
 * Copies the running time column's integer into the item's position for every item type, whenever
 * the cursor includes that column.
 */
package app.movies

import android.database.Cursor

object RunningTimeBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindRunningTime(item, cursor)
    }
    
    private fun bindRunningTime(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.RUNNING_TIME.columnName)
        if (columnIndex != -1) {
            item.position = cursor.getInt(columnIndex)
        }
    }
}
