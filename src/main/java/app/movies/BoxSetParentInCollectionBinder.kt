/*
 * Copies the box-set parent-in-collection flag from the cursor's current row onto disc items. It
 * does nothing for other types, or when the query did not select that column.
 */
package app.movies

import android.database.Cursor

object BoxSetParentInCollectionBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindBoxSetParentInCollection(item, cursor)

    fun bindBoxSetParentInCollection(item: MediaItem, cursor: Cursor) {
        val columnIsParentInCollection =
            cursor.getColumnIndex(ItemField.IS_BOX_SET_PARENT_IN_COLLECTION.columnName)
        // getColumnIndex returns -1 for a column that is not in the projection.
        if (columnIsParentInCollection != -1)
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).boxSetInfo
                    .isParentInCollection = cursor.getInt(columnIsParentInCollection) == 1
                else -> {
                }
            }
    }
}
