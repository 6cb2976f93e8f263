/*
 * Sets the adult flag on movies and movie collections from an integer column, where only the value
 * 1 reads as true and any other value reads as false.
 */
package app.movies

import android.database.Cursor

object AdultFlagBinder : (MediaItem, Cursor) -> Unit {
    /** @see Movie.adult
     * @see MovieCollectionItem.adult
     */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.ADULT.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE -> {
                    (item as Movie).adult = cursor.getInt(columnIndex) == 1
                }
                ItemType.MOVIE_COLLECTION -> {
                    (item as MovieCollectionItem).adult = cursor.getInt(columnIndex) == 1
                }
                ItemType.TITLE_LIST, ItemType.TV_SERIES_EPISODE, ItemType.DISC, ItemType.TV_SERIES -> {}
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }
}
