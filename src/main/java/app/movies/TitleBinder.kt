package app.movies

import android.database.Cursor

object TitleBinder {
    fun bindTitle(item: MediaItem, cursor: Cursor) {
        val columnTitle = cursor.getColumnIndex(ItemField.TITLE.columnName)
        if (columnTitle != -1)
            // For any item type, the title column fills the sort title.
            item.sortTitle = cursor.getString(columnTitle)
    }
}
