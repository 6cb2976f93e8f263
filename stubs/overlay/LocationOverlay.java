/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The overlay that only highlights where codes are: here the same as the default overlay.
 */
package overlay;

import android.content.Context;

import app.picker.MediaItem;
import barcode.ScanSettings;
import device.DeviceConfig;

public class LocationOverlay extends DefaultOverlay {
    public LocationOverlay(Context context, MediaItem picker, DeviceConfig config, boolean supported, ScanSettings settings) {
        super(context, picker, config, supported, settings);
    }
}
