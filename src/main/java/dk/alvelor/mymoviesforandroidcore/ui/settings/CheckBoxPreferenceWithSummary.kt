package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings

/**
 * Checkbox row that reads and writes its value in AppSettings preferences under this preference's
 * key. A listener can allow, reject or defer each toggle.
 */
class CheckBoxPreferenceWithSummary : CheckBoxPreference {

    private var stateListener: StateChangeListener? = null
    private var checkBox: CheckBox? = null
    private var progressBar: ProgressBar? = null
    private var titleView: TextView? = null
    private var summaryView: TextView? = null
    private var rootLayout: LinearLayout? = null
    private var pendingValue: Boolean? = null
    /** The value while none is stored: the android:defaultValue of the row, as AppSettings' default for its key. */
    private var defaultChecked = false

    interface StateChangeListener {
        /**
         * A null return is handled the same as ALLOW_CHANGE.
         */
        fun onStateChangeRequested(newValue: Boolean): ChangePolicy?
    }

    enum class ChangePolicy {
        WAIT_CHANGE,
        ALLOW_CHANGE,
        FORBID_CHANGE,
    }

    /**
     * A null context throws here, because the superclass requires a non-null one.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context!!, attrs, defStyleAttr)

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any =
        a.getBoolean(index, false).also { defaultChecked = it }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        checkBox = holder.itemView.findViewById(android.R.id.checkbox)
        progressBar = holder.itemView.findViewById(R.id.progress)
        titleView = holder.itemView.findViewById(android.R.id.title)
        summaryView = holder.itemView.findViewById(android.R.id.summary)
        // The row root must be a LinearLayout, or this cast throws ClassCastException.
        rootLayout = holder.itemView as LinearLayout

        titleView?.setTextColor(app.ui.ThemeUtils.getThemeColor(context, if (isEnabled) R.attr.text_1Color else R.attr.text_7Color))

        // Replacing the row's click listener sends taps to onCheckBoxClicked instead of the
        // default CheckBoxPreference toggle.
        rootLayout?.setOnClickListener { view -> onCheckBoxClicked(this, view) }
        // Reads the stored value on every bind. A missing key shows the row's default, and
        // unavailable preferences show the box unchecked.
        // The base class's listener is dropped first: it would notify the list of a change while
        // the list is still binding its rows, which the list refuses.
        checkBox?.setOnCheckedChangeListener(null)
        checkBox?.isChecked = AppSettings.preferences()?.getBoolean(getKey(), defaultChecked) ?: false
    }

    private fun onCheckBoxClicked(pref: CheckBoxPreferenceWithSummary, view: View) {
        val currentValue = AppSettings.preferences()?.getBoolean(pref.getKey(), pref.defaultChecked) ?: false
        val newValue = !currentValue

        // The flipped value is committed before the listener is asked, so the listener already
        // finds it stored.
        AppSettings.preferences()?.edit()?.putBoolean(pref.getKey(), newValue)?.commit()

        // With no listener, or a null answer, the change goes through.
        val policy = pref.stateListener?.onStateChangeRequested(newValue) ?: ChangePolicy.ALLOW_CHANGE

        when (policy) {
            ChangePolicy.WAIT_CHANGE -> {
                pref.progressBar?.visibility = View.VISIBLE
                pref.checkBox?.visibility = View.GONE
                // The progress bar replaces the checkbox, and the value from before the click is
                // kept. refreshState brings the checkbox back.
                pref.pendingValue = currentValue
            }
            ChangePolicy.ALLOW_CHANGE -> {
                pref.progressBar?.visibility = View.GONE
                pref.checkBox?.visibility = View.VISIBLE
                pref.pendingValue = null
                pref.checkBox?.isChecked = newValue
            }
            ChangePolicy.FORBID_CHANGE -> {
                pref.progressBar?.visibility = View.GONE
                pref.checkBox?.visibility = View.VISIBLE
                pref.pendingValue = null
                // Roll the stored value back to what it was before the click
                AppSettings.preferences()?.edit()?.putBoolean(pref.getKey(), currentValue)?.commit()
            }
        }
    }

    /**
     * Ends a WAIT_CHANGE by hiding the progress bar and showing the checkbox with the stored
     * value.
     */
    fun refreshState() {
        progressBar?.visibility = View.GONE
        checkBox?.visibility = View.VISIBLE
        checkBox?.isChecked = AppSettings.preferences()?.getBoolean(getKey(), defaultChecked) ?: false
    }

    fun getStoredValue(): Boolean {
        return AppSettings.preferences()?.getBoolean(getKey(), defaultChecked) ?: false
    }

    fun setStateListener(listener: StateChangeListener?) {
        stateListener = listener
    }

    /**
     * Sets the checkbox and the stored value without asking the listener.
     */
    fun persistChecked(value: Boolean) {
        AppSettings.preferences()?.edit()?.putBoolean(getKey(), value)?.commit()
        // The preference's own state as well: a bind that finds it apart from the stored value
        // sets it while the list lays out, which the list refuses.
        isChecked = value
    }
}
