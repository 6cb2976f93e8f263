/*
 * Shows a person linked to the item. The value is the full name, and the hint describes their
 * part: the character an actor plays, or the role name for anyone else.
 */
package app.details.fields

import android.content.Context
import android.text.TextUtils
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.MediaItem
import app.movies.SearchFilter
import dk.alvelor.mymovies4forandroidfree.R

class PersonRow(val person: SearchFilter ) : FieldDescriptor(DetailField.PERSON ) {

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getValue( context: Context, item: MediaItem): String {

        return if (person.isEmpty()) {
            ""
        } else {
            person.fullName ?: "<missing name>"
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getHint( context: Context, item: MediaItem): String {

        var hint = ""

        if (person.isEmpty()) {
            return hint
        }

        // An actor gets a hint only when a nickname is set, built as the localized "as" string, a
        // space, then the nickname. Other roles show the role's raw value rather than a string
        // resource.
        if (person.role == SearchFilter.PersonRole.ACTOR) {

            if (!TextUtils.isEmpty(person.nickname)) {

                hint = context.getString(R.string.`as`) + " " + person.nickname
            }

        } else {

            hint = person.role.value
        }

        return hint
    }
}
