/*
 * Sets a Movie's countryReleaseDate from the cursor's current row, turning a null column or a
 * value rejected by MediaUtils.isValidTimeMillis into -1; other types are skipped.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

internal object CountryReleaseDateBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex(ItemField.COUNTRY_RELEASE_DATE.columnName)
        if (columnIndex == -1) return

        when (item.itemType) {
            ItemType.MOVIE -> { // Movie
                // For instance a null column stops the chain at the first takeIf and the elvis
                // yields -1, while a valid long passes through unchanged.
                item as Movie
                // -1 marks a missing or invalid date
                item.countryReleaseDate = columnIndex.takeIf { !cursor.isNull(it) }
                    ?.let(cursor::getLong)
                    ?.takeIf { MediaUtils.isValidTimeMillis(it) }
                    ?: -1
            }

            else -> {
            }
        }
    }
}
