/*
 * Loads the language-data-changed timestamp, in milliseconds, from the cursor into movies, TV
 * series, episodes, movie collections and title lists.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object LanguageDataChangedBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.LANGUAGE_DATA_CHANGED.columnName)

		if (index == -1) {
			return
		}

		// Each branch repeats one rule: a NULL cell gives null, a value that
		// MediaUtils.instance.isValidTimeMillis rejects also gives null, and only an accepted
		// value is kept.
		when (item.itemType) {

			// Checking isNull first keeps an empty cell from reaching getLong and the validity
			// test.
			ItemType.MOVIE -> if (cursor.isNull(index)) {
				(item as Movie).languageDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as Movie).languageDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			ItemType.TV_SERIES -> if (cursor.isNull(index)) {
				(item as TvSeries).languageDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as TvSeries).languageDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			ItemType.TV_SERIES_EPISODE -> if (cursor.isNull(index)) {
				(item as TvSeriesEpisode).languageDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as TvSeriesEpisode).languageDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			ItemType.MOVIE_COLLECTION -> if (cursor.isNull(index)) {
				(item as MovieCollectionItem).languageDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as MovieCollectionItem).languageDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			// Any item type not listed here, for example DISC, falls to the empty branch and keeps
			// its previous value.
			ItemType.TITLE_LIST -> if (cursor.isNull(index)) {
				(item as TitleListItem).languageDataChanged = null
			} else {
				val timeMillis = cursor.getLong(index)
				(item as TitleListItem).languageDataChanged = if (MediaUtils.instance.isValidTimeMillis(timeMillis)) timeMillis else null
			}

			else -> { }

		}
	}

}
