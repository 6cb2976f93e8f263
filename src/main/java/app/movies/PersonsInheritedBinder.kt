/*
 * Sets whether a disc's cast is inherited from the persons-inherited column, true only for a
 * stored 1. Other item types and cursors without the column are left alone.
 */
package app.movies

import android.database.Cursor

object PersonsInheritedBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindPersonsInherited(item, cursor)
    }

    private fun bindPersonsInherited(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.IS_PERSONS_INHERITED.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).cast.isInherited = cursor.getInt(index) == 1 
                else -> {}
            }
        }
    }
}
