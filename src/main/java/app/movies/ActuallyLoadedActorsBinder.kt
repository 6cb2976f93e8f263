/*
 * Implements (MediaItem, Cursor) -> Unit and copies the actually-loaded-actors integer into
 * item.cast.loadedActorsCount, changing nothing when the cursor lacks that column.
 */
package app.movies

import android.database.Cursor

object ActuallyLoadedActorsBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.ACTUALLY_LOADED_ACTORS.columnName)
        if (columnIndex != -1) {
            item.cast.loadedActorsCount = cursor.getInt(columnIndex)
        }
    }
}
