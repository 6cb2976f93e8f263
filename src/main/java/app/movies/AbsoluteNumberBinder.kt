/*
 * Copies the absolute number column of the cursor's current row into a TvSeriesEpisode; series,
 * collections, title lists, movies and discs are left as they are. A projection without the column
 * leaves the item unchanged.
 */
package app.movies

import android.database.Cursor

internal object AbsoluteNumberBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.ABSOLUTE_NUMBER.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.TV_SERIES_EPISODE -> { // TvSeriesEpisode
                item as TvSeriesEpisode
                item.absoluteNumber = cursor.getInt(columnIndex)
            }

            ItemType.TV_SERIES,
            ItemType.MOVIE_COLLECTION,
            ItemType.TITLE_LIST,
            ItemType.MOVIE,
            ItemType.DISC -> {
                // Not applicable
            }

            else -> {
                TODO("Not implemented for ${item.itemType}")
            }
        }

    }
}
