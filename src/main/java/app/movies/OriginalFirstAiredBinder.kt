/*
 * Fills originalFirstAired on TV series and episodes from a millisecond timestamp column, storing
 * null for a NULL value or for a timestamp that fails validation.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object OriginalFirstAiredBinder : (MediaItem, Cursor) -> Unit {
    /**
     * @see TvSeries.originalFirstAired
     * @see TvSeriesEpisode.originalFirstAired
     */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.ORIGINAL_FIRST_AIRED.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> {
                    (item as TvSeries).originalFirstAired = if (cursor.isNull(columnIndex)) {
                        null
                    } else {
                        // getLong runs only after the isNull check, and takeIf turns a value that
                        // MediaUtils.isValidTimeMillis rejects into null, so the field never holds
                        // an unvalidated timestamp.
                        cursor.getLong(columnIndex)
                                .takeIf { MediaUtils.instance.isValidTimeMillis(it) }
                    }
                }
                // The episode branch repeats the series logic with its own cast, which relies on
                // itemType matching TvSeriesEpisode.
                ItemType.TV_SERIES_EPISODE -> {
                    (item as TvSeriesEpisode).originalFirstAired = if (cursor.isNull(columnIndex)) {
                        null
                    } else {
                        cursor.getLong(columnIndex)
                                .takeIf { MediaUtils.instance.isValidTimeMillis(it) }
                    }
                }
                ItemType.MOVIE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST, ItemType.DISC -> {}
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
