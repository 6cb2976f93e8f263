/*
 * Sets itemId from the rowid column of the current row for any item type; with no such column,
 * takeIf gives null and the elvis returns before assigning, so itemId is untouched.
 */
package app.movies

import android.database.Cursor

internal object RowIdBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        item.itemId =
            cursor.getColumnIndex(ItemField.ROWID.columnName)
                .takeIf { it != -1 }
                ?.let(cursor::getInt) ?: return
    }
}
