/*
 * Copies the country website string onto movies and movie collections, and ignores the column for
 * every other item type.
 */
package app.movies

import android.database.Cursor

/**
 * @see Movie.countryWebsite
 * @see MovieCollectionItem.countryWebsite
 */
object CountryWebsiteBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.COUNTRY_WEBSITE.columnName)
        if (columnIndex != -1) {
            // Each cast relies on itemType matching the concrete class, so a mismatch throws
            // ClassCastException.
            when (item.itemType) {
                ItemType.MOVIE -> {
                    (item as Movie).countryWebsite = cursor.getString(columnIndex)
                }
                ItemType.MOVIE_COLLECTION -> {
                    (item as MovieCollectionItem).countryWebsite = cursor.getString(columnIndex)
                }
                else -> {}
            }
        }
    }
}
