/*
 * Copies the local trailer string into item.crew.localTrailer for every item type, when the cursor
 * includes that column.
 */
package app.movies

import android.database.Cursor

internal object LocalTrailerBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read local trailer.
    val index = cursor.getColumnIndex(ItemField.LOCAL_TRAILER.columnName)
    if (index != -1) {
      item.crew.localTrailer = cursor.getString(index)
    }
  }
}
