/*
 * Copies the country status string from a cursor row into a TV series item. It does nothing for
 * other item types or when the cursor has no such column.
 */
package app.movies

import android.database.Cursor

object CountryStatusBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCountryStatus(item, cursor)
    }

    private fun bindCountryStatus(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.COUNTRY_STATUS.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> (item as TvSeries).countryStatus = cursor.getString(index)
                else -> {}
            }
        }
    }
}
