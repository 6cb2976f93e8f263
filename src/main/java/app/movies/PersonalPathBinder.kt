package app.movies

import android.database.Cursor

object PersonalPathBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindPersonalPath(item, cursor)

    fun bindPersonalPath(item: MediaItem, cursor: Cursor) {
        val columnPersonalPath = cursor.getColumnIndex(ItemField.PERSONAL_PATH.columnName)
        // For any item type, the path column is written to crew.personalPath.
        if (columnPersonalPath != -1)
            item.crew
                .personalPath = cursor.getString(columnPersonalPath)
    }
}
