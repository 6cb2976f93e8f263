/*
 * Copies the condition string from a cursor row into the crew of movie and disc items. Other item
 * types, or a cursor without that column, leave the item unchanged.
 */
package app.movies

import android.database.Cursor

object ConditionBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCondition(item, cursor)
    }
    
    private fun bindCondition(item: MediaItem, cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex(ItemField.CONDITION.columnName)
        if (columnIndex != -1) {
            when (item.itemType) {
                ItemType.MOVIE, ItemType.DISC -> item.crew.condition = cursor.getString(columnIndex)
                else -> {}
            }
        }
    }
}
