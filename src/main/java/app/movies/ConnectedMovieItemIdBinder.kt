/*
 * For a disc, stores the connected movie item id column of the cursor's current row as a string;
 * items of other types and cursors without the column are left untouched.
 */
package app.movies

import android.database.Cursor

internal object ConnectedMovieItemIdBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex(ItemField.CONNECTED_MOVIE_ITEM_ID.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.DISC -> { // Disc
                item as Disc2
                item.connectedMovieItemId = cursor.getString(columnIndex)
            }

            else -> {
            }
        }
    }
}
