/*
 * Rebuilds the neutral field list of movies, TV series and movie collections from one delimited
 * text column, parsing each stored name back into an ItemField. It follows the same steps as the
 * English fields binder but covers fewer item types: title lists, episodes and discs are listed so
 * that they pass through with their lists untouched. Each parsing branch clears first, so the
 * stored row fully replaces the earlier contents.
 */
package app.movies

import android.database.Cursor
import android.text.TextUtils

object NeutralFieldsBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindNeutralFields(item, cursor)
    }
    
    // Field names are stored joined by "-=-"
    private fun bindNeutralFields(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.NEUTRAL_FIELDS.columnName)
        // A missing column leaves every list as it was. A present column empties the list even
        // when it holds NULL.
        if (index != -1) {
            when (item.itemType) {
                ItemType.MOVIE -> {
                    val movie = item as Movie
                    movie.neutralFields.clear()
                    val value = cursor.getString(index)
                    if (!TextUtils.isEmpty(value)) {
                        // Each part must exactly match a ItemField constant name, or valueOf
                        // throws IllegalArgumentException.
                        value.split("-=-").forEach { field ->
                            movie.neutralFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.TV_SERIES -> {
                    val series = item as TvSeries
                    series.neutralFields.clear()
                    val value = cursor.getString(index)
                    if (!TextUtils.isEmpty(value)) {
                        // Example: "STATUS-=-LOCATION" gives the entries STATUS and LOCATION, in
                        // that order.
                        value.split("-=-").forEach { field ->
                            series.neutralFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.MOVIE_COLLECTION -> {
                    val collection = item as MovieCollectionItem
                    collection.neutralFields.clear()
                    val value = cursor.getString(index)
                    if (!TextUtils.isEmpty(value)) {
                        value.split("-=-").forEach { field ->
                            collection.neutralFields.add(ItemField.valueOf(field))
                        }
                    }
                }
                ItemType.TITLE_LIST, ItemType.TV_SERIES_EPISODE, ItemType.DISC -> {}
                else -> TODO("Not implemented for " + item.itemType)
            }
        }
    }
}
