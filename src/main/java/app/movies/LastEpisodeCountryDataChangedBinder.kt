package app.movies

import android.database.Cursor
import app.util.MediaUtils

object LastEpisodeCountryDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit {
    /** @see TvSeries.lastEpisodeCountryDataChanged */
    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.LAST_EPISODE_COUNTRY_DATA_CHANGED.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // A NULL column or a value isValidTimeMillis rejects both end up null; takeIf
                // binds to getLong, so only the non-null branch is checked.
                MediaType.TV_SERIES -> {
                    (item as TvSeries).lastEpisodeCountryDataChanged =
                            if (cursor.isNull(columnIndex))
                                null
                            else
                                cursor.getLong(columnIndex)
                            .takeIf {
                                MediaUtils.instance.isValidTimeMillis(it)
                            }
                }
                // These types ignore the column; an unlisted type throws NotImplementedError.
                MediaType.TV_SERIES_EPISODE,
                MediaType.MOVIE, MediaType.DISC, MediaType.MOVIE_COLLECTION, MediaType.TITLE_LIST,
                -> {
                }
                else -> TODO("Not implemented for ${item.getItemType()}")
            }
        }
    }
}
