package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object DiscParentalDescriptionBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read parental description.
    val index = cursor.getColumnIndex(ItemField.PARENTAL_DESCRIPTION.columnName)
    if (index != -1) {
      when (item.itemType) {
        // Only DISC items carry a parental description; the cast assumes every DISC is a
        // Disc2.
        DISC -> (item as Disc2).parentalRating.description = cursor.getString(index)
        else -> {}
      }
    }
  }
}
