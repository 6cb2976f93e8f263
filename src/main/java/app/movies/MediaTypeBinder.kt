/*
 * Copies the media type string from a cursor row into disc items, which hold it on Disc2. When the
 * column is absent, nothing is read.
 */
package app.movies

import android.database.Cursor

object MediaTypeBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindMediaType(item, cursor)        
    }
    
    private fun bindMediaType(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.MEDIA_TYPE.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).mediaType = cursor.getString(index)
                // These types carry no media type here and pass through unchanged.
                ItemType.TV_SERIES_EPISODE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION,
                ItemType.TITLE_LIST, ItemType.MOVIE -> {}
                else -> TODO("Not implemented for " + item.itemType)
            }
        }
    }
}
