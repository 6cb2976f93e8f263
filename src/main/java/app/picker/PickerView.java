/*
 * The overlay contract that BarcodePickerView drives. The overlay receives the scan settings, the
 * scan center and offset, the torch state, results and the active state, and it supplies the
 * status text that the loading view shows.
 */
package app.picker;

import android.content.Context;
import android.graphics.PointF;

public abstract class PickerView extends barcode.OverlayView {

    public PickerView(Context context) {
        super(context);
    }

    public abstract void setScanOffset(int width, int height);

    public abstract void applySettings(barcode.ScanSettings settings);

    public abstract void setScanCenter(PointF scanCenter);

    public abstract void setTorch(boolean turnOn);

    public abstract void showResult(MapData result);

    public abstract void setActive(boolean active);

    public abstract String getStatus();
}
