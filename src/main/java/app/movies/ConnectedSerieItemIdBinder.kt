/*
 * Reads the connected serie item id column from the cursor's current row and routes it by item
 * type: a disc keeps it as connectedSerieItemId, an episode as seriesItemId. Other types are
 * ignored.
 */
package app.movies

import android.database.Cursor

internal object ConnectedSerieItemIdBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.CONNECTED_SERIE_ITEM_ID.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.DISC -> { // Disc
                item as Disc2
                item.connectedSerieItemId = cursor.getString(columnIndex)
            }

            ItemType.TV_SERIES_EPISODE -> { // TvSeriesEpisode
                item as TvSeriesEpisode
                item.seriesItemId = cursor.getString(columnIndex)
            }

            else -> {
            }
        }
    }
}
