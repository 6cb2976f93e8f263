/*
 * Sets a disc's work-as-TV-series flag from an integer column, true only when it holds 1. Items of
 * other types and cursors without the column are left unchanged.
 */
package app.movies

import android.database.Cursor

object WorkAsTvSeriesBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindWorkAsTvSeries(item, cursor)        
    }
    
    private fun bindWorkAsTvSeries(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.IS_WORK_AS_TV_SERIES.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).isWorkAsTvSeries = cursor.getInt(index) == 1 
                else -> {}
            }
        }
    }
}
