package app.movies

import android.database.Cursor

object DvdEpisodeNumberBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindDvdEpisodeNumber(item, cursor)

    fun bindDvdEpisodeNumber(item: MediaItem, cursor: Cursor) {
        val columnDvdEpisodeNumber =
            cursor.getColumnIndex(ItemField.DVD_EPISODE_NUMBER.columnName)
        if (columnDvdEpisodeNumber != -1)
            when (item.itemType) {
                // The cast assumes itemType matches the runtime class; otherwise it throws
                // ClassCastException.
                ItemType.TV_SERIES_EPISODE ->
                    (item as TvSeriesEpisode).dvdEpisodeNumber = (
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
