/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The picker's default overlay: keeps what the picker sets on it and answers it back; it draws
 * nothing over the (absent) camera image.
 */
package overlay;

import android.content.Context;
import android.graphics.PointF;

import app.picker.MapData;
import app.picker.MediaItem;
import app.picker.PickerView;
import barcode.ScanSettings;
import device.DeviceConfig;

public class DefaultOverlay extends PickerView {
    protected ScanSettings settings;
    protected final PointF scanCenter = new PointF(0.5f, 0.5f);
    protected int offsetX;
    protected int offsetY;
    protected boolean torchOn;
    protected boolean active;
    protected MapData lastResult;

    public DefaultOverlay(Context context, MediaItem picker, DeviceConfig config, boolean supported, ScanSettings settings) {
        super(context);
        this.settings = settings;
    }

    @Override
    public void setScanOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    @Override
    public void applySettings(ScanSettings settings) {
        this.settings = settings;
    }

    @Override
    public void setScanCenter(PointF center) {
        scanCenter.set(center.x, center.y);
    }

    @Override
    public void setTorch(boolean turnOn) {
        torchOn = turnOn;
    }

    @Override
    public void showResult(MapData result) {
        lastResult = result;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getStatus() {
        return active ? "scanning" : "paused";
    }
}
