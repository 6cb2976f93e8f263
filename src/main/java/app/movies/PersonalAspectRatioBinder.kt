/*
 * Copies the personal aspect ratio string into item.crew for every item type; without the column
 * the existing value stays.
 */
package app.movies

import android.database.Cursor

internal object PersonalAspectRatioBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read personal aspect ratio.
    val index = cursor.getColumnIndex(ItemField.PERSONAL_ASPECT_RATIO.columnName)
    if (index != -1) {
      item.crew.personalAspectRatio = cursor.getString(index)
    }
  }
}
