/*
 * Copies the notes column of the cursor's current row into crew.notes for every item type, when
 * the column is present.
 */
package app.movies

import android.database.Cursor

internal object NotesBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.NOTES.columnName)
        if (columnIndex == -1)
            return

        item.crew.notes = cursor.getString(columnIndex)
    }
}
