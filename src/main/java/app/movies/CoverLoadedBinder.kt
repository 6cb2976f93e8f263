/*
 * Marks a TV series episode's cover as loaded when the cover-loaded column holds exactly 1. Any
 * other stored integer gives false, and other item types are not touched.
 */
package app.movies

import android.database.Cursor

object CoverLoadedBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCoverLoaded(item, cursor)
    }

    private fun bindCoverLoaded(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.IS_COVER_LOADED.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).isCoverLoaded = cursor.getInt(index) == 1
                else -> {}
            }
        }
    }
}
