/*
 * Copies the tagline column into Movie.tagline2 for MOVIE items only; other item types ignore it,
 * and an absent column changes nothing.
 */
package app.movies

import android.database.Cursor

object TaglineBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.TAGLINE.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE -> {
                    (item as Movie).tagline2 = cursor.getString(columnIndex)
                }
                else -> {}
            }
        }
    }
}
