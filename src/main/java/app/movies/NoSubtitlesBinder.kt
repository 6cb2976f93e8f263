/*
 * Sets the changed flag on a disc item's subtitles to true when the no-subtitles column holds 1,
 * and to false otherwise. Other item types are left unchanged.
 */
package app.movies

import android.database.Cursor

object NoSubtitlesBinder: (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        bindNoSubtitles(item, cursor)
    }

    private fun bindNoSubtitles(item: MediaItem, cursor: Cursor) {
        val index = cursor.getColumnIndex(ItemField.IS_NO_SUBTITLES.columnName)
        if (index != -1) {
            when (item.itemType) {
                ItemType.DISC -> (item as Disc2).subtitles.changed = cursor.getInt(index) == 1
                else -> {}
            }
        }
    }
}
