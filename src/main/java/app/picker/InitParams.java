/*
 * A plain holder for everything the picker needs at initialization, filled field by field by the
 * BarcodePickerView constructor.
 */
package app.picker;

import java.io.File;
import java.lang.ref.WeakReference;

public class InitParams {
    public String appKey;
    public String appSecret;
    public String packageName;
    public barcode.ScanSettings scanSettings = null;
    public String deviceId;
    public boolean deviceSupported;
    public WeakReference contextRef = null;
    public File cacheDir;
    public device.DeviceConfig engineConfig;
}
