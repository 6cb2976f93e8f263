package app.movies

import android.database.Cursor

object DvdEpisodeNumberBinder {
    fun bindDvdEpisodeNumber(item: MediaItem, cursor: Cursor) {
        val columnDvdEpisodeNumber =
            cursor.getColumnIndex(ItemField.DVD_EPISODE_NUMBER.columnName)
        if (columnDvdEpisodeNumber != -1)
            when (item.itemType) {
                ItemType.TV_SERIES_EPISODE ->
                    (item as TvSeriesEpisode).setDvdEpisodeNumber(
                        cursor.getString(
                            columnDvdEpisodeNumber
                        )
                    )
                ItemType.TV_SERIES, ItemType.MOVIE, ItemType.MOVIE_COLLECTION,
                ItemType.TITLE_LIST, ItemType.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
