/*
 * Sets a TV series' country air time from a cursor row, as a Long or null. Other item types and
 * cursors without the column leave the item alone.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object CountryAirTimeBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCountryAirTime(item, cursor)
    }

    private fun bindCountryAirTime(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.COUNTRY_AIR_TIME.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.TV_SERIES -> {
                    (item as TvSeries).countryAirTime = if (cursor.isNull(index)) {
                        null
                    } else {
                        val time = cursor.getLong(index)
                        // A stored number that MediaUtils rejects becomes null, the same as a NULL
                        // column, so readers see one absent state.
                        if (MediaUtils.isValidTimeMillis(time)) {
                            time
                        } else {
                            null
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
