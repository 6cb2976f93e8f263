/*
 * Drives camera focus from a native state machine. Each updateFocus call pulls one focus event,
 * reads its area, trigger and range, frees the event, and turns those values into a FocusResult.
 * Unless a manual focus was requested since the last update, the event's area is replaced by a
 * fixed square around the focus point held on the Java side. manualFocusAt sets a flag that the
 * next updateFocus reports and then clears.
 */
package app.picker;

import android.graphics.PointF;

import com.scandit.recognition.Native;

import camera.FocusResult;
import app.recognition.NativeObject;

/* package */class FocusStateMachine extends NativeObject {

    private boolean manualFocus = false;
    /**
     * A normalized focus point, centered by default; it places the area whenever no manual focus
     * is pending.
     */
    private PointF focusPoint = new PointF(0.5f, 0.5f);

    public FocusStateMachine(FocusOptions options) {
        super(Native.sc_focus_state_machine_new(options.getHandle()));
    }

    @Override
    protected void release(long cppProxy) {
        Native.sc_focus_state_machine_release(cppProxy);
    }

    public void setFocusRange(int focusRange, int trigger) {
        Native.sc_focus_state_machine_set_focus_range(handle, focusRange, trigger);
    }

    public void manualFocusAt(float x, float y) {
        manualFocus = true;
        Native.sc_focus_state_machine_manual_focus_at_xy(handle, x, y);
    }

    public void setFocusPoint(float x, float y) {
        this.focusPoint.set(x, y);
    }

    /**
     * The mode comes from the range: MACRO only when the caller allows it and the range is near,
     * INFINITY for far, AUTO otherwise. The trigger then overrides it: NONE forces IGNORE with no
     * trigger, AT_POINT sets the trigger, CONTINUOUS returns a continuous result for the area
     * instead, and any other value keeps the mode with the trigger left at its default.
     */
    private FocusResult buildFocusResult(FocusResult.Area rect, int focusRange,
            int focusTrigger, boolean shouldBeMacroNear) {
        FocusResult camFocus = new FocusResult();
        // A missing area means there is nothing to focus on, so IGNORE is returned before the
        // range and trigger are looked at.
        if (rect == null) {
            camFocus.mode = FocusResult.Mode.IGNORE;
            return camFocus;
        } else {
            camFocus.area = rect;
        }

        if (shouldBeMacroNear && focusRange == FocusOptions.FOCUS_RANGE_NEAR) {
            camFocus.mode = FocusResult.Mode.MACRO;
        } else if (focusRange == FocusOptions.FOCUS_RANGE_FAR) {
            camFocus.mode = FocusResult.Mode.INFINITY;
        } else {
            camFocus.mode = FocusResult.Mode.AUTO;
        }

        if (focusTrigger == FocusTriggerBase.FOCUS_TRIGGER_NONE) {
            camFocus.trigger = false;
            camFocus.mode = FocusResult.Mode.IGNORE;
        } else if (focusTrigger == FocusTriggerBase.FOCUS_TRIGGER_AT_POINT) {
            camFocus.trigger = true;
        } else if (focusTrigger == FocusTriggerBase.FOCUS_TRIGGER_CONTINUOUS) {
            return FocusResult.continuous(rect);
        }

        return camFocus;
    }

    public FocusResult updateFocus(boolean shouldBeMacroNear) {
        final long scFocuseEvent = Native.sc_focus_state_machine_update(handle);

        final FocusResult.Area rect = FocusTriggerBase.readFocusEvent(scFocuseEvent);
        final int focusTrigger = Native.ScFocusEvent_trigger_get(scFocuseEvent);
        final int focusRange = Native.ScFocusEvent_range_get(scFocuseEvent);

        // The event is freed right after its fields are read, so every read must come before this
        // line.
        Native.delete_ScFocusEvent(scFocuseEvent);

        // The square is 0.25 on a side and placed so that the focus point is its center: (0.5,
        // 0.5) starts at (0.375, 0.375). The y-based value goes first, in line with the crosswise
        // reading in readFocusEvent.
        final FocusResult.Area focusRect = manualFocus ? rect : new FocusResult.Area(
                focusPoint.y - 0.125f, focusPoint.x - 0.125f, 0.25f, 0.25f);
        final FocusResult camFocus = buildFocusResult(focusRect, focusRange, focusTrigger, shouldBeMacroNear);
        // The manual flag is reported on this result and then cleared, so a manualFocusAt call
        // affects one update only.
        camFocus.manual = manualFocus;
        manualFocus = false;
        return camFocus;
    }

}
