/*
 * Copies the xbmc paths string into item.crew.xbmcPaths for every item type whenever the column
 * exists.
 */
package app.movies

import android.database.Cursor

object XbmcPathsBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.XBMC_PATHS.columnName)
        if (columnIndex != -1) {
            item.crew.xbmcPaths = cursor.getString(columnIndex)
        }
    }
}
