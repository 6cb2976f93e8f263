package remote.mouse;

import android.view.MotionEvent;

/**
 * Multi-touch reads of a MotionEvent for the touchpad: pointers are named by their id (0 for the
 * first finger down, 1 for the second).
 */
public class TouchEvents {

	public static boolean isMultiTouchSupported() {
		return true;
	}

	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static int getPointerIndex(MotionEvent event, int pointerId) {
		return event.findPointerIndex(pointerId);
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
