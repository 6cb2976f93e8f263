/*
 * Copies the collection status column into a TV series episode's isHidden flag, true only for the
 * value 1; the five other listed types ignore the column.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TITLE_LIST
import app.movies.ItemType.TV_SERIES
import app.movies.ItemType.TV_SERIES_EPISODE

internal object IsInCollectionBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read collection status.
    val index = cursor.getColumnIndex(ItemField.IS_IN_COLLECTION.columnName)
    if (index != -1) {
      when (item.itemType) {
        // The value is stored as read, not inverted, so a row with 1 sets isHidden to true.
        TV_SERIES_EPISODE -> (item as TvSeriesEpisode).isHidden = cursor.getInt(index) == 1
        MOVIE,
        DISC,
        MOVIE_COLLECTION,
        TITLE_LIST,
        TV_SERIES -> {
          // Not used.
        }

        else -> TODO("Not implemented for ${item.itemType}")
      }
    }
  }
}
