package app.movies

import android.database.Cursor

object PurchaseCurrencyBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_CURRENCY.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // Only movies and discs keep a purchase currency; other types ignore the column.
                ItemType.MOVIE, ItemType.DISC -> item.getCrew().purchaseCurrency = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
