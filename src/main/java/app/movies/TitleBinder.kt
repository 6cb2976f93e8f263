package app.movies

import android.database.Cursor

object TitleBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindTitle(item, cursor)

    fun bindTitle(item: MediaItem, cursor: Cursor) {
        val columnTitle = cursor.getColumnIndex(ItemField.TITLE.columnName)
        if (columnTitle != -1) {
            item.title = cursor.getString(columnTitle)
            // Episodes write their title from sortTitle (and their sort title from originalTitle).
            if (item.itemType == ItemType.TV_SERIES_EPISODE) item.sortTitle = item.title
        }
    }
}
