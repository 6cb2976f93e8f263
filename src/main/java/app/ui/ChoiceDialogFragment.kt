package app.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt
import settings.AppSettings
import settings.SettingKey
import settings.SettingsDefaults

/**
 * Shake detection for the screens that react to a shake of the device: the accelerometer's
 * change of gravity (in g) above [sensitivity] counts as a shake and is passed to the listeners.
 */
class ChoiceDialogFragment : SensorEventListener {
    interface ChoiceListener {
        fun onShakeDetected()
    }

    companion object {
        /** The gravity change threshold, in g, set from the shake settings. */
        @JvmStatic
        var sensitivity: Float = 2.0f
    }

    private val listeners = ArrayList<ChoiceListener>()

    init {
        // the threshold stored by the shake settings is in force from the start
        sensitivity = AppSettings.getPreferences().getFloat(SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name, SettingsDefaults.getScaleFactor())
    }

    fun register(listener: ChoiceListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregister(listener: ChoiceListener) {
        listeners.remove(listener)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor?.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        val x = event.values[0] / SensorManager.GRAVITY_EARTH
        val y = event.values[1] / SensorManager.GRAVITY_EARTH
        val z = event.values[2] / SensorManager.GRAVITY_EARTH
        // At rest the force is 1 g; the change beyond that is compared with the threshold.
        val change = sqrt(x * x + y * y + z * z) - 1f
        if (change > sensitivity) {
            ArrayList(listeners).forEach { it.onShakeDetected() }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
