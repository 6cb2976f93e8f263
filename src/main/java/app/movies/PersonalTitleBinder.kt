/*
 * Copies the personal-title column into item.crew.personalTitle for any item type when the cursor
 * has that column.
 */
package app.movies

import android.database.Cursor

object PersonalTitleBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.PERSONAL_TITLE.columnName)

		if (index == -1) {
			return
		}

		item.crew.personalTitle = cursor.getString(index)
	}

}
