package app.movies

import android.database.Cursor

object TitleBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindTitle(item, cursor)

    fun bindTitle(item: MediaItem, cursor: Cursor) {
        val columnTitle = cursor.getColumnIndex(ItemField.TITLE.columnName)
        if (columnTitle != -1) {
            item.title = cursor.getString(columnTitle)
            // All but movies and movie collections write their title from sortTitle (and their sort title from originalTitle).
            if (item !is Movie && item !is MovieCollectionItem) item.sortTitle = item.title
        }
    }
}
