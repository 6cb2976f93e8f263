package app.movies

import android.database.Cursor

internal object EnglishDescriptionBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read English description.
    val index = cursor.getColumnIndex(ItemField.ENGLISH_DESCRIPTION.columnName)
    // Assumes every item passed here is a TitleListItem; the cast throws otherwise.
    if (index != -1) {
      (item as TitleListItem).englishDescription = cursor.getString(index)
    }
  }
}
