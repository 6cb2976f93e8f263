/*
 * Copies the country parental description string onto a movie's parentalRating, reading the
 * cursor's current row. Non-movie items, and cursors without the column, are left unchanged.
 */
package app.movies

import android.database.Cursor

object ParentalDescriptionBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindParentalDescription(item, cursor)

    fun bindParentalDescription(item: MediaItem, cursor: Cursor) {
        val columnCountryParentalDescription =
            cursor.getColumnIndex(ItemField.COUNTRY_PARENTAL_DESCRIPTION.columnName)
        if (columnCountryParentalDescription != -1)
            when (item.itemType) {
                // The cast assumes that a MOVIE item is a Movie instance.
                ItemType.MOVIE -> (item as Movie).parentalRating
                    .description = cursor.getString(columnCountryParentalDescription)
                else -> {
                }
            }
    }
}
