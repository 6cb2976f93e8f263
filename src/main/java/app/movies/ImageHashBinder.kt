/*
 * Copies the image hash string from a cursor row into a TV series episode. All other item types,
 * and cursors without the image hash column, are left unchanged.
 */
package app.movies

import android.database.Cursor

object ImageHashBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindImageHash(item, cursor)        
    }
    
    private fun bindImageHash(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.IMAGE_HASH.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).imageHash = cursor.getString(index)
                else -> {}
            }
        }
    }
}
