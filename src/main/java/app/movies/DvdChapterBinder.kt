package app.movies

import android.database.Cursor

object DvdChapterBinder {
    fun bindDvdChapter(item: MediaItem, cursor: Cursor) {
        val columnDvdChapter = cursor.getColumnIndex(ItemField.DVD_CHAPTER.columnName)
        if (columnDvdChapter != -1)
            when (item.itemType) {
                ItemType.TV_SERIES_EPISODE ->
                    (item as TvSeriesEpisode).setDvdChapter(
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
