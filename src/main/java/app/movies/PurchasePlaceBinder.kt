package app.movies

import android.database.Cursor

object PurchasePlaceBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_PLACE.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // Purchase place is kept only for movies and discs; others ignore the column.
                ItemType.MOVIE, ItemType.DISC -> item.getCrew().purchasePlace = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
