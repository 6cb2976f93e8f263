/*
 * Copies the personal path type string onto the crew of any item type, with no type check,
 * whenever the cursor includes that column.
 */
package app.movies

import android.database.Cursor

object PersonalPathTypeBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindPersonalPathType(item, cursor)

    fun bindPersonalPathType(item: MediaItem, cursor: Cursor) {
        val columnPersonalPathType =
            cursor.getColumnIndex(ItemField.PERSONAL_PATH_TYPE.columnName)
        if (columnPersonalPathType != -1)
            item.crew.personalPathType = cursor.getString(columnPersonalPathType)
    }
}
