/*
 * Copies the purchase currency string into item.crew for movies and discs only; other item types,
 * and cursors lacking the column, leave it unchanged.
 */
package app.movies

import android.database.Cursor

object PurchaseCurrencyBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_CURRENCY.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE, ItemType.DISC -> item.crew.purchaseCurrency = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
