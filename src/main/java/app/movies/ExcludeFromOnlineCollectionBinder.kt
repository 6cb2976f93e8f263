/*
 * Sets crew.excludeFromZalviMex from the exclude from online collection column, for every item
 * type present in the cursor.
 */
package app.movies

import android.database.Cursor

internal object ExcludeFromOnlineCollectionBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.EXCLUDE_FROM_ONLINE_COLLECTION.columnName)
        if (columnIndex == -1) return

        item.crew.excludeFromZalviMex = cursor.getInt(columnIndex) == 1
    }
}
