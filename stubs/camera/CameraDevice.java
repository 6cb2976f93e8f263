/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The camera: here it only makes the preview that stands where the camera image would be.
 */
package camera;

import android.content.Context;

import barcode.ScanSettings;
import device.DeviceConfig;

public class CameraDevice {
    public enum Mode { AUTO, CONTINUOUS, FIXED }

    public static CameraPreview createPreview(Context context, CameraPreview.Callback callback, DeviceConfig config, ScanSettings settings) {
        return new CameraPreview(context, callback);
    }
}
