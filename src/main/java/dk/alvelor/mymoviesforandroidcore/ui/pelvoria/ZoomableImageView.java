/*
 * Shows a bitmap that can be pinch-zoomed and dragged by driving an image matrix directly.
 * onMeasure fits the bitmap inside the view, centres it and records the margins and fitted content
 * size, refitting on each measure pass until sizeKnown becomes true. The scale listener multiplies
 * currentScale, a zoom factor relative to that fitted size kept between 1 and 3, and recomputes
 * overflowX and overflowY, the furthest the matrix translation may go below zero. The touch
 * handler pans by clamping each drag so translation stays between minus the overflow and zero, and
 * treats a release within 10 pixels of the press as a click. A ZoomListener can refuse a pinch and
 * is told whether the image is zoomed.
 */
package dk.alvelor.mymoviesforandroidcore.ui.pelvoria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {
    /**
     * Returning false from onZoomBegin cancels the pinch before touchMode becomes ZOOM;
     * onZoomChanged receives true while currentScale is above 1.
     */
    public interface ZoomListener {
        boolean onZoomBegin(ZoomableImageView viewer);
        void onZoomChanged(boolean isZoomed);
    }

    private final Matrix imageMatrix;

    private final PointF lastPoint = new PointF();
    private final PointF downPoint = new PointF();

    private final float minScale;
    /**
     * Holds NONE, TOUCH or ZOOM; only TOUCH lets ACTION_MOVE pan the image.
     */
    private int touchMode;
    private float maxScale;

    /**
     * Scratch buffer of nine matrix entries, refilled by getValues whenever the current
     * translation is needed.
     */
    private float[] matrixValues = null;

    /**
     * Zoom relative to the fitted size, where 1 means the whole bitmap just fits; it is not the
     * matrix's absolute scale.
     */
    private float currentScale;

    private ScaleGestureDetector scaleDetector = null;

    private boolean sizeKnown;

    private float viewWidth;
    private float viewHeight;

    private float imageWidth;
    private float imageHeight;

    /**
     * Margin left on each side after fitting; the axis that limits the fit gets 0.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Equals currentScale times content size minus view size, so it is negative while the zoomed
     * content is smaller than the view.
     */
    private float overflowX;
    private float overflowY;

    /**
     * Size of the fitted bitmap in view pixels, the view size minus both margins.
     */
    private float contentWidth;
    private float contentHeight;

    private ZoomListener zoomListener;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();

        minScale = 1f;
        touchMode = NONE;
        maxScale = 3f;
        currentScale = 1f;
        scaleDetector = null;

        sizeKnown = false;

        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This translation is discarded once onMeasure calls setScale, which replaces the whole
        // matrix.
        imageMatrix.setTranslate(1f, 1f);

        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        // The listener always returns true and so consumes every event, which is why clicks are
        // raised by hand in ACTION_UP.
        setOnTouchListener(this::onTouch);
    }

    private boolean onTouch(View v, MotionEvent event) {
        // The detector sees each event first, so a pinch can set touchMode to ZOOM and stop
        // ACTION_MOVE from panning; x and y are the translation before this event's drag.
        scaleDetector.onTouchEvent(event);
        imageMatrix.getValues(matrixValues);

        final float x = matrixValues[Matrix.MTRANS_X];
        final float y = matrixValues[Matrix.MTRANS_Y];

        final PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(event.getX(), event.getY());
                downPoint.set(lastPoint);
                touchMode = TOUCH;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ends panning so the finger left on screen does not drag the image until the next
                // ACTION_DOWN.
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH) {
                    float deltaX = (curr.x - lastPoint.x);
                    float deltaY = (curr.y - lastPoint.y);
                    // Scaled content size rounded to whole pixels, used to decide which axes are
                    // narrower than the view.
                    final float scaleWidth = Math.round(contentWidth * currentScale);
                    final float scaleHeight = Math.round(contentHeight * currentScale);

                    // Content narrower than the view cannot pan sideways; vertical drag keeps y
                    // plus delta within minus overflowY and 0, e.g. y of -50, overflowY of 200 and
                    // a drag of 80 gives delta 50, landing at 0.
                    if (scaleWidth < viewWidth) {
                        deltaX = 0;
                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -overflowY)
                            deltaY = -(y + overflowY);
                    } else if (scaleHeight < viewHeight) {
                        deltaY = 0;
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -overflowX)
                            deltaX = -(x + overflowX);
                    } else {
                        if (x + deltaX > 0)
                            deltaX = -x;
                        else if (x + deltaX < -overflowX)
                            deltaX = -(x + overflowX);

                        if (y + deltaY > 0)
                            deltaY = -y;
                        else if (y + deltaY < -overflowY)
                            deltaY = -(y + overflowY);
                    }
                    imageMatrix.postTranslate(deltaX, deltaY);
                    // Updated only after the move is applied, so each move adds just the distance
                    // since the previous event.
                    lastPoint.set(curr.x, curr.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = NONE;
                // A release within 10 pixels of the press on both axes counts as a tap, not a
                // drag.
                int xDiff = (int) Math.abs(curr.x - downPoint.x);
                int yDiff = (int) Math.abs(curr.y - downPoint.y);
                if (xDiff < 10 && yDiff < 10)
                    performClick();
                break;
        }
        // Reapplied after every event so translations and the detector's scale changes both become
        // visible.
        setImageMatrix(imageMatrix);
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Once sizeKnown is true, later measure passes keep the current zoom and pan instead of
        // refitting and resetting currentScale to 1.
        if (sizeKnown)
            return;

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Uses the smaller ratio so the whole bitmap fits, e.g. a 1000x800 view and a 2000x1000
        // bitmap give 0.5, a 1000x500 image, offsetX 0 and offsetY 150.
        float scaleX = (float) viewWidth / (float) imageWidth;
        float scaleY = (float) viewHeight / (float) imageHeight;
        float scale = Math.min(scaleX, scaleY);

        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        currentScale = 1f;

        if (zoomListener != null)
            zoomListener.onZoomChanged(false);

        float postImageHeight = imageHeight * scale;
        float postImageWidth = imageWidth * scale;
        offsetY = (viewHeight - postImageHeight) / 2;
        offsetX = (viewWidth - postImageWidth) / 2;

        imageMatrix.postTranslate(offsetX, offsetY);

        contentWidth = viewWidth - 2 * offsetX;
        contentHeight = viewHeight - 2 * offsetY;
        // With currentScale at 1 this reduces to minus twice the margin; in the example at scale 2
        // it gives overflowX 1000 and overflowY 200.
        overflowX = currentScale * viewWidth - viewWidth - 2 * offsetX * currentScale;
        overflowY = currentScale * viewHeight - viewHeight - 2 * offsetY * currentScale;
        setImageMatrix(imageMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeKnown = true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Bitmap size is recorded only for a non-null bitmap and is used by the next refitting
        // measure pass.
        super.setImageBitmap(bm);
        if (bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (zoomListener != null) {
                if (!zoomListener.onZoomBegin(ZoomableImageView.this))
                    return false;
            }
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each step is limited to a 5 percent change in either direction.
            float mScaleFactor = Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05f);

            float origScale = currentScale;
            currentScale *= mScaleFactor;

            // The factor is recomputed so the matrix lands exactly on the limit, e.g. 2.9 times
            // 1.05 exceeds 3, so the factor becomes 3 divided by 2.9.
            if (currentScale > maxScale) {
                currentScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (currentScale < minScale) {
                currentScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            overflowX = currentScale* viewWidth - viewWidth - 2 *offsetX *currentScale;
            overflowY = currentScale * viewHeight - viewHeight - 2 * offsetY * currentScale;

            // While the zoomed content still fits within the view on an axis, scaling about the
            // view centre keeps it centred rather than following the fingers.
            if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight) {
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

                // Only shrinking can pull an edge inward past its limit, so translation is
                // corrected only when the factor is below 1.
                if (mScaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    final float x = matrixValues[Matrix.MTRANS_X];
                    final float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        final int scaleWidth = Math.round(contentWidth * currentScale);
                        // Narrower content is corrected only vertically, otherwise only
                        // horizontally, matching the drag clamping in onTouch.
                        if (scaleWidth < viewWidth) {
                            if (y < -overflowY) {
                                imageMatrix.postTranslate(0, -(y + overflowY));
                            } else if (y > 0) {
                                imageMatrix.postTranslate(0, -y);
                            }
                        } else {
                            if (x < -overflowX) {
                                imageMatrix.postTranslate(-(x + overflowX), 0);
                            } else if (x > 0)
                                imageMatrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Scaling about the pinch focus keeps the point under the fingers in place;
                // shrinking then pulls both edges back within the overflow limits.
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

                imageMatrix.getValues(matrixValues);

                // Get translation
                float tx = matrixValues[Matrix.MTRANS_X];
                float ty = matrixValues[Matrix.MTRANS_Y];

                if (mScaleFactor < 1) {
                    if (tx < -overflowX) {
                        imageMatrix.postTranslate(-(tx + overflowX), 0);
                    } else if (tx > 0)
                        imageMatrix.postTranslate(-tx, 0);
                    if (ty < -overflowY) {
                        imageMatrix.postTranslate(0, -(ty + overflowY));
                    } else if (ty > 0) {
                        imageMatrix.postTranslate(0, -ty);
                    }
                }
            }
            if (zoomListener != null)
                zoomListener.onZoomChanged(currentScale > 1.0f);
            return true;
        }
    }

    /**
     * Passing false makes the next measure pass refit the bitmap and reset the zoom; passing true
     * keeps the current matrix.
     */
    public void setSizeKnown(boolean value) {
        sizeKnown = value;
    }

    private static final int NONE = 0;
    private static final int TOUCH = 1;
    private static final int ZOOM = 2;

    public void setZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }
}
