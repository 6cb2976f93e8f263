/*
 * For movies and discs, copies the value price column of the cursor's current row into
 * crew.valuePrice as a double; other item types are ignored.
 */
package app.movies

import android.database.Cursor

internal object ValuePriceBinder : (MediaItem, Cursor) -> Unit {

    override fun invoke(item: MediaItem, cursor: Cursor) {
        val priceColumnsIndex = cursor.getColumnIndex(ItemField.VALUE_PRICE.columnName)
        if (priceColumnsIndex == -1)
            return


        when (item.itemType) {
            ItemType.MOVIE,
            ItemType.DISC -> {

                item.crew.valuePrice = cursor.getDouble(priceColumnsIndex)
            }

            else -> {
            }
        }
    }
}
