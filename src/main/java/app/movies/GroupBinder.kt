package app.movies

import android.database.Cursor
import app.collection2.MovieGroup

object GroupBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.GROUP.columnName)
        if (columnIndex != -1) {
            // The stored text is resolved through MovieGroup.findByLabel; applied to every item type.
            item.crew.group = MovieGroup.findByLabel(cursor.getString(columnIndex))
        }
    }
}
