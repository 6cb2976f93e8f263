/*
 * Pairs a debug frame bitmap with the point whose scaled coordinates give the frame's offset on
 * screen.
 */
package app.picker;

import android.graphics.Bitmap;
import android.graphics.Point;

class DebugImage {
    private final Bitmap bitmap;
    private final Point point;

    DebugImage(Bitmap bitmap, Point point) {
        this.bitmap = bitmap;
        this.point = point;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Point getPoint() {
        return point;
    }
}
