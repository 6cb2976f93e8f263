/*
 * Copies the cover type string into the cover of a disc item. The cast expects every DISC-typed
 * item to be a Disc2, and other types are ignored.
 */
package app.movies

import android.database.Cursor

object CoverTypeBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindCoverType(item, cursor)        
    }
    
    private fun bindCoverType(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.COVER_TYPE.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).cover.type = cursor.getString(index) 
                else -> {}
            }
        }
    }
}
