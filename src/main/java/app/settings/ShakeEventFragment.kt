/*
 * Lets the user tune the shake sensitivity threshold and watch whether shakes are detected. The
 * slider position maps to a float threshold that is stored in AppSettings and copied to
 * ChoiceDialogFragment.sensitivity on every change. Reset writes 2.0 and moves the slider to 50.
 * While resumed, the fragment is registered with MainBaseActivity as a shake listener. Each
 * detected shake marks the status text and schedules a return to not-detected two seconds later,
 * and further shakes are ignored until then.
 */
package app.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import settings.SettingKey
import settings.SettingsDefaults

class ShakeEventFragment : ScreenFragment(), ChoiceDialogFragment.ChoiceListener {
    private var detected: Boolean = false
    private var statusText: TextView? = null
    private var seekBar: SeekBar? = null

    // The slider is inverted relative to the stored threshold: threshold = (100 - progress) * 0.04
    private class ShakeSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser_: Boolean) {
            // Worked: progress 0 stores 4.0, progress 50 stores 2.0 and progress 100 stores 0.0.
            // The same value is written to ChoiceDialogFragment.sensitivity as well as to
            // preferences.
            val value = (100 - progress) * 0.04f
            val key = SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name
            AppSettings.preferences?.edit()?.putFloat(key, value)?.commit()
            ChoiceDialogFragment.sensitivity = value
            // The message is built but not written anywhere.
            "new value = $value"
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    private fun setupViews(v: View) {
        this.statusText = v.findViewById<View>(R.id.detected_text) as TextView?
        val seekBar = v.findViewById<View>(R.id.detected_seekbar) as SeekBar
        // Reverses the slider formula: the stored threshold, or the default when there are no
        // preferences, is divided by 0.04 and truncated to a step count. That count is clamped
        // into 1..100 and the slider shows 100 minus it. So a threshold below 0.04 shows at 99 and
        // one above 4.04 shows at 0.
        val scale = ((AppSettings.preferences?.getFloat(
            SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name,
            SettingsDefaults.getScaleFactor()
        ) ?: SettingsDefaults.getScaleFactor()) / 0.04f).toInt()
        val progressBase = if (scale < 1) 1 else scale
        val totalProgress = if (progressBase > 100) 100 else progressBase
        seekBar.progress = 100 - totalProgress
        seekBar.setOnSeekBarChangeListener(ShakeSeekBarListener())
        this.seekBar = seekBar
        v.findViewById<Button>(R.id.reset_to_defaults).setOnClickListener { resetToDefaults() }
        v.findViewById<Button>(R.id.done).setOnClickListener { onDoneClicked() }
        val seekProgress = ((AppSettings.preferences?.getFloat(
            SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name,
            SettingsDefaults.getScaleFactor()
        ) ?: SettingsDefaults.getScaleFactor()) / 0.04f).toInt()
        val clampedProgress = if (seekProgress < 1) 1 else seekProgress
        val normalized = if (clampedProgress > 100) 100 else clampedProgress
        this.seekBar?.progress = 100 - normalized
    }

    private fun resetToDefaults() {
        val defaultScale = 2.0f
        val key = SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name
        AppSettings.preferences?.edit()?.putFloat(key, defaultScale)?.commit()
        ChoiceDialogFragment.sensitivity = defaultScale
        // Moving the slider to 50 fires ShakeSeekBarListener when the position changes, and that
        // listener stores (100 - 50) * 0.04 = 2.0, the same value written just above.
        seekBar?.progress = 50
    }

    private fun onDoneClicked() {
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    private fun markNotDetected() {
        // The check matters because this runs from a delayed callback, so the screen may have gone
        // away by the time it fires.
        if (!isUnavailable) {
            this.statusText?.text = getString(R.string.shake_event_not_detected)
            this.statusText?.setTextColor(-7829368)
            this.detected = false
        }
    }

    override fun onShakeDetected() {
        // While a detection is shown, later shakes return here, so only one delayed reset is
        // pending at a time and the two-second display is not extended.
        if (this.detected) {
            return
        }
        this.statusText?.text = getString(R.string.shake_event_detected)
        this.statusText?.setTextColor(-16711936)
        this.detected = true
        Handler(Looper.getMainLooper()).postDelayed({ markNotDetected() }, 2000L)
    }

    override fun getTitleResId(): Int {
        return R.string.shake_to_random_sensitivity
    }

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.SHAKE_EVENT_ADJUSTING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.shake_event_adjusting_fragment, container, false)
        setupViews(fragmentView)
        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.unregisterShakeListener(this)
    }

    /**
     * setHasOptionsMenu(true) in onCreate is what makes this run, and clearing the menu leaves
     * this screen with no menu items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainBaseActivity)?.registerShakeListener(this)
    }
}
