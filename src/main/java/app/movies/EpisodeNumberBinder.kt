/*
 * Reads the episode-number integer from the cursor into a TV series episode; without that column,
 * or for other item types, nothing is written.
 */
package app.movies

import android.database.Cursor

object EpisodeNumberBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.EPISODE_NUMBER.columnName)

		if (index == -1) {
			return
		}

		when (item.itemType) {
			ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).episodeNumber = cursor.getInt(index)
			else -> { }
		}
	}

}
