/*
 * For a disc, turns the release country column of the cursor's current row into a Country through
 * Country.fromInnerNameString; title lists, collections, movies, series and episodes are left
 * unchanged.
 */
package app.movies

import android.database.Cursor

internal object ReleaseCountryBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.RELEASE_COUNTRY.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.DISC -> { // Disc
                item as Disc2
                // The column's text goes to fromInnerNameString as read, with no trimming or case
                // change.
                item.releaseCountry = Country.fromInnerNameString(cursor.getString(columnIndex))
            }

            ItemType.TITLE_LIST,
            ItemType.MOVIE_COLLECTION,
            ItemType.MOVIE,
            ItemType.TV_SERIES,
            ItemType.TV_SERIES_EPISODE -> {
                // Not applicable
            }

            else -> {
                TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
