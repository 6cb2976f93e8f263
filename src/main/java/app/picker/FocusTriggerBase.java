/*
 * Holds the native focus trigger codes and a helper that turns a native focus event's rectangle
 * into a FocusResult.Area. The class has no native object of its own, so its constructor passes a
 * zero handle.
 */
package app.picker;

import com.scandit.recognition.Native;

import camera.FocusResult;
import app.recognition.NativeObject;

/* package */abstract class FocusTriggerBase extends NativeObject {

    public static final int FOCUS_TRIGGER_NONE = Native.SC_FOCUS_TRIGGER_NONE_get();
    public static final int FOCUS_TRIGGER_AT_POINT = Native.SC_FOCUS_TRIGGER_AT_POINT_get();
    public static final int FOCUS_TRIGGER_CONTINUOUS = Native.SC_FOCUS_TRIGGER_CONTINUOUS_get();

    protected FocusTriggerBase() {
        super(0);
    }

    /* package */
    static FocusResult.Area readFocusEvent(long scFocusEvent) {
        final long scRectangle = Native.ScFocusEvent_rect_get(scFocusEvent);
        final long scPointF = Native.ScRectangleF_position_get(scRectangle);
        final float y = Native.ScPointF_x_get(scPointF);
        final float x = Native.ScPointF_y_get(scPointF);
        final long scSizeF = Native.ScRectangleF_size_get(scRectangle);
        final float width = Native.ScSizeF_width_get(scSizeF);
        final float height = Native.ScSizeF_height_get(scSizeF);
        if (width == 0 || height == 0) {
            return null;
        }
        return new FocusResult.Area(x, y, width, height);
    }

}
