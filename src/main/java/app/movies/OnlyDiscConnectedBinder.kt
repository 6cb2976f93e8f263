package app.movies

import android.database.Cursor

object OnlyDiscConnectedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindOnlyDiscConnected(item, cursor)

    fun bindOnlyDiscConnected(item: MediaItem, cursor: Cursor) {
        val columnOnlyDiscConnected =
            cursor.getColumnIndex(ItemField.ONLY_DISC_CONNECTED.columnName)
        if (columnOnlyDiscConnected != -1)
            when (item.itemType) {
                // Series and movies share the same rule: any integer other than 1, including 0,
                // gives false.
                ItemType.TV_SERIES -> (item as TvSeries).crew.onlyDiscConnected =
                    cursor.getInt(columnOnlyDiscConnected) == 1
                ItemType.MOVIE -> (item as Movie).crew.onlyDiscConnected =
                    cursor.getInt(columnOnlyDiscConnected) == 1
                ItemType.DISC, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION,
                ItemType.TITLE_LIST -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
    }
}
