/*
 * A ListPreference that tints its title by the enabled state: each bind caches the title view and
 * colours it, and setEnabled recolours it at once. Before any bind no view is cached, so the
 * colour only shows at the next bind.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import dk.alvelor.mymovies4forandroidfree.R

class StyleableListPreference : ListPreference {

    private var titleView: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        titleView = holder.itemView.findViewById(android.R.id.title)
        updateTitleColor(isEnabled)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateTitleColor(enabled)
    }

    /**
     * Enabled picks text_1Color and disabled text_7Color, resolved against this preference's
     * context; a caller passing a value other than isEnabled is overridden by the next bind or
     * setEnabled.
     */
    fun updateTitleColor(enabled: Boolean) {
        if (enabled) {
            titleView?.setTextColor(
                app.ui.ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_1Color,
                ),
            )
        } else {
            titleView?.setTextColor(
                app.ui.ThemeUtils.getThemeColor(
                    context,
                    R.attr.text_7Color,
                ),
            )
        }
    }
}
