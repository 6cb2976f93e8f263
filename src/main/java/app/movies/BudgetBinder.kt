/*
 * Copies the budget column of the cursor's current row into a Movie as a long, and leaves series,
 * title lists, collections, discs and episodes unchanged.
 */
package app.movies

import android.database.Cursor

internal object BudgetBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex =  cursor.getColumnIndex(ItemField.BUDGET.columnName)
        // getColumnIndex gives -1 when the projection has no budget column, so the item keeps its
        // prior budget.
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.MOVIE -> { // Movie
                item as Movie
                item.budget = cursor.getLong(columnIndex)
            }

            ItemType.TV_SERIES,
            ItemType.TITLE_LIST,
            ItemType.MOVIE_COLLECTION,
            ItemType.DISC,
            ItemType.TV_SERIES_EPISODE -> {
                // Not applicable
            }

            else -> {
                TODO("Not implemented for ${item.itemType}")
            }
        }
    }


}
