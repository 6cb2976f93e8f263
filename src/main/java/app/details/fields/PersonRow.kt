package app.details.fields

import android.content.Context
import android.text.TextUtils
import app.itemdetails.DetailField
import app.movies.BaseCollectionItem
import app.movies.PersonEntry
import dk.alvelor.mymovies4forandroidfree.R

class PersonRow(val person: PersonEntry ) : FieldDescriptor(DetailField.PERSON ) {

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getValue( context: Context, item: BaseCollectionItem): String {

        return if (person.isEmpty) {
            ""
        } else {
            person.fullName ?: "<missing name>"
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getHint( context: Context, item: BaseCollectionItem): String {

        var hint = ""

        // An empty person gets no hint, whatever its role.
        if (person.isEmpty) {
            return hint
        }

        // An actor's hint is "as" plus the nickname, or nothing if there is no nickname. Other
        // roles show the role's value instead.
        if (person.role == PersonEntry.PersonRole.ACTOR) {

            if (!TextUtils.isEmpty(person.nickname)) {

                hint = context.getString(R.string.`as`) + " " + person.nickname
            }

        } else {

            hint = person.role.value
        }

        return hint
    }
}
