package app.movies

import android.database.Cursor

object CountryBinder {
    fun bindCountry(item: MediaItem, cursor: Cursor) {
        val columnSettingsCountry =
            cursor.getColumnIndex(ItemField.SETTINGS_COUNTRY.columnName)
        if (columnSettingsCountry != -1)
            // Every branch that uses the stored string first parses it with
            // OriginalCountryName.fromInnerNameString.
            when (item.itemType) {
                ItemType.MOVIE -> (item as Movie).setSettingsCountry(
                    OriginalCountryName.fromInnerNameString(
                        cursor.getString(
                            columnSettingsCountry
                        )
                    )
                )
                ItemType.TV_SERIES -> (item as TvSeries).setSettingsCountry(
                    OriginalCountryName.fromInnerNameString(
                        cursor.getString(
                            columnSettingsCountry
                        )
                    )
                )
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).setSettingsCountry(
                    OriginalCountryName.fromInnerNameString(cursor.getString(columnSettingsCountry))
                )
                // Collections receive the parsed country through the englishFields assignment
                // rather than a setter.
                ItemType.MOVIE_COLLECTION -> (item as MovieCollectionItem).englishFields =
                    OriginalCountryName.fromInnerNameString(cursor.getString(columnSettingsCountry))
                ItemType.TITLE_LIST, ItemType.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
