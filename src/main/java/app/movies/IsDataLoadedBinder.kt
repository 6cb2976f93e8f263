/*
 * Marks a TV series episode as data loaded when the column holds exactly 1, and as not loaded for
 * any other value; other types are skipped.
 */
package app.movies

import android.database.Cursor
import app.movies.ItemType.TV_SERIES_EPISODE

internal object IsDataLoadedBinder : Function2<MediaItem, Cursor, Unit> {
  public override fun invoke(item: MediaItem, cursor: Cursor) {
    // Read data loaded status.
    val index = cursor.getColumnIndex(ItemField.IS_DATA_LOADED.columnName)
    if (index != -1) {
      when (item.itemType) {
        TV_SERIES_EPISODE -> (item as TvSeriesEpisode).isDataLoaded = cursor.getInt(index) == 1
        else -> {}
      }
    }
  }
}
