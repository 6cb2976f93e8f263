package app.movies

import android.database.Cursor

object DvdChapterBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindDvdChapter(item, cursor)

    fun bindDvdChapter(item: MediaItem, cursor: Cursor) {
        val columnDvdChapter = cursor.getColumnIndex(ItemField.DVD_CHAPTER.columnName)
        // An index of -1 means the query did not select the column, so nothing is written.
        if (columnDvdChapter != -1)
            when (item.itemType) {
                ItemType.TV_SERIES_EPISODE ->
                    (item as TvSeriesEpisode).dvdChapter = (
                        cursor.getString(
                            columnDvdChapter
                        )
                    )
                ItemType.TV_SERIES, ItemType.MOVIE, ItemType.MOVIE_COLLECTION,
                ItemType.TITLE_LIST, ItemType.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
