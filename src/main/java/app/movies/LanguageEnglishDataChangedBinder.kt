/*
 * Loads the English language-data-changed timestamp in milliseconds from the cursor into movies,
 * TV series, episodes, movie collections and title lists.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object LanguageEnglishDataChangedBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.LANGUAGE_ENGLISH_DATA_CHANGED.columnName)

		if (index == -1) {
			return
		}

		// For each type a NULL cell or a time that MediaUtils.instance.isValidTimeMillis rejects
		// is stored as null; only a valid time survives.
		when (item.itemType) {

			// Movies keep this value in englishDataChanged, while the other four types use
			// languageEnglishDataChanged.
			ItemType.MOVIE -> if (cursor.isNull(index)) {
				(item as Movie).englishDataChanged = null
			} else {
				// getLong runs only after isNull has ruled out an empty cell, so the validity
				// check sees a real stored number.
				val timeMillis = cursor.getLong(index)
				(item as Movie).englishDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			ItemType.TV_SERIES -> if (cursor.isNull(index)) {
				(item as TvSeries).languageEnglishDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as TvSeries).languageEnglishDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			ItemType.TV_SERIES_EPISODE -> if (cursor.isNull(index)) {
				(item as TvSeriesEpisode).languageEnglishDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as TvSeriesEpisode).languageEnglishDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			ItemType.MOVIE_COLLECTION -> if (cursor.isNull(index)) {
				(item as MovieCollectionItem).languageEnglishDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as MovieCollectionItem).languageEnglishDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			// Discs and any other unlisted type fall to the empty branch and keep their previous
			// value.
			ItemType.TITLE_LIST -> if (cursor.isNull(index)) {
				(item as TitleListItem).languageEnglishDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as TitleListItem).languageEnglishDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			else -> { }

		}
	}

}
