/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The recognition engine's scanner settings. The engine, which would derive the areas from the
 * restricted scan area, is not here: the whole image is the location, search and scan area.
 */
package recognition;

import android.graphics.RectF;

public class ScannerSettings {
    public static final int OVERRIDE_CONSTRAINT = 2;
    public static final int NO_CONSTRAINT = 0;

    public long getHandle() {
        return 0L;
    }

    public RectF getLocationArea() {
        return new RectF(0f, 0f, 1f, 1f);
    }

    public RectF getSearchArea() {
        return new RectF(0f, 0f, 1f, 1f);
    }

    public RectF getScanArea() {
        return new RectF(0f, 0f, 1f, 1f);
    }

    public int getPrimaryConstraint() {
        return NO_CONSTRAINT;
    }

    public int getSecondaryConstraint() {
        return NO_CONSTRAINT;
    }
}
