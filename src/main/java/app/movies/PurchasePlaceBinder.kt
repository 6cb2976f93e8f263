/*
 * Copies the purchase place string into item.crew for movies and discs only; other item types, and
 * cursors lacking the column, leave it unchanged.
 */
package app.movies

import android.database.Cursor

object PurchasePlaceBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_PLACE.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE, ItemType.DISC -> item.crew.purchasePlace = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
