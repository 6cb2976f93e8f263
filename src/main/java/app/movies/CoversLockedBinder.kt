/*
 * Sets the cover lock on DISC items from an integer column, where only exactly 1 locks (0 or 2 do
 * not); other types are ignored.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object CoversLockedBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read locked status.
    val index = cursor.getColumnIndex(ItemField.COVERS_LOCKED.columnName)
    if (index != -1) {
      when (item.itemType) {
        DISC -> (item as Disc2).cover.isLocked = cursor.getInt(index) == 1
        else -> {}
      }
    }
  }
}
