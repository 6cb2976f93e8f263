/*
 * Reads the collection number into item.crew.collectionNumber, storing -1 for a NULL value, so
 * NULL gives -1 and a stored 7 gives 7.
 */
package app.movies

import android.database.Cursor

object CollectionNumberBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.COLLECTION_NUMBER.columnName)
        if (columnIndex != -1) {
            if (cursor.isNull(columnIndex)) {
                item.crew.collectionNumber = -1
            } else {
                item.crew.collectionNumber = cursor.getInt(columnIndex)
            }
        }
    }
}
