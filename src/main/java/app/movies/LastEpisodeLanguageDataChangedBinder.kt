/*
 * Loads lastEpisodeLanguageDataChanged onto TV series as a validated millisecond timestamp or
 * null; cursors without the column change nothing.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object LastEpisodeLanguageDataChangedBinder : (MediaItem, Cursor) -> Unit {
    /**
     * @see TvSeries.lastEpisodeLanguageDataChanged
     */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.LAST_EPISODE_LANGUAGE_DATA_CHANGED.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> {
                    (item as TvSeries).lastEpisodeLanguageDataChanged =
                            if (cursor.isNull(columnIndex))
                                null
                            else
                                cursor.getLong(columnIndex)

                            .takeIf {
                                // Despite the blank line, takeIf still chains onto the else-branch
                                // long, so a timestamp that isValidTimeMillis rejects becomes
                                // null, as a NULL column does.
                                MediaUtils.instance.isValidTimeMillis(it)
                            }
                }
                ItemType.MOVIE, ItemType.DISC, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST, ItemType.TV_SERIES_EPISODE -> {

                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
