package app.movies

import android.database.Cursor

object CountryBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindCountry(item, cursor)

    /**
     * Values come from the cursor's current row, so the caller must have moved the cursor onto a
     * row first.
     */
    fun bindCountry(item: MediaItem, cursor: Cursor) {
        val columnSettingsCountry =
            cursor.getColumnIndex(ItemField.SETTINGS_COUNTRY.columnName)
        if (columnSettingsCountry != -1)
            // Every branch that uses the stored string first parses it with
            // Country.fromInnerNameString.
            when (item.itemType) {
                // Each cast relies on itemType agreeing with the runtime class; a mismatch throws
                // ClassCastException.
                ItemType.MOVIE -> (item as Movie).settingsCountry = (
                    Country.fromInnerNameString(
                        cursor.getString(
                            columnSettingsCountry
                        )
                    )
                )
                ItemType.TV_SERIES -> (item as TvSeries).settingsCountry = (
                    Country.fromInnerNameString(
                        cursor.getString(
                            columnSettingsCountry
                        )
                    )
                )
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsCountry = (
                    Country.fromInnerNameString(cursor.getString(columnSettingsCountry))
                )
                // Collections receive the parsed country through the country assignment
                // rather than a setter.
                ItemType.MOVIE_COLLECTION -> (item as MovieCollectionItem).country =
                    Country.fromInnerNameString(cursor.getString(columnSettingsCountry))
                ItemType.TITLE_LIST, ItemType.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
