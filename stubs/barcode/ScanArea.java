/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The areas of the camera image the scanner locates, searches and scans codes in.
 */
package barcode;

import android.graphics.RectF;

public class ScanArea {
    public RectF locationArea = new RectF();
    public RectF searchArea = new RectF();
    public RectF scanArea = new RectF();
    public int primaryConstraint;
    public int secondaryConstraint;
}
