package app.movies

import android.database.Cursor

object PurchaseCurrencyBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_CURRENCY.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // Only movies and discs keep a purchase currency; other types ignore the column.
                MediaType.MOVIE, MediaType.DISC -> item.getCrew().purchaseCurrency = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
