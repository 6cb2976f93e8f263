package app.movies

import android.database.Cursor

object ParentalRatingBinder {
    fun bindParentalRating(item: MediaItem, cursor: Cursor) {
        val columnParentalRating =
            cursor.getColumnIndex(ItemField.PARENTAL_RATING.columnName)
        if (columnParentalRating != -1)
            when (item.itemType) {
                // Only DISC items take the integer rating here; movies get only a description
                // elsewhere.
                ItemType.DISC -> (item as Disc2).parentalRating
                    .rating = cursor.getInt(columnParentalRating)
                else -> {
                }
            }
    }
}
