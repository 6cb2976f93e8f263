/*
 * Builds view animations. The fade-in, shrink-out and zoom animations switch the view's visibility
 * at their start or end. A two-stage card flip works between two ImageViews: when an animation
 * carrying a FlipListener ends, the listener posts a runnable. That runnable swaps which view is
 * visible and plays a second FlipAnimation from ±90° back to flat on the newly shown view. The
 * first view's tag holds FALSE from the start of the first stage and TRUE once the second stage
 * ends.
 */
package app.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public abstract class Transitions {

    public static Animation fadeIn(final View view, long duration) {

        // Fill-after keeps the view at full alpha after the run instead of snapping back.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        anim.setDuration(duration);
        anim.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // The view is made visible only when the animation starts, so it can be hidden
                // beforehand without flashing in early.
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        return anim;
    }

    public static Animation scaleOut(final View view) {
        // The pivot is at half width and half height of the view itself, so it shrinks toward its
        // centre over 100 ms.
        Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(100);
        anim.setFillAfter(true);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The view is hidden at the end, so its space stays reserved but nothing is drawn
                // or clickable.
                view.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        return anim;
    }

    public static Animation zoomIn(final View view) {
        // Duration, fill and interpolator are set inside ZoomAnimation.initialize, not here.
        Animation anim = new ZoomAnimation(view);
        anim.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Rotates a view about its vertical axis between two angles, around a fixed pivot given in the
     * view's own pixels.
     */
    public static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final float pivotX;
        private final float pivotY;

        private Camera camera;

        public FlipAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY) {
            super();
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            // The Camera is created here because the framework calls initialize before the first
            // applyTransformation, so it is ready for every frame.
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Linear blend of the two angles: going from 90 to 0, an interpolatedTime of 0.5 gives
            // 45 degrees.
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            float pivotX = this.pivotX;
            float pivotY = this.pivotY;

            final Camera camera = this.camera;
            final Matrix matrix = t.getMatrix();

            // save and restore keep the camera's rotation from building up across frames; only the
            // copied matrix keeps this frame's turn.
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // Moving the pivot to the origin before the rotation and back after it makes the turn
            // happen about (pivotX, pivotY) instead of the top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);

        }
    }

    /**
     * forward picks the direction: true hides first and shows second, false does the reverse.
     */
    public static class FlipListener implements AnimationListener {

        private ImageView first;
        private ImageView second;

        private boolean forward;

        public FlipListener(boolean forward, ImageView first, ImageView second) {
            this.forward = forward;

            this.first = first;
            this.second = second;
        }

        public void onAnimationStart(Animation animation) {

            // FALSE on the first view's tag marks a flip as under way until the second stage sets
            // it back.
            first.setTag(Boolean.FALSE);
        }

        public void onAnimationEnd(Animation animation) {

            // Posting runs the swap and the second stage on a later turn of the message loop, not
            // inside this end callback.
            first.post(new FlipRunnable(forward, first, second));
        }

        public void onAnimationRepeat(Animation animation) {
        }

        private class FlipRunnable implements Runnable {

            private ImageView first;
            private ImageView second;

            private boolean forward;

            FlipRunnable(boolean forward, ImageView first, ImageView second) {
                this.forward = forward;

                this.first = first;
                this.second = second;
            }

            public void run() {

                // determine the center for the rotation
                float centerX = first.getWidth() / 2.0f;
                // The pivot comes from the first view's size even when the second view animates,
                // so both views are expected to share a size.
                float centerY = first.getHeight() / 2.0f;

                // initialize the rotation
                Animation anim;
                if (forward) {
                    first.setVisibility(View.INVISIBLE);
                    second.setVisibility(View.VISIBLE);
                    second.requestFocus();

                    // The second stage starts edge-on at 90 degrees and turns flat, completing the
                    // quarter turn the first stage began.
                    anim = new FlipAnimation(90.0f, 0.0f, centerX, centerY);
                } else {
                    second.setVisibility(View.INVISIBLE);
                    first.setVisibility(View.VISIBLE);
                    first.requestFocus();

                    // The mirrored angle makes the backward flip turn the other way.
                    anim = new FlipAnimation(-90.0f, 0.0f, centerX, centerY);
                }
                anim.setDuration(200);
                anim.setFillAfter(true);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // The finished flag always goes on the first view's tag, whichever view
                        // ran this stage.
                        first.setTag(Boolean.TRUE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                if (forward) {
                    second.startAnimation(anim);
                } else {
                    first.startAnimation(anim);
                }
            }
        }
    }

    private static class ZoomAnimation extends Animation {
        private View target;

        ZoomAnimation(View target) {
            this.target = target;
        }

        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            final Matrix matrix = transformation.getMatrix();

            // The size is read on every frame, so a layout change mid-animation moves the zoom
            // centre.
            final int halfWidth = this.target.getWidth() / 2;
            final int halfHeight = this.target.getHeight() / 2;

            // A fresh Camera with no rotation only supplies the starting matrix before scaling.
            final Camera camera = new Camera();
            camera.getMatrix(matrix);

            // grow to 1.4x, then shrink back to 1x around the center
            if (interpolatedTime < 0.7) {
                double scalar = interpolatedTime * 2;
                matrix.postScale((float) scalar, (float) scalar);
                matrix.postTranslate(
                        (float) (halfWidth - (halfWidth * scalar)),
                        (float) (halfHeight - (halfHeight * scalar)));
            } else {
                double scalar = 1.4 - (interpolatedTime - 0.7) * 1.3333333333333335;
                matrix.postScale((float) scalar, (float) scalar);
                matrix.postTranslate(
                        (float) (halfWidth - (halfWidth * scalar)),
                        (float) (halfHeight - (halfHeight * scalar)));
            }
        }

        /**
         * These settings are applied when the animation is initialized for its run, so they
         * replace any duration, fill or interpolator a caller set before.
         */
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(200);
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
        }
    }
}
