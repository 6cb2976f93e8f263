/*
 * Reads the count-as integer into a disc item, storing -1 when the column holds SQL NULL so an
 * unset value stays distinct from any stored number. Non-disc items and cursors lacking the column
 * are skipped.
 */
package app.movies

import android.database.Cursor

object CountAsBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCountAs(item, cursor)
    }

    private fun bindCountAs(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.COUNT_AS.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.DISC -> {
                    if (cursor.isNull(index)) {
                        // -1 marks an unset value
                        (item as Disc2).countAs = -1
                    } else {
                        (item as Disc2).countAs = cursor.getInt(index) 
                    }
                }
                else -> {}
            }
        }
    }
}
