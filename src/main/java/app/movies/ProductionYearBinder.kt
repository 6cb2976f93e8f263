/*
 * Copies the production year column of the cursor's current row as an int into both movies and
 * discs; other item types, and cursors without the column, are ignored.
 */
package app.movies

import android.database.Cursor

internal object ProductionYearBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PRODUCTION_YEAR.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.MOVIE -> { // Movie
                item as Movie
                item.productionYear = cursor.getInt(columnIndex)
            }

            ItemType.DISC -> { // Disc
                item as Disc2
                item.productionYear = cursor.getInt(columnIndex)
            }

            else -> {
            }
        }
    }
}
