/*
 * Writes the parental-rating column, read as an int, into a disc's parentalRating position.
 * Non-disc items are ignored, as is any cursor that lacks the column.
 */
package app.movies

import android.database.Cursor

object ParentalRatingBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindParentalRating(item, cursor)

    fun bindParentalRating(item: MediaItem, cursor: Cursor) {
        val columnParentalRating =
            cursor.getColumnIndex(ItemField.PARENTAL_RATING.columnName)
        if (columnParentalRating != -1)
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).parentalRating
                    .position = cursor.getInt(columnParentalRating)
                else -> {
                }
            }
    }
}
