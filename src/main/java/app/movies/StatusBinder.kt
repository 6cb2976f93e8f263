/*
 * Copies the status string into TV series and movie items, casting each to its own class because
 * status is held on both.
 */
package app.movies

import android.database.Cursor

object StatusBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindStatus(item, cursor)
    }

    private fun bindStatus(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.STATUS.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> (item as TvSeries).status = cursor.getString(index)
                ItemType.MOVIE -> (item as Movie).status = cursor.getString(index)
                // These types have no status here and pass through unchanged.
                ItemType.DISC, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST, ItemType.TV_SERIES_EPISODE -> {}
                else -> TODO("Not implemented for " + item.itemType)
            }
        }
    }
}
