/*
 * Base for canvas overlays: it owns a stroke-style, anti-aliased Paint, an optional quadrilateral
 * of corners and two flags. render draws only while visible, which starts true; enabled starts
 * false and is not checked here, so subclasses test it in draw.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.recognition.Quadrilateral;
import display.DensityUtils;

public abstract class BaseOverlay {
    private boolean enabled;
    private boolean visible;
    protected final Paint paint;
    /**
     * Public field; assigning it directly skips any setCorners override, such as the path rebuild
     * in QuadOverlay.
     */
    public Quadrilateral corners;
    protected final Context context;

    public BaseOverlay(Context context) {
        this.context = context;
        Paint localPaint = new Paint();
        this.paint = localPaint;
        this.paint.setStyle(Paint.Style.STROKE);

        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);

        localPaint.setAntiAlias(true);
        localPaint.setFilterBitmap(true);

        this.setVisible(true);
    }

    protected abstract void draw(Canvas canvas);

    public void render(Canvas canvas) {
        if (visible) {
            draw(canvas);
        }
    }

    protected boolean isEnabled() {
        return enabled;
    }

    /**
     * Converts density-independent units to pixels using the stored Context.
     */
    protected int toPixels(int dp) {
        return DensityUtils.dpToPx(this.context, dp);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }

    public void setCorners(Quadrilateral corners) {
        this.corners = corners;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
