/*
 * Writes the English sort title column onto the item, which is cast to TitleListItem whatever its
 * itemType, so any other class throws ClassCastException.
 */
package app.movies

import android.database.Cursor

object EnglishSortTitleBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.ENGLISH_SORT_TITLE.columnName)

		if (index == -1) {
			return
		}

		(item as TitleListItem).englishSortTitle = cursor.getString(index)
	}

}
