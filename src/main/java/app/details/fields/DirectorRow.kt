/*
 * Shows a director's full name with an empty hint. An empty filter gives a blank value, and a null
 * name shows a placeholder text.
 */
package app.details.fields

import android.content.Context
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.MediaItem
import app.movies.SearchFilter

class DirectorRow(val person: SearchFilter ) : FieldDescriptor(DetailField.DIRECTOR) {

    override fun getValue(context: Context, item: MediaItem): String {

        return if (person.isEmpty()) {
            ""
        } else {
            person.fullName ?: "<missing name>"
        }
    }


    override fun getHint(context: Context, item: MediaItem): String {
        return ""
    }


}
