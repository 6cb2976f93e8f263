/*
 * Copies the actor count column into item.cast for every item type; a cursor without that column
 * leaves it untouched.
 */
package app.movies

import android.database.Cursor

internal object ActorsCountBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read actor count.
    val index = cursor.getColumnIndex(ItemField.ACTORS_COUNT.columnName)
    if (index != -1) {
      item.cast.actorsCount = cursor.getInt(index)
    }
  }
}
