/*
 * Copies the personal video standard string onto the crew of any item, unparsed and with no type
 * check. It does nothing only when the cursor lacks the column.
 */
package app.movies

import android.database.Cursor

object VideoStandardBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindVideoStandard(item, cursor)

    fun bindVideoStandard(item: MediaItem, cursor: Cursor) {
        val columnPersonalVideoStandard =
            cursor.getColumnIndex(ItemField.PERSONAL_VIDEO_STANDARD.columnName)
        if (columnPersonalVideoStandard != -1)
            item.crew
                .personalVideoStandard = cursor.getString(columnPersonalVideoStandard)
    }
}
