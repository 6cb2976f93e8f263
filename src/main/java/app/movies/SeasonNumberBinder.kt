/*
 * Stores the season number on TV series episodes as an integer; every other item type, and cursors
 * without the column, leave items unchanged.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.TV_SERIES_EPISODE

internal object SeasonNumberBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read season number.
    val index = cursor.getColumnIndex(ItemField.SEASON_NUMBER.columnName)
    if (index != -1) {
      when (item.itemType) {
        TV_SERIES_EPISODE -> (item as TvSeriesEpisode).seasonNumber = cursor.getInt(index)
        else -> {}
      }
    }
  }
}
