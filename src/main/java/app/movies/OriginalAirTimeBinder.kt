/*
 * Reads the original air time for TV series only; movies, discs, collections, title lists and
 * episodes skip the column.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TITLE_LIST
import app.movies.ItemType.TV_SERIES
import app.movies.ItemType.TV_SERIES_EPISODE
import app.util.MediaUtils

internal object OriginalAirTimeBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read original air time.
    val index = cursor.getColumnIndex(ItemField.ORIGINAL_AIR_TIME.columnName)
    if (index != -1) {
      when (item.itemType) {
        // NULL and timestamps rejected by MediaUtils.isValidTimeMillis both become null, and any
        // other value is kept as milliseconds, so the field never holds a rejected time.
        TV_SERIES -> (item as TvSeries).originalAirTime = (
            if (cursor.isNull(index)) null
            else cursor.getLong(index).let { if (MediaUtils.isValidTimeMillis(it)) it else null }
        )

        MOVIE, DISC, MOVIE_COLLECTION, TITLE_LIST, TV_SERIES_EPISODE -> {
          // Not used.
        }

        else -> TODO("Not implemented for ${item.itemType}")
      }
    }
  }
}
