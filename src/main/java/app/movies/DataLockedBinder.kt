/*
 * Sets dataLocked on DISC items, true only when the column holds exactly 1; other item types, or a
 * missing column, leave the item untouched.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object DataLockedBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read locked status.
    val index = cursor.getColumnIndex(ItemField.DATA_LOCKED.columnName)
    if (index != -1) {
      when (item.itemType) {
        DISC -> (item as Disc2).dataLocked = cursor.getInt(index) == 1
        else -> {}
      }
    }
  }
}
