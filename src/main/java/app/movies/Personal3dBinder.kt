package app.movies

import android.database.Cursor

object Personal3dBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindPersonal3d(item, cursor)

    fun bindPersonal3d(item: MediaItem, cursor: Cursor) {
        val columnPersonal3d = cursor.getColumnIndex(ItemField.PERSONAL_3D.columnName)
        // This applies to all types. personal3D becomes true only for a stored 1.
        if (columnPersonal3d != -1)
            item.crew
                .personal3D = cursor.getInt(columnPersonal3d) == 1
    }
}
