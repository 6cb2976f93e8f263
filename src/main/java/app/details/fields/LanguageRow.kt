/*
 * Shows a spoken language of the item by its localized name and icon. The hint is always empty.
 */
package app.details.fields

import android.content.Context
import android.graphics.drawable.Drawable
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.MediaItem
import app.movies.Language

class LanguageRow(private val language: Language) : FieldDescriptor(DetailField.SPOKEN_LANGUAGE) {

    /**
     * The row is editable only while the language is UNDEFINED. A chosen language is shown
     * read-only.
     */
    override val isEditable: Boolean
        get() = language == Language.UNDEFINED

    override fun getValue(context: Context, item: MediaItem): String {
        return if ( language== Language.UNDEFINED) "" else context.getString(language.nameResId)
    }

    override fun getHint(context: Context, item: MediaItem): String {
        return ""
    }

    override fun getIcons(context: Context, item: MediaItem): ArrayList<Drawable> {
        val icons = ArrayList<Drawable>()

        // An undefined language adds no icon, so both the value and the icons stay blank.
        if ( language != Language.UNDEFINED) {
            val flag = context.getDrawable(language.iconResId)!!
            icons.add(flag)
        }
        return icons
    }
}
