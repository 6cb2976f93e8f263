/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * What the focus state machine asks of the camera: a mode, an area and whether to trigger now.
 */
package camera;

public class FocusResult {
    public enum Mode { IGNORE, AUTO, MACRO, INFINITY, CONTINUOUS }

    public boolean trigger;
    public Mode mode = Mode.IGNORE;
    public Area area;
    public boolean manual;

    public static FocusResult continuous(Area area) {
        FocusResult result = new FocusResult();
        result.mode = Mode.CONTINUOUS;
        result.area = area;
        return result;
    }

    /** A focus area in relative image coordinates. */
    public static class Area {
        public final float x;
        public final float y;
        public final float width;
        public final float height;

        public Area(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
