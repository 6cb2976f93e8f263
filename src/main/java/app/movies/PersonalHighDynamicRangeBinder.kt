/*
 * Copies the personal HDR value, read as a string, into item.crew for every item type; absent
 * columns change nothing.
 */
package app.movies

import android.database.Cursor

internal object PersonalHighDynamicRangeBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read personal HDR status.
    val index = cursor.getColumnIndex(ItemField.PERSONAL_HIGH_DYNAMIC_RANGE.columnName)
    if (index != -1) {
      item.crew.personalHighDynamicRange = cursor.getString(index)
    }
  }
}
