/*
 * Fills countryFirstAired on TV series and episodes from a millisecond timestamp column. Other
 * item types, and cursors without the column, are left unchanged.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object CountryFirstAiredBinder : (MediaItem, Cursor) -> Unit {
    /**
     * @see TvSeries.countryFirstAired
     * @see TvSeriesEpisode.countryFirstAired
     */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.COUNTRY_FIRST_AIRED.columnName)
        if (columnIndex != -1) {
            // Both branches repeat the same conversion, each with its own cast; the cast relies on
            // itemType matching the concrete class, otherwise it throws ClassCastException.
            when (item.itemType) {
                ItemType.TV_SERIES -> {
                    (item as TvSeries).countryFirstAired = if (cursor.isNull(columnIndex)) {
                        null
                    } else {
                        // A stored long is kept only if MediaUtils.isValidTimeMillis accepts it,
                        // otherwise the field becomes null, just as it does for a NULL column.
                        cursor.getLong(columnIndex)
                                .takeIf { MediaUtils.instance.isValidTimeMillis(it) }
                    }
                }
                ItemType.TV_SERIES_EPISODE -> {
                    (item as TvSeriesEpisode).countryFirstAired = if (cursor.isNull(columnIndex)) {
                        null
                    } else {
                        cursor.getLong(columnIndex)
                                .takeIf { MediaUtils.instance.isValidTimeMillis(it) }
                    }
                }
                else -> {}
            }
        }
    }
}
