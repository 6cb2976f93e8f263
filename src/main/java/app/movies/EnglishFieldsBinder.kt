/*
 * Rebuilds the list of English fields on movies, TV series, episodes, movie collections and title
 * lists from one delimited text column of a cursor row. The singleton is itself a (MediaItem,
 * Cursor) -> Unit function, so it can be passed wherever such a binder is expected, and it simply
 * forwards to the private method. Each branch casts the item to its concrete class, clears the old
 * list, then adds one ItemField per stored name, so a row replaces the list rather than merging
 * into it. Disc items take no English fields and are left as they are.
 */
package app.movies

import android.database.Cursor
import android.text.TextUtils

object EnglishFieldsBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindEnglishFields(item, cursor)
    }
    
    // Field names are stored joined by "-=-"
    private fun bindEnglishFields(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.ENGLISH_FIELDS.columnName)
        // A value of -1 means the cursor's projection lacks the column; the item then keeps its
        // current list rather than being cleared.
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE -> {
                    val movie = item as Movie
                    // Clearing comes before the emptiness check, so a null or empty value leaves
                    // an empty list.
                    movie.englishFields.clear()
                    val value = cursor.getString(columnIndex)
                    if (!TextUtils.isEmpty(value)) {
                        // Example: "A-=-B" gives the names A and B. Each must exactly match a
                        // ItemField constant name, or valueOf throws
                        // IllegalArgumentException.
                        value.split("-=-").forEach { field ->
                            movie.englishFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.TV_SERIES -> {
                    val series = item as TvSeries
                    series.englishFields.clear()
                    val value = cursor.getString(columnIndex)
                    if (!TextUtils.isEmpty(value)) {
                        // A trailing separator, as in "A-=-", yields an empty last part, which
                        // valueOf rejects as well.
                        value.split("-=-").forEach { field ->
                            series.englishFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.TV_SERIES_EPISODE -> {
                    val episode = item as TvSeriesEpisode
                    episode.englishFields.clear()
                    val value = cursor.getString(columnIndex)
                    if (!TextUtils.isEmpty(value)) {
                        value.split("-=-").forEach { field ->
                            episode.englishFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.MOVIE_COLLECTION -> {
                    val collection = item as MovieCollectionItem
                    collection.englishFields.clear()
                    val value = cursor.getString(columnIndex)
                    if (!TextUtils.isEmpty(value)) {
                        value.split("-=-").forEach { field ->
                            collection.englishFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.TITLE_LIST -> {
                    val titleList = item as TitleListItem
                    titleList.englishFields.clear()
                    val value = cursor.getString(columnIndex)
                    if (!TextUtils.isEmpty(value)) {
                        value.split("-=-").forEach { field ->
                            titleList.englishFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.DISC -> {}
                else -> TODO("Not implemented for " + item.itemType)
            }
        }
    }

}
