package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object DataLockedBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read locked status.
    val index = cursor.getColumnIndex(ItemField.DATA_LOCKED.getColumnName())
    if (index != -1) {
      when (item.getItemType()) {
        // Only the integer 1 counts as locked; anything else, including 0, clears the flag.
        DISC -> (item as Disc2).setDataLocked(cursor.getInt(index) == 1)
        else -> {}
      }
    }
  }
}
