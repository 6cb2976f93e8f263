package app.movies

import android.database.Cursor

/**
 * A column index of -1 means the query didn't project this column, so the item keeps its current
 * value.
 */
object AdultFlagBinder : (BaseCollectionItem, Cursor) -> Unit {
    /** @see Movie.adult
     * @see MovieCollectionItem.adult
     */
    override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.ADULT.getColumnName())
        if (columnIndex != -1) {
            when (item.getItemType()) {
                MediaType.MOVIE -> {
                    (item as Movie).adult = cursor.getInt(columnIndex) == 1
                }
                MediaType.MOVIE_COLLECTION -> {
                    (item as MovieCollectionItem).adult = cursor.getInt(columnIndex) == 1
                }
                // These listed types ignore the column; any unlisted type throws
                // NotImplementedError.
                MediaType.TITLE_LIST, MediaType.TV_SERIES_EPISODE, MediaType.DISC, MediaType.TV_SERIES -> {}
                else -> TODO("Not implemented for ${item.getItemType()}")
            }
        }
    }
}
