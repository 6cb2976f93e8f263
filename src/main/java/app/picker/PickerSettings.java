/*
 * Mutable options for building a BarcodePickerView: the scan settings, plus an optional overlay
 * view and camera listener that stay null unless set from within the package.
 */
package app.picker;

/**
 * Settings used when creating a picker view.
 */
public final class PickerSettings {

    PickerView view = null;
    camera.CameraListener listener = null;
    barcode.ScanSettings settings = barcode.ScanSettings.create();

    public static PickerSettings create() {
        return new PickerSettings();
    }

    public barcode.ScanSettings getSettings() {
        return settings;
    }

    public void setSettings(barcode.ScanSettings value) {
        settings = value;
    }

}
