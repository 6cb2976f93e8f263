/*
 * Turns the personal-data-changed column into a nullable timestamp on the crew, for every item
 * type. A NULL cell gives null, and any other value is kept only if MediaUtils.instance accepts it
 * as a valid millisecond time.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils

object PersonalDataChangedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) = bindPersonalDataChanged(item, cursor)

    fun bindPersonalDataChanged(item: MediaItem, cursor: Cursor) {
        val columnPersonalDataChanged =
            cursor.getColumnIndex(ItemField.PERSONAL_DATA_CHANGED.columnName)
        if (columnPersonalDataChanged != -1)
            item.crew.personalDataChanged = (
                cursor
                    .let { it1 ->
                        if (it1.isNull(columnPersonalDataChanged))
                            null
                        else {
                            val ts =
                                it1.getLong(columnPersonalDataChanged)
                            // Unlike the covers binder, this one gives Long.MIN_VALUE no special
                            // pass, so it must also pass validation.
                            if (MediaUtils.instance.isValidTimeMillis(ts))
                                ts
                            else
                                null
                        }
                    }
            )
    }
}
