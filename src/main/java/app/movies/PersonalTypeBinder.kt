/*
 * Copies the personal type string into item.crew.type, but only for movies and TV series; other
 * types ignore the column, needing no cast.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.MOVIE
import app.movies.ItemType.TV_SERIES

internal object PersonalTypeBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read personal type.
    val index = cursor.getColumnIndex(ItemField.PERSONAL_TYPE.columnName)
    if (index != -1) {
      when (item.itemType) {
        MOVIE, TV_SERIES -> item.crew.type = cursor.getString(index)
        else -> {}
      }
    }
  }
}
