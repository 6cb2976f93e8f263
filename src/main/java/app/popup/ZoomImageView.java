/*
 * Shows a bitmap fitted and centred in the view, then lets the user pan with one finger and
 * pinch-zoom by editing one Matrix. setImageBitmap records the bitmap size, and the first
 * onMeasure before onSizeChanged uses it to compute the fit scale, centring offsets and pan
 * limits. Every touch goes first to a ScaleGestureDetector, whose ScaleListener changes
 * currentScale and the matrix. The touch listener then clamps drag deltas so the translation stays
 * inside the limits. The bitmap must be set before that first measure, because the fit divides by
 * its width and height.
 */
package app.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
    public interface ZoomListener{};

    // Maximum movement in pixels between down and up that still counts as a click
    private final int clickThreshold = 3;
    /**
     * Holds fit scale, zoom and pan together; each change is made here and then pushed with
     * setImageMatrix.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * DRAG is set on ACTION_DOWN and ZOOM by onScaleBegin; move events pan only in DRAG, so a
     * pinch stops panning until the next down.
     */
    private TouchMode touchMode = TouchMode.NONE;
    private final PointF lastTouch = new PointF();
    private final PointF downPoint = new PointF();
    private float bitmapWidth = 0;
    private float bitmapHeight = 0;
    /**
     * Set by the first onSizeChanged; after that onMeasure keeps the current fit, unless
     * setLaidOut(false) clears it.
     */
    private boolean laidOut = false;
    /**
     * Zoom relative to the fitted size, so 1 means fitted; onScale keeps it within minScale and
     * maxScale.
     */
    private float currentScale = 1;
    private float minScale = 1;
    private float maxScale = 3;
    private float viewWidth = 0;
    private float viewHeight = 0;
    /**
     * Width and height of the bitmap as fitted at scale 1, in view pixels.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Half the empty margin on each axis after fitting, used to centre the image.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Pan bounds: translation is kept within -minTranslate and 0 per axis. Example: view 1000x1000
     * and fitted image 1000x500 give offsetX 0 and offsetY 250; at scale 2, minTranslateX is
     * 2000-1000-0 = 1000 and minTranslateY is 2000-1000-1000 = 0.
     */
    private float minTranslateX;
    private float minTranslateY;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Scratch array for reading the matrix's nine values, mainly the translation.
     */
    private final float []matrixValues;

    public ZoomImageView(Context context) {
        super(context);
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Temporary value; onMeasure replaces it with setScale on the first measure.
        imageMatrix.setTranslate(1, 1);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX scale type is required, otherwise ImageView ignores imageMatrix when drawing.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The detector sees the event first so onScaleBegin can switch to ZOOM before the
                // move case below decides whether to pan.
                scaleDetector.onTouchEvent(event);
                // Current translation, read before this event's changes, is what the drag clamps
                // test against.
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        // downPoint stays fixed for the click test on up, while lastTouch moves
                        // with each drag step.
                        downPoint.set(lastTouch);
                        touchMode = TouchMode.DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == TouchMode.DRAG) {
                            float deltaX = curr.x - lastTouch.x;
                            float deltaY = curr.y - lastTouch.y;
                            // Rounded displayed size at the current zoom decides which axes may
                            // pan.
                            float scaleWidth = Math.round(imageWidth * currentScale);
                            float scaleHeight = Math.round(imageHeight * currentScale);
                            // Image narrower than the view: no horizontal pan, and vertical delta
                            // is trimmed so y lands in bounds. Example: y = -100 and deltaY = 150
                            // give 50 > 0, so deltaY becomes 100 and y ends at 0.
                            if (scaleWidth < viewWidth) {
                                deltaX = 0;
                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -minTranslateY)
                                    deltaY = -(y + minTranslateY);
                            } else if (scaleHeight < viewHeight) {
                                // Image shorter than the view: vertical pan off, horizontal delta
                                // trimmed the same way.
                                deltaY = 0;
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -minTranslateX)
                                    deltaX = -(x + minTranslateX);
                            } else {
                                // Image larger than the view on both axes: both deltas are trimmed
                                // into bounds.
                                if (x + deltaX > 0)
                                    deltaX = -x;
                                else if (x + deltaX < -minTranslateX)
                                    deltaX = -(x + minTranslateX);

                                if (y + deltaY > 0)
                                    deltaY = -y;
                                else if (y + deltaY < -minTranslateY)
                                    deltaY = -(y + minTranslateY);
                            }
                            imageMatrix.postTranslate(deltaX, deltaY);
                            // Updated only while dragging, so the next delta is measured from this
                            // point.
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;


                    case MotionEvent.ACTION_UP:
                        touchMode = TouchMode.NONE;
                        // A tap counts as a click when the finger moved under clickThreshold
                        // pixels on both axes, after truncation to int.
                        int xDiff = (int) Math.abs(curr.x - downPoint.x);
                        int yDiff = (int) Math.abs(curr.y - downPoint.y);
                        if (xDiff < clickThreshold && yDiff < clickThreshold) {
                            performClick();
                        }
                        break;

                    // Lifting one finger of a multi-touch gesture ends dragging, so the remaining
                    // finger does not pan until a new down.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = TouchMode.NONE;
                        break;
                }

                // Applied on every event so scale changes made by the listener are also drawn.
                setImageMatrix(imageMatrix);
                invalidate();
                // Consuming all events keeps the whole gesture sequence coming to this listener.
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        laidOut = true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        if(laidOut){ //We'll ignore subsequent layouts
            return;
        }
        // Spec sizes are taken as the view size for fitting and for all later pan limits.
        viewWidth = MeasureSpec.getSize(widthSpec);
        viewHeight = MeasureSpec.getSize(heightSpec);

        float scale;
        // Square bitmaps fit the view's shorter side, landscape ones the width, portrait ones the
        // height. Example: bitmap 2000x1000 in a 1000x1500 view gives scale 0.5, fitted size
        // 1000x500, offsetX 0 and offsetY 500.
        if(bitmapWidth == bitmapHeight){
            if(viewWidth < viewHeight){
                scale = viewWidth / bitmapWidth;
                imageMatrix.setScale(scale, scale);
            }
            else{
                scale = viewHeight / bitmapHeight;
                imageMatrix.setScale(scale, scale);
            }

        }
        else if(bitmapWidth > bitmapHeight){
            scale = viewWidth / bitmapWidth;
            imageMatrix.setScale(scale, scale);
        }
        else{
            scale = viewHeight / bitmapHeight;
            imageMatrix.setScale(scale, scale);
        }
        setImageMatrix(imageMatrix);
        // A new fit resets zoom, so minTranslate below is computed at scale 1, where it equals -2
        // times the offset.
        currentScale = 1;
        float bitmapHeightFit = scale * bitmapHeight;
        float bitmapWidthFit = scale * bitmapWidth;

        float yDiff = viewHeight - bitmapHeightFit;
        float xDiff = viewWidth - bitmapWidthFit;
        offsetY = yDiff/2f;
        offsetX = xDiff/2f;
        // Added after the scale, so the offset is in view pixels.
        imageMatrix.postTranslate(offsetX, offsetY);
        // Equals the fitted bitmap width, since the margins on both sides are removed.
        imageWidth = viewWidth - 2 * offsetX;
        imageHeight = viewHeight - 2 * offsetY;
        minTranslateX = (viewWidth * currentScale) - viewWidth - (2 * offsetX * currentScale);
        minTranslateY = (viewHeight * currentScale) - viewHeight - (2 * offsetY * currentScale);
        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap keeps the previous dimensions for the next fit.
        if(bitmap != null){
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    /**
     * Passing false makes the next onMeasure refit and recentre, for example after a new bitmap.
     */
    public void setLaidOut(boolean laidOut) {
        this.laidOut = laidOut;
    }

    /**
     * Relative to the fitted size; read on each scale event, so it applies from the next pinch
     * step.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Converts pinch steps into zoom changes on the shared matrix and scale fields.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = TouchMode.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The per-event factor is held to 0.95..1.05, so a fast pinch zooms gradually over
            // several events.
            float mScaleFactor = (float)Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
            float originalScale = currentScale;
            currentScale *= mScaleFactor;
            // When clamping, the factor is recomputed so the matrix lands exactly on the limit.
            // Example: scale 2.9 times 1.05 gives 3.045 > 3, so scale becomes 3 and the factor
            // 3/2.9, about 1.034.
            if(currentScale > maxScale){
                currentScale = maxScale;
                mScaleFactor = maxScale / originalScale;
            }
            else if(currentScale < minScale){
                currentScale = minScale;
                mScaleFactor = minScale / originalScale;
            }
            // Pan bounds follow the new scale before any clamping below.
            minTranslateX = (viewWidth * currentScale) - viewWidth - (2 * offsetX * currentScale);
            minTranslateY = (viewHeight * currentScale) - viewHeight - (2 * offsetY * currentScale);
            // While the image is no larger than the view on some axis, zoom around the view
            // centre, which keeps it centred on that axis.
            if (imageWidth * currentScale <= viewWidth || imageHeight * currentScale <= viewHeight) {
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2f, viewHeight / 2f);
                // Only zooming out can pull an edge inside the view; the check then clamps y if
                // the width fits, otherwise x.
                if (mScaleFactor < 1) {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        if (Math.round(imageWidth * currentScale) < viewWidth) {
                            if (y < -minTranslateY) {
                                imageMatrix.postTranslate(0, -(y + minTranslateY));
                            } else if (y > 0)
                                imageMatrix.postTranslate(0, -y);
                        } else {
                            if (x < -minTranslateX) {
                                imageMatrix.postTranslate(-(x + minTranslateX), 0);
                            } else if (x > 0)
                                imageMatrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Once larger on both axes, zoom around the fingers' focal point.
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                // Zooming out around a focal point can expose empty space, so both axes are pulled
                // back within -minTranslate and 0.
                if(mScaleFactor < 1){
                    if(x < -minTranslateX){
                        imageMatrix.postTranslate(-(x + minTranslateX), 0);
                    }
                    else if(x > 0)
                        imageMatrix.postTranslate(-x, 0);
                    if(y < -minTranslateY){
                        imageMatrix.postTranslate(0, -(y + minTranslateY));
                    }
                    else if(y > 0)
                        imageMatrix.postTranslate(0, -y);
                }

            }
            // Returning true tells the detector the step was used, so the next scale factor is
            // relative to this event.
            return true;
        }
    }

    private enum TouchMode{
        NONE,
        DRAG,
        ZOOM
    }

}
