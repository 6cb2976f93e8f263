/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The picker's scan settings: named properties, the scan centre, the active areas of each
 * orientation (0 horizontal, 1 vertical) and the engine's scanner settings.
 */
package barcode;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

import recognition.ScannerSettings;

public class ScanSettings {
    private Map<String, Object> properties = new HashMap<String, Object>();
    private PointF scanCenter = new PointF(0.5f, 0.5f);
    private RectF[] activeAreas = {new RectF(0f, 0f, 1f, 1f), new RectF(0f, 0f, 1f, 1f)};
    private ScannerSettings scannerSettings = new ScannerSettings();
    private ScanArea horizontalArea;
    private ScanArea verticalArea;
    private boolean overrideMode;

    public static ScanSettings create() {
        return new ScanSettings();
    }

    @Override
    public ScanSettings clone() {
        ScanSettings copy = new ScanSettings();
        copy.properties = new HashMap<String, Object>(properties);
        copy.scanCenter = new PointF(scanCenter.x, scanCenter.y);
        copy.activeAreas = new RectF[]{new RectF(activeAreas[0]), new RectF(activeAreas[1])};
        copy.scannerSettings = scannerSettings;
        copy.horizontalArea = horizontalArea;
        copy.verticalArea = verticalArea;
        copy.overrideMode = overrideMode;
        return copy;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The property as an int; 0 when it is not set or not a number. */
    public int getIntProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public PointF getScanCenter() {
        return scanCenter;
    }

    public RectF getActiveArea(int orientation) {
        return activeAreas[orientation];
    }

    public ScannerSettings getScannerSettings() {
        return scannerSettings;
    }

    public ScanArea getHorizontalArea() {
        return horizontalArea;
    }

    public ScanArea getVerticalArea() {
        return verticalArea;
    }

    public boolean isOverrideMode() {
        return overrideMode;
    }
}
