/*
 * Holds an item's completeness score together with the fields that feed it, split into actor,
 * required, optional and display lists, plus three flags for actor count ranges. Each get...Text
 * method turns one list into a comma-separated string of localized labels. copyFrom and reset
 * change the object in place, so the val lists keep their identity for anyone holding them.
 */
package app.movies

import android.content.Context
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable

class CompletenessInfo : Serializable {

    var count = 0
    /** The stored completeness column; the same score as count. */
    var completeness: Int
        get() = count
        set(value) { count = value }
    val actorFields = ArrayList<ItemField>()
    val requiredFields = ArrayList<ItemField>()
    val optionalFields = ArrayList<ItemField>()
    val displayFields = ArrayList<ItemField>()
    var actorsOver11 = false
    var actors6To10 = false
    var actors1To5 = false

    /**
     * Copies the count, the four lists and the actor range flags. The lists are val, so they are cleared and refilled
     * rather than replaced.
     */
    fun copyFrom(from: CompletenessInfo)
    {
        count = from.count
        actorFields.clear()
        actorFields.addAll(from.actorFields)
        requiredFields.clear()
        requiredFields.addAll(from.requiredFields)
        optionalFields.clear()
        optionalFields.addAll(from.optionalFields)
        displayFields.clear()
        displayFields.addAll(from.displayFields)
        actorsOver11 = from.actorsOver11
        actors6To10 = from.actors6To10
        actors1To5 = from.actors1To5
    }

    /**
     * Joins the labels of requiredFields, skipping UNDEFINED, each followed by ", ", then cuts the
     * last two characters. At least one non-UNDEFINED entry is needed: with none, text stays empty
     * and substring(0, -2) throws. The display and optional variants below follow the same rule.
     */
    fun getRequiredFieldsText(context: Context): String {
        var text = ""
        for (item in requiredFields) {
            if (item == ItemField.UNDEFINED) continue
            text = text + context.getString(item.labelResId) + ", "
        }
        return text.substring(0, text.length - 2)
    }

    /**
     * Unlike the other text methods, UNDEFINED is not skipped here, and ACTORS_COUNT expands into
     * one label per set range flag. With actors1To5 and actors6To10 set, ACTORS_COUNT yields two
     * labels; with no flag set it falls back to the over-11 label. actorFields must not be empty,
     * for the same substring reason as above.
     */
    fun getActorFieldsText(context: Context): String {
        var text = ""
        for (item in actorFields) {
            if (item == ItemField.ACTORS_COUNT) {
                if (actors1To5) text = text + context.getString(
                    R.string.actors_1_5) + ", "
                if (actors6To10) text = text + context.getString(
                    R.string.actors_6_10) + ", "
                if (actorsOver11) text = text + context.getString(
                    R.string.actors_greater_11) + ", "
                if (!actors1To5 && !actors6To10 && !actorsOver11) text = text + context.getString(
                    R.string.actors_greater_11) + ", "
            }
            else {
                text = text + context.getString(item.labelResId) + ", "
            }
        }
        return text.substring(0, text.length - 2)
    }

    fun getDisplayFieldsText(context: Context): String {
        var text = ""
        for (item in displayFields) {
            if (item == ItemField.UNDEFINED) continue
            text = text + context.getString(item.labelResId) + ", "
        }
        return text.substring(0, text.length - 2)
    }

    fun getOptionalFieldsText(context: Context): String {
        var text = ""
        for (item in optionalFields) {
            if (item == ItemField.UNDEFINED) continue
            text = text + context.getString(item.labelResId) + ", "
        }
        return text.substring(0, text.length - 2)
    }

    /**
     * Returns the object to the state of a fresh instance: count 0, all four lists empty and all
     * three range flags false.
     */
    fun reset() {
        count = 0
        actorFields.clear()
        requiredFields.clear()
        optionalFields.clear()
        displayFields.clear()
        actorsOver11 = false
        actors6To10 = false
        actors1To5 = false
    }
}
