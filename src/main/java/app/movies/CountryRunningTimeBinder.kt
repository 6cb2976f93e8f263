/*
 * Copies the country running time column into a TV series item as an Int. The value is read
 * whenever the column exists, with no separate check for NULL.
 */
package app.movies

import android.database.Cursor

object CountryRunningTimeBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCountryRunningTime(item, cursor)
    }

    private fun bindCountryRunningTime(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.COUNTRY_RUNNING_TIME.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> (item as TvSeries).countryRunningTime = cursor.getInt(index)
                else -> {}
            }
        }
    }
}
