/*
 * A CheckBoxPreference whose row works as a plain button: binding swaps the row's click handler
 * for one that, while the preference is enabled, calls the registered ClickListener instead of
 * toggling a value. The title colour follows the enabled state, set once at each bind and again
 * whenever setEnabled runs.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import dk.alvelor.mymovies4forandroidfree.R

class ClickablePreference : CheckBoxPreference {

    private var titleView: TextView? = null
    private var summaryView: TextView? = null
    private var rootLayout: LinearLayout? = null
    private var clickListener: ClickListener? = null

    interface ClickListener {
        fun onClick()
    }

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context!!, attrs, defStyleAttr)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        titleView = holder.itemView.findViewById(android.R.id.title)
        summaryView = holder.itemView.findViewById(android.R.id.summary)
        // The cast requires the row layout's root to be a LinearLayout; any other root throws
        // ClassCastException during bind.
        rootLayout = holder.itemView as LinearLayout

        titleView?.setTextColor(
            app.ui.ThemeUtils.getThemeColor(
                context,
                if (isEnabled) R.attr.text_1Color else R.attr.text_7Color,
            ),
        )

        // This replaces the click handler the base Preference put on the row, so a tap reaches
        // onRowClicked and never toggles the checked state.
        rootLayout?.setOnClickListener { view -> onRowClicked(this, view) }
    }

    fun setClickListener(listener: ClickListener?) {
        clickListener = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Before the first bind titleView is null and this does nothing; the next bind applies the
        // colour.
        titleView?.setTextColor(
            app.ui.ThemeUtils.getThemeColor(
                context,
                if (isEnabled) R.attr.text_1Color else R.attr.text_7Color,
            ),
        )
    }

    private fun onRowClicked(pref: ClickablePreference, v: View) {
        // Taps on a disabled row are ignored, and with no listener set an enabled tap also does
        // nothing.
        if (!pref.isEnabled) return
        pref.clickListener?.onClick()
    }
}
