/*
 * Copies the dune paths string into item.crew.dunePaths for every item type whenever the column
 * exists.
 */
package app.movies

import android.database.Cursor

object DunePathsBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.DUNE_PATHS.columnName)
        if (columnIndex != -1) {
            item.crew.dunePaths = cursor.getString(columnIndex)
        }
    }
}
