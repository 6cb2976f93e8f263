package app.movies

import android.database.Cursor

object LanguageBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindLanguage(item, cursor)

    /**
     * Values come from the current row, so the cursor must already be positioned on a row.
     */
    fun bindLanguage(item: MediaItem, cursor: Cursor) {
        val columnSettingsLanguage =
            cursor.getColumnIndex(ItemField.SETTINGS_LANGUAGE.columnName)
        if (columnSettingsLanguage != -1)
            when (item.itemType) {
                // Every branch casts according to itemType; if the runtime class differs, the cast
                // throws ClassCastException.
                ItemType.MOVIE -> (item as Movie).settingsLanguage = (
                    Language.fromLanguageCodeString(
                        cursor.getString(
                            columnSettingsLanguage
                        )
                    )
                )
                ItemType.TV_SERIES -> (item as TvSeries).settingsLanguage = (
                    Language.fromLanguageCodeString(
                        cursor.getString(
                            columnSettingsLanguage
                        )
                    )
                )
                ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsLanguage = (
                    Language.fromLanguageCodeString(cursor.getString(columnSettingsLanguage))
                )
                // Collections receive the parsed language through the language assignment
                // rather than a setter.
                ItemType.MOVIE_COLLECTION -> (item as MovieCollectionItem).language =
                    Language.fromLanguageCodeString(cursor.getString(columnSettingsLanguage))
                ItemType.TITLE_LIST -> (item as TitleListItem).status = (
                    Language.fromLanguageCodeString(cursor.getString(columnSettingsLanguage))
                )
                // Discs need this empty branch, since falling through to else would throw.
                ItemType.DISC -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
