package app.movies

import android.database.Cursor

object PurchasePriceBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_PRICE.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // Only movies and discs carry a purchase price; every other type ignores the
                // column.
                ItemType.MOVIE, ItemType.DISC -> item.getCrew().purchasePrice = cursor.getDouble(columnIndex)
                else -> {}
            }
        }
    }
}
