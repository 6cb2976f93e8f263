/*
 * Sets a TV series episode's in-database flag from an integer column, true only when the stored
 * value is exactly 1. Other item types and cursors lacking the column are skipped.
 */
package app.movies

import android.database.Cursor

object IsInDatabaseBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindIsInDatabase(item, cursor)
    }
    
    private fun bindIsInDatabase(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.IS_IN_DATABASE.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).isInDatabase = cursor.getInt(columnIndex) == 1
                else -> {}
            }
        }
    }
}
