/*
 * Reads the original country for TV series only, turning the stored string into a Country with
 * Country.fromInnerNameString; all other listed item types skip the column.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC
import app.movies.ItemType.MOVIE
import app.movies.ItemType.MOVIE_COLLECTION
import app.movies.ItemType.TITLE_LIST
import app.movies.ItemType.TV_SERIES
import app.movies.ItemType.TV_SERIES_EPISODE

internal object OriginalCountryBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read original country.
    val index = cursor.getColumnIndex(ItemField.ORIGINAL_COUNTRY.columnName)
    if (index != -1) {
      when (item.itemType) {
        MOVIE, DISC, MOVIE_COLLECTION, TITLE_LIST, TV_SERIES_EPISODE -> {
          // Not used.
        }

        // The raw column string goes straight to fromInnerNameString, so its handling of null or
        // unknown names decides the result.
        TV_SERIES -> (item as TvSeries).originalCountry = (
            Country.fromInnerNameString(
                cursor.getString(index)
            )
        )

        else -> TODO("Not implemented for ${item.itemType}")
      }
    }
  }
}
