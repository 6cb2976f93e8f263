/*
 * Wraps a native focus-options object. The constructor allocates it, release frees it, and each
 * setter writes one field through the handle, sending booleans as 1 or 0. FocusStateMachine reads
 * the handle when it is constructed.
 */
package app.picker;

import com.scandit.recognition.Native;

import app.recognition.NativeObject;

/* package */class FocusOptions extends NativeObject {

    /**
     * The range codes are read from the native library once, when the class loads.
     */
    public static final int FOCUS_RANGE_NEAR = Native.SC_FOCUS_RANGE_NEAR_get();
    public static final int FOCUS_RANGE_FAR = Native.SC_FOCUS_RANGE_FAR_get();
    public static final int FOCUS_RANGE_FULL = Native.SC_FOCUS_RANGE_FULL_get();

    /* package */FocusOptions() {
        super(Native.new_ScFocusOptions());
    }

    @Override
    protected void release(long cppProxy) {
        Native.delete_ScFocusOptions(cppProxy);
    }

    /* package */void setRequiresInitialManualFocus(boolean b) {
        Native.ScFocusOptions_requires_initial_manual_focus_set(handle, b ? 1 : 0);
    }

    /* package */void setFocusAtPoint(boolean b) {
        Native.ScFocusOptions_focus_at_point_set(handle, b ? 1 : 0);
    }

    /* package */void setSupportedFocusModes(int modes) {
        Native.ScFocusOptions_supported_focus_modes_set(handle, modes);
    }

    public void setAfterPreviewStopFocusDelay(float delay) {
        // Writes the native auto-focus trigger interval field.
        Native.ScFocusOptions_auto_focus_trigger_interval_set(handle, delay);
    }
}
