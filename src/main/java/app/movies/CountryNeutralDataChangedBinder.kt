/*
 * Fills the country independent change time on movies, TV series and movie collections from the
 * current cursor row. Each branch casts to the concrete class. It stores null for a SQL NULL or
 * for a value MediaUtils.isValidTimeMillis rejects, and otherwise the raw milliseconds. Episodes
 * and every other type are skipped, unlike the country dependent binder, which also handles
 * episodes.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TV_SERIES
import app.util.MediaUtils

internal object CountryNeutralDataChangedBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read country independent last modified time.
    val index = cursor.getColumnIndex(ItemField.COUNTRY_NEUTRAL_DATA_CHANGED.columnName)
    // An index of -1 means the projection omitted the column; the item is then left as it was.
    if (index != -1) {
      when (item.itemType) {
        MOVIE -> {
          if (cursor.isNull(index)) {
            (item as Movie).countryNeutralDataChanged = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as Movie).countryNeutralDataChanged = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        TV_SERIES -> {
          if (cursor.isNull(index)) {
            (item as TvSeries).countryNeutralDataChanged = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as TvSeries).countryNeutralDataChanged = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        // MovieCollectionItem names its setter setCountryDataChangedNeutral, unlike the
        // setCountryNeutralDataChanged used by movies and series.
        MOVIE_COLLECTION -> {
          // The cast relies on itemType matching the runtime class; a mismatch throws
          // ClassCastException.
          if (cursor.isNull(index)) {
            (item as MovieCollectionItem).countryDataChangedNeutral = null
          } else {
            // Check for invalid time stamps.
            val timeStamp: Long = cursor.getLong(index)
            (item as MovieCollectionItem).countryDataChangedNeutral = (
                if (MediaUtils.isValidTimeMillis(timeStamp)) timeStamp else null
            )
          }
        }

        else -> {}
      }
    }
  }
}
