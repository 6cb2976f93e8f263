/*
 * Stores the integer series parental rating in seriesParentalRating on DISC items only; other item
 * types ignore it, and a missing column changes nothing.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object SerieParentalRatingBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read parental rating.
    val index = cursor.getColumnIndex(ItemField.SERIE_PARENTAL_RATING.columnName)
    if (index != -1) {
      when (item.itemType) {
        DISC -> (item as Disc2).seriesParentalRating = cursor.getInt(index)
        else -> {}
      }
    }
  }
}
