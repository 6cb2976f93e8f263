/*
 * Draws a quadrilateral outline: setting corners rebuilds a closed Path, and draw strokes it with
 * the base Paint.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;

import app.recognition.Quadrilateral;

public class QuadOverlay extends BaseOverlay {

    private final Path path = new Path();

    public QuadOverlay(Context context) {
        super(context);
        // Defaults are color rgb(57, 192, 204) and a stroke 1 dp wide, which setLineWidth converts
        // to pixels.
        this.setColor(Color.rgb(57, 192, 204));
        this.setLineWidth(1);
    }

    private void updatePath() {
        // Reset first so the old outline is gone; with null corners the path stays empty and
        // nothing is drawn.
        this.path.reset();
        if (corners != null) {
            this.path.moveTo(corners.topLeft.x, corners.topLeft.y);
            this.path.lineTo(corners.topRight.x, corners.topRight.y);
            this.path.lineTo(corners.bottomRight.x, corners.bottomRight.y);
            this.path.lineTo(corners.bottomLeft.x, corners.bottomLeft.y);
            this.path.close();
        }
    }

    @Override
    protected void draw(Canvas canvas) {
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    public void setCorners(Quadrilateral corners) {
        super.setCorners(corners);
        this.updatePath();
    }

    public void setLineWidth(int width) {
        this.paint.setStrokeWidth(this.toPixels(width));
    }
}
