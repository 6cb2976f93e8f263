/*
 * Shows one subtitle track. The value is its language name, the hint is its kind label, and the
 * icon is its language image. A default subtitle makes all three empty, so the row is blank.
 */
package app.details.fields

import android.content.Context
import android.graphics.drawable.Drawable
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.MediaItem
import app.movies.Subtitle

class SubtitleRow(private val subtitle: Subtitle ) : FieldDescriptor(DetailField.SUBTITLE) {
    // -----------------------------------------------------------------------------------------------------------------------

    override fun getValue(context: Context, item: MediaItem): String {

        var title =  ""

        // The value and the icon both read languageValue, while the hint reads kindValue. All
        // three lookups sit behind the same isDefault check.
        if (!subtitle.isDefault()) {
            title = context.getString(subtitle.languageValue.nameResId)
        }

        return title
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getHint(context: Context, item: MediaItem): String {

        var title =  ""

        if (!subtitle.isDefault()) {
            // The hint is resolved from the kind's string resource, not from the language.
            title = context.getString(subtitle.kindValue.labelRes)
        }

        return title
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getIcons(context: Context, item: MediaItem): ArrayList<Drawable> {

        val icons = ArrayList<Drawable>()

        if (!subtitle.isDefault()) {
            val flag = context.getDrawable(subtitle.languageValue.iconResId)!!
            icons.add(flag)
        }
        return icons
    }
}
