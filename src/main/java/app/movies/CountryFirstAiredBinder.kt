package app.movies

import android.database.Cursor
import app.util.MediaUtils

object CountryFirstAiredBinder : (BaseCollectionItem, Cursor) -> Unit {
    /**
     * @see TvSeries.countryFirstAired
     * @see TvSeriesEpisode.countryFirstAired
     */
    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.COUNTRY_FIRST_AIRED.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // For series, NULL or a timestamp isValidTimeMillis rejects leaves
                // countryFirstAired null.
                MediaType.TV_SERIES -> {
                    (item as TvSeries).countryFirstAired = if (cursor.isNull(columnIndex)) {
                        null
                    } else {
                        cursor.getLong(columnIndex)
                                .takeIf { MediaUtils.instance.isValidTimeMillis(it) }
                    }
                }
                // Episodes apply the same rule; every other type, listed or not, ignores the
                // column without throwing.
                MediaType.TV_SERIES_EPISODE -> {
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
