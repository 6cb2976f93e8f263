/*
 * Copies the personal rating integer into the crew of any item type, with no type check, whenever
 * the cursor carries that column.
 */
package app.movies

import android.database.Cursor

object PersonalRatingBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindPersonalRating(item, cursor)        
    }
    
    private fun bindPersonalRating(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.PERSONAL_RATING.columnName)
        if (index != -1) {
            item.crew.personalRating = cursor.getInt(index)
        }
    }
}
