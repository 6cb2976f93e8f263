/*
 * Sets mastered4K on DISC items to true only when the column equals 1; other item types and
 * cursors lacking the column are left alone.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.DISC

internal object Mastered4kBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read mastered in 4K status.
    val index = cursor.getColumnIndex(ItemField.MASTERED_IN_4K.columnName)
    if (index != -1) {
      when (item.itemType) {
        DISC -> (item as Disc2).mastered4K = cursor.getInt(index) == 1
        else -> {}
      }
    }
  }
}
