/*
 * For movies and discs, copies the value currency column of the cursor's current row into
 * crew.valueCurrency as a string; other item types are left unchanged.
 */
package app.movies

import android.database.Cursor

internal object ValueCurrencyBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.VALUE_CURRENCY.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.MOVIE,
            ItemType.DISC -> {
                item.crew.valueCurrency = cursor.getString(columnIndex)
            }

            else -> {
            }
        }
    }
}
