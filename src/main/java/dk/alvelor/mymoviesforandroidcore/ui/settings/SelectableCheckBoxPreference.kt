/*
 * A CheckBoxPreference that keeps its flag in AppSettings' shared preferences under its key,
 * reading false when nothing is stored, and redraws the box from that store on every bind. A row
 * tap flips the stored value, commits it, updates the box and then tells the
 * CheckedChangeListener. persistChecked sets the value from outside without notifying the
 * listener. The title colour follows the enabled state.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import dk.alvelor.mymovies4forandroidfree.R

class SelectableCheckBoxPreference : CheckBoxPreference {

    private var titleView: TextView? = null
    private var summaryView: TextView? = null
    private var rootLayout: LinearLayout? = null
    private var checkBox: CheckBox? = null
    private var checkedListener: CheckedChangeListener? = null

    interface CheckedChangeListener {
        fun onCheckedChanged(isChecked: Boolean)
    }

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context!!, attrs, defStyleAttr)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        checkBox = holder.itemView.findViewById(com.facebook.R.id.checkbox)
        titleView = holder.itemView.findViewById(android.R.id.title)
        summaryView = holder.itemView.findViewById(android.R.id.summary)
        rootLayout = holder.itemView as LinearLayout

        titleView?.setTextColor(
            app.ui.ThemeUtils.getThemeColor(
                context,
                if (isEnabled) R.attr.text_1Color else R.attr.text_7Color,
            ),
        )

        // Replacing the base row handler means the base toggle never runs; storing the value is
        // done only in onRowClicked.
        rootLayout?.setOnClickListener { view -> onRowClicked(this, view) }
        checkBox?.isChecked = settings.AppSettings.preferences()?.getBoolean(getKey(), false) ?: false
    }

    private fun onRowClicked(pref: SelectableCheckBoxPreference, v: View) {
        if (!pref.isEnabled) return
        // The value comes from the store, not the box. For example, a stored true gives newValue
        // false, committed synchronously before the box and listener see it, so the listener can
        // already read false from AppSettings. If preferences() is null, currentValue is false and
        // nothing is stored, but the box and listener still get true.
        val currentValue = settings.AppSettings.preferences()?.getBoolean(pref.getKey(), false) ?: false
        val newValue = !currentValue
        settings.AppSettings.preferences()?.edit()?.putBoolean(pref.getKey(), newValue)?.commit()
        pref.checkBox?.isChecked = newValue
        pref.checkedListener?.onCheckedChanged(newValue)
    }

    fun setCheckedListener(listener: CheckedChangeListener?) {
        checkedListener = listener
    }

    fun persistChecked(value: Boolean) {
        // Unlike a tap, this does not call the listener; before any bind checkBox is null, so only
        // the store changes and the next bind shows it.
        checkBox?.isChecked = value
        settings.AppSettings.preferences()?.edit()?.putBoolean(getKey(), value)?.commit()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        titleView?.setTextColor(
            app.ui.ThemeUtils.getThemeColor(
                context,
                if (isEnabled) R.attr.text_1Color else R.attr.text_7Color,
            ),
        )
    }
}
