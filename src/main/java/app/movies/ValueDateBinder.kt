/*
 * For movies and discs, sets crew.valueDate from the cursor's current row, storing null when the
 * column is null or holds a value MediaUtils.isValidTimeMillis rejects.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

internal object ValueDateBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.VALUE_DATE.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.MOVIE,
            ItemType.DISC -> {
                // Checked before getLong, whose long result cannot itself mark a null column.
                if (cursor.isNull(columnIndex)) {
                    item.crew.valueDate = null
                } else {
                    val value = cursor.getLong(columnIndex)
                    // Invalid timestamps are stored as no date
                    item.crew.valueDate = if (MediaUtils.isValidTimeMillis(value)) value else null
                }
            }

            else -> {
            }
        }
    }
}
