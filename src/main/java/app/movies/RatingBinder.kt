/*
 * For every item type, reads the rating column as a double from the current row and stores it in
 * item.price when the column is present.
 */
package app.movies

import android.database.Cursor

object RatingBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindRating(item, cursor)

    fun bindRating(item: MediaItem, cursor: Cursor) {
        val columnRating = cursor.getColumnIndex(ItemField.RATING.columnName)
        if (columnRating != -1)
            item.price = cursor.getDouble(columnRating)
    }
}
