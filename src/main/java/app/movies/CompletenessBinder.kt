package app.movies

import android.database.Cursor

object CompletenessBinder : (BaseCollectionItem, Cursor) -> Unit {
    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.COMPLETENESS.getColumnName())
        if (columnIndex != -1) {
            // Applies to every item type; stored on the item's images holder.
            item.images.completeness = cursor.getInt(columnIndex)
        }
    }
}
