/*
 * Fills the country dependent change time on movies, TV series, movie collections and episodes
 * from one cursor row, as one of several (item, cursor) binders. Each branch casts the item to its
 * concrete class and stores either null or a validated millisecond timestamp. Other item types,
 * and cursors without the column, are left unchanged.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TV_SERIES
import app.movies.ItemType.TV_SERIES_EPISODE
import app.util.MediaUtils

internal object CountryDataChangedBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read country dependent last modified time.
    val index = cursor.getColumnIndex(ItemField.COUNTRY_DATA_CHANGED.columnName)
    // getColumnIndex yields -1 when the query did not select the column, so the field keeps
    // whatever value it already had.
    if (index != -1) {
      when (item.itemType) {
        MOVIE -> {
          // A SQL NULL is checked first because getLong cannot report absence. Both NULL and a
          // timestamp rejected by isValidTimeMillis end up as null.
          if (cursor.isNull(index)) {
            (item as Movie).countryDataChanged = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as Movie).countryDataChanged = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        TV_SERIES -> {
          if (cursor.isNull(index)) {
            (item as TvSeries).countryDataChanged = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as TvSeries).countryDataChanged = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        MOVIE_COLLECTION -> {
          if (cursor.isNull(index)) {
            (item as MovieCollectionItem).countryDataChanged = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as MovieCollectionItem).countryDataChanged = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        TV_SERIES_EPISODE -> {
          if (cursor.isNull(index)) {
            (item as TvSeriesEpisode).countryDataChanged = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as TvSeriesEpisode).countryDataChanged = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        else -> {}
      }
    }
  }
}
