package app.movies

import android.database.Cursor

object Personal3dBinder {
    fun bindPersonal3d(item: MediaItem, cursor: Cursor) {
        val columnPersonal3d = cursor.getColumnIndex(ItemField.PERSONAL_3D.columnName)
        // This applies to all types. excludeOnline becomes true only for a stored 1.
        if (columnPersonal3d != -1)
            item.crew
                .excludeOnline = cursor.getInt(columnPersonal3d) == 1
    }
}
