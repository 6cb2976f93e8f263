package app.movies

import android.database.Cursor

object PurchasePlaceBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PURCHASE_PLACE.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                // Purchase place is kept only for movies and discs; others ignore the column.
                MediaType.MOVIE, MediaType.DISC -> item.getCrew().purchasePlace = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
