package app.movies

import android.database.Cursor

object LanguageBinder {
    fun bindLanguage(item: MediaItem, cursor: Cursor) {
        val columnSettingsLanguage =
            cursor.getColumnIndex(ItemField.SETTINGS_LANGUAGE.columnName)
        if (columnSettingsLanguage != -1)
            when (item.itemType) {
                // Every branch that uses the stored code first parses it with
                // Language.fromLanguageCodeString.
                ItemType.MOVIE -> (item as Movie).setSettingsLanguage(
                    Language.fromLanguageCodeString(
                        cursor.getString(
                            columnSettingsLanguage
                        )
                    )
                )
                ItemType.TV_SERIES -> (item as TvSeries).setSettingsLanguage(
                    Language.fromLanguageCodeString(
                        cursor.getString(
                            columnSettingsLanguage
                        )
                    )
                )
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).setSettingsLanguage(
                    Language.fromLanguageCodeString(cursor.getString(columnSettingsLanguage))
                )
                // Collections receive the parsed language through the optionalCountA assignment
                // rather than a setter.
                ItemType.MOVIE_COLLECTION -> (item as MovieCollectionItem).optionalCountA =
                    Language.fromLanguageCodeString(cursor.getString(columnSettingsLanguage))
                // Title lists pass the parsed language on to setStatus.
                ItemType.TITLE_LIST -> (item as TitleListItem).setStatus(
                    Language.fromLanguageCodeString(cursor.getString(columnSettingsLanguage))
                )
                ItemType.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
