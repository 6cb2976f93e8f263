/*
 * Reads the IMDB column into a DISC item's imdbId or into an episode's remotes map under the key
 * IMDB; movies, series, collections and title lists skip it.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TITLE_LIST
import app.movies.ItemType.TV_SERIES
import app.movies.ItemType.TV_SERIES_EPISODE

internal object ImdbIdBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read IMDB ID.
    val index = cursor.getColumnIndex(ItemField.IMDB.columnName)
    if (index != -1) {
      when (item.itemType) {
        // Only DISC items keep the ID directly on the Disc2.
        DISC -> (item as Disc2).imdbId = cursor.getString(index)
        MOVIE,
        TV_SERIES,
        MOVIE_COLLECTION,
        TITLE_LIST -> {
          // Not used.
        }

        TV_SERIES_EPISODE -> {
          // A NULL column still writes an IMDB entry, holding an empty string, so the episode
          // always gets the key once the column exists.
          if (cursor.isNull(index)) {
            (item as TvSeriesEpisode).remotes.put("IMDB", "")
          } else {
            (item as TvSeriesEpisode).remotes.put("IMDB", cursor.getString(index))
          }
        }

        else -> TODO("Not implemented for ${item.itemType}")
      }
    }
  }
}
