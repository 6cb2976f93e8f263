package app.movies

import android.database.Cursor

internal object PersonalTagsBinder : (BaseCollectionItem, Cursor) -> Unit {

    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.PERSONAL_TAGS.columnName)
        // A projection without this column leaves the item's personal tags unchanged.
        if (columnIndex == -1) return

        item.crew.setPersonalTags(cursor.getString(columnIndex))
    }
}
