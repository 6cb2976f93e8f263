/*
 * Sets a TvSeries' lastEpisodeLanguageEnglishDataChanged timestamp from the cursor's current row;
 * other listed types are left unchanged, and a missing column leaves the item as it is.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

internal object LastEpisodeLanguageBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(
            ItemField.LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED.columnName
        )
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.TV_SERIES -> { // TvSeries
                item as TvSeries
                // Unlike the country release date, there is no fallback: a null column or a value
                // MediaUtils.isValidTimeMillis rejects stores null, not -1.
                item.lastEpisodeLanguageEnglishDataChanged =
                    columnIndex.takeIf { !cursor.isNull(it) }
                        ?.let(cursor::getLong)
                        ?.takeIf { MediaUtils.isValidTimeMillis(it) }
            }

            ItemType.TITLE_LIST,
            ItemType.MOVIE_COLLECTION,
            ItemType.MOVIE,
            ItemType.DISC,
            ItemType.TV_SERIES_EPISODE -> {
                // Not applicable
            }

            else -> {
                TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
