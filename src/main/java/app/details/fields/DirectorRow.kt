package app.details.fields

import android.content.Context
import app.itemdetails.DetailField
import app.movies.BaseCollectionItem
import app.movies.PersonEntry

class DirectorRow(val person: PersonEntry ) : FieldDescriptor(DetailField.DIRECTOR) {

    override fun getValue(context: Context, item: BaseCollectionItem): String {

        // An empty person shows blank text, and a missing full name shows a placeholder. The hint
        // is always empty.
        return if (person.isEmpty) {
            ""
        } else {
            person.fullName ?: "<missing name>"
        }
    }


    override fun getHint(context: Context, item: BaseCollectionItem): String {
        return ""
    }


}
