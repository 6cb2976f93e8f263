/*
 * Shows an item's production country as a localized name with a flag icon. The hint is always
 * empty.
 */
package app.details.fields

import android.content.Context
import android.graphics.drawable.Drawable
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.MediaItem
import app.movies.Country

class CountryRow(private val country: Country) : FieldDescriptor(DetailField.PRODUCTION_COUNTRY) {

    /**
     * The row is editable only while no country is set. Once a country is present, the row is
     * read-only.
     */
    override val isEditable: Boolean
        get() = country == Country.UNDEFINED

    override fun getValue(context: Context, item: MediaItem): String {
        return if (country == Country.UNDEFINED) "" else context.getString(country.nameResId)
    }

    override fun getHint(context: Context, item: MediaItem): String {
        return ""
    }

    override fun getIcons(context: Context, item: MediaItem): ArrayList<Drawable> {
        val icons = ArrayList<Drawable>()

        // An undefined country gives an empty icon list, which matches its empty value.
        if ( country != Country.UNDEFINED) {
            val flag = context.getDrawable(country.flagResId)!!
            icons.add(flag)
        }
        return icons
    }
}
