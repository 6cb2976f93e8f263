/*
 * Loads lastEpisodeCountryDataChanged onto TV series as a validated millisecond timestamp or null;
 * the column is ignored for other listed types.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object LastEpisodeCountryDataChangedBinder : (MediaItem, Cursor) -> Unit {
    /** @see TvSeries.lastEpisodeCountryDataChanged */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.LAST_EPISODE_COUNTRY_DATA_CHANGED.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> {
                    (item as TvSeries).lastEpisodeCountryDataChanged =
                            if (cursor.isNull(columnIndex))
                                null
                            else
                                cursor.getLong(columnIndex)
                            .takeIf {
                                MediaUtils.instance.isValidTimeMillis(it)
                            }
                }
                ItemType.TV_SERIES_EPISODE,
                ItemType.MOVIE, ItemType.DISC, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST,
                -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
