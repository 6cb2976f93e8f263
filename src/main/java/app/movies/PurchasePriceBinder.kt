/*
 * Reads the purchase price as a double into item.crew for movies and discs only; other item types,
 * and cursors lacking the column, leave it unchanged.
 */
package app.movies

import android.database.Cursor

object PurchasePriceBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_PRICE.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE, ItemType.DISC -> item.crew.purchasePrice = cursor.getDouble(columnIndex)
                else -> {}
            }
        }
    }
}
