/*
 * Copies the personal audio format string into item.crew for every item type; without the column
 * the existing value stays.
 */
package app.movies

import android.database.Cursor

internal object PersonalAudioFormatBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read personal audio format.
    val index = cursor.getColumnIndex(ItemField.PERSONAL_AUDIO_FORMAT.columnName)
    if (index != -1) {
      item.crew.personalAudioFormat = cursor.getString(index)
    }
  }
}
