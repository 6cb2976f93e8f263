/*
 * Turns the covers-changed column into a nullable timestamp on a disc's cover, mapping NULL cells
 * and rejected values to null. Non-disc items, and cursors without the column, are left alone.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object CoversChangedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindCoversChanged(item, cursor)

    fun bindCoversChanged(item: MediaItem, cursor: Cursor) {
        val columnCoversChanged =
            cursor.getColumnIndex(ItemField.COVERS_CHANGED.columnName)
        if (columnCoversChanged != -1)
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).cover
                    .changed = (
                        cursor.let {
                            // isNull is checked before getLong, so a NULL cell becomes null rather
                            // than whatever getLong returns for it.
                            if (it.isNull(columnCoversChanged))
                                null
                            else {
                                val ts =
                                    it.getLong(columnCoversChanged)
                                // Long.MIN_VALUE is passed on as is; other values only when they are valid times
                                if (ts == Long.MIN_VALUE)
                                    Long.MIN_VALUE
                                else
                                    if (MediaUtils.instance.isValidTimeMillis(ts))
                                        ts
                                    else
                                        null
                            }
                        }
                    )
                else -> {
                }
            }
    }
}
