package app.movies

import android.database.Cursor

object PersonalTitleBinder {

	fun bind(item: MediaItem, cursor: Cursor) {

		// An absent column leaves the title unchanged.
		val index = cursor.getColumnIndex(ItemField.PERSONAL_TITLE.columnName)

		if (index == -1) {
			return
		}

		// Applies to every item type through its shared crew object.
		item.crew.title = cursor.getString(index)
	}

}
