/*
 * Copies the production code column of the cursor's current row into a TvSeriesEpisode as a
 * string; series, collections, movies, title lists and discs are left unchanged, as is any item
 * when the column is absent.
 */
package app.movies

import android.database.Cursor

internal object ProductionCodeBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PRODUCTION_CODE.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.TV_SERIES_EPISODE -> { // TvSeriesEpisode
                item as TvSeriesEpisode
                item.productionCode = cursor.getString(columnIndex)
            }

            ItemType.TV_SERIES,
            ItemType.MOVIE_COLLECTION,
            ItemType.MOVIE,
            ItemType.TITLE_LIST,
            ItemType.DISC -> {
                // Not applicable
            }

            else -> {
                TODO("Not implemented for ${item.itemType}")
            }
        }
    }

}
