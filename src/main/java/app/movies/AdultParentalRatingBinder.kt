package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object AdultParentalRatingBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read adult parental rating.
    val index = cursor.getColumnIndex(ItemField.ADULT_PARENTAL_RATING.columnName)
    if (index != -1) {
      when (item.itemType) {
        // The adult parental rating is written to adultParentalRating on DISC items; other types
        // ignore it.
        DISC -> (item as Disc2).adultParentalRating = cursor.getInt(index)
        else -> {}
      }
    }
  }
}
